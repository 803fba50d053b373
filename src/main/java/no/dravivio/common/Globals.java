/*
 * Resolves per-user directories under the user.home system property. getUserDataDir builds a
 * dot-prefixed folder from the product id, and asks the current service profile when that id is
 * null or empty. getProductStorageDir builds a folder from the release's application name, which a
 * profile property may override, and the category variant nests one level below it. Each method
 * creates its directory when it is absent.
 */
package no.dravivio.common;

import java.io.File;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.build.Release;
import no.dravivio.common.msg.EnvironmentException;

public class Globals {

	private static final String PRODUCT_STORAGE_DIR_PROPERTY = "product.storage.dir";
	
	private static final String PRODUCT_USERDATA_DIR_PROPERTY = "product.userdata.dir";

	private static Logger log = Logger.getLogger();
	
	
	public static final String resourceRoot = "../res/";
	public static final String configRoot = resourceRoot+"config/";
	public static final String defaultLoggingPropsFile = configRoot+"logging.properties";

	public static final String defaultServicesFile = configRoot+"services.xml";

	public static File getUserDataDir() {
		File homeDir = getHomeDir();
		String prodId = ApplicationRunner.getProductId();
		// A null or empty id asks the current profile, passing the id as the second argument to
		// getProperty.
		if(emptyProdId(prodId)) {
			ServiceProfile currentProfile = ApplicationRunner.getCurrentProfile();
			if (currentProfile != null) {
				prodId = currentProfile.getProperty(PRODUCT_USERDATA_DIR_PROPERTY, prodId);
			}
		}
		
		// prefix with a dot if not empty
		if (!emptyProdId(prodId) && !prodId.startsWith(".")) {
				// For example an id of myapp becomes .myapp, giving a hidden folder such as
				// home/.myapp, while an id that already starts with a dot is kept as it is.
				prodId = "." + prodId;
		}
		
		File homeAppDir = new File(homeDir, prodId);

		if (!homeAppDir.exists()) {
			// mkdir creates only this last level and its result is not checked, unlike the storage
			// methods, which use mkdirs and log a warning on failure.
			homeAppDir.mkdir();
		}

		return homeAppDir;
	}

	/*
	 * Returns directory used to store hierachical data. 
	 */
	public static File getProductStorageDir() {
		File homeDir = getHomeDir();
		
		String app = Release.getInstance().getApplication();
		
		ServiceProfile currentProfile = ApplicationRunner.getCurrentProfile();
		if (currentProfile != null) {
			app = currentProfile.getProperty(PRODUCT_STORAGE_DIR_PROPERTY, app);
		}
		
		// Thrown when neither the release nor the profile gives an application name.
		if (app == null) {
			throw new EnvironmentException("Unable to find product storage directory. ");
		}
		
		File prodDataRoot = new File(homeDir, app); 
		
		if (!prodDataRoot.exists() && !prodDataRoot.mkdirs()) {
			log.warn("Failed creating product storage directory " + prodDataRoot.getPath());
		}
				
		return prodDataRoot;
	}
	
	/*
	 * Returns category for use in product storage directory. 
	 */	
	public static File getProductStorageDir(String category) {
		File prodDataRoot = getProductStorageDir();
		File categoryDir = new File(prodDataRoot, category); 
		
		if (!categoryDir.exists() && !categoryDir.mkdirs()) {
			log.warn("Failed creating product storage directory " + categoryDir);
		}
				
		return categoryDir;
	}
	
	public static File getHomeDir() {
		String userHomePath = System.getProperty("user.home");
		File homeDir = new File(userHomePath);
		return homeDir;
	}

	private static boolean emptyProdId(String prodId) {
		if (prodId == null || "".equals(prodId)) {
			return true;
		}
		return false;
	}
}
