package no.dravivio.common.ptx;

import no.dravivio.common.pt.Tool;

/** A tool of the package "no.dravivio.common.ptx", which the package "no.dravivio.common.pt" must not take. */
public class ChiselTool extends Tool {
   public String getPluginId() {
      return "chisel";
   }

   public Class[] getPluginBindings() {
      return null;
   }
}
