package no.dravivio.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * File handling funtionalies. 
 */
public class FileUtil {

    /**
     * Returns the absolute path to the current directory of the program.
     */
    public static String getRootDir() {
		// new File("") resolves to the working directory; backslashes become '/' so
		// getRelativePath can compare with '/'-separated paths.
		File fp=new File("");
		String root=fp.getAbsolutePath();
		return root.replace('\\','/');
    }

    public static void copyFile(File inputFile, File outputFile) {

        copyFile(inputFile, outputFile, true);
    }

    /**
     * @param inputFile
     *            file to copy
     * @param outputFile
     *            the destination of the inputFile. If the outputfile exist and
     *            overwrite is not set true the file will not be copied
     * @param overwrite
     *            indicates if an existing file should be overwritten
     */
    public static void copyFile(File inputFile, File outputFile, boolean overwrite) {

        try {

            // Copies when the target is missing, or when it exists and overwrite is true; an
            // existing target with overwrite false is left untouched.
            if (outputFile.exists() && overwrite || !outputFile.exists()) {
                FileChannel srcChannel = new FileInputStream(inputFile).getChannel();

                FileChannel dstChannel = new FileOutputStream(outputFile).getChannel();

                // FileOutputStream truncates an existing target on open, so overwriting a longer
                // file leaves none of its old bytes; copying starts at position 0 of the
                // destination.
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

                srcChannel.close();
                dstChannel.close();
            }

        } catch (IOException ioe) {
            // I/O failures are ignored here, so callers cannot tell whether the copy happened.
            ;
        }
    }

    public static void copyDirectory(File srcDir, File dstDir, boolean overwriteFile) throws IOException {

        if (srcDir.isDirectory()) {
            if (!dstDir.exists()) {
                dstDir.mkdir();
            }

            String[] children = srcDir.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(srcDir, children[i]), new File(dstDir, children[i]), overwriteFile);
            }
        } else {
            copyFile(srcDir, dstDir, overwriteFile);
        }
    }

    /**
     * Copies a file to a new location. Any directories between the srcDir and the file are also created below the targetDir.
     * @param srcDir the source directory 
     * @param targetDir the destination of the file
     * @param file the file to copy  
     */
    public static void copyRelative(File srcDir, File targetDir, File file) {

        // Walks up from the file to srcDir, adding names at the front so the list runs outermost
        // first; e.g. srcDir /a and file /a/b/c/x.txt give [b, c] and a copy at
        // targetDir/b/c/x.txt. equals compares abstract paths, so srcDir and file must use the
        // same form (both absolute or both relative); otherwise every ancestor name is reproduced.
        File parent = file.getParentFile();
        LinkedList<String /* Dir Name */> dirList = new LinkedList<String>();
        while (parent != null) {

            if (parent.equals(srcDir)) {
                parent = null;
            } else {
                String path = parent.getPath();
                int idx = path.lastIndexOf(File.separator);
                String dirName = path.substring(idx + 1, path.length());
                dirList.addFirst(dirName.trim());

                parent = parent.getParentFile();
            }
        }

        if (!targetDir.exists()) {
            targetDir.mkdir();
        }
        File newDstDir = targetDir;
        for (Iterator iter = dirList.iterator(); iter.hasNext();) {
            String dirName = (String) iter.next();
            newDstDir = new File(newDstDir, dirName);
            if (!newDstDir.exists()) {
                newDstDir.mkdir();
            }
        }
        File newFile = new File(newDstDir, file.getName());

        // Never overwrites a file that already exists at the target.
        copyFile(file, newFile, false);
    }

    /**
     * Gives the file the next adequate name
     */
    public static File renameToNextNumberedName(File file) {

        if (!file.exists()) {
            return file;
        }

        File renamedFile = file;
        int i = 1;

        boolean rename = true; // Loop until rename=false

        while (rename == true) {
            StringBuffer fileStr = new StringBuffer(file.getAbsolutePath());

            // "(i)" goes before the last dot of the file name, e.g. report.txt becomes
            // report(1).txt, then report(2).txt while those exist; without a dot it is appended.
            int idx = fileStr.lastIndexOf(".");
            if (idx < fileStr.lastIndexOf(File.separator)) {
                idx = -1;
            }
            String tmpFileStr = null;
            if (idx != -1) {
                tmpFileStr = fileStr.insert(idx, "(" + i + ")").toString();
            } else {
                // No extension
                tmpFileStr = fileStr.append("(" + i + ")").toString();
            }

            // Check if the file exists in this format
            File tmpFile = new File(tmpFileStr);
            if (!tmpFile.exists()) {
                file.renameTo(tmpFile);
                renamedFile = tmpFile;
                rename = false; // end while
            } else {
                // file exists, try with next number
                i++;
            }
        }

        // The passed File object still holds the old path; use the returned one.
        return renamedFile;
    }

    private static class ExtensionFilter implements FilenameFilter {

        private String extension;

        public ExtensionFilter(String ext) {

            // ext is given without the dot; "xml" matches names ending in ".xml".
            extension = "." + ext;
        }

        public boolean accept(File dir, String name) {

            return (name.endsWith(extension));
        }
    }

    public static void deleteRecursive(File directory) {

        if (directory.isDirectory()) {
            List l = getAllFiles(directory, null, true);
            for (Iterator iter = l.iterator(); iter.hasNext();) {
                File file = (File) iter.next();
                file.delete();
            }
            directory.delete();
        }
    }

    public static List getAllFiles(File rootDir, String extension, boolean includeDir) {

        ExtensionFilter extensionFilter = null;
        if (extension != null) {
            extensionFilter = new ExtensionFilter(extension);
        }
        List l = new ArrayList();

        traverseDir(l, rootDir, extensionFilter, includeDir);

        return l;
    }

    /**
     * Order is post-order: a subdirectory's contents, then the subdirectory itself, then this
     * directory's files. The root itself is never added. deleteRecursive depends on this so that
     * each directory is emptied before it is deleted.
     */
    private static void traverseDir(List list, File pathName, FilenameFilter extensionFilter, boolean includeDir) {

        List tmp = new ArrayList();

        // A missing or unreadable directory has no files; list() gives null for it.
        String[] fileNames = pathName.list();
        for (int i = 0; fileNames != null && i < fileNames.length; i++) {
            File f = new File(pathName.getPath(), fileNames[i]);
            if (f.isDirectory()) {
                traverseDir(list, f, extensionFilter, includeDir);
                if (includeDir) {
                    list.add(f);
                }
            } else {
                if (extensionFilter == null) {
                    tmp.add(f);
                } else {
                    // The full path is passed as the name, which works because the filter only
                    // checks the suffix and ignores dir.
                    if (extensionFilter.accept(null, f.getPath())) {
                        tmp.add(f);
                    }
                }
            }
        }
        list.addAll(tmp);
    }

    public static StringBuffer readCharacterFile(File file) throws IOException {
    	StringBuffer sb = new StringBuffer(6000);

        // FileReader decodes with the default charset; the 6000 above is only the starting
        // capacity.
        BufferedReader in = new BufferedReader(new FileReader(file));
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
        }
        in.close();
        return sb;
    }

    public static void writeCharacterFile(File file, StringBuffer sb) throws IOException {

        BufferedWriter out = new BufferedWriter(new FileWriter(file));
        int length = sb.length();
        for (int i = 0; i < length; i++) {
            out.write(sb.charAt(i));
        }
        out.close();
    }

    /**
     * Returns the directory-relative form of a file and the current directory.
     */
    public static String getRelativePath(String file) {

        String rootDir = getRootDir();
        file = file.replace('\\', '/');
        if (file.startsWith(rootDir + "/")) {
            // The +1 also drops the slash after rootDir, e.g. /home/u/app/res/x gives res/x.
            file = file.substring(rootDir.length() + 1, file.length());
        } else {
            int sep = rootDir.lastIndexOf('/');
            String pRoot = (sep != -1 ? rootDir.substring(0, sep) : rootDir);
            // Only files under rootDir's parent are rewritten; any other path is returned with
            // only its slashes normalized.
            if (file.startsWith(pRoot)) {
                StringBuffer prefix = new StringBuffer();
                String[] root = rootDir.split("/");
                String[] path = file.split("/");
                int skip = 0;
                try {
                    // each part of rootDir that the file does not share is a "../"
                    for (int i = 0; i < root.length; ++i) {
                        if (i < path.length && root[i].equals(path[i])) {
                            skip += root[i].length() + 1;
                        } else {
                            prefix.append("../");
                        }
                    }
                } catch (Throwable t) {
                }
                // rootDir itself, or its parent, has nothing after the shared parts.
                prefix.append(file.substring(Math.min(skip, file.length())));
                file = prefix.toString();
            }
        }
        //remove all double slashes
        file = file.replaceAll("//", "/");
        return file;
    }
    
    
    /**
     * Writes the given value to the swap file while holding an exclusive lock on it.
     */
    public static void exclusivelyWrite(String file, Boolean b) {  
    	
    	// Replace all asterisk in file name with space
    	file = file.replaceAll("\\*", " ");  
    	
    	FileOutputStream fos = null;
    	ObjectOutputStream oos = null;
    	try {
			File swapFile = new File(file);
			if(!swapFile.exists()) {
				swapFile.createNewFile();
				Logger.getLogger().info("Create swap file which may not be deleted gracefully.");
			}
			
			Logger.getLogger().info("Swap is " + swapFile.getAbsolutePath());
			
			fos = new FileOutputStream(swapFile);
			oos = new ObjectOutputStream(fos);
			
			// Acquire lock
			fos.getChannel().lock();
			
			// Write to file and flush
			oos.writeBoolean(b);
			oos.flush();
			
			Logger.getLogger().debug("Write " + b + "to swap file.");
		} catch (IOException e) {
			// Failures are only logged; the caller gets no result.
			e.printStackTrace();
			Logger.getLogger().info("Write swap file failed", e);
		} finally {
			// Notice CLOSING the Filestream will release the lock
			try {
				if(oos != null) oos.close();
				if(fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				Logger.getLogger().warn("Close swap file failed", e);
			}
		}
    }
  
    
    /**
     * 
     * @return path to temp file
     */
    public static String createTempSwap() {
    	// Fallback path, returned only when creating the temp file fails; no file is created for
    	// it.
    	String swap = Globals.getUserDataDir().getAbsolutePath()+"\\" + UUID.randomUUID();
    	
		try {			
			// deleteOnExit removes the file when the JVM exits normally.
			File temp =  File.createTempFile(UUID.randomUUID().toString(), ".swp");	   
			temp.deleteOnExit();
			swap = temp.getCanonicalPath();
			// Replace all spaces with asterisk in file names
			swap = swap.replaceAll("\\s", "*");
		} catch (IOException e) {
			e.printStackTrace();
			Logger.getLogger().warn("Create swap file failed", e);
		}

    	return swap;
    }
    
    /**
     * Lists every file and directory under ../res/upgrade/datastore, relative to the working
     * directory, and then deletes that tree.
     */
    public static void main(String[] args) {
        List l = FileUtil.getAllFiles(new File("../res/upgrade/datastore"), null, true);
        for (Iterator iter = l.iterator(); iter.hasNext();) {
            File element = (File) iter.next();
            System.out.println(element);
        }

        FileUtil.deleteRecursive(new File("../res/upgrade/datastore"));
    }

}
