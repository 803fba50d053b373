package no.dravivio.common.javacc;

/**
 * A text that could not be parsed.
 */
public class ParseException extends Exception {

   private static final long serialVersionUID = 1L;

   public ParseException(String message) {
      super(message);
   }
}
