package no.dravivio.common.as;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.dravivio.common.lang.TranslationManager;

/**
 * A test service that prints and records its start (after the property "delay" in ms, with the UI
 * locale and its property "greeting") and its stop.
 */
public class RecordingService extends DefaultBaseService {

   public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

   public void startup() {
      try {
         Thread.sleep(Long.parseLong(getProperties().getProperty("delay", "0")));
      } catch (InterruptedException e) {
      }
      record("start " + getName() + " " + TranslationManager.getInstance().getLocale() + " "
            + getProperties().getProperty("greeting"));
      super.startup();
   }

   public void shutdown() {
      record("stop " + getName());
      super.shutdown();
   }

   static void record(String s) {
      events.add(s);
      System.out.println(s);
   }
}
