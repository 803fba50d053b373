package other.dravivio.common.pt;

import no.dravivio.common.pt.Tool;

/** A tool of another package with the same tail, which the package "no.dravivio.common.pt" must not take. */
public class StrayTool extends Tool {

   public String getPluginId() {
      return "stray";
   }

   public Class[] getPluginBindings() {
      return null;
   }
}
