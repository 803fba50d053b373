/*
 * Keeps one shared Release object that loads each application's release properties file on first
 * request and answers questions for the application selected last. getInstance(appname) registers
 * the file's values under appname in the inherited table, merges every key into the inherited flat
 * property map and makes appname current. The static getters read the current application's values
 * and give "" for anything missing.
 */
package no.dravivio.common.build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;

public class Release extends ReleaseInfo {
  private static Logger log = Logger.getLogger();

	/**
	 * Current application, static and so shared by every caller; it is written only through
	 * setApplication.
	 */
	private static String       application = null;
  private static Release      instance = null;
  
  private Release() {
    super();
  }
  
  public static Release getInstance() {
    if (instance == null) {
   		instance = new Release();
    }
    return instance;
  }

  /**
   * Reads the properties file of appname while appname is not loaded, also when the instance was
   * made by an earlier call. Every call switches the current application.
   */
  public static Release getInstance(String appname) {
    // An application counts as loaded once its release value is non-null. A missing "release" key
    // falls back to "Unknown release", so any file that was read stops later reloads. A file that
    // was not found leaves the value null, so each later call tries again.
    if (instance == null || instance.getRelease(appname) == null) {
      getInstance();
      
  	Properties p = new Properties();
  	InputStream is=null;
	try {
	      File f=new File("../res/config/",appname+".release.properties");
	      is=ResourceRepository.getInstance().getResourceInputStream(f);
		  if (is!=null){
	  		p.load(is);
		  	  String supportedJavaVersion = p.getProperty("supportedJavaVersion", //$NON-NLS-1$
                  "1.6.0"); //$NON-NLS-1$
		  	  String productName =p.getProperty("productName",//$NON-NLS-1$
					  "Unknown productName");//$NON-NLS-1$
			  String productNumber = p.getProperty("productNumber",  //$NON-NLS-1$
			          "Unkown productNumber"); //$NON-NLS-1$
		  	  String release = p.getProperty("release",//$NON-NLS-1$ 
					  "Unknown release");//$NON-NLS-1$
			  String ics = p.getProperty("ics",  //$NON-NLS-1$
			          "Unknown ics"); //$NON-NLS-1$
			  String baseics = p.getProperty("baseics", //$NON-NLS-1$
                  "Unknown subics"); //$NON-NLS-1$
	  		instance.addApplication(appname, productName, release, ics, baseics, productNumber, supportedJavaVersion);
	  		// Merges all keys of this file, including those read above, into one map shared by all
	  		// applications, so a key loaded for one application replaces the same key from an
	  		// earlier one.
	  		instance.addProperties(p);
  		}
		  else log.warn("Not able to find release.properties for '"+appname+"'");
	} catch (FileNotFoundException e) {
		log.error("Problem resolving release information",e);
	} catch (IOException e) {
		log.error("Problem resolving release information",e);
	} finally {
		try { if (is!=null) is.close(); } catch (IOException e) { }
	}
    } 
    // Runs even when loading failed; setApplication then logs that the application is not defined,
    // and the getters return empty strings.
    instance.setApplication(appname);
    return instance;
  }
  
  


  public void setApplication(String applic) {
    application = applic;
    String release = getRelease(application);
    if (release == null)
      log.error("Application:"+application+" not defined in Release"); //$NON-NLS-1$ //$NON-NLS-2$
  }
  
  public String getApplication() {
  	return application;
  }

  public static String getSupportedJavaVersion() {
    String retval = null;
    if (instance!=null) {
      retval = instance.getSupportedJavaVersion(application);
    }
    return retval==null ? "" : retval;
  }

	public static String getProductName()   {
    String retval = null;
    if (instance!=null) {
      retval = instance.getProductName(application);
    }
    return retval==null ? "" : retval;
  }

	public static String getProductNumber() {
    String retval = null;
    if (instance!=null) {
      retval = instance.getProductNumber(application);
    }
    return retval==null ? "" : retval;
  }
  
	public static String getRelease() {
    String retval = null;
    if (instance!=null) {
      retval = instance.getRelease(application);
    }
    return retval==null ? "" : retval;
  }
	  
  public static String getIcs() {
    String retval = null;
    if (instance!=null) {
      retval = instance.getIcs(application);
    }
    return retval==null ? "" : retval;
  }
  
  public static String getBaseIcs() {
    String retval = null;
    if (instance!=null) {
      retval = instance.getBaseIcs(application);
    }
    return retval==null ? "" : retval;
  }
  
  /**
   * Reads the flat property map, which is not kept per application, so the current application
   * does not matter here.
   */
  public static String getProp(String propName) {
	  String retval = null;
	  if (instance!=null) {
		  retval = instance.get(propName);
	  }
	  return retval==null ? "" : retval;
  }
  public void setProp(String propName, String propValue) {
	  if (instance!=null) {
		  instance.set(propName, propValue);
	  }
  }

}
