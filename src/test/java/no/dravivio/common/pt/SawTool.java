/*
 * A test tool plugin, id "saw", bound to Shed.
 */
package no.dravivio.common.pt;

public class SawTool extends Tool {

   public String getPluginId() {
      return "saw";
   }

   public Class[] getPluginBindings() {
      return new Class[] { Shed.class };
   }
}
