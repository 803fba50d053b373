package no.dravivio.common.db.support;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.DirectoryView;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceDescriptor;
import no.dravivio.common.ResourceDescriptorFactory;
import no.dravivio.common.db.IDataview;
import no.dravivio.common.db.IHierarchicalDataview;
import no.dravivio.common.db.IStorage;
import no.dravivio.common.db.Storage;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.msg.DatabaseException;
import no.dravivio.common.msg.EnvironmentException;

public class DirectoryViewImpl implements DirectoryView
{
    /**
     * Set only in the constructor; a dataview that isn't hierarchical aborts construction.
     */
    private IHierarchicalDataview dataview = null;
    private ResourceDescriptor descrRoot = null;

    public DirectoryViewImpl(String storageId) throws CommunicationException, ApplicationException {
        try {
            IStorage storage = Storage.getInstance();
            IDataview view = storage.getDataview(storageId);
            if (view instanceof IHierarchicalDataview) {
                dataview = (IHierarchicalDataview)view;
            }
            else {
                throw new EnvironmentException("The given dataview (" + storageId + ") is not hierarchical");
            }
            descrRoot = ResourceDescriptorFactory.create(storageId + "://", true);
        }
        catch (Exception e) {
            throw new CommunicationException("Could not initialize a directory view for storage : " + storageId, e);
        }
    }


    public void deleteResource(ResourceDescriptor resDescr) throws CommunicationException, ApplicationException
    {
        try {
            // The descriptor's directory flag decides which dataview delete is used.
            if (resDescr.isDirectory()) {
                dataview.deleteDirectory(resDescr.getPath());
            }
            else {
                dataview.delete(resDescr.getPath(), null);
            }
        }
        catch (DatabaseException e) {
            throw new CommunicationException("Could not delete resource " + resDescr.getPath(),e);
        }
    }

    public ResourceDescriptor storeResource(ResourceDescriptor dir, File file) throws CommunicationException,
      ApplicationException
    {
        ResourceDescriptor result = null;
        try {
            String parentPath = dir.getPath();
            String name = file.getName();
            // For a dir path /x and a file named a.txt, the stored path is /x/a.txt.
            String path = parentPath + "/" + name;

            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fis);
            // The whole file is read into memory, in one array sized from File.length(), before
            // the insert.
            byte[] data = new byte[(int)(file.length())];
            bufferedInputStream.read(data, 0, (int)(file.length()));
            bufferedInputStream.close();

            dataview.insert(path, data, true);
            // The returned descriptor is built from the root descriptor and the path below it, not
            // from dir.
            result = ResourceDescriptorFactory.append(descrRoot, path.replaceFirst("^/+", ""), false);
        }
        catch (DatabaseException e) {
            throw new CommunicationException("Could not store resource due to errors in remote repository" + 
            					file.toString(),e);
        } catch (FileNotFoundException e) {
            throw new CommunicationException("Could find file : " + file.toString(),e);
        } catch (IOException e) {
            throw new CommunicationException("Errors while reading file : " + file.toString(),e);
        }
        return result;
    }

    public ResourceDescriptor renameResource(ResourceDescriptor resDescr, String newName) throws CommunicationException,
      ApplicationException
    {
        //todo add support for this!
        throw new ApplicationException("Collection does not support renaming");
    }

    /**
     * Keeps the protocol and host and adds the text directly onto the URL path with no separator,
     * so path /p plus q gives /pq. A malformed result surfaces as ApplicationException.
     */
    private URL append(URL url, String path) {
        URL newUrl = null;
        try {
            newUrl = new URL(url.getProtocol(), url.getHost(), url.getPath() + path);
        }
        catch (MalformedURLException e) {
            throw new ApplicationException("Resource path contains error",e);
        }
        return newUrl;
    }

    private URL append(ResourceDescriptor descr, String path) {
        return append(descr.getURL(), path);
    }

    public ResourceDescriptor getRoot() throws CommunicationException, ApplicationException
    {
        return descrRoot;
    }


    public ResourceDescriptor[] getResources(ResourceDescriptor dir) throws CommunicationException, ApplicationException
    {
        // Files are listed first and directories second, and the returned array keeps that order.
        List fileList = new ArrayList();
        try {
            // The dataview takes paths below its root, without the leading "//".
            String path = dir.getPath().replaceFirst("^/+", "");

            List<String> files = dataview.getResourceList(path);
            for (String fileName : files) {
                URL baseUrl = dir.getURL();
                URL url;
                try {
                    // Each file URL is rebuilt from the directory's protocol and host with "//" in
                    // front of the listed name, so the name a/f.txt gives the path //a/f.txt. A
                    // malformed name is logged and skipped rather than failing the whole listing.
                    url = new URL(baseUrl.getProtocol(), baseUrl.getHost(), "//" + fileName);
                    ResourceDescriptor rd  = ResourceDescriptorFactory.create(url, false);
                    fileList.add(rd );
                }
                catch (MalformedURLException e) {
                    String msg = "Something wrong with the URL";
                    Logger.getLogger().error(msg, new ApplicationException(msg,e));
                }

            }

            List<String> dirs = dataview.getDirectoryList(path);
            // Directory descriptors join their name straight onto the base URL path through
            // append, unlike files, which get a "//" prefix.
            if (dir.equals(descrRoot)) {
                for (String dirName : dirs) {
                    URL url = append(dir, dirName );
                    ResourceDescriptor rd = ResourceDescriptorFactory.create(url, true);
                    fileList.add(rd);
                }
            } else {
                for (String dirName : dirs)
                {
                    // Listed names are already relative to the root.
                    URL url = append(descrRoot, dirName);
                    ResourceDescriptor rd = ResourceDescriptorFactory.create(url, true);
                    fileList.add(rd);
                }

            }
        }
        catch (DatabaseException e) {
            throw new CommunicationException("Could not list files",e);
        }
        return (ResourceDescriptor[])fileList.toArray(new ResourceDescriptor[fileList.size()]);
    }

    public ResourceDescriptor getParentDirectory(ResourceDescriptor dir) throws CommunicationException,
      ApplicationException
    {
        // Stays null for the root.
        ResourceDescriptor res = null;
        if (!dir.equals(descrRoot)) { //root has no parent
            String path = dir.getPath();
            // The parent is the root when the last slash is the first character or follows another
            // slash, so "/a" and "//a" both give the root.
            int endIdx = path.lastIndexOf('/');
            if (endIdx == 0 || path.charAt(endIdx - 1) == '/') {
                res = descrRoot;
            }
            else {
                // "//a/b" and "/a/b" have the parent "a" below the root "//".
                path = path.substring(path.startsWith("//") ? 2 : 1, endIdx);
                URL url = append(descrRoot, path );
                res  = ResourceDescriptorFactory.create(url, true);
            }
        }
        return res;
    }

    public void deleteResources(ResourceDescriptor[] resDecrs) throws CommunicationException, ApplicationException
    {
        // Deletes in array order and stops at the first failure, leaving later entries untouched.
        for (int i=0; i<resDecrs.length; i++) {
            ResourceDescriptor descriptor = resDecrs[i];
            deleteResource(descriptor);
        }
    }

    public ResourceDescriptor createDirectory(ResourceDescriptor parent, String dirName) throws CommunicationException,
      ApplicationException
    {
        ResourceDescriptor result = null;
        try {
            String path = parent.getPath();
            // The root's path length is cut from the front of the parent path, and the new
            // directory is created below what is left.
            path = path.substring(descrRoot.getPath().length(), path.length());
            // If the root path is "//", a parent //x and dirName d give x/d, and the root itself
            // leaves an empty remainder, which gives just d.
            path = path.length() == 0 ? dirName : path + "/" + dirName;
            dataview.createDirectory(path);
            URL url = append(descrRoot, path );
            result = ResourceDescriptorFactory.create(url, true);
        }
        catch (DatabaseException e) {
            throw new CommunicationException("Could not create directory " + dirName +" due to errors in remote repository",e);
        }
        return result;
    }

    public void cleanUp() {
        dataview = null;
        descrRoot = null;
    }
}
