package no.dravivio.common.config;

import java.io.File;

import no.dravivio.common.ResourceRepository;

/**
 * Utility for handling configuration files. 
 */
public class ConfigurationFileUtil {

	/**
	 * Checks existence of file vs. resource repository.
	 * 
	 * @param filename the filename to look for
	 * @param directoryPath the directory to look within. NOT including APP
	 *            folder. When null, default ../res/config/ is assumed
	 * @return true or false
	 */
	public static boolean fileExists(String filename, String directoryPath) {
		// The directory is concatenated directly, so it must end with a separator.
		if (directoryPath == null) {
			directoryPath = "../res/config/";
		}
		File file = new File(directoryPath + filename);
		boolean exists = ResourceRepository.getInstance().exists(file);
		return exists;
	}

	/**
	 * Locates the configuration file based on directory path and filename, with
	 * the following priority:
	 * 
	 * <pre>
	 * 1. From directoryPath + &quot;app/&quot; + filename
	 * 2. If filename ends with &quot;.xml&quot;, with &quot;.xml&quot; replaced by &quot;.app.xml&quot;:
	 *      (a) from directoryPath + that name
	 *      or (b) if we fail: from directoryPath + &quot;app/&quot; + that name
	 * 
	 * 3. From directoryPath + filename
	 * </pre>
	 * 
	 * @param filename the filename of file we look for
	 * @param directoryPath the directory to look within. When null, default ../res/config/ is
	 *            assumed
	 * @return full name of file if it existed according to above logic, or null if no file
	 *         found
	 */
	public static String getFullFileName(String filename, String directoryPath) {
		if (directoryPath == null) {
			directoryPath = "../res/config/";
		}
		String appDirectoryPath = directoryPath + "app/";

		// Priority order matters: an app/ copy of the exact name wins over any .app.xml variant
		// and over the base file.
		if (fileExists(filename, appDirectoryPath)) {
			return appDirectoryPath + filename;
		}

		if (filename.endsWith(".xml")) {
			// Strips the trailing ".xml": "axxess.xml" becomes "axxess.app.xml". That name is
			// tried in directoryPath first, then in app/.
			String appFilename = filename.substring(0, filename.length() - 4);
			appFilename = appFilename + ".app.xml";
			if (fileExists(appFilename, directoryPath)) {
				return directoryPath + appFilename;
			}
			if (fileExists(appFilename, appDirectoryPath)) {
				return appDirectoryPath + appFilename;
			}
		}

		if (fileExists(filename, directoryPath)) {
			return directoryPath + filename;
		}
		// Null means no candidate exists in any of the locations above.
		return null;
	}
}
