/*
 * Tracks a service's lifecycle in an int state. init stores the properties and moves to
 * STARTUP_IN_PROGRESS, startup moves to IS_READY, and shutdown moves back to NOT_READY. isReady is
 * true only in IS_READY, and subclasses can change state directly.
 */
package no.dravivio.common.as;

import java.util.Properties;

/**
 * Default base service implementation tracking its state.
 */
public class DefaultBaseService implements BaseService {

   public static final int NOT_READY = 0;

   public static final int STARTUP_IN_PROGRESS = 1;

   public static final int SHUTDOWN_IN_PROGRESS = 2;

   public static final int IS_READY = 3;

   protected int state = NOT_READY;

   private Properties properties = null;

   public void init(Properties props) {
      properties = props;

      state = STARTUP_IN_PROGRESS;
   }

   public void startup() {
      state = IS_READY;
   }

   public void shutdown() {
      state = NOT_READY;
   }

   public boolean isReady() {
      return state == IS_READY;
   }

   public Properties getProperties() {
      return properties;
   }

   /**
    * Returns the name of the service.
    *
    * @return name of this service.
    */
   public String getName() {
      String name = null;
      // The name comes from the properties only when init received ServiceProperties. Before init,
      // or with plain Properties, it is null.
      if (properties != null && properties instanceof ServiceProperties) {
         name = ((ServiceProperties) properties).getName();
      }
      return name;
   }

}
