package no.dravivio.common.resource;

import no.dravivio.common.IPlugin;

/**
 * A kind of resource of the ResourceService, such as images or templates.
 */
public interface IResource extends IPlugin {

   /**
    * @param returnDefault true to get the default resource when there is none by that id
    */
   public Object getResource(Object id, boolean returnDefault);

   public boolean setResource(Object id, Object resource);

   public void flush();
}
