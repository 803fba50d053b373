/*
 * Loads a service profile from an XML services file, plus optional properties files and plugin
 * service files, then creates, binds and starts each service the profile lists. Services are
 * created in ServiceProfile.getServices order. Each becomes a BaseServiceWrapper sharing one
 * startOrder list and is bound in ServiceLocator under its name, and every binding happens before
 * any service starts. Between binding and starting, the dependency graph is checked, and the JVM
 * exits on a cycle or an unknown dependency. An optional ApplicationStatus receives a code at
 * init, after readiness and at shutdown.
 */
package no.dravivio.common.as;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.build.BuildIdWrapper;
import no.dravivio.common.config.ConfigSource;
import no.dravivio.common.config.ConfigSourceFactory;
import no.dravivio.common.config.ConfigTypeManagerImpl;
import no.dravivio.common.config.FileConfigSource;
import no.dravivio.common.config.SourceId;

/**
 * Class responsible for wiring and configuring a set of services as well as starting them. It 
 * takes an ordered list of service names and instantiates these in the order as 
 * described by the list.
 * 
 */
public class ServiceStarter extends DefaultBaseService {

    private static final Logger LOG = Logger.getLogger();
    /**
     * Poll interval in milliseconds for waitUntilReady.
     */
    private static final long SLEEP_TIME = 25L;
    private ServiceProfile profile = null;
    /**
     * Wrappers in creation order, one per service that was created and bound; used for startup,
     * readiness and shutdown.
     */
    private Collection<BaseServiceWrapper> runningServices = new ArrayList<BaseServiceWrapper>();
    /**
     * The services in the order in which they started, which waits for their dependencies.
     */
    private List<BaseServiceWrapper> startOrder = Collections.synchronizedList(new ArrayList<BaseServiceWrapper>());
    private SingletonRegister singletons;
    private ApplicationStatus statusFeedback;

    /**
     * Creates a service starter.
     * 
     * @param profile Startup configuration.
     */
    public ServiceStarter(ServiceProfile profile) {
        // A failed load in create reaches this point with a null profile and ends in this
        // exception.
        if (profile == null) {
            throw new NullPointerException("The parameter profile is mandatory and cannot be null!");
        }

        this.profile = profile;
    }

    /**
     * Set a status feedback instance.
     * 
     * @param status Status feedback instance. 
     */
    public void setStatusFeedback(ApplicationStatus status) {
        this.statusFeedback = status;
    }

    public static ServiceStarter create(String configFile, String profilename) {
        // An explicit configFile wins. Otherwise <profilename>.services.xml under ../res/config is
        // used when present, or else services.xml there, with paths relative to the working
        // directory. Example: profile app with no file gives ../res/config/app.services.xml if
        // that file exists.
        File f = new File("../res/config/services.xml");
        if (configFile != null) {
            f = new File(configFile);
        } else {
            File customFile = new File("../res/config/", profilename + ".services.xml");

            if (customFile.exists()) {
                f = customFile;
            }
        }

        // Loaded with empty command-line properties. Login modules are set up only when a profile
        // loaded, but the current profile is set either way, possibly to null.
        ServiceProfile profile = loadServiceProfile(f, profilename, new Properties());
        if (profile != null) {
            ApplicationRunner.initLoginModules(profilename);
        }
        ApplicationRunner.setCurrentProfile(profile);

        return new ServiceStarter(profile);
    }

    /**
     * Factory method for creating a services starter from a service profile.
     * @param profile Service profile
     * @return Service starter instance.
     */
    public static ServiceStarter create(ServiceProfile profile) {
        if (profile != null) {
            ApplicationRunner.initLoginModules(profile.getName());
        }
        ApplicationRunner.setCurrentProfile(profile);

        return new ServiceStarter(profile);
    }

    /**
     * Loading a service profile from the specified file and application name.
     * 
     * @param configFile Config file
     * @param profilename Name of the profile instance defined in configFile.
     * @param commandLine Command line properties
     * @return Service profile instance.
     */
    public static ServiceProfile loadServiceProfile(final File configFile, final String profilename, final Properties commandLine) {
        // Top-level load, which also reads the profile's properties file and searches for plugin
        // service files.
        return loadServiceProfile(configFile, profilename, commandLine, true);
    }

    private static ServiceProfile loadServiceProfile(final File configFile, final String profilename, final Properties commandLine, boolean findIncludes) {
        // Loading services.xml
        ServiceProfile profile = null;
        SourceId template = new SourceId(null, "services", "xml");
        ConfigSourceFactory factory = new ConfigSourceFactory(commandLine, false);
        ConfigSource source;
        // Without a file, the factory is asked for the profile-specific services source, falling
        // back to plain services.xml when that source is missing.
        if (configFile != null) {
            source = new FileConfigSource(configFile, factory);
        } else {
            SourceId sid = new SourceId(template, profilename);
            source = factory.getSource(sid);
            if (source == null || !source.exists()) {
                sid = new SourceId("services.xml");
                source = factory.getSource(sid);
            }
        }
        ServicesXmlLoader loader = new ServicesXmlLoader();
        ConfigTypeManagerImpl typeManager = new ConfigTypeManagerImpl(template);
        typeManager.setContainerClass(ApplicationProfile.class.getName());
        ApplicationProfile appProfile = new ApplicationProfile(commandLine);
        appProfile.setSource(source);
        appProfile.setManager(typeManager);

        if (source != null) {
            try {
                loader.load(appProfile, source);
                profile = appProfile.getProfile(profilename);
                // The config file's own directory, or the one named by DIR_PROP in commandLine;
                // commandLine must therefore be non-null when no file is given.
                File dir = configFile != null ? configFile.getAbsoluteFile().getParentFile() : new File(commandLine.getProperty(ConfigSourceFactory.DIR_PROP, "../res/config/"));
                // Optional per-profile properties file in the same directory as the config file,
                // for example app.properties for profile "app"; read for the top-level file only.
                if (findIncludes) {
                    loadProfileProps(profile, new File(dir, profilename + ".properties"));
                }
            } catch (IOException ioe) {
                // A read failure leaves profile null; it is reported as fatal below and returned
                // as null.
                LOG.error("Failed loading services file " + source, ioe);
            }
        }

        if (profile == null) {
            LOG.fatal("Application \"" + profilename + "\" not defined in " + configFile);
        } else if (configFile != null && profilename != null) {
            // The plugin search runs only for the top-level file, so plugin files never pull in
            // further plugins or properties files.
            if (findIncludes) {
                File parentDir = configFile.getAbsoluteFile().getParentFile();
                File[] files = ResourceRepository.getInstance().listFiles(parentDir, new FileFilter() {

                    @Override
                    public boolean accept(File file) {
                        String name = file.getName();
                        // Example for profile app: app.db.services.xml matches, while
                        // app.services.xml itself does not, because the pattern needs a dot after
                        // app and another before services.
                        return name.matches(profilename + "\\..*\\.services.xml");
                    }
                });
                for (int i = 0; i < files.length; i++) {
                    File incFile = files[i];
                    // Each plugin file is loaded under the same profile name and attached to the
                    // main profile, which consults plugins after its own entries.
                    ServiceProfile incProfile = loadServiceProfile(incFile, profilename, commandLine, false);
                    if (incProfile != null) {
                        profile.addPlugin(incProfile);
                        LOG.info("Adding plugin " + incFile.getPath() + " (" + profilename + ")");
                    }
                }
            }
        }

        return profile;
    }

    private static void loadProfileProps(ServiceProfile profile, File propsFile) {
        // A missing file is skipped without a message.
        if (ResourceRepository.getInstance().exists(propsFile)) {
            File dir = propsFile.getParentFile();
            Properties props = new Properties();
            LOG.info("Loading props " + propsFile.getPath());
            try {
                try (FileInputStream in = new FileInputStream(propsFile)) {
                    props.load(in);
                }
                if (profile != null) {
                    // Snapshot taken once, before the loop. A key already present in it is kept,
                    // so this file never overrides existing profile values.
                    Properties orgProps = profile.getProperties();
                    Iterator<Map.Entry<Object, Object>> entries = props.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry<Object, Object> entry = entries.next();
                        String key = (String) entry.getKey();
                        String val = (String) entry.getValue();
                        // include holds comma-separated file names resolved against this file's
                        // directory, each loaded recursively under the same rules. Properties
                        // iteration order is unspecified, so includes and plain keys are handled
                        // in no fixed order.
                        if ("include".equals(key)) {
                            StringTokenizer st = new StringTokenizer(val, ",");
                            while (st.hasMoreTokens()) {
                                String fileName = st.nextToken();
                                File toLoad = new File(dir, fileName);
                                loadProfileProps(profile, toLoad);
                            }
                        } else {
                            // The value also becomes a system property, unless one with that name
                            // already exists.
                            if (System.getProperty(key) == null) {
                                System.setProperty(key, val);
                            }
                            if (!orgProps.containsKey(key)) {
                                profile.setProperty(key, val);
                            }
                        }
                    }

                }
            } catch (IOException ioe) {
                // Entries applied before the failure stay applied.
                LOG.warn("Failed loading props " + propsFile.getPath(), ioe);
            }
        }
    }

    public ServiceProfile getProfile() {
        return profile;
    }

    @Override
    public void init(Properties props) {
        super.init(props);
        if (statusFeedback != null) {
            statusFeedback.setStatus(1);
        }

        // Kept for shutdown, which cleans up the registered singletons after the services stop.
        singletons = SingletonRegister.getInstance();

        // Set policy provider
        initPolicy(profile);
    }

    @Override
    public void startup() {
        boolean dbg = LOG.isDebugEnabled();

        // Starting services
        Collection<ServiceProperties> services = profile.getServices();

        // getServices returns a new list in parent, own, plugin order, so removals below affect
        // only this call. With no services, the base startup still runs but no status thread is
        // started.
        if (services.isEmpty()) {
            LOG.fatal("No services in startup file");

            super.startup();           

            return;
        }

        ServiceLocator serviceLocator = ServiceLocator.getInstance();

        if (dbg) {
            LOG.debug("Starting application:" + profile.getName());
            LOG.debug("Baseline:" + BuildIdWrapper.getBuildDesc() + " Build date:" + BuildIdWrapper.getBuildDate());
        }

        Iterator<ServiceProperties> iter = services.iterator();
        while (iter.hasNext()) {
            ServiceProperties serviceProps = iter.next();

            if (dbg) {
                LOG.debug("Starting service:" + serviceProps.getName());
            }

            try {
                String serviceName = serviceProps.getName();
                String className = serviceProps.getClassName();
                Class cl = Class.forName(className);
                BaseService service = null;
                // An interface gets a ServiceProxy, which connects at its own startup. Any other
                // class is built with its no-arg constructor and must implement BaseService, or
                // the cast fails and the service is dropped.
                if (cl.isInterface()) {
                    ServiceProxy serviceProxy = new ServiceProxy(serviceName, new Class[]{cl});
                    service = serviceProxy.getProxy();
                } else {
                    service = (BaseService) cl.newInstance();
                }
                if (service != null) {

                    BaseServiceWrapper bs = new BaseServiceWrapper(service, serviceName, serviceProps, serviceLocator);
                    // Every wrapper shares this synchronized list, which shutdown later reads to
                    // decide the stop order.
                    bs.startOrder = startOrder;
                    // Bound before any service starts, so a lookup during startup can find
                    // services created later in the list.
                    serviceLocator.bind(serviceProps.getName(), service);

                    // Add as running services
                    runningServices.add(bs);
                }

            } catch (Exception ex) {
                // Any failure, such as a missing class or a failing constructor, is logged and the
                // service is dropped from the list.
                LOG.fatal("Got exception", ex);
                // A dependency on this service is then reported as unknown.
                iter.remove();
            }
        }

        // Runs after binding and before any startup. A cycle or an unknown dependency, also one on
        // a service that could not be created, ends the JVM with exit code 1.
        detectDeadlocks(services);

        // Perform component startup
        Iterator<BaseServiceWrapper> wrapperIter = runningServices.iterator();
        while (wrapperIter.hasNext()) {
            BaseServiceWrapper wrapper = wrapperIter.next();
            // Started one by one in creation order, once the dependency check has passed.
            wrapper.startup();
        }

        super.startup();

        if (statusFeedback != null) {
            // Report readiness once all services are ready
            Thread t = new Thread("StatusFeedbackWaitUntilReady") {

                @Override
                public void run() {
                    waitUntilReady();
                    statusFeedback.setStatus(2);
                }
            };
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.start();
        }
    }

    @Override
    public void shutdown() {
        if (statusFeedback != null) {
            statusFeedback.setStatus(4);
        }

        LOG.info("Shutting down application:" + profile.getName());

        if (runningServices != null) {
            // Stops services in reverse start order, so dependents stop before what they use;
            // services not started yet stop first. The copy leaves runningServices as it is.
            List<BaseServiceWrapper> reverse = new ArrayList<BaseServiceWrapper>(startOrder);
            // Example: startOrder A, B and runningServices A, B, C give A, B, C, which is reversed
            // to C, B, A.
            List<BaseServiceWrapper> notStarted = new ArrayList<BaseServiceWrapper>(runningServices);
            notStarted.removeAll(reverse);
            reverse.addAll(notStarted);
            Collections.reverse(reverse);
            Iterator<BaseServiceWrapper> iter = reverse.iterator();
            while (iter.hasNext()) {
                BaseServiceWrapper wrapper = iter.next();
                LOG.info("Shutting down service:" + wrapper.getName());
                wrapper.shutdown();
            }
        }

        if (singletons != null) {
            // Runs only after every service has stopped; singletons is still null if init never
            // ran.
            singletons.cleanUp();
        }

        super.shutdown();

        LOG.info("Application " + profile.getName() + " stopped");
    }

    @Override
    public boolean isReady() {
        // With no wrappers, readiness is left to the base class.
        if (runningServices.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No running services registered!");
            }
            return super.isReady();

        }

        Iterator<BaseServiceWrapper> iter = runningServices.iterator();
        while (iter.hasNext()) {
            BaseServiceWrapper wrapper = iter.next();
            // Returns at the first wrapper that is not ready, so one slow service holds back the
            // whole application.
            if (!wrapper.isReady()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Waiting for : " + wrapper.getName());
                }

                return false;
            }
        }
        return true;
    }

    /**
     * Set applicable JRE custom policy provider.
     */
    private static void initPolicy(ServiceProfile props) {
        if (props != null) {
            // Read through the profile's merged properties, so command-line, profile and system
            // values all count. The class needs a no-arg constructor and replaces the JVM-wide
            // policy; on any failure the error is logged and the current policy stays.
            String policyProvider = props.getProperty("policy.provider");
            if (policyProvider != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<Policy> policyCl = (Class<Policy>) Class.forName(policyProvider);
                    Policy policy = policyCl.newInstance();
                    Policy.setPolicy(policy);
                    LOG.info("Setting policy provider to " + policyProvider);
                } catch (Exception e) {
                    LOG.error("Failed applying policy provider" + policyProvider, e);
                }
            }
        }
    }

    /**
     * Block the calling thread until all services have reported ready({@code isReady == true}).
     */
    public void waitUntilReady() {
        // Polls every SLEEP_TIME milliseconds, with no timeout.
        while (!isReady()) {
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (Exception ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void detectDeadlocks(Collection<ServiceProperties> services) {
        // A service dropped during creation has no key here, so any dependency on it is reported
        // as unknown.
        Map<String, List<String>> deps = new HashMap<String, List<String>>();
        Iterator<ServiceProperties> iter = services.iterator();
        while (iter.hasNext()) {
            ServiceProperties props = iter.next();
            deps.put(props.getName(), props.getDepends());
        }

        // Detect
        Iterator<String> keyIter = deps.keySet().iterator();
        // Shared across all starting points, so each service's dependencies are walked once in
        // total.
        Set<String> checked = new HashSet<String>();
        try {
            while (keyIter.hasNext()) {
                String service = keyIter.next();
                detect(new Stack<String>(), service, deps, service, checked);
            }
        } catch (DeadlockException de) {
            LOG.fatal(de.getMessage() + ": " + de.getStack());
            // The path is logged before the JVM exits with status 1.
            System.exit(1);
        }
    }

    /**
     * "to" is the service being checked and "stack" is the current path. The stack is never empty
     * at peek(), because the starting service is always a key in deps. For an unknown dependency,
     * only the referring service and the missing name are reported. "checked" holds the services
     * whose dependencies were all walked without a fault, so they are walked once.
     */
    private static void detect(Stack<String> stack, String from, Map<String, List<String>> deps, String to, Set<String> checked) throws DeadlockException {
        if (checked.contains(from)) {
            return;
        }
        // Example: A depends on X and there is no key X, so the new stack A, X is reported as X
        // not found.
        List<String> list = deps.get(from);
        if (list == null) {
            Stack<String> newStack = new Stack<String>();
            newStack.push(stack.peek());
            newStack.push(from);
            throw new DeadlockException("Illegal dependency; " + from + " not found", newStack);
        }

        stack.push(from);
        Iterator<String> iter = list.iterator();
        while (iter.hasNext()) {
            String nextService = iter.next();
            // Example: A depends on B and B on A. Starting from A, the stack becomes A, B; the
            // next name, A, equals to, so the path A -> B -> A is reported.
            if (nextService.equals(to) || stack.contains(nextService)) {
                stack.push(nextService);
                throw new DeadlockException("Deadlock found", stack);
            }

            detect(stack, nextService, deps, to, checked);
        }
        // Marked only after every dependency has passed, then popped so the caller's path is
        // restored.
        checked.add(from);
        stack.pop();
    }

    private static class DeadlockException extends Exception {

        private static final long serialVersionUID = 1L;
        private Stack<String> stack;

        public DeadlockException(String msg, Stack<String> stack) {
            super(msg);
            this.stack = stack;
        }

        public String getStack() {
            // Stack iterates from the bottom, so the path runs from the starting service to the
            // repeated or missing name.
            StringBuilder sb = new StringBuilder();
            Iterator<String> iter = this.stack.iterator();
            while (iter.hasNext()) {
                sb.append(iter.next());
                if (iter.hasNext()) {
                    sb.append(" -> ");
                }
            }
            return sb.toString();
        }
    }
}
