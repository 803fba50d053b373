/*
 * Singleton store of TagData templates keyed by identifier. It resolves "ref" inheritance between
 * entries and turns an entry into an object with that entry's builder. When "default" itself is
 * missing it returns null whatever returnDefault says, and it can list the templates built by a
 * given builder class. Its plugin ID is the same string as Repository's.
 */
package no.dravivio.common.resource;

import java.util.ArrayList;
import java.util.Iterator;

import no.dravivio.common.Logger;

public class TemplateResource extends Resource {
   private static final Logger log = Logger.getLogger(TemplateResource.class);
   /**
    * This instance is created while the field is still null, so the initializer below leaves it
    * its own map; every later instance shares that map.
    */
   private static final TemplateResource instance = new TemplateResource();

   {
      // Every TemplateResource object shares the singleton's map, so flush, keySet and values see
      // it too.
      if (instance != null) resources = instance.resources;
   }

   public static final String ID = "RepositoryObject";
   private static final String DEFAULT_TAG = "default";

   public static TemplateResource getInstance() {
      return instance;
   }

   public TagData getResolvedTagData(Object identifier, boolean returnDefault) {
      Object found = instance.resources.get(identifier);
      if (found != null) {
         TagData td = (TagData) found;
         String templateReference = td.getAttributes().getString("ref");
         if (templateReference != null) {
            // The ref is resolved with the same returnDefault flag, so a missing template can be
            // replaced by "default". The clone gets this entry's attributes copied in and its
            // children added after the template's own.
            TagData template = instance.getResolvedTagData(templateReference, returnDefault);
            if (template != null) {
               TagData templateClone = (TagData) template.clone();
               templateClone.getAttributes().copy(td.getAttributes());
               if (td.getChildren() != null) {
                  if (templateClone.getChildren() == null)
                     templateClone.setChildren(new ArrayList(td.getChildren()));
                  else
                     // If the template already contains children, then just add
                     // all of the new children
                     templateClone.getChildren().addAll(td.getChildren());
               }
               return templateClone;
            }
         }
         return td;
      }
      // A missing "default" is warned about and gives null, whatever returnDefault says.
      if (DEFAULT_TAG.equals(identifier)) {
         log.warn("Default TagData does not exist in Repository, returning null.");
         return null;
      }
      if (returnDefault) {
         return instance.getResolvedTagData(DEFAULT_TAG, false);
      }
      return null;
   }

   @Override
   public Object getResource(Object identifier, boolean returnDefault) {
      TagData td = instance.getResolvedTagData(identifier, returnDefault);
      return (td != null) ? td.getResourceBuilder().build(td) : null;
   }

   @Override
   public boolean setResource(Object id, Object resource) {
      if (resource instanceof TagData) {
         if (instance.resources.get(id) != null) {
            log.debug("Identifier collision: " + id + " already exists!");
         }
         instance.resources.put(id, resource);
         return true;
      }
      else
         return false;
   }

   @Override
   public void flush() {
      super.flush();
   }

   public String getPluginId() {
      return ID;
   }

   public String[] getTemplateIds(Class cls) {
      ArrayList<String> list = new ArrayList<String>();
      String className = cls.getName();
      Iterator<String> iter = instance.resources.keySet().iterator();
      while (iter.hasNext()) {
         String id = iter.next();
         TagData data = (TagData) instance.resources.get(id);
         // Ids beginning with "GeneratedID" are skipped. The builder's class name must match
         // exactly, so subclasses of cls are not included.
         if (!id.startsWith("GeneratedID")) {
            if (data.getResourceBuilder().getClass().getName().equals(className))
               list.add(id);
         }
      }
      String[] array = new String[list.size()];
      for (int i = 0; i < array.length; i++) {
         array[i] = list.get(i);
      }
      return array;
   }

}
