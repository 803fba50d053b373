/*
 * Base for resource caches: a HashMap from id to resource, where each subclass decides how
 * getResource fills a missing id. keySet and values are live views of the map, flush empties it,
 * and the plugin methods return fixed defaults.
 */
package no.dravivio.common.resource;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Category;

public abstract class Resource implements IResource {
   protected HashMap resources;

   public Resource() {
      resources = new HashMap();
   }

   public abstract Object getResource(Object id, boolean returnDefault);

   public Set keySet() {
      return resources.keySet();
   }

   public Collection values() {
      return resources.values();
   }

   public boolean setResource(Object id, Object resource) {
      resources.put(id, resource);
      return true;
   }

   public void flush() {
      resources.clear();
   }

   public Class[] getPluginBindings() {
      return null;
   }

   public String getPluginVersion() {
      return "1";
   }

   public void initPlugin() {
   }

   protected void printError(String text) {
      Category.getInstance(this.getClass().getName()).error(text);
   }

}
