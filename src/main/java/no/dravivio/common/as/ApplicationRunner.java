/*
 * Starts an application from a command line that names a profile. main installs a log4j
 * repository, parses the arguments into properties, and sets up preferences and logging. It then
 * loads a ServiceProfile from a services XML file. If a profile is found, it prepares login
 * modules, translation, an optional security manager, tray feedback and an OS login, then starts
 * services through ServiceStarter. The helpers share static state (commandLine, profile,
 * loggingPropsFile, log), so call order matters. getCurrentProfile returns null until main assigns
 * the profile, and initTranslation and createThreadPools both read it.
 */
package no.dravivio.common.as;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.as.parser.CommandLineParser;
import no.dravivio.common.build.BuildIdWrapper;
import no.dravivio.common.build.Release;
import no.dravivio.common.javacc.ParseException;
import no.dravivio.common.lang.AxxLocale;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.prefs.UserPreferencesFactory;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.common.update.UpdatableFile;
import no.dravivio.common.update.UpdateEvent;
import no.dravivio.common.update.UpdateListener;
import no.dravivio.common.update.UpdateMonitor;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.DefaultRepositorySelector;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootCategory;

/**
 * Utility for starting applications.
 *
 */
public class ApplicationRunner {
   public static final String GLOBAL_THREAD_POOL = "GlobalThreadPool";

   /**
    * True only when the static initializer supplied the login config property itself;
    * initLoginModules then treats that value as replaceable.
    */
   private static boolean loginConfigKeySet = false;
   private static final String loginConfigKey = "java.security.auth.login.config";
   private static final String defaultLoginConfig = "../res/config/login.config";

   /**
    * Created at class load but started by main only after the services start. Its queue holds one
    * runnable, so before then a second invokeLater call blocks.
    */
   private static InvokeLaterProcessor invokeLaterProcessor =
   new InvokeLaterProcessor("MyInvokeLater");

   private static Subject osSubject;
   private static Properties commandLine;
   private static ServiceProfile profile;
   /**
    * Path that configureLogging reloads; initLogging may replace it with a profile-specific file.
    */
   private static String loggingPropsFile;
   /**
    * Filled lazily by log(). The methods that read the field directly are reached in main only
    * after log() has already been called.
    */
   private static Logger log;
   private static UpdateListener loggingConfig;

   /**
    * Reapplies the log4j property file at loggingPropsFile when the path is not null.
    */
   private static void configureLogging () {
      if (loggingPropsFile != null) {
         PropertyConfigurator.configure(loggingPropsFile);
      }
   }

   public static InvokeLaterProcessor getInvokeLaterProcessor() {
      return invokeLaterProcessor;
   }

   static {
      Properties sysProps = System.getProperties();
      // The default is set only when no value was given. For example, with no -D option the
      // property becomes "../res/config/login.config" and loginConfigKeySet becomes true.
      if (!sysProps.containsKey(loginConfigKey)) {
         sysProps.setProperty(loginConfigKey, defaultLoginConfig);
         loginConfigKeySet = true;
      }

      commandLine = new Properties();
      loggingPropsFile = "../res/config/logging.properties";
      // Registered by initLogging on the chosen logging file, so a change to that file reloads
      // log4j from loggingPropsFile.
      loggingConfig = new UpdateListener() {
         public void updated(UpdateEvent evt) {
            ApplicationRunner.log().info("Updating logging configuration");

            ApplicationRunner.configureLogging();
         }
      };
   }

   private static Logger log() {
      if (log == null) {
         log = Logger.getLogger();
      }

      return log;
   }

   /**
    * Looks for "../res/config/<profile>.logging.properties", e.g. "server.logging.properties" for
    * profile "server". A file on disk is applied directly. Otherwise the ResourceRepository copy
    * of that file is used, or, failing that, the repository's default logging.properties, applied
    * by URL.
    */
   private static void initLogging(String profilename) {
      String propfile = "../res/config/" + profilename + ".logging.properties";

      File file = new File(propfile);
      if (file.exists()) {
         // This branch and the repository branch point later reloads at the profile file.
         // Otherwise loggingPropsFile keeps its static default.
         loggingPropsFile = propfile;
         configureLogging();
      } else {
         URL url = null;

         if (ResourceRepository.getInstance().exists(file)) {
            url = ResourceRepository.getInstance().getURL(file);
            loggingPropsFile = propfile;
         } else {
            file = new File("../res/config/logging.properties");
            url = ResourceRepository.getInstance().getURL(file);
         }

         // A missing URL only prints to stderr, so this call leaves log4j unconfigured.
         if (url == null) {
            System.err.println("Failed to retreive URL for logging property file:" + file);
         } else {
            PropertyConfigurator.configure(url);
         }
      }

      // The watch is registered whichever branch ran, even when no URL was found.
      UpdatableFile updatable = new UpdatableFile(file);
      updatable.addUpdateListener(loggingConfig);
      UpdateMonitor.getInstance().add(updatable);

   }

   /**
    * Installs UserPreferencesFactory as the JVM preferences factory. Any factory already
    * configured is kept under "<custom factory class>.platformFactory". This has to run before the
    * first Preferences call, which initTranslation makes later.
    */
   private static void initPreferences() {
      String factoryKey = "java.util.prefs.PreferencesFactory";
      String customFactory = UserPreferencesFactory.class.getName();
      String origFactory = System.getProperty(factoryKey);

      System.setProperty(factoryKey, customFactory);

      if (origFactory != null) {
         System.setProperty(customFactory + ".platformFactory", origFactory);
      }
   }

   /**
    * Chooses the translation locale. It tries the "Language" user preference node first, then the
    * profile keys Language.language and Language.country. Last, it uses the JVM default locale if
    * Language.USE_LOCALE_DEFAULT is "true" and TranslationManager has that locale installed.
    */
   private static void initTranslation() {

      // Re-use the user language stored in the preferences if we have one:
      String language = null, country = null;

      boolean propertiesFound = false;

      // Check user preferences:
      Preferences userRoot = Preferences.userRoot();
      Preferences userLanguageNode = userRoot.node("Language");

      if (userLanguageNode != null) {
         language = userLanguageNode.get("language", null);
         country  = userLanguageNode.get("country", null);
         // A pair counts only when both halves are present. For example, a stored language "no"
         // with no country falls through to the profile.
         propertiesFound = (language != null && country != null);
      }

      if (!propertiesFound) {
         // Check ServiceProfile:
         language = getCurrentProfile().getProperty("Language.language", null);
         country  = getCurrentProfile().getProperty("Language.country", null);
         propertiesFound  = (language != null && country != null);
      }

      if (!propertiesFound) {
         // Check if system default locale should be used if nothing else is set:
         String defaultLocale = getCurrentProfile().getProperty(
                 "Language.USE_LOCALE_DEFAULT", "");

         if (defaultLocale.equalsIgnoreCase("true")) {
            Locale locale = Locale.getDefault();

            // Verify locale:
            List<AxxLocale> list = TranslationManager
                    .getInstance().getInstalledLocales();
            List<Locale> localeList = new ArrayList<Locale>();

            for (AxxLocale object: list) {
               localeList.add(object.getLocale());
            }

            // Locale.equals needs an exact match, so a default of en_US does not match an
            // installed en.
            if (localeList.contains(locale)) {
               language  = locale.getLanguage();
               country   = locale.getCountry();
            }
         }
      }

      // If language was not found, set configure Locale without a language or
      // country.
      Locale tmLocale = new Locale(language != null ? language : "",
              country != null ? country : "");
      // If nothing was found, both parts are empty and the locale is the root locale.
      TranslationManager.getInstance().setLocale(tmLocale);
   }

   /**
    * Performs a JAAS login with the configuration entry named by login. On success the Subject is
    * kept for getOsSubject. On failure the error is only logged and osSubject is unchanged.
    */
   private static void osLogin(String login) {
      try {
         LoginContext loginContext = new LoginContext(login);
         loginContext.login();
         osSubject = loginContext.getSubject();
      }
      catch (LoginException e) {
         log.warn("OS login failed", e);
      }
   }


   private static void printUsage() {
      System.out.println("usage: ApplicationRunner [profile] [properties...]");
   }

   /**
    * Null until osLogin succeeds.
    */
   public static Subject getOsSubject() {
      return osSubject;
   }

   /**
    * Get the properties parsed from the command line.
    */
   public static Properties getCommandLineProperties() {
      // An empty Properties until main has parsed the arguments.
      return commandLine;
   }

   /**
    * Get the current profile.
    *
    * @return
    */
   public static ServiceProfile getCurrentProfile() {
      // Null before main loads a profile, and stays null if the profile was not found.
      return profile;
   }

   /**
    * Sets the current profile.
    * @param profile
    */
   static void setCurrentProfile(ServiceProfile profile) {
      ApplicationRunner.profile = profile;
   }

   public static void main(String[] args) {

      // Installs a hierarchy whose root category is at DEBUG before anything else logs.
      Hierarchy hierarchy = new Logger.AxxHierarchy(new RootCategory(Level.DEBUG));
      RepositorySelector sel = new DefaultRepositorySelector(hierarchy);
      LogManager.setRepositorySelector(sel, null);

      try {
         // A parse error prints usage and returns before any setup is done.
         commandLine = CommandLineParser.parse(args);
      }
      catch (ParseException pe) {
         System.err.println("Failed parsing command line: " + pe.getMessage());
         printUsage();
         return;
      }

      // An empty result, "help" or "?" only prints usage. Otherwise the first raw argument is
      // taken as the profile name.
      if (commandLine.isEmpty() || commandLine.containsKey("help") || commandLine.containsKey("?")) {
         printUsage();
      } else {

         String profilename = args[0];

         initPreferences();

         // If logging setup fails, the system properties are written to dump.log in the working
         // directory and the error is rethrown as a RuntimeException.
         try {
            // This method can throw exceptions: FileNotFound etc:
            initLogging(profilename);
         } catch (Exception  ex) {

            // Dump the system properties before failing:
            StringBuilder builder = new StringBuilder();
            builder.append("Environment:\n");
            Properties props = System.getProperties();
            Set keys = props.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
               Object nextKey = iter.next();

               builder.append(nextKey).append(":");
               builder.append(props.getProperty((String) nextKey)).append("\n");
            }
            // Errors while writing the dump are swallowed, so the logging failure is the one that
            // propagates.
            try {
               FileWriter writer = new FileWriter("dump.log");
               writer.write(builder.toString());
               writer.flush();
               writer.close();
            } catch (Exception ex2) {}

            throw new RuntimeException(ex);
         }

         Release release = Release.getInstance(profilename);
         release.setApplication(profilename);

         System.out.println("Starting application \"" + profilename + "\"");
         log().info("**********************************************************");
         log().info("Starting application \"" + Release.getProductName() + "\"");
         log.info("Release:" + Release.getRelease() + BuildIdWrapper.getVersionLabel()
                 + " ICS:" + Release.getIcs());
         log.info("Baseline:" + BuildIdWrapper.getBuildDesc()
                 + " Build date:" + BuildIdWrapper.getBuildDate());
         log().info("**********************************************************");

         File configFile = new File("../res/config/services.xml");

         // Config file order: the "file" option, then "<profile>.services.xml", then services.xml.
         if (commandLine.containsKey("file")) {
            configFile = new File(commandLine.getProperty("file"));
         } else {
            File custFile = new File("../res/config/", profilename + ".services.xml");
            if (ResourceRepository.getInstance().exists(custFile)) {
               configFile = custFile;
            }
         }
         // A missing default file is passed on as null; a missing explicit "file" gives no profile.
         boolean missing = !ResourceRepository.getInstance().exists(configFile);
         // Traces of the three cases: a missing "file" path gives null without calling the loader;
         // a missing default services.xml calls the loader with a null file; an existing file is
         // passed on as it is.
         profile = missing && commandLine.containsKey("file") ? null
               : ServiceStarter.loadServiceProfile(missing ? null : configFile, profilename, commandLine);
         // Without a profile, main logs a fatal message and returns without starting any service.
         if (profile == null) {
            log().fatal("Profile " + profilename + " not found in " + configFile);
         } else {
            // The monitor started before the profile was known; its next wait uses the profile's.
            UpdateMonitor.getInstance().profileLoaded();
            // Runs before osLogin, so the LoginContext created there can see any login config path
            // set here.
            initLoginModules(profilename);

            // Before initTranslation, which fixes the preferences folder from the product name.
            String productName = profile.getProperty("ApplicationRunner.ProductName");
            if (productName != null) {
               release.setProductName(profilename, productName);
            }

            // Needs profile to be assigned, because initTranslation reads it through
            // getCurrentProfile.
            initTranslation();

            // A security manager named by the profile is in place before ServiceStarter is
            // created.
            ApplicationRunner.initSecurityManager(profile);

            ServiceStarter starter = new ServiceStarter(profile);

            ApplicationStatus appStatus = initFeedback(profile);
            if (appStatus != null) {
               starter.setStatusFeedback(appStatus);
            }

            String osLogin = profile.getProperty("ApplicationRunner.Login", null);
            // An empty value is treated the same as an absent one, so no OS login is attempted.
            if ((osLogin != null) && (!osLogin.equals(""))) {
               osLogin(osLogin);
            }

            // The global pool is created between init and startup, so it exists by the time
            // services start.
            starter.init(null);

            createThreadPools();

            starter.startup();
            // Started only once the application runs, so a failed start leaves no thread behind.
            invokeLaterProcessor.start();

            // The starter is published in the ServiceLocator only after startup returns.
            ServiceLocator.getInstance().bind("ServiceStarter", starter);

            // Blocks main until the starter reports that its services are ready; only then is the
            // ready message printed.
            starter.waitUntilReady();

            System.out.println("Application \"" + starter.getProfile().getName() + "\" is ready");
         }
      }
   }

   private static void createThreadPools() {
      // Default size 20. A non-numeric value such as "abc", zero or a negative value falls back to
      // 20.
      int numThreads = 20;
      // Reads the profile key "GlobalThreadPool.threads"; for example, "8" gives a pool of 8
      // threads.
      String numThreadsString = ApplicationRunner.getCurrentProfile().getProperty(GLOBAL_THREAD_POOL
         + ".threads", ""+numThreads);
      try {
         int parsed = Integer.parseInt(numThreadsString);
         // A value such as "0" parses but is rejected here, so it takes the same warning and
         // fallback path as non-numeric text.
         if (parsed < 1) {
            throw new NumberFormatException(numThreadsString);
         }
         numThreads = parsed;
      } catch (NumberFormatException e) {
         log.warn("NumberFormatException in property " + GLOBAL_THREAD_POOL
            + ".threads. Value was set to:" + numThreadsString + ". Rollback to default:" + numThreads);
      }

      AxxThreadPoolFactory.create(GLOBAL_THREAD_POOL, numThreads);
   }

   /**
    * Points the JAAS config property at "<profile>.login.config" when that resource exists and the
    * current value is unset, the built-in default, or was set by this class. A custom path given
    * with -D is left alone. The value stored is the resource URL's string form.
    */
   public static void initLoginModules(String profilename) {
      File loginModuleFile = new File("../res/config/", profilename + ".login.config");

      // If neither the environment variable java.security.auth.login.config nor
      // the default login module file (login.config) is set, and if the
      // ServiceProfile does specify a module login file, set the system property
      // to point to this file:
      String existingKey = System.getProperty(loginConfigKey);
      if (ResourceRepository.getInstance().exists(loginModuleFile) &&
          (loginConfigKeySet || (existingKey == null || existingKey.equals(defaultLoginConfig)))) {
         URL url = ResourceRepository.getInstance().getURL(loginModuleFile);
         if (url == null) {
            log.error("Failed to get URL for login module:" + loginModuleFile);
         } else {
            System.getProperties().setProperty(loginConfigKey, url.toString());
            log().info("Reading login module config from " + url);
         }
      }
   }

   /**
    * Get Release + Version for this application.
    * @return String product id, never null
    */
   public static String getProductId() {
      // Joins product name, release and version label, using the ICS value when the label is
      // missing, empty or the text "null". An empty release is left out. For example, "My App",
      // "2.1", no label and ICS "7" give "MyApp-2.1-7". Spaces are then removed, and both slash
      // kinds become underscores.
      String productName = Release.getProductName();
      String release = Release.getRelease();
      String versionLabel = BuildIdWrapper.getVersionLabel();
      String ics = Release.getIcs();
      StringBuilder sb = new StringBuilder();
      sb.append(productName);
      if (!"".equals(release)) {
         sb.append("-").append(release);
      }
      if (versionLabel != null && !"".equals(versionLabel) &&
         !"null".equals(versionLabel)) {
         sb.append("-").append(versionLabel);
      } else if (!"".equals(ics)) {
         sb.append("-").append(ics);
      }
      String prodId = sb.toString();
      prodId = prodId.replace(" ", "");
      prodId = prodId.replace("/", "_");
      prodId = prodId.replace("\\", "_");
      return prodId;
   }

   /**
    * Creates the class named by the "SecurityManager" property through its no-argument
    * constructor, only when no manager is installed yet. Any failure to load or create it stops
    * startup with an EnvironmentException. An existing manager is only logged.
    */
   private static void initSecurityManager(ServiceProfile prof) {
      String secManCl = prof.getProperty("SecurityManager", null);
      if (System.getSecurityManager() == null) {
         if (secManCl != null) {
            try {
               Class cl = Class.forName(secManCl);
               SecurityManager sm = (SecurityManager) cl.newInstance();
               System.setSecurityManager(sm);
            }
            catch (Exception e) {
               throw new EnvironmentException("Unable to install SecurityManager " + secManCl, e);
            }
         }
      } else {
         log.info("SecurityManager already installed: " + System.getSecurityManager().getClass().getName());
      }
   }

   /**
    * Creates the ApplicationStatus class named by ApplicationRunner.TrayIcon. Any Throwable, such
    * as a missing class or a class of the wrong type, is logged and null is returned, so startup
    * goes on without feedback.
    */
   private static ApplicationStatus initFeedback(ServiceProfile prof) {
      ApplicationStatus result = null;
      String clName = prof.getProperty("ApplicationRunner.TrayIcon");

      if (clName != null) {
         try {
            Class cl = Class.forName(clName);
            result = (ApplicationStatus) cl.newInstance();
         } catch (Throwable e) {
            log.warn("Failed to init tray feedback", e);
         }
      }

      return result;
   }

}
