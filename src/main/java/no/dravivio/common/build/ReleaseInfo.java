/*
 * Holds release details per application name in a map of small records, plus one flat map of
 * string properties that ignores application. Getters take an application name and return null
 * when it is unknown. The setters do nothing for an unknown application or a null value, so an
 * application must be added before it can be changed.
 */
package no.dravivio.common.build;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ReleaseInfo {
  /**
   * Maps an application name to its record; adding the same name again replaces the whole record.
   */
  private Map<String, Info> map = new HashMap<>();
  
  static class Info {
    String productNumber;
    String productName;
    String release;
    String ics;
    String baseics;
    String supportedJavaVersion;
  }
  
  /**
   * Maps a property name to its value across all applications; a later put of the same name wins.
   */
  private Map<String, String> propMap = new HashMap<>();
  
  public ReleaseInfo() {
  }
  
  /**
   * Returns the map's live key set view, not a copy, so later additions show up in it.
   */
  public Collection<String> getApplications() {
    return map.keySet();
  }
  
  public String getSupportedJavaVersion(String application) {
    Info info = map.get(application);
    if (info != null)
      return info.supportedJavaVersion;
    return null;
  }

  public String getRelease(String application) {
    Info info = map.get(application);
    if (info != null)
      return info.release;
    return null;
  }

  public String getIcs(String application) {
    Info info = map.get(application);
    if (info != null)
      return info.ics;
    return null;
  }
  
  public String getBaseIcs(String application) {
    Info info = map.get(application);
    if (info != null)
      return info.baseics;
    return null;
  }
 
  public String getProductName(String application) {
    Info info = map.get(application);
    if (info != null)
      return info.productName;
    return null;
  }
  
  public String get(String propName) {
	    return propMap.get(propName);
  }
  
  /**
   * Returns the value previously stored under propName, or null if there was none.
   */
  public String set(String propName, String propValue) {
	    return propMap.put(propName, propValue);
  }
  
  public void setProductName(String application, String productName) {
    Info info = map.get(application);
    if (info != null && productName != null)
      info.productName = productName;
  }

  public String getProductNumber(String application) {
    Info info = map.get(application);
    if (info != null)
      return info.productNumber;
    return null;
  }

  public void setProductNumber(String application, String productNumber) {
    Info info = map.get(application);
    if (info != null && productNumber != null)
      info.productNumber = productNumber;
  }
  
  /**
   * This form leaves supportedJavaVersion null, so getSupportedJavaVersion returns null for an
   * application added this way.
   */
  public void addApplication(String application, String productName, String release, String ics, String baseics, String productNumber) {
    Info info = new Info();
    info.productName   = productName;
    info.productNumber = productNumber;
    info.release       = release;
    info.ics           = ics;
    info.baseics       = baseics;
    
    map.put(application, info);
  }
  
  public void addApplication(String application, String productName, String release, String ics, String baseics, String productNumber, String supportedJavaVersion) {
	    Info info = new Info();
	    info.productName   = productName;
	    info.productNumber = productNumber;
	    info.release       = release;
	    info.ics           = ics;
	    info.baseics       = baseics;
	    info.supportedJavaVersion       = supportedJavaVersion;
	    
	    map.put(application, info);
	  }
  
  /**
   * Keys and values must be Strings, as Properties.load produces; any other type fails at the cast
   * with a ClassCastException.
   */
  public void addProperties(Properties properties) {
	  Iterator<Map.Entry<Object, Object>> iter = properties.entrySet().iterator();
	  while (iter.hasNext()){
		  Map.Entry<Object, Object> entry = iter.next();
		  propMap.put((String)entry.getKey(), (String) entry.getValue());
	  }
  }
}
