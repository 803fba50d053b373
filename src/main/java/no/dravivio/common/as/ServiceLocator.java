package no.dravivio.common.as;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the application's services by name.
 */
public class ServiceLocator {

   private static final ServiceLocator instance = new ServiceLocator();

   private Map<String, BaseService> services = new HashMap<String, BaseService>();

   public static ServiceLocator getInstance() {
      return instance;
   }

   public synchronized void bind(String name, BaseService service) {
      services.put(name, service);
      notifyAll();
   }

   /**
    * @param wait true to wait until the service is bound and ready
    * @return the service, or null if it is not bound and wait is false
    */
   public BaseService lookup(String name, boolean wait) {
      BaseService service;
      synchronized (this) {
         service = services.get(name);
         while (wait && service == null) {
            try {
               wait();
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               return null;
            }
            service = services.get(name);
         }
      }
      while (wait && !service.isReady()) {
         try {
            Thread.sleep(25);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
         }
      }
      return service;
   }
}
