package no.dravivio.common;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <p/>
 * The class handles
 * - Management of a repository of resources (files)
 * - Loading resources (files) from the repository
 * - Streams for resource access
 */
public abstract class ResourceRepository {

    //**********************************************************************************************
    // Static part
    //**********************************************************************************************


    private static ResourceRepository _instance;

    /**
     * Built lazily under the class lock. Lookups go through the joined repository, whose list
     * order decides which repository answers first.
     */
    public synchronized static ResourceRepository getInstance() {
        if (_instance == null) {
        	ResourceRepository repFile = new ResourceRepositoryFile();
            _instance = new JoinedResourceRepository(Arrays.asList(repFile));
        }
        return _instance;
    }

    //**********************************************************************************************
    // Instance methods
    //**********************************************************************************************

    /**
     * Returns true if a resource (File or Directory) denoted by this File exists;
     * false otherwise.
     *
     * @param file This describes a 'File' or directory
     * @return True if the resource denoted by this File exists, false otherwise
     */
    public abstract boolean exists(File file);

    /**
     * Returns the URL for a resource that exists in the repository
     *
     * @param file A 'File' in the repository
     * @return URL for the resource or null if resource not found
     */
    public abstract URL getURL(File file);

    /**
     * Answers if a specific 'File' is denoting a directory
     *
     * @param file A 'File' in the repository
     * @return True if this File denotes a directory
     */
    public abstract boolean isDirectory(File file);

    /**
     * Answers if a specific 'File' is denoting a file.
     * Cf. isDirectory()
     */
    public abstract boolean isFile(File file);

    /**
     * Returns the time that the resource denoted by this file was last modified, or 0L if the resource does not exist
     *
     * @param file This describes a 'File' or directory
     * @return the last modification timestamp
     */
    public abstract long lastModified(File file);

    /**
     * Returns an array of 'File' objects denoting the resources within the directory denoted by this File
     * Cf. java.io.File.listFiles()
     *
     * @param directory The directory identifying the child resources
     * @return All the 'File' objects
     */
    public abstract File[] listFiles(File directory);

    /**
     * Returns an array of 'File' objects denoting the resources within the directory denoted by this File
     * Cf. java.io.File.listFiles(FileFilter)
     *
     * @param directory The directory identifying the child resources
     * @param fileFilter A filter accepting the allowed File objects
     * @return All the 'File' objects accepted
     */
    public abstract File[] listFiles(File directory, FileFilter fileFilter);


	/**
	 * Returns an array of 'File' objects denoting the resources within the directory denoted by this File
	 * Cf. java.io.File.listFiles(FileFilter)
	 *
	 * @param directory The directory identifying the child resources
	 * @param fileFilter A filter accepting the allowed File objects
	 * @param includeSubdirs Specifies if subdirectories of the directory should be included
	 * @return All the 'File' objects accepted
	 */
	public abstract File[] listFiles(File directory, FileFilter fileFilter, boolean includeSubdirs);


    /**
     * Returns a new InputStream for reading the contents of the resource denoted by this File
     *
     * @param file A 'File' in the repository
     * @return InputStream for reading the contents of the resource, or null if the resource could not be found
     */
    public abstract InputStream getResourceInputStream(File file);

    /**
     * Returns a new InputStream for reading the contents of the resource specified by its name
     *
     * @param fileName A 'File' in the repository
     * @return InputStream for reading the contents of the resource, or null if the resource could not be found
     */
    public abstract InputStream getResourceInputStream(String fileName);

    /**
     * Returns a new InputStreamReader for reading the contents of the resource specified by its name
     *
     * @param fileName A 'File' in the repository
     * @return InputStreamReader for reading the contents of the resource
     */
    public InputStreamReader getResourceInputStreamReader(String fileName) {
        return getResourceInputStreamReader(new File(fileName));
    }


    /**
     * Returns an InputStreamReader for reading the contents of the resource denoted by this File
     *
     * @param file A 'File' in the repository
     * @return InputStreamReader for reading the contents of the resource
     */
    public abstract InputStreamReader getResourceInputStreamReader(File file);

    /**
     * Converts a path containing those infamous relative references ("../"), like:<br/>
     * "/home/user/completed/stuff/../foo.bar" --> "/home/user/completed/foo.bar"
     *
     * @param path The path to convert (eliminate "../")
     * @return The path with the relative references eliminated (if any) 
     */
    public String convertRelativePath( String path ) {
        // Only interested if ".." occurs after the first character
        int index = path.indexOf("..", 1);
        // A path with no "..", or one only at position 0, is returned unchanged.
        if (index <= 0) {
            return path;
        }
        // Remove the relative references
        String[] result = path.split(File.separator.replaceAll("\\\\", "\\\\\\\\"));
        ArrayList pathList = new ArrayList();
        for (int i=0; i<result.length; i++) {
            final String token = result[i];
            // Each ".." after the first token removes the previous token, unless that is a "..".
            // A leading "..", or one with no token left to remove, is kept.
            if (i>0 && token.equals("..") && !pathList.isEmpty() && !"..".equals(pathList.get(pathList.size()-1))) {
                pathList.remove(pathList.size()-1);
            } else {
                pathList.add(token);
            }
        }
        // Re-create the path
        StringBuffer sb = new StringBuffer();
        for (Iterator iter=pathList.iterator(); iter.hasNext(); ) {
            String element = (String) iter.next();
            sb.append(element);
            if (iter.hasNext()) {
                sb.append(File.separator);
            }
        }
        return sb.toString();
    }


    //*************************************************************************
    // Inner classes
    //*************************************************************************


    private static class DirectoryFilter
        implements FileFilter {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        }

    /**
     * Adds the entries of subdir accepted by the filter, then recurses into every subdirectory
     * whether or not the filter accepts it. A null listing is skipped.
     */
    private Collection<File> appendSubdirFiles(File subdir, FileFilter fileFilter, Collection<File> holder)
    {

    	File[] entries = subdir.listFiles(fileFilter);
    	if(entries != null){
	        for(int i=0;i<entries.length;i++){
	            File file = entries[i];
	            holder.add(file);
	        }
    	}

        File[] subDirs = subdir.listFiles(new DirectoryFilter());
        if(subDirs != null){
	        for(int i=0;i<subDirs.length;i++){
	           appendSubdirFiles(subDirs[i],fileFilter, holder);
	        }
        }
        return holder;
    }

	/**
	 * Adds only files found below the subdirectories of directory, never directory's own entries.
	 * When includeSubdirs is false, holder is returned untouched.
	 */
	public Collection<File> checkAppendSubdirFiles(File directory, FileFilter fileFilter, Collection<File> holder, boolean includeSubdirs)
	{
		if(includeSubdirs){
	        File[] subDirs = directory.listFiles(new DirectoryFilter());
	        if(subDirs != null){
		        for(int i=0;i<subDirs.length;i++){
		           appendSubdirFiles(subDirs[i],fileFilter, holder);
		        }
	        }
		}
		return holder;
	}



	/**
     * Implementation of combined repositories
     */
    private static class JoinedResourceRepository
        extends ResourceRepository {

        private final List<ResourceRepository> reps;

        public JoinedResourceRepository(final List<ResourceRepository> reps) {
            this.reps = reps;
        }

        /**
         * Returns true if a resource (File or Directory) denoted by this File exists;
         * false otherwise.
         *
         * @param file This describes a 'File' or directory
         * @return True if the resource denoted by this File exists, false otherwise
         */
        public boolean exists(final File file) {
            for (final Iterator iter = reps.iterator(); iter.hasNext();) {
                final ResourceRepository rep = (ResourceRepository)iter.next();
                if (rep.exists(file)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns an InputStream for reading the contents of the resource denoted by this File
         *
         * @param file A 'File' in the repository
         * @return InputStream for reading the contents of the resource, or null if the resource could not be found
         */
        public InputStream getResourceInputStream(final File file) {
            InputStream result = null;
            for (final Iterator iter = reps.iterator(); iter.hasNext();) {
                final ResourceRepository rep = (ResourceRepository) iter.next();
                if ((result = rep.getResourceInputStream(file)) != null)
                    return result;
            }
            return null;
        }

        /**
         * Returns an InputStream for reading the contents of the resource specified by its name
         *
         * @param fileName A 'File' in the repository
         * @return InputStream for reading the contents of the resource, or null if the resource could not be found
         */
        public InputStream getResourceInputStream(final String fileName) {
            InputStream result = null;
            for (final Iterator iter = reps.iterator(); iter.hasNext();) {
                final ResourceRepository rep = (ResourceRepository) iter.next();
                if ((result = rep.getResourceInputStream(fileName)) != null)
                    return result;
            }
            return null;
        }

        /**
         * Returns an InputStreamReader for reading the contents of the resource denoted by this File
         *
         * @param file A 'File' in the repository
         * @return InputStreamReader for reading the contents of the resource, or null if the resource could not be found
         */
        public InputStreamReader getResourceInputStreamReader(final File file) {
            InputStreamReader result = null;
            for (final Iterator iter = reps.iterator(); iter.hasNext();) {
                final ResourceRepository rep = (ResourceRepository) iter.next();
                if ((result = rep.getResourceInputStreamReader(file)) != null)
                    return result;
            }
            return null;
        }

        /**
         * Returns the URL for a resource that exists in the repository
         * <p/>
         * @param file A 'File' in the repository
         * @return URL for the resource or null if resource not found
         */
        public URL getURL(final File file) {
            URL result = null;
            for (final Iterator iter = reps.iterator(); iter.hasNext();) {
                final ResourceRepository rep = (ResourceRepository) iter.next();
                if ((result = rep.getURL(file)) != null)
                    return result;
            }
            return null;
        }

        /**
         * Answers if a specific 'File' is denoting a directory
         * <p/>
         * @param file A 'File' in the repository
         * @return True if this File denotes a directory
         */
        public boolean isDirectory(final File file) {
            for (final Iterator iter = reps.iterator(); iter.hasNext();) {
                final ResourceRepository rep = (ResourceRepository) iter.next();
                // The first repository holding the file answers, even if a later one would answer
                // differently.
                if (rep.exists(file))
                    return rep.isDirectory(file);
            }
            return false;
        }

        /**
         * Answers if a specific 'File' is denoting a file.
         * Cf. isDirectory()
         */
        public boolean isFile(final File file) {
            for (final Iterator iter = reps.iterator(); iter.hasNext();) {
                final ResourceRepository rep = (ResourceRepository) iter.next();
                if (rep.exists(file))
                    return rep.isFile(file);
            }
            return false;
        }

        /**
         * Returns the time that the resource denoted by this abstract pathname was last modified, or 0L if the resource does not exist
         * <p/>
         * @param file This describes a 'File' or directory
         * @return the last modification timestamp
         */
        public long lastModified(final File file) {
            for (final Iterator iter = reps.iterator(); iter.hasNext();) {
                final ResourceRepository rep = (ResourceRepository) iter.next();
                if (rep.exists(file))
                    return rep.lastModified(file);
            }
            return 0L;
        }

        /**
         * Returns an array of 'File' objects denoting the resources within the directory denoted by this File
         * Cf. java.io.File.listFiles()
         * <p/>
         * @param directory The directory identifying the child resources
         * @return All the 'File' objects
         */
        public File[] listFiles(final File directory) {
            // The LinkedHashSet drops duplicate files and keeps first-seen order. Each member
            // repository must return a non-null array, or Arrays.asList fails.
            final Set<File> result = new LinkedHashSet<File>();
            for (final Iterator iter = reps.iterator(); iter.hasNext();) {
                final ResourceRepository rep = (ResourceRepository) iter.next();
                final File[] list = rep.listFiles(directory);
                result.addAll(Arrays.asList(list));
            }
            return result.toArray(new File[result.size()]);
        }

        /**
         * Returns an array of 'File' objects denoting the resources within the directory denoted by this File
         * Cf. java.io.File.listFiles(FileFilter)
         * <p/>
         * @param directory The directory identifying the child resources
         * @param fileFilter A filter accepting the allowed File objects
         * @return All the 'File' objects accepted
         */
        public File[] listFiles(final File directory, final FileFilter fileFilter) {
            final Set<File> result = new LinkedHashSet<File>();
            for (final Iterator iter = reps.iterator(); iter.hasNext();) {
                final ResourceRepository rep = (ResourceRepository) iter.next();
                final File[] list = rep.listFiles(directory, fileFilter);
                result.addAll(Arrays.asList(list));
            }
            return result.toArray(new File[result.size()]);
        }

        /* (non-Javadoc)
         * @see no.dravivio.common.ResourceRepository#listFiles(java.io.File, java.io.FileFilter, boolean)
         */
        public File[] listFiles(final File directory, final FileFilter fileFilter, final boolean includeSubdirs) {
            final Set<File> result = new LinkedHashSet<File>();
            for (final Iterator iter = reps.iterator(); iter.hasNext();) {
                final ResourceRepository rep = (ResourceRepository) iter.next();
                final File[] list = rep.listFiles(directory, fileFilter, includeSubdirs);
                result.addAll(Arrays.asList(list));
            }
            return result.toArray(new File[result.size()]);
        }

    }
}
