package no.dravivio.common.as;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import no.dravivio.common.config.ConfigContainerImpl;

/**
 * Holds ServiceProfiles by name. Included (parent) profiles supply properties this one lacks.
 */
public class ApplicationProfile extends ConfigContainerImpl<ServiceProfile>
   implements PropertyProvider {

   private Properties properties = new Properties();
   private Properties commandLine = new Properties();

   public ApplicationProfile(Properties commandLine) {
      // commandLine may be null here; getProperties skips a null command line.
      this.commandLine = commandLine;
   }

   public ApplicationProfile() {

   }

   /**
    * Adds a <code>ServiceProfile</code>, with name as key
    * @param profile
    */
   public void add(ServiceProfile profile) {
      // The back-reference is set before adding, so the stored profile can already reach this
      // application profile.
      profile.setApplicationProfile(this);
      add(profile.getName(), profile);
   }

   public boolean containsProfile(String name) {
      return super.containsKey(name);
   }

   public ServiceProfile getProfile(String name) {
      return get(name);
   }

   public void addParent(ApplicationProfile cont) {
      // The parent shares this profile's command line, so command-line values win at that level
      // too. Only the direct parent is updated; setCommandLineProperties recurses.
      cont.commandLine = this.commandLine;
      super.addParent(cont);
   }

   public Properties getCommandLineProperties() {
      return commandLine;
   }

   /**
    * Override the commandLine properties. USE WITH CAUTION!
    *
    * @param props non null
    */
   public void setCommandLineProperties(Properties props) {
      this.commandLine = props;
      // Every included container is cast to ApplicationProfile; any other type raises
      // ClassCastException.
      Iterator iter = getIncluded().iterator();
      while (iter.hasNext()) {
         ApplicationProfile parent = (ApplicationProfile) iter.next();
         parent.setCommandLineProperties(props);
      }
   }

   /**
    * Signature copied from <code>java.util.Properties</code>.
    *
    * @see java.util.Properties
    */
   public Object setProperty(String key, String value) {
      // Writes the local layer only. Returns the previous local value or null.
      return properties.setProperty(key, value);
   }

   /**
    * <p>Get a property - including the default properties.
    *
    * <p>If there this profile is based on other profile(s), the properties of the
    * included profile will be included, but this profile will have precedence if
    * it contains local versions of any of the properties.
    *
    * <p>Priority - 1 (highest): Command line properties.
    *
    * <p>Priority - 2: Local properties.
    *
    * <p>Priority - 3: Properties from included profiles.
    *
    * <p>Priority - 4: System default properties.
    *
    * @param key
    * @return Properties with default properties included.
    */
   public String getProperty(String key) {
      return getProperty(key, null);
   }

   /**
    * Get the property for the provided key, retrieves properties from
    * system, included/parents profiles and local profile as described in
    * {@link #getProperty(java.lang.String)}, and returns a default value
    * if the key is not found.
    *
    * @param key Key used to identify the property.
    * @param defaultValue Value to return if the property is not found.
    *
    * @return Value of the property, or defaultValue if the property is not found
    * in the profile.
    *
    * @see #getProperty(java.lang.String)
    * @see java.util.Properties#getProperty(java.lang.String, java.lang.String)
    */
   public String getProperty(String key, String defaultValue) {
      // The merged table is rebuilt on every call. defaultValue applies only when no layer, system
      // properties included, has the key.
      String result = getProperties().getProperty(key, defaultValue);
      return result;
   }

   /**
    * Checks whether a key is in the properties - including the default properties.
    * @param key
    * @return boolean true if contained
    */
   public boolean containsKey(String key) {
      return getProperty(key) != null;
   }

   public Properties getProperties() {
      // System properties are defaults, not entries: getProperty sees them, but keySet and putAll
      // on the result do not. Later putAll calls overwrite earlier ones, which gives the
      // precedence: parents in iteration order, then local, then command line. With parent x=1,
      // local x=2 and command line x=3, x resolves to 3.
      Properties result = new Properties(System.getProperties());

      Collection parents = getIncluded();
      Iterator iter = parents.iterator();
      while (iter.hasNext()) {
         ApplicationProfile parent = (ApplicationProfile) iter.next();
         result.putAll(parent.getProperties());
      }

      result.putAll(properties);
      if (commandLine != null) {
         result.putAll(commandLine);
      }

      return result;
   }

}
