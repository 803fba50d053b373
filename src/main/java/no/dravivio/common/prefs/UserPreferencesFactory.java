/*
 * Preferences factory whose user tree is a file-backed UserPreferences rooted in the user data
 * directory. The system tree is delegated to another factory, named by a system property and kept
 * after the first successful load.
 */
package no.dravivio.common.prefs;

import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import no.dravivio.common.Globals;

/**
 * Preferences factory for {@link UserPreferences}.
 */
public class UserPreferencesFactory implements PreferencesFactory
{
   private UserPreferences userRoot;
   private static String customFactoryName = UserPreferencesFactory.class.getName();
   private PreferencesFactory platformPreferences;

   public Preferences systemRoot()
   {
      Preferences systemRoot;
      if (platformPreferences == null)
      {
         // The property key is this class's name plus ".platformFactory". Without that property
         // the system tree is unsupported.
         String origFactory = System.getProperty(customFactoryName + ".platformFactory");
         if (origFactory == null)
            throw new UnsupportedOperationException();
         try
         {
            // The named class needs an accessible no-argument constructor and must implement
            // PreferencesFactory. Load and construction failures surface as
            // UnsupportedOperationException.
            Class<?> origFactoryClass = Class.forName(origFactory);
            platformPreferences = (PreferencesFactory) origFactoryClass.newInstance();
            systemRoot = platformPreferences.systemRoot();
         }
         catch (ClassNotFoundException e)
         {
            throw new UnsupportedOperationException(e);
         }
         catch (InstantiationException e)
         {
            throw new UnsupportedOperationException(e);
         }
         catch (IllegalAccessException e)
         {
            throw new UnsupportedOperationException(e);
         }
      }
      else
         systemRoot = platformPreferences.systemRoot();

      return systemRoot;
   }

   public Preferences userRoot()
   {
      if (userRoot == null)
         userRoot = new UserPreferences(null, "", Globals.getUserDataDir());
      return userRoot;
   }

}
