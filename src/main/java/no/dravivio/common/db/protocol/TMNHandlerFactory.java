/*
 * Keeps one shared factory, created on first request, that maps protocol names to handler classes
 * registered through addHandlerClass. Each createURLStreamHandler call makes a new handler of the
 * registered class through its no-argument constructor. An unregistered protocol yields null, and
 * a failed instantiation is rethrown as EnvironmentException.
 */
package no.dravivio.common.db.protocol;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.msg.EnvironmentException;

public class TMNHandlerFactory
    implements URLStreamHandlerFactory {
  private Map<String,Class> handlerClasses = new HashMap<>();
  private static TMNHandlerFactory instance = null;

  private TMNHandlerFactory() {}

  public static synchronized TMNHandlerFactory getInstance() {
    if (instance == null) {
      instance = new TMNHandlerFactory();
    }
    return instance;
  }

  public URLStreamHandler createURLStreamHandler(String protocol) {
    URLStreamHandler handler = null;
    Class clazz = handlerClasses.get(protocol);
    if (clazz != null) {
      try {
        handler = (URLStreamHandler)clazz.newInstance();
      }
      catch (InstantiationException e) {
        throw new EnvironmentException(e.getMessage(), e);
      }
      catch (IllegalAccessException e) {
        throw new EnvironmentException(e.getMessage(), e);
      }
    }
    // Returning null for an unregistered protocol lets java.net.URL fall back to its default
    // handler lookup.
    return handler;
  }

  public void addHandlerClass(String protocol, Class clazz) {
    handlerClasses.put(protocol, clazz);
  }
}
