package no.dravivio.common.as;

import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.common.thread.AxxThread;

/**
 * Wrapper class for running services within their own threads.
 *
 */
final class BaseServiceWrapper implements Runnable {

   private static Logger log = Logger.getLogger();
   private BaseService service;
   private String name;
   private ServiceProperties properties;
   private ServiceLocator serviceLocator;
   /**
    * Where the service adds itself when it starts; set by the ServiceStarter.
    */
   List<BaseServiceWrapper> startOrder;

   /**
    * Wraps a <code>BaseService</code> in a way so it will run in
    * its own <code>Thread</code>.
    * <p>Note: It is your own responsibility to call <code>startup()</code>
    * to start the wrapper!
    *
    * @param service <code>BaseService</code> to wrap
    * @param name Name of the service, CANNOT be null
    * @param properties <code>ServiceProperties</code> to use,
    *         CANNOT be null
    * @param serviceLocator <code>ServiceLocator</code> to use for finding
    *         services which have to be started before starting this service,
    *         CANNOT be null
    */
   public BaseServiceWrapper(BaseService service, String name,
      ServiceProperties properties, ServiceLocator serviceLocator) {

      // Null arguments are rejected here, so failures surface at construction rather than later on
      // the service thread.
      if (service == null) {
         throw new NullPointerException("The parameter service is mandatory and cannot be null");
      }
      if (name == null) {
         throw new NullPointerException("The parameter name is mandatory and cannot be null");
      }
      if (properties == null) {
         throw new NullPointerException("The parameter properties is mandatory and cannot be null");
      }
      if (serviceLocator == null) {
         throw new NullPointerException("The parameter serviceLocator is mandatory and cannot be null");
      }

      this.service = service;
      this.name = name;
      this.properties = properties;
      this.serviceLocator = serviceLocator;
   }

   /**
    * Let the wrapped service do whatever necesarry before shutting down.
    */
   public void shutdown() {
      try {
         // Exceptions are logged, not thrown, so one failing service does not stop the caller from
         // shutting down the others.
         service.shutdown();
      } catch (Exception e) {
         log.warn("Failed shutting down service " + name, e);
      }
   }

   public boolean isReady() {
      return service.isReady();
   }

   /**
    * Startup the wrapped service.
    * This method is Asynchronous.
    */
   public void startup() {
      // Each call starts a new thread; calling twice runs init and startup twice.
      Thread thread = new AxxThread(this, name);
      thread.start();
   }

   /**
    * Run method to use when running the service within a single Thread.
    */
   public void run() {
      // init and startup run only after lookup has returned for every dependency, in list order.
      List<String> depends = properties.getDepends();
      Iterator<String> iter = depends.iterator();
      while (iter.hasNext()) {
         String serviceName = iter.next();
         if (log.isDebugEnabled()) {
            log.debug("Service " + name + " will wait for service " + serviceName);
         }
         serviceLocator.lookup(serviceName, true);
         if (log.isDebugEnabled()) {
            log.debug("Service " + name + " has ensured service " + serviceName + " is running");
         }
      }

      // Runs on the service's own thread. Exceptions from init or startup end that thread and are
      // not caught here.
      startOrder.add(this);
      service.init(properties);
      service.startup();
   }

   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(128);
      sb.append("ServiceWrapper[" + getName() + "]");
      return sb.toString();
   }
}
