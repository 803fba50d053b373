package no.dravivio.common.pt;

/** A tool for any owner. */
public class BrushTool extends Tool {

   public String getPluginId() {
      return "brush";
   }

   public Class[] getPluginBindings() {
      return null;
   }
}
