package no.dravivio.common.build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Help class for reading serial nr file from executable location
 * Only a read only class
 * @stereotype Utility
 */
public class SerialNoReader {
	
	/**
	 * Method for reading serial no. Will read from ../res/config/serialno file (standard config location for executable) and
	 * return its first line. If the file does not exist, it will return String "Unlicenced" 
	 * @return Serial no. from file or String "Unlicenced" if file is non-existent.
	 */
	public static String readSerialNo() {
		// The directory is joined to the file name without a separator, so it must end with "/".
		// For example, "../res/" gives "../res/config/serialno".
		String file = "../res/";
		return readSerialNo(file);
	}

	/**
	 * Method for reading serial no. Will read from config/serialno file in provided 'dir' and
	 * return its first line. If the file does not exist, it will return String "Unlicenced" 
	 * @param dir Location of config/serialno file
	 * @return Serial no. from file or String "Unlicenced" if file is non-existent.
	 */
	public static String readSerialNo(String dir) {
		String filename = dir + "config/serialno"; //$NON-NLS-1$
		String serialNo = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			serialNo = reader.readLine();
			reader.close();
		}
		catch (FileNotFoundException e) {
			serialNo = "Unlicenced"; //$NON-NLS-1$
		}
		catch (IOException e) {
			serialNo = "Unlicenced"; //$NON-NLS-1$
		}
		// An empty file has no first line and counts as a missing one.
		return serialNo == null ? "Unlicenced" : serialNo; //$NON-NLS-1$
	}

}
