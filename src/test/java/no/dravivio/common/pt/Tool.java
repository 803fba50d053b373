package no.dravivio.common.pt;

import no.dravivio.common.IPlugin;

/** The plugin type of the tests; its owners are workbenches. */
public abstract class Tool implements IPlugin {

   public boolean initialised = false;

   public String getPluginVersion() {
      return "1";
   }

   public void initPlugin() {
      initialised = true;
   }

   public static class Workbench {
   }

   public static class Shed {
   }
}
