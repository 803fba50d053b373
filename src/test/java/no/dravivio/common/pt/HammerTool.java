/*
 * A test tool plugin, id "hammer", bound to Workbench.
 */
package no.dravivio.common.pt;

public class HammerTool extends Tool {

   public String getPluginId() {
      return "hammer";
   }

   public Class[] getPluginBindings() {
      return new Class[] { Workbench.class };
   }
}
