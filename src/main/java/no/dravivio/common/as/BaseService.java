package no.dravivio.common.as;

import java.util.Properties;

/**
 * A service that the ServiceStarter creates, initialises and starts.
 */
public interface BaseService {

   void init(Properties props);

   void startup();

   void shutdown();

   boolean isReady();
}
