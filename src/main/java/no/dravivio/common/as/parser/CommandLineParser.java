package no.dravivio.common.as.parser;

import java.util.Properties;

import no.dravivio.common.javacc.ParseException;

/**
 * Parses the command line of the ApplicationRunner: <code>key=value</code> pairs become
 * properties, and a word without <code>=</code> (a profile name, <code>help</code>,
 * <code>?</code>) becomes a key with an empty value.
 */
public class CommandLineParser {

   public static Properties parse(String[] args) throws ParseException {
      Properties props = new Properties();
      for (String arg : args) {
         int idx = arg.indexOf('=');
         if (idx == 0) {
            throw new ParseException("Missing key in \"" + arg + "\"");
         }
         if (idx < 0) {
            props.setProperty(arg, "");
         } else {
            props.setProperty(arg.substring(0, idx), arg.substring(idx + 1));
         }
      }
      return props;
   }
}
