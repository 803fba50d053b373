/*
 * Singleton store of TagData entries keyed by identifier. getResource turns an entry into an
 * object through the entry's own builder. An entry whose "ref" attribute names another entry is
 * resolved against that entry first.
 */
package no.dravivio.common.resource;

import java.util.ArrayList;

import org.apache.log4j.Category;

public class Repository extends Resource
{

   /**
    * While this instance is being built the field is still null, so it keeps its own map; every
    * later Repository takes that map.
    */
   private static final Repository instance = new Repository();

   {
      // Every Repository object shares the singleton's map, so flush, keySet and values see it too.
      if (instance != null) resources = instance.resources;
   }
   private Category log = Category.getInstance(Repository.class.getName());

   public static final String ID = "RepositoryObject";

   public static Repository getInstance()
   {
      return instance;
   }

   public TagData getResolvedTagData(Object identifier, boolean returnDefault)
   {
      Object found = instance.resources.get(identifier);
      if (found != null)
      {
         TagData td = (TagData) found;
         String templateReference = td.getAttributes().getString("ref");
         if (templateReference != null)
         {
            // Chains of refs resolve recursively, passing the same returnDefault flag. The result
            // is a clone of the resolved template, with this entry's attributes copied in and its
            // children added after the template's own. If no template is found, the entry is
            // returned unresolved.
            TagData template = instance.getResolvedTagData(templateReference, returnDefault);
            if (template != null)
            {
               TagData templateClone = (TagData) template.clone();
               templateClone.getAttributes().copy(td.getAttributes());
               if (td.getChildren() != null)
               {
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
      // A missing id with returnDefault gives the "default" entry. That entry is asked for without
      // a further default, so the lookup stops there.
      if (returnDefault)
      {
         return instance.getResolvedTagData("default", false);
      }
      return null;
   }

   @Override
   public Object getResource(Object identifier, boolean returnDefault)
   {
      TagData td = instance.getResolvedTagData(identifier, returnDefault);
      return (td != null) ? td.getResourceBuilder().build(td) : null;
   }

   @Override
   public boolean setResource(Object id, Object resource)
   {
      if (resource instanceof TagData)
      {
         // A duplicate id is only logged, and the new entry replaces the old one.
         if (instance.resources.get(id) != null)
         {
            this.log.debug("Identifier collision: " + id + " already exists! Tag IDs must be unique.");
         }
         instance.resources.put(id, resource);
         return true;
      }
      else
         return false;
   }

   @Override
   public void flush()
   {
      super.flush();
   }

   public String getPluginId()
   {
      return ID;
   }

}
