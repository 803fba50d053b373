/*
 * Keeps one shared instance that holds the user-interface locale. The locale starts as the JVM
 * default and changes only through setLocale.
 */
package no.dravivio.common.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the locale of the user interface. The installed locales are English and Norwegian.
 */
public class TranslationManager {

   private static final TranslationManager instance = new TranslationManager();

   private Locale locale = Locale.getDefault();

   public static TranslationManager getInstance() {
      return instance;
   }

   /**
    * Builds a new list on each call, in this order: UK English, US English, then Norwegian for
    * Norway.
    */
   public List<AxxLocale> getInstalledLocales() {
      List<AxxLocale> list = new ArrayList<AxxLocale>();
      list.add(new AxxLocale(Locale.UK));
      list.add(new AxxLocale(Locale.US));
      list.add(new AxxLocale(new Locale("no", "NO")));
      return list;
   }

   public Locale getLocale() {
      return locale;
   }

   public void setLocale(Locale locale) {
      this.locale = locale;
   }
}
