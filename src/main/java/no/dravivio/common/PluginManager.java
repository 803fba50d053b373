package no.dravivio.common;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.regex.Pattern;

/**
 * Plugin container manager class. Purpose is to manage plugin
 * containers and provide a set of plugins with various binding
 * capabilities to a given owner. PluginManager is implemented as
 * a singelton.<P>
 *
 */
public class PluginManager implements IEnvParam, ICleanUp {

  private static final Logger LOG = Logger.getLogger(PluginManager.class);
  
  private static final String JARS = "jars";
  private static final String CONTAINERS = "plugincontainers";
  private static final File CONFIGROOT = Globals.getUserDataDir();
  private static final String SETTINGSFILE = "PluginManagerSettings.xml";
  private static final String PLUGINFILE = "pluginfile";
  private static final String LIBDIR = "libdir";
  private static final String SCANCLASSES = "scanclasses";

  // Default values, can be overwritten by settings file.
  private static String pluginFile = "PluginManagerData.xml";
  private static String libDir = "../lib/";

  private boolean scanClasses = false;
  private String classDir = null;


  private Env pmFolders = new Env();


  private static final char DOT = '.';
  private static final char SLASH = '/';
  private static final char BACKSLASH = '\\';
  private static final String SEPARATOR = ";";
  private Env jarEnv;
  private Env settings = new Env();
  private Map<String, PluginContainer> pluginContainers = new HashMap<>();
  private List<PluginContainer> currentScanTargets = new ArrayList<>();

  private static Object initializerMonitor = new Object();

  private PluginManager() { /* Singelton */ }

  private static final PluginManager INSTANCE = new PluginManager();

  /** NO PMD, multithreaded. */
  private static volatile boolean createExecuted = false;

  /**
   * Runs only once per JVM, guarded by the lock and the flag. Settings are read first because they
   * can change pluginFile, which names the data file that setParams loads.
   */
  public synchronized static void create() {
    if (!createExecuted) {
      createExecuted = true;
      INSTANCE.pluginContainers = new HashMap<>();
      INSTANCE.readSettings();
      INSTANCE.setParams(new Env(new File(CONFIGROOT, pluginFile).getPath(),
                                 false));
      // Every container restored from the data file becomes a scan target, so a restart rescans
      // them all.
      INSTANCE.currentScanTargets = new ArrayList<>(INSTANCE.pluginContainers.values());
    if (INSTANCE.currentScanTargets.size() > 0) {
        INSTANCE.scanClassFiles();
        // The directory scan runs only when the settings file enables scanclasses. It goes after
        // scanClassFiles, so it adds to what that scan found.
        if (INSTANCE.settings.getBoolean(SCANCLASSES)) {
          INSTANCE.scanClassPathDirs();  // to recursively scan directories with classes
        }
      }
    }
  }



  /**
   * Loads the settings file. Values it lacks keep the static defaults, and the folders file
   * supplies the scan libraries when the settings file has no entries.
   */
  private void readSettings() {
    settings = new Env(new File(CONFIGROOT, SETTINGSFILE).getPath(),
                       false);
    pluginFile = settings.getString(PLUGINFILE, pluginFile);
    scanClasses = settings.getBoolean(SCANCLASSES);
    pmFolders = new Env("../res/config/PluginManagerFolders.xml", false);

    // Get the libraries that we will scan for plugins
    if (settings.size() == 0) {
      StringBuilder libDirBuilder = new StringBuilder();
      ArrayList<Env> folders = pmFolders.getList("pluginmanager.scan");
      if (folders != null) {
        int num = folders.size();
        for (int i = 0; i < num; ++i) {
          Env e = folders.get(i);
          libDirBuilder.append(e.getString("folder"));
          if (i < num-1) {
            libDirBuilder.append(",");
          }
        }
      }
      libDir = libDirBuilder.toString();
    } else {
      libDir = settings.getString(LIBDIR, libDir);
    }

    LOG.info("Value of libDir:'"+ libDir + "'");
  }

  /**
   * Skipped silently when the config directory is not writable. Nothing is reported to the caller.
   */
  private void writeSettings() {
    if (CONFIGROOT.canWrite()) {
      settings.set(PLUGINFILE, pluginFile);
      settings.set(LIBDIR, libDir);
      settings.set(SCANCLASSES, scanClasses);
      settings.save(new File(CONFIGROOT, SETTINGSFILE).getPath());
    }
  }

  /**
   * Returns the singleton of this instance.
   * @return The singleton
   */
  public static PluginManager getInstance() {
    return INSTANCE;
  }

  /**
   * Gets the plugin container with the given id
   * @param id    The container id
   * @return The plugin container or null if not found
   */
  public PluginContainer getPluginContainer(String id) {
    if (pluginContainers != null) {
      return pluginContainers.get(id);
    } else {
      return null;
    }
  }

  /**
   * Gets the plugin container with the given id, creates
   * a new instance if none is found.
   * @param id    The container id
   * @param pluginClass The plugin class
   * @param ownerClass The owner class
   * @param packageName The package name
   * @return The plugin container or a new plugin container
   */
  public PluginContainer getPluginContainer(String id,
                                            String pluginClass,
                                            String ownerClass,
                                            String packageName) {
    PluginContainer pc = getPluginContainer(id);
    if (pc == null) {
      // With no package given, every pluginmanager.applications entry is joined with ';', the
      // separator the scanners split on. Two entries give "x;y", and no entries give an empty
      // package name.
      if (packageName == null)
      {
        StringBuilder pkgNameBuilder = new StringBuilder();
        ArrayList<Env> list = pmFolders.getList("pluginmanager.applications");
        if(list == null || list.size() == 0){
            LOG.warn("No value found for pluginmanager.applications.");
        }

        if(list != null){
            for(int i = 0; i < list.size();i++){
                Object pkg = list.get(i);

                if(i != 0){ //there are more package names, separate them by a semicolon.
                    pkgNameBuilder.append(";");
                }

                pkgNameBuilder.append(pkg);
            }
        }

        packageName = pkgNameBuilder.toString();
      }
      pc = new PluginContainer(id,
                               pluginClass,
                               ownerClass,
                               packageName);
      addPluginContainer(pc);
      // Only the new container is scanned here, so plugins already found for other containers are
      // not searched again.
      currentScanTargets = new ArrayList<>();
      currentScanTargets.add(pc);
      scanClassFiles();
      if (settings.getBoolean(SCANCLASSES)) INSTANCE.scanClassPathDirs(); // to recursively scan directories with classes
    }
    return pc.getClone();
  }

  /**
   * Adds a plugin container to the manager.
   * @param pc
   */
  public void addPluginContainer(PluginContainer pc) {
    if (pluginContainers != null) {
      // Containers are keyed by name, so adding one with an existing name replaces the earlier
      // one.
      pluginContainers.put(pc.getName(), pc);
    }
  }

  /**
   * Scans directories on classpath for classes that match
   * the current plugin containers.
   */
  private void scanClassPathDirs() {
    if (currentScanTargets != null && currentScanTargets.size() > 0) {
      String classPath = System.getProperty("java.class.path");
      StringTokenizer tokenizer = new StringTokenizer(classPath,File.pathSeparator);
      while (tokenizer.hasMoreTokens()) {
        String s = tokenizer.nextToken();
        // Backslashes become '/' so the path can be joined with the '/'-separated package path
        // built below.
        s = s.replace(BACKSLASH,SLASH);
        try {
          File f = new File(s);
          if (f.isDirectory()) {
            classDir = f.getAbsolutePath().replace(BACKSLASH,SLASH);
            Iterator<PluginContainer> i = currentScanTargets.iterator();
            while (i.hasNext()) {
              PluginContainer pc = i.next();
              String[] pkgs = pc.getPackage().split(SEPARATOR);
              for (String packageName : pkgs) {
                  String p = packageName.replace(DOT,SLASH);
                  File pkg = new File(classDir + SLASH + p);
                  scanDir(pkg, pc);
              }
            }
          }
        } catch (Exception e) {
          LOG.warn("scanClassPathDirs caught Exception", e);
        }
      }
    }
  }

  /**
   * Walks dir recursively and checks each top-level .class file against pc. The class name is the
   * absolute path with slashes and backslashes turned into dots, taken from where the package name
   * starts, minus ".class". For example, "C:\cls\a\b\X.class" with package "a.b" gives "a.b.X".
   * A package of pc that the path does not hold is skipped for that file.
   */
  private void scanDir( File dir, PluginContainer pc ) {
    String[] pkgs = pc.getPackage().split(SEPARATOR);
    File[] subDirs = dir.listFiles(new FileFilter() {
        public boolean accept(File f) {
            return f.isDirectory();
        }
    });
    for (String packageName : pkgs) {
        File[] classes = dir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.getName().endsWith(".class") && (f.getName().indexOf('$') == -1);
            }
        });
        if (classes != null) {
            for (int i = 0 ; i < classes.length; i++) {
                String s = classes[i].getAbsolutePath().replace(BACKSLASH,DOT).replace(SLASH,DOT);
                int idx = s.indexOf(packageName);
                if (idx < 0) {
                    continue;
                }
                String c = s.substring(idx,s.length()-6);
                try {
                    Class cl = Class.forName(c);
                    checkClass(pc, cl);
                } catch (Exception e) {
                    LOG.warn("scanDir caught Exception", e);
                }
            }
        }
    }
    // Each subfolder is walked once, for all packages.
    if (subDirs != null) {
        for (int j = 0; j < subDirs.length; j++) {
            scanDir (subDirs[j], pc);
        }
    }
  }

  /**
   * Scans the classes in the registered plugin containers.
   */
  private void scanClassFiles() {
	  // When the class repository has no files, jars on the class path are scanned instead. The
	  // result is still saved.
	  Set<String> classFiles = ClassRepository.getInstance().getFiles();
	  if( classFiles.size() == 0 ) {
		  // Scan Jars instead
		  scanJars();
		  saveXML();
		  return;
	  }
	  
	  
    Iterator<PluginContainer> scanIter = currentScanTargets.iterator();
    while (scanIter.hasNext()) {
      PluginContainer currentContainer = scanIter.next();
      String[] pkgs = currentContainer.getPackage().split(SEPARATOR);
      for (String packageName : pkgs) {
    	  
    	  Pattern regExPattern = null;
    	  
    	  // We simulate to handle expressions asterisks here, i.e.
    	  // turn it into it a reg exp pattern
    	  if( (packageName.indexOf('*') > 0) ) {
    		  String regExTest = packageName.replaceAll("\\.", "\\\\.");
    		  regExTest = regExTest.replaceAll("\\*", ".*");
    		  regExTest += "\\.class";
    		  regExPattern = Pattern.compile(regExTest);
    	  }

    	  Iterator<String> classIterator = classFiles.iterator();
          while ( classIterator.hasNext() ) {
            String entryName = classIterator.next();
            Class classForEntry = null;
              
            boolean match = false;
            if( regExPattern != null ) 
            	match = regExPattern.matcher(entryName).matches();
            else if( entryName.endsWith(".class") ) { // Only check entries that end with class
              // A package matches itself and its sub-packages, and an empty package name every class
              // entry. A leading "*." matches the rest of the name anywhere in the entry.
              match = packageName.length() == 0 || entryName.startsWith(packageName + DOT) || (packageName.startsWith("*.") && entryName.indexOf(packageName.substring(2)) != -1);
            }
            if( match ) {
              // Names containing '$' are skipped, so inner and anonymous classes are never
              // registered as plugins.
              if (entryName.indexOf('$') == -1) { // we don't want the automatic inner classes created
                try {
                  // Drops the 6 characters of ".class" to get the class name.
                  String name = entryName.substring(0, entryName.length()-6);
                  classForEntry = Class.forName(name);
                  
                  checkClass(currentContainer, classForEntry);
                } catch (Throwable ex) {
                  LOG.warn(ex);
                }
              }
            }
          }
      }
    }
    saveXML();
  }

  private void scanJars() {
    // Jars are found through a URLClassLoader. With any other context class loader, as on Java 9
    // and later, the jars of java.class.path are scanned.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    URL[] urls = classLoader instanceof URLClassLoader ? ((URLClassLoader)classLoader).getURLs() : getClassPathURLs();
    URL[] resolved = null;
    try {
      // The resolved class path replaces the loader's URLs when the resolver succeeds. On
      // IOException the loader's own URLs are used.
      resolved = ClasspathResolver.getClasspath(urls);
    } catch (IOException e) {
      LOG.warn("scanJars caught IOException", e);
    }

    if (resolved != null) {
      urls = resolved;
    }
    List<URL> jarUrl = new ArrayList<>();
    for (int i=0;i<urls.length;i++) {
      URL url = urls[i];
      if (url.getFile().endsWith(".jar")) {
        jarUrl.add(url);
      }
    }
    if (jarUrl.size() == 0) {
      LOG.fatal("Unable to detect plugin jars in classpath");
    } else {
      for (int i=0; i<jarUrl.size(); i++) {
        scanJar(jarUrl.get(i), currentScanTargets);
      }
    }
  }

  /**
   * @return the entries of java.class.path as URLs
   */
  private static URL[] getClassPathURLs() {
    List<URL> urls = new ArrayList<>();
    for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
      try {
        urls.add(new File(path).toURI().toURL());
      } catch (MalformedURLException e) {
        LOG.warn("Class path entry is no URL: " + path, e);
      }
    }
    return urls.toArray(new URL[urls.size()]);
  }

  private void scanJar(URL url, Collection<PluginContainer> conts) {
    try {
      // A "jar:" URL ending in "!/" addresses the jar root, so the connection can expose the whole
      // JarFile.
      URL jarURL = new URL("jar:" + url.toExternalForm() + "!/");
      JarURLConnection jarConnection = (JarURLConnection)jarURL.openConnection();
      Enumeration<JarEntry> entries = jarConnection.getJarFile().entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        String packageName = entry.getName();
        // Entry names use '/', so they are turned into dotted names to compare them with package
        // names.
        packageName = packageName.replace(SLASH,DOT);

        Iterator<PluginContainer> i = conts.iterator();
        while (i.hasNext()) {
          PluginContainer currentContainer = i.next();
          String[] pkgs = currentContainer.getPackage().split(";");
          for(String p : pkgs){
             // A package starting with '*' matches anywhere in the entry name. Any other package
             // matches itself and its sub-packages.
             if (((p.charAt(0) == '*') && (packageName.indexOf(p.substring(1)) > -1)) || packageName.startsWith(p + DOT) ) {            
                if (packageName.endsWith(".class")) {
                  if (packageName.indexOf('$') == -1) { // we don't want the automatic inner classes created
                    String name = packageName.substring(0, packageName.length()-6);
                    try
                    {
                    	Class c = Class.forName(name);
                    	checkClass(currentContainer,c);
                    }
                    catch(Throwable ex)
                    {
                    	LOG.warn(ex);
                    }
                  }
                }
              }
              
          } // end for
        }// end while
      } // end while
    } catch (IOException e) {
      LOG.error("Can't scan JAR file: ", e);
    } 
  }

  /**
   * Registers cls with pc only if it is a public, non-abstract, non-interface subtype of the
   * plugin class. It is instantiated with its no-arg constructor to read its id and bindings.
   */
  private void checkClass(PluginContainer pc, Class cls) {
    try {
      Class pluginClass = Class.forName(pc.getPluginClass());
      Class ownerClass = null;
      if (pc.getOwnerClass() != null) {
        ownerClass = Class.forName(pc.getOwnerClass());
      }
      if (!cls.isInterface() && pluginClass.isAssignableFrom(cls)) {
        if (Modifier.isPublic(cls.getModifiers())) {
          if (!Modifier.isAbstract(cls.getModifiers())) {
            Object obj = cls.newInstance();
            IPlugin plugin = (IPlugin)obj;
            Class[] bindings = plugin.getPluginBindings();
            // With bindings and an owner, the plugin is added only if one binding is a supertype
            // of the owner. The break keeps it to one addition. Without bindings or without an
            // owner, it is always added.
            if (bindings != null && ownerClass != null) {
              for (int j=0;j<bindings.length; j++) {
                if (bindings[j].isAssignableFrom(ownerClass)) {
                  pc.addPlugin(plugin.getPluginId(), cls.getName());
                  break;
                }
              }
            } else {
              pc.addPlugin(plugin.getPluginId(), cls.getName());
            }
          }
        }
      }
    } catch (Throwable t) {
      LOG.error("Plugin error: " + cls.getName(), t);
    }
  }

  /**
   * Writes plugin container data to local xml file
   */
  public void saveXML() {
    // Writes the container data and the settings only when the config directory is writable.
    if (CONFIGROOT.canWrite()) {
      getParams(null).save(new File(CONFIGROOT, pluginFile).getPath());
      writeSettings();
    }
  }

  /**
   * Cleans up managed plugin containers
   */
  public void cleanUp() {
  }

  /**
   * Returns named values from inner plugin containers
   * @param env   The environment to add to
   * @return The environment with values
   */
  public Env getParams(Env env) {
    // The jars and plugincontainers keys written here are the same keys setParams reads back.
    if (env == null) env = new Env();
    env.set(JARS, jarEnv);
    Iterator<PluginContainer> i = pluginContainers.values().iterator();
    Env conts = new Env();
    while (i.hasNext()) {
      PluginContainer pc = i.next();
      conts.set(pc.getName(), pc.getParams(null));
    }
    env.set(CONTAINERS, conts);
    return env;
  }

  /**
   * Set named values from env to inner plugin containers
   * @param env   The environment with values
   */
  public void setParams(Env env) {
    // A null env changes nothing. A missing jars section becomes an empty Env.
    if (env != null) {
      jarEnv = env.getEnv(JARS);
      if (jarEnv == null) jarEnv = new Env();
      Env conts = env.getEnv(CONTAINERS);
      if (conts != null) {
        Iterator<String> i = conts.keyIterator();
        while (i.hasNext()) {
          String key = i.next();
          Env e = conts.getEnv(key);
          // Each entry is rebuilt under its own key, replacing any container already held under
          // that name.
          pluginContainers.put(key, new PluginContainer(e, key));
        }
      }
    }
  }
}
