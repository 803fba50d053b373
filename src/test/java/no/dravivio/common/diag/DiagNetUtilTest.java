/*
 * Checks the health service's periodic reports by catching log4j messages with appenders. It also
 * runs an external main class through its service on a named thread, and tests the network helpers
 * against a port held busy. Ping devices are driven by a handler whose timer runs them. Timing
 * rests on sleeps, so the number of reports is checked as a lower bound.
 */
package no.dravivio.common.diag;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.ServiceProperties;
import no.dravivio.common.netw.PingDevice;
import no.dravivio.common.netw.PingHandler;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.util.ExternalMainClassService;
import no.dravivio.common.util.NetworkUtil;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class DiagNetUtilTest {

   /**
    * Adds an appender that keeps each rendered message. The list is synchronized because logging
    * happens on the service's thread. The appender stays attached after the call returns.
    */
   static List<String> capture(String logger) {
      final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
      Logger.getLogger(logger).addAppender(new AppenderSkeleton() {
         protected void append(LoggingEvent e) {
            lines.add(e.getRenderedMessage());
         }

         public void close() {
         }

         public boolean requiresLayout() {
            return false;
         }
      });
      return lines;
   }

   @Test
   public void healthReportIsWrittenEveryPollInterval() throws Exception {
      // Lowers the logger to DEBUG so messages at that level reach the appender.
      Logger.getLogger(HealthInformationService.class.getName()).setLevel(Level.DEBUG);
      List<String> lines = capture(HealthInformationService.class.getName());
      final HealthInformationService service = new HealthInformationService();
      // the interval comes from the profile, as a command-line override does
      ServiceProfile profile = new ServiceProfile("health");
      profile.setProperty("PollInterval", "200");
      // One entry in the thread list, checked below by counting a single CPU entry.
      profile.setProperty("ThreadListLength", "1");
      ServiceProperties props = new ServiceProperties("HealthInformationService", HealthInformationService.class.getName(), null);
      props.setServiceProfile(profile);
      props.setProperty("StackSize", "-1");
      service.init(props);
      // startup keeps running until shutdown, so it runs on its own thread, which must have ended
      // by the final assertion.
      Thread t = new Thread(service::startup);
      t.start();
      // 700 ms at an interval of 200 leaves room for at least two reports.
      Thread.sleep(700);
      service.shutdown();
      t.join(2000);
      List<String> reports = new ArrayList<String>();
      for (String l : lines) {
         if (l.startsWith("System checkpoint report:")) {
            reports.add(l);
         }
      }
      assertTrue(reports.size() >= 2);
      for (String part : new String[] { "VM uptime is", "Current thread count", "Deadlocked threads", "Thread CPU time",
            "Thread blocked", "Memory pool", "Garbage collector", "Classes loaded since vm start", "Time spent JIT compiling" }) {
         assertTrue(part, reports.get(0).contains(part));
      }
      // Takes the text between the CPU heading and the next heading. Splitting on the entry label
      // yields one more piece than there are entries, so one entry gives two pieces.
      String cpuList = reports.get(0).split("Top CPU intensive threads:")[1].split("Top time intensive threads:")[0];
      assertEquals(1, cpuList.split("Thread CPU time:").length - 1);
      assertFalse(t.isAlive());
   }

   @Test
   public void negativeSettingsKeepTheDefaultsAndAShutdownDuringAReportEndsTheService() throws Exception {
      final HealthInformationService service = new HealthInformationService();
      Logger logger = Logger.getLogger(HealthInformationService.class.getName());
      logger.setLevel(Level.DEBUG);
      // Calls shutdown while a report is being logged, so the service is stopped in the middle of
      // one.
      AppenderSkeleton stopper = new AppenderSkeleton() {
         protected void append(LoggingEvent e) {
            if (e.getRenderedMessage().startsWith("System checkpoint report:")) {
               service.shutdown();
            }
         }

         public void close() {
         }

         public boolean requiresLayout() {
            return false;
         }
      };
      logger.addAppender(stopper);
      Properties props = new Properties();
      // A negative interval must not break startup. The thread has to end through the appender's
      // shutdown with no uncaught exception.
      props.setProperty("PollInterval", "-1");
      service.init(props);
      List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
      Thread t = new Thread(service::startup);
      // Collects anything thrown on the service thread; the list must stay empty.
      t.setUncaughtExceptionHandler((thread, e) -> failures.add(e));
      t.start();
      t.join(3000);
      // Removed so later logging on this logger does not call shutdown again.
      logger.removeAppender(stopper);
      assertFalse(t.isAlive());
      assertEquals(Collections.emptyList(), failures);
   }

   public static class Main {
      /**
       * Static because the service invokes main by class name; synchronized because main runs on
       * another thread.
       */
      static List<String> args = Collections.synchronizedList(new ArrayList<String>());

      public static void main(String[] a) {
         // Records the thread name together with the arguments joined by |, so both the runner
         // thread and the argument split can be checked.
         args.add(Thread.currentThread().getName() + ":" + String.join("|", a));
      }
   }

   @Test
   public void externalMainRunsOnItsOwnThreadAndMissingClassIsLogged() throws Exception {
      ServiceProperties p = new ServiceProperties("ext", ExternalMainClassService.class.getName(), null);
      p.setProperty("mainclass", Main.class.getName());
      // The empty piece between the two separators is dropped, so "a;b;;c" reaches main as a, b
      // and c.
      p.setProperty("arguments", "a;b;;c");
      p.setProperty("separator", ";");
      ExternalMainClassService s = new ExternalMainClassService();
      s.init(p);
      s.startup();
      // Polls up to 50 times at 20 ms, about one second, for main to run.
      for (int i = 0; i < 50 && Main.args.isEmpty(); i++) {
         Thread.sleep(20);
      }
      assertEquals(List.of("ext-runner:a|b|c"), Main.args);
      assertTrue(s.isReady());

      // Captured before the second service starts, so its not-found message is caught.
      List<String> logged = capture("common.util.ExternalMainClass.missing");
      ServiceProperties missing = new ServiceProperties("missing", ExternalMainClassService.class.getName(), null);
      missing.setProperty("mainclass", "no.such.Main");
      ExternalMainClassService m = new ExternalMainClassService();
      m.init(missing);
      m.startup();
      // No exception reaches the test; the missing class is only logged.
      assertEquals(List.of("Mainclass not found: no.such.Main"), logged);
   }

   @Test
   public void freePortAndLocalAddress() throws Exception {
      // Port 0 asks the OS for any free port, and the open socket keeps that port busy for the
      // whole block.
      try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
         int port = busy.getLocalPort();
         assertEquals("127.0.0.1", NetworkUtil.getLocalAddress("127.0.0.1", port));
         // Asking for the busy port gives a different port that is free.
         int other = NetworkUtil.getFreePort("127.0.0.1", port);
         assertTrue(other > 0 && other != port);
         // A port that is already free is returned unchanged.
         assertEquals(other, NetworkUtil.getFreePort("127.0.0.1", other));
      }
      // 70000 is above 65535, the highest TCP port, so INVALID_PORT comes back.
      assertEquals(NetworkUtil.INVALID_PORT, NetworkUtil.getFreePort("127.0.0.1", 70000));
   }

   /** A device of the application: each run posts a report to its handler. */
   static class LocalDevice extends PingDevice {
      PingHandler handler;
      List<PingReport> handled = Collections.synchronizedList(new ArrayList<PingReport>());

      public void run() {
         handler.addReport(new PingReport(this));
      }

      public void handlePingReport(PingReport report) {
         handled.add(report);
         // Only the first report throws; later ones are just recorded, so the handler must keep
         // running after a failing device.
         if (handled.size() == 1) {
            throw new IllegalStateException("the first report fails");
         }
      }

      public long getInterval() {
         // With an interval of 50 and a 300 ms wait, at least three reports are expected.
         return 50;
      }

      public void setPingHandler(PingHandler h) {
         handler = h;
      }

      public PingHandler getPingHandler() {
         return handler;
      }

      public void setConfig(String host, String address, int retries, long timeout) {
      }

      public boolean isConnected() {
         return true;
      }

      public void setInterval(long interval) {
      }

      public int getRetries() {
         return 0;
      }

      public void setRetries(int numRetries) {
      }

      public long getTimeout() {
         return 0;
      }

      public void setTimeout(long timeoutTime) {
      }
   }

   @Test
   public void pingDevicesPostReportsThatReachThemBack() throws Exception {
      PingHandler handler = new PingHandler() {
         public void cleanUp() {
            // cleanUp cancels the handler's pingDeviceTimer so nothing more is scheduled.
            pingDeviceTimer.cancel();
         }
      };
      LocalDevice device = new LocalDevice();
      handler.addDevice(device);
      Thread.sleep(300);
      // The count is taken right after removal, and the later wait checks that no report arrives
      // after that point.
      handler.removeDevice(device);
      int n = device.handled.size();
      assertTrue("handled " + n, n >= 3);
      // Each report carries the device that made it.
      assertSame(device, device.handled.get(0).getPingDevice());
      Thread.sleep(200);
      assertEquals(n, device.handled.size());
      handler.cleanUp();
   }
}
