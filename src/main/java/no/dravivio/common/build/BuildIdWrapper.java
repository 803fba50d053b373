package no.dravivio.common.build;

/**
 * The build's version label, description and date, read from the keys versionLabel, buildDesc
 * and buildDate of the application's release properties.
 */
public class BuildIdWrapper {

   public static String getVersionLabel() {
      return Release.getProp("versionLabel");
   }

   public static String getBuildDesc() {
      return Release.getProp("buildDesc");
   }

   public static String getBuildDate() {
      return Release.getProp("buildDate");
   }
}
