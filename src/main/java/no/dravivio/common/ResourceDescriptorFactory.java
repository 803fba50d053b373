package no.dravivio.common;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import no.dravivio.common.db.protocol.TMNHandlerFactory;
import no.dravivio.common.msg.ApplicationException;

/**
 * Factory for ResourceDescriptor.
 *
 */
public class ResourceDescriptorFactory {

  /**
   * Get a ResourceDescriptor for a given URL
   * @param url URL to create ResourceDescriptor for
   * @param isDirectory boolean
   * @return ResourceDescriptor
   */
  public static ResourceDescriptor create(URL url, boolean isDirectory) {
    return new ResourceDescriptorImpl(url, isDirectory);
  }

  /**
   * Appends path to the URL path exactly as given, with no separator added. The port, query and
   * reference of the old URL are dropped, and a malformed result is rethrown as
   * ApplicationException.
   */
  public static ResourceDescriptor append(ResourceDescriptor d, String path, boolean isDirectory) {
    URL newUrl = null;
    try {
      URL url = d.getURL();
      newUrl = new URL(url.getProtocol(), url.getHost(), url.getPath()+ path);
    } catch (MalformedURLException e) {
      throw new ApplicationException("Resource path contains error", e);
    }
    ResourceDescriptor res = create(newUrl, isDirectory);
    return res;
  }

  public static ResourceDescriptor create(String path, boolean isDirectory) throws MalformedURLException {
   ResourceDescriptor d = null;
   // A null path, or one shorter than two characters, returns null.
   if (path != null && path.length()>=2) {
      if (isDirectory) {
        int len = path.length();
        if (path.charAt(len-2) != '/' && path.charAt(len-1) == '/') path = path.substring(0, path.length()-1);
        URL url = null;
        if (path.endsWith("://")) {
          String protocol = path.substring(0,path.indexOf("://"));
          url = new URL(protocol, "", "//");
          d = create(url, true);
        } else {
          d = _create(path, isDirectory);
        }
      } else {
        d = _create(path, isDirectory);
      }
   }
   return d;
  }

  private static ResourceDescriptor _create(String path, boolean isDirectory) throws MalformedURLException {
        // The path must contain "://". Otherwise idx is -1 and substring throws.
        int idx = path.indexOf("://");
        String protocol = path.substring(0,idx);
        String res = path.substring(idx+3,path.length());
        URL url = new URL(protocol, "", "//" + res);
        ResourceDescriptor d = new ResourceDescriptorImpl(url, isDirectory);
        return d;
  }

  public static void main(String args[]) {
    try {
      // The factory is installed first so that URLs with the map protocol can be built. The JVM
      // accepts this factory only once.
      URL.setURLStreamHandlerFactory(TMNHandlerFactory.getInstance()); // to support map, table, workplace in starteditor mode.
      ResourceDescriptor d = create("map://", true);
      System.out.println(d.getURL().toExternalForm());
      System.out.println(d.getName());
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
  }

  private static class ResourceDescriptorImpl implements ResourceDescriptor, Serializable {

    static final long serialVersionUID = 915109662444444137L;

    private URL m_url = null;
    private boolean m_directory = false;

    public ResourceDescriptorImpl(URL url, boolean isDirectory) {
      m_url = url;
      m_directory = isDirectory;
    }

    public ResourceDescriptorImpl(URL url) {
      this(url, false);
    }

    /**
     * When equals, the two objects should have equal hashCodes
     * @param o Object
     * @return boolean
     */
    public boolean equals(Object o) {
      boolean res = false;
      // Equality checks only protocol and path and ignores the host and the directory flag, which
      // keeps it consistent with hashCode below.
      if (o instanceof ResourceDescriptorImpl) {
        res = ((ResourceDescriptor)o).getPath().equals(m_url.getPath())
            && ((ResourceDescriptor)o).getURL().getProtocol().equals(m_url.getProtocol());
      }
      return res;
    }

    public int hashCode() {
      return m_url.getProtocol().hashCode() * 31 + m_url.getPath().hashCode();
    }

    public URL getURL() {
      return m_url;
    }

    public boolean isDirectory() {
      return m_directory;
    }

    public URL getThumbnail() {
      return null;
    }

    public String toString() {
      return getName();
    }

    public String getPath() {
      return m_url.getPath();
    }

    public String getName() {
      String res = null;
      String path = m_url.getPath();
          int idx = path.lastIndexOf('/');
          if (idx != -1) {
                res = path.substring(idx+1,path.length());
                if (res.equals("")) {
                  String s = m_url.toExternalForm();
                  res = s.substring(0,s.indexOf("://"));
                  res = res + 's';
                }
          } else {
                res = path;
          }
      return res;
    }


  }

}
