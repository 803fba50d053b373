/*
 * Process-wide registry of resource caches keyed by type name, with typed shortcuts for menus,
 * environments and images. create must run before getInstance, which otherwise throws. Calling
 * create again replaces the registry with an empty one. Most lookups go through the cache
 * registered for the type, and an unregistered type yields null or false.
 */
package no.dravivio.common.resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import no.dravivio.common.Env;
import no.dravivio.common.Logger;

public class ResourceService implements IResourceManager {
   private static ResourceService instance = null;
   private Map<String, IResource> resources;
   private Logger log = Logger.getLogger(getClass());

   private ResourceService() {
      resources = new HashMap<String, IResource>();
   }

   public static void create() {
      instance = new ResourceService();
      instance.flush();
   }

   public void addResource(String name, IResource resource) {
      resources.put(name, resource);
   }

   public static ResourceService getInstance() {
      if (instance == null) {
         throw new RuntimeException("ResourceService not created");
      }
      return instance;
   }

   public static boolean isCreated() {
      return (instance != null);
   }

   /*
    * Wrappers for getResource
    */

   public Object getResource(String type, Object id) {
      return getResource(type, id, null);
   }

   /**
    * With a group, "group.id" is tried first without a default, then the bare id with a default.
    * For group "toolbar" and id "save", "toolbar.save" is looked up before "save".
    */
   public Object getResource(String type, Object id, String groupId) {
      Object result = null;
      IResource res = resources.get(type);
      if (groupId != null) {
         if (res != null) {
            result = res.getResource(groupId + "." + id, false);
         }
      }
      if (result == null) {
         if (res != null) {
            return res.getResource(id, true);
         }
      }
      return result;
   }

   /**
    * Returns false when no cache is registered for the type; otherwise the cache decides.
    */
   public boolean setResource(String type, Object id, Object value) {
      IResource res = resources.get(type);
      if (res != null) {
         return res.setResource(id, value);
      }
      return false;
   }

   /**
    * Clears every registered cache; the registry itself keeps its entries.
    */
   public void flush() {
      Iterator<IResource> iter = resources.values().iterator();
      while (iter.hasNext()) {
         iter.next().flush();
      }
   }

   /*
    * Wrappers for getResource
    */

   // used for repository
   public JMenu getMenu(String id) {
      IResource res = resources.get(Repository.ID);
      if (res != null) {
         return (JMenu) res.getResource(id, true);
      }
      return null;
   }

   public JMenu getMenuByParentID(String id) {
      TagData menu = null;
      TagData item;
      // The parent is resolved through the TemplateResource singleton directly, not through the
      // registry. The id of its "menu" child is then built as a menu.
      if ((item = TemplateResource.getInstance().getResolvedTagData(id, true)) != null) {
         menu = item.getChildByTag("menu");
      }
      if (menu != null) {
         return getMenu(menu.getId());
      }
      return null;
   }

   public Env getEnvByParentID(String envId, String parentId) {
      TagData dndData = null;
      TagData item;
      if ((item = TemplateResource.getInstance().getResolvedTagData(parentId, true)) != null) {
         // envId is the tag name of the child whose id is looked up in the repository cache.
         dndData = item.getChildByTag(envId);
      }
      if (dndData != null) {
         IResource res = resources.get(Repository.ID);
         // Without a resource registered under Repository.ID there is none, as in getMenu.
         return res == null ? null : (Env) res.getResource(dndData.getId(), true);
      }

      return null;
   }

   public JPopupMenu getPopupMenu(String id) {
      JMenu menu = getMenu(id);
      return (menu != null) ? menu.getPopupMenu() : null;
   }

   public ImageIcon getImage(String id) {
      IResource res = resources.get(ImageResource.ID);
      if (res != null) {
         return (ImageIcon) res.getResource(id, true);
      }

      log.warn("ResourceService getImage() : '" + ImageResource.ID + "' resource not loaded");
      return null;
   }

   public ImageIcon getGrayImage(String id) {
      // Whatever is registered under ImageResource.ID must be an ImageResource here, or the cast
      // fails.
      ImageResource res = (ImageResource) resources.get(ImageResource.ID);
      if (res != null) {
         return res.getGrayImage(id);
      }

      log.warn("ResourceService getGrayImage() : '" + ImageResource.ID + "' resource not loaded");
      return null;
   }

}
