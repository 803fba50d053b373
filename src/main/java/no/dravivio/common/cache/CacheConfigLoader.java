package no.dravivio.common.cache;

import java.io.IOException;
import java.util.HashMap;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigLoader;
import no.dravivio.common.config.ConfigSource;
import no.dravivio.common.config.ConfigTypeLoader;

import org.w3c.dom.Element;

/**
 * Loads a cacheconfig file, the configuration of the caches of one equipment id:
 * 
 * <pre>
 * &lt;cacheconfig cacheclass="optional cache class"&gt;
 *   &lt;class name="Port" ttl="120"&gt;
 *     &lt;uncached name="status"/&gt;
 *   &lt;/class&gt;
 * &lt;/cacheconfig&gt;
 * </pre>
 * 
 * The container gets "cacheclass" and, under its own id, a map with CACHE_EQ_ID and a map per
 * class with CCC_ENTRY_TTL and the names of the uncached attributes.
 */
public class CacheConfigLoader implements ConfigLoader {

  public void load(ConfigContainerImpl cont, ConfigSource source) throws IOException {
    Element root = ConfigTypeLoader.parse(source);
    if (root == null) {
      return;
    }
    if (root.hasAttribute("cacheclass")) {
      cont.add("cacheclass", root.getAttribute("cacheclass"));
    }
    HashMap entries = new HashMap();
    entries.put("CACHE_EQ_ID", cont.getId().getId());
    for (Element cl : ConfigTypeLoader.children(root, "class")) {
      HashMap values = new HashMap();
      if (cl.hasAttribute("ttl")) {
        values.put("CCC_ENTRY_TTL", cl.getAttribute("ttl"));
      }
      for (Element u : ConfigTypeLoader.children(cl, "uncached")) {
        values.put(u.getAttribute("name"), u.getAttribute("name"));
      }
      entries.put(cl.getAttribute("name"), values);
    }
    cont.add(cont.getId().getId(), entries);
  }
}
