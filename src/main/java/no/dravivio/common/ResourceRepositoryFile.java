/*
 * Resolves resources first in the file system and, failing that, through the class loader, but
 * only for names listed in the 'resource.repository' files that the constructor reads from the
 * class path into one shared set. Each lookup passes the path through the inherited
 * convertRelativePath and tries the file on disk. Otherwise it maps the path to a listing name
 * with convertFileName, where directory entries carry a trailing slash. Directory listings merge
 * both sources and are cached per directory, filter and subdirectory flag.
 */
package no.dravivio.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.keyvalue.MultiKey;

/**
 * A ResourceRepository that looks up resources in the file system
 * and in the listing of the 'resource.repository' files found
 * through the class loader.<p>
 *
 * The listings are loaded on instantiation. Resources that do not
 * exist in the file system but are listed are loaded through the
 * class loader.
 */
public class ResourceRepositoryFile extends ResourceRepository {
    private static final String RES_DIR = "../res";
    /**
     * Created on first use by log(); volatile so the double-checked locking there sees a fully set
     * field.
     */
    private static volatile Logger log = null;
    
    /**
     * Names from all listings, one per line, with duplicates collapsed; a name ending in '/' is a
     * directory, as isDirectory and isFile test.
     */
    private Set<String> files = new HashSet<String>();
    /**
     * Maps a MultiKey of directory, filter and subdirectory flag to the array built by listFiles;
     * entries are never removed, so later changes on disk do not show for a key already listed.
     */
    private Map mapDirCache = new HashMap();
    
    public ResourceRepositoryFile() {
        // The listings must be loaded before any lookup, since every classpath fallback checks the
        // files set.
        load();
    }
    
    /**
     * @return the set of resources
     * found in the resource repository files.
     */
    public Set<String> getFiles() {
        // Hands out the live set itself, not a copy.
        return this.files;
    }
    
    /*
     * Lazily creates the logger, using double-checked locking.
     */
    private static Logger log() {
        if(log == null) {
            synchronized(ResourceRepositoryFile.class) {
                if(log == null) {
                    log = Logger.getLogger();
                }
            }
        }
        return log;
    }

    @Override
    public boolean exists(File f) {
        File file = new File(convertRelativePath(f.getPath()));
        if(file.exists())
            return true;
        return inRepository(file);
    }
    
    @Override
    public InputStream getResourceInputStream(File f) {
        File file = new File(convertRelativePath(f.getPath()));
        InputStream is = null;
        // A file on disk wins over a listed entry of the same name; if opening it fails, the
        // result stays null.
        if(file.exists()) {
            try {
                is = new FileInputStream(file);
            }
            catch(FileNotFoundException e) {}
        }
        else {
            String fileName = convertFileName(file);
            // Only listed names are asked from the class loader; a name that is neither on disk
            // nor listed yields null.
            if(files.contains(fileName)) {
                ClassLoader classLoader = getClassLoader();
                is = classLoader.getResourceAsStream(fileName);
            }
        }
        return is;
    }
    
    @Override
    public InputStream getResourceInputStream(String fileName) {
        return getResourceInputStream(new File(fileName));
    }
    
    @Override
    public InputStreamReader getResourceInputStreamReader(File file) {
        InputStream is = getResourceInputStream(file);
        if(is != null) {
            // Uses the platform default charset; a null stream from the lookup is passed on as
            // null.
            return new InputStreamReader(is);
        }
        return null;
    }

    @Override
    public URL getURL(File f) {
        File file = new File(convertRelativePath(f.getPath()));
        URL url = null;
        try {
            if(file.exists()) {
                // A file on disk gives a file: URL; a listed entry gives whatever URL the class
                // loader finds, which may still be null.
                url = file.toURL();
            }
            else if(inRepository(file)) {
                String fileName = convertFileName(file);
                ClassLoader classLoader = getClassLoader();
                url = classLoader.getResource(fileName);
            }
        }
        catch(MalformedURLException e) {
            log().warn("Malformed URL", e);
        }
        return url;
    }
    
    @Override
    public boolean isDirectory(File f) {
        File file = new File(convertRelativePath(f.getPath()));
        if(file.exists()) {
            return file.isDirectory();
        }
        String name = convertFileName(file);
        // Directory entries in the listing end with '/', so 'res/img' is looked up as 'res/img/'.
        if(!name.endsWith("/"))
            name = name + "/";
        return files.contains(name);
    }
    
    @Override
    public boolean isFile(File f) {
        File file = new File(convertRelativePath(f.getPath()));
        if(file.exists()) {
            return file.isFile();
        }
        String name = convertFileName(file);
        // A trailing slash marks a directory entry, which is never a file.
        if(name.endsWith("/"))
            return false;
        return files.contains(name);
    }
    
    @Override
    public long lastModified(File f) {
        File file = new File(convertRelativePath(f.getPath()));
        if(file.exists()) {
            return file.lastModified();
        }
        // Resources found only through the class loader have no known time and report 0.
        return 0;
    }
    
    @Override
    public File[] listFiles(File directory) {
        return listFiles(directory, null);
    }

    @Override
    public File[] listFiles(File dir, FileFilter fileFilter) {
        return listFiles(dir, fileFilter, false);
    }

    @Override
    public File[] listFiles(File dir, FileFilter fileFilter, boolean includeSubdirs) {
        // MultiKey compares its parts with equals, so a filter counts as the same key only if it
        // equals the earlier one.
        MultiKey multiKey = new MultiKey(dir, fileFilter, includeSubdirs);
        File[] cacheList = (File[])mapDirCache.get(multiKey);
        if (cacheList != null)
            return cacheList;

        File directory = new File(convertRelativePath(dir.getPath()));
        // File.listFiles returns null when the path is not a directory on disk; the null is
        // handled when merging below.
        File[] from_filesystem = directory.listFiles(fileFilter);
        Collection<File> from_classpath = new HashSet<File>();
        String name = convertFileName(directory);
        if(!name.endsWith("/"))
            name = name + "/";
        // Classpath entries are only gathered when the directory itself is listed with a trailing
        // slash.
        if(files.contains(name)) {
            Iterator<String> iter = files.iterator();
            while(iter.hasNext()) {
                String found = iter.next();
                // With subdirectories, every entry under the prefix is taken, but not the
                // directory entry itself.
                if (includeSubdirs) {
                    File foundFile = new File(found);
                    if (found.startsWith(name) && !found.equals(name) && (fileFilter == null || fileFilter.accept(foundFile))) {
                        from_classpath.add(foundFile);
                    }
                } else {
                    if(found.startsWith(name) && !found.equals(name)) {
                        // Only direct children are kept here. With name 'res/img/',
                        // 'res/img/a.png' leaves 'a.png' with no slash and 'res/img/sub/' leaves
                        // 'sub/' with the slash at the end; both are kept. 'res/img/sub/b.png'
                        // leaves 'sub/b.png' with the slash at index 3 of 9 and is skipped.
                        String matched = found.substring(name.length());
                        int index = matched.indexOf("/");
                        if(index == -1 || index == matched.length() -1) {
                            File foundFile = new File(found);
                            if(fileFilter == null || fileFilter.accept(foundFile)) {
                                from_classpath.add(foundFile);
                            }
                        }
                    }
                }
            }
        }
        // combine the results from class path and file system
        Collection<File> retval = from_classpath;
        // Disk entries are added to the same set as the classpath ones.
        if (from_filesystem != null) {
            for (int i = 0; i < from_filesystem.length; i++) {
                retval.add(from_filesystem[i]);
            }
        }

        // The inherited checkAppendSubdirFiles gets the merged set and the flag, and its result is
        // what gets cached.
        retval = checkAppendSubdirFiles(directory, fileFilter, retval, includeSubdirs);

        File[] returnList = retval.toArray(new File[retval.size()]);
        // The same array object is returned to every later caller with an equal key.
        mapDirCache.put(multiKey, returnList);
        return returnList;
    }
    
    /*
     * Load all files from resource repository.
     */
    private void load() {
        ClassLoader classLoader = getClassLoader();
        try {
            // Every 'resource.repository' visible to the class loader is read, such as one per
            // jar, into the one set.
            Enumeration<URL> iter = classLoader.getResources("resource.repository");
            while(iter.hasMoreElements()) {
                URL url = iter.nextElement();
                loadUrl(url);
            }
        }
        catch(IOException e) {
            // A failure to enumerate leaves the set empty, so only files on disk can be found.
            log().warn("Could not find: resource.repository", e);
        }
    }
    
    private void loadUrl(URL url) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()))) {
            String line = null;
            while((line = br.readLine()) != null) {
                // Each line is taken as it stands, including a trailing '/' for directories.
                files.add(line); 
            }
        }
        catch(IOException e) {
            // A listing that fails to read is logged and skipped; the others still load.
            log().error("Was not able to read from url " + url, e);
        }
    }
    
    /**
     * Converts a file and generates a converted name.
     * This is useful for files that are specified relatively
     * to the resource directory but is found in the classpath
     * resource repository.
     */
    private String convertFileName(File file) {
        String retval = file.getPath().replace('\\', '/');
        if(retval.startsWith(RES_DIR)) {
            // Strips the leading '../' of the resource directory, so '../res/img/a.png' becomes
            // 'res/img/a.png' to match listing names; backslashes were turned into '/' first so
            // Windows paths match too.
            retval = retval.substring(3);
        }
        return retval;
    }
    
    private boolean inRepository(File file) {
        String name = convertFileName(file);
        if(files.contains(name))
            return true;
        // A listed directory is stored with a trailing '/', so the name is also tried with one
        // appended.
        return files.contains(name + "/");
    }
    
    private ClassLoader getClassLoader() {
        ClassLoader classLoader = this.getClass().getClassLoader();
        if(classLoader == null)
            classLoader = Thread.currentThread().getContextClassLoader();
        return classLoader;
    }
    
}
