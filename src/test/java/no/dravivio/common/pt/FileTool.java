package no.dravivio.common.pt;

/** A tool in a class folder that no class.repository lists: only the folder scan finds it. */
public class FileTool extends Tool {
   public String getPluginId() {
      return "file";
   }

   public Class[] getPluginBindings() {
      return null;
   }
}
