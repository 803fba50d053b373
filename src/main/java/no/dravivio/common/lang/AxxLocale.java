package no.dravivio.common.lang;

import java.util.Locale;

/**
 * A locale that the application has translations for.
 */
public class AxxLocale {

   private Locale locale;

   public AxxLocale(Locale locale) {
      this.locale = locale;
   }

   public Locale getLocale() {
      return locale;
   }
}
