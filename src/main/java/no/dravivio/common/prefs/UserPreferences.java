package no.dravivio.common.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

import no.dravivio.common.Logger;

/**
 * Preferences implementation that stores its preferences in files in a specific
 * directory.
 */
public class UserPreferences extends AbstractPreferences
{
   private static Logger log = Logger.getLogger();
   /**
    * The file extension used for properties stored on disk.
    */
   private static String fileExtension = ".prefs.properties";

   /**
    * The properties for this node.
    */
   private Properties props = new Properties();

   /**
    * Keys removed in memory since the last flush, which sync does not take back from the file.
    */
   private Set<Object> removedKeys = new HashSet<Object>();

   /**
    * Filesystem directory under which all properties are persisted.
    */
   private final File applicationDir;

   /**
    * Creates a preferences node whose data is persisted in the given
    * directory, and loads any stored properties for it.
    *
    * @param dataDir directory in which preferences are persisted
    * @param parent parent node, or <code>null</code>
    * @param name name of this node
    */
   protected UserPreferences(AbstractPreferences parent, String name, File dataDir)
   {
      // super must run first because load() builds the file name from absolutePath().
      // applicationDir must also be set before load(), since getFile needs it.
      super(parent, name);
      applicationDir = dataDir;
      load(props);
   }

   /**
    * @param props The properties object into which the loaded data is entered.
    * @return The reference to the input props object, with the new data loaded
    *         into it.
    */
   private Properties load(Properties props)
   {
      // With no directory or no file the node starts empty. A read error is only logged, and
      // whatever was read so far is kept.
      File file = getFile(false);
      if (file != null && file.exists())
      {
         try
         {
            FileInputStream inStream = new FileInputStream(file);
            props.load(inStream);
            inStream.close();
         }
         catch (IOException ioe)
         {
            log.warn("Failed loading properties from " + file.getPath(), ioe);
         }
      }
      return props;
   }

   /**
    * @param createDir Set this to true if the applicationDir directory should
    *           be created if it doesn't already exist.
    * @return The file object in which this preferences object's data is stored.
    *         Returns null if the directory does not exists (and createDir was
    *         false).
    */
   private File getFile(boolean createDir)
   {
      // Maps the node path to a file name. For example "/a/b" becomes "a.b.prefs.properties", and
      // the root "/" becomes ".prefs.properties".
      String filename = absolutePath();
      if (filename.startsWith("/"))
         filename = filename.substring(1);
      filename = filename.replace('/', '.');
      filename = filename + fileExtension;

      File file = null;
      boolean appDirExists = applicationDir.exists();
      // mkdir creates only the last directory level. If it fails, the file stays null.
      if (!appDirExists && createDir)
         appDirExists = applicationDir.mkdir();
      if (appDirExists)
         file = new File(applicationDir, filename);
      return file;
   }

   @Override
   protected AbstractPreferences childSpi(String name)
   {
      return new UserPreferences(this, name, applicationDir);
   }

   @Override
   protected String[] childrenNamesSpi() throws BackingStoreException
   {
      // Find all file names in the application directory starting with the
      // file name prefix of this node, and take the first name after it.
      String prefix = absolutePath().substring(1).replace('/', '.');
      if (prefix.length() > 0)
         prefix = prefix + '.';
      String[] childrenFilenames = applicationDir.list(new ChildNameFilter(prefix));
      Set<String> names = new java.util.TreeSet<String>();
      for (int i = 0; childrenFilenames != null && i < childrenFilenames.length; i++)
      {
         // Strips the prefix and the extension; "a.b.prefs.properties" under "/" gives "a".
         String rest = childrenFilenames[i].substring(prefix.length(), childrenFilenames[i].length() - fileExtension.length());
         names.add(rest.split("\\.")[0]);
      }
      return names.toArray(new String[names.size()]);
   }

   @Override
   protected void flushSpi() throws BackingStoreException
   {
      // getFile(true) creates the directory if needed. Every flush rewrites the whole file, with
      // the write time as its header comment. A removed node writes nothing.
      if (isRemoved())
         return;
      File file = getFile(true);

      FileOutputStream outStream = null;
      try
      {
         outStream = new FileOutputStream(file);
         String comment = "Written " + new Date();
         props.store(outStream, comment);
         removedKeys.clear();
      }
      catch (IOException ioe)
      {
         throw new BackingStoreException(ioe);
      }
      finally
      {
         // Close errors are ignored so they cannot replace a BackingStoreException that was
         // already thrown.
         try
         {
            if (outStream != null)
               outStream.close();
         }
         catch (IOException ioe)
         {
         }
      }
   }

   @Override
   protected String getSpi(String key)
   {
      return props.getProperty(key);
   }

   @Override
   protected String[] keysSpi() throws BackingStoreException
   {
      Set<Object> keySet = props.keySet();
      // The String[] array works because putSpi and Properties.load only store String keys.
      String[] keys = keySet.toArray(new String[keySet.size()]);
      return keys;
   }

   @Override
   protected void putSpi(String key, String value)
   {
      props.setProperty(key, value);
   }

   @Override
   protected void removeNodeSpi() throws BackingStoreException
   {
      // Clear the properties map, then remove any saved properties file.
      props.clear();
      // The result of the delete is ignored. With no directory there is nothing to delete.
      File file = getFile(false);
      if (file != null)
         file.delete();
   }

   @Override
   protected void removeSpi(String key)
   {
      props.remove(key);
      removedKeys.add(key);
   }

   /**
    * Merge rule: keys found only on disk are added back unless they were removed in memory, and
    * for keys in both places the in-memory value wins.
    */
   @Override
   protected void syncSpi() throws BackingStoreException
   {
      // start by reloading the stored copy
      Properties storedProps = load(new Properties());
      storedProps.keySet().removeAll(removedKeys);

      // next overwrite new copy with un-persisted changes
      storedProps.putAll(props);

      // finally, replace memory table with merged copy
      props = storedProps;

      // Writes the merged table back to the file.
      flush();
   }

   /**
    * The filename filter used by {@link #childrenNamesSpi()} to find files that
    * start with the absolute path of this node, end with the
    * file extension, and which do not have any more dots (.)
    * in the filename after the absolute path.
    */
   private static final class ChildNameFilter implements FilenameFilter
   {
      /**
       * The filename prefix to accept.
       */
      private final String prefix;

      /**
       * Construct instance for the specific parent node.
       */
      private ChildNameFilter(String prefix)
      {
         this.prefix = prefix;
      }

      /**
       * With prefix "x.", "x.y.prefs.properties" and "x.y.z.prefs.properties" pass;
       * "x..prefs.properties" does not, as its middle part is empty.
       */
      public boolean accept(File dir, String name)
      {
         boolean accepted = name.startsWith(prefix) && name.endsWith(UserPreferences.fileExtension)
               && name.length() > prefix.length() + UserPreferences.fileExtension.length();
         return accepted;
      }
   }

}
