/*
 * Tests the launcher end to end, the way an installed program runs. install builds a fresh
 * installation in a temp directory with bin, home and res/config, holding a services file, a
 * console log4j setup and release properties. start then runs ApplicationRunner in a child JVM
 * whose working directory is bin, so relative paths such as "../res/config/services.xml" resolve
 * into that installation. It gathers the merged output line by line into a Run. Each test asserts
 * on the gathered text and exit code, and destroys any process it left running after a ready line.
 */
package no.dravivio.common.as;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the program as a user does: in its own JVM, from the bin/ folder of an installation.
 */
public class ApplicationRunnerTest {

   /**
    * Class named by every generated service entry; it prints "start <name> <locale> <greeting>"
    * lines, which the tests match in the child's output.
    */
   static final String SERVICE = RecordingService.class.getName();

   /**
    * Each call makes a new temp root, so runs share no files. The argument is raw XML placed
    * inside the application element, so install("") gives a services file with no profiles. home
    * is later passed as user.home, which keeps user data directories and stored preferences inside
    * the temp tree.
    */
   static File install(String services) throws Exception {
      File root = Files.createTempDirectory("app").toFile();
      new File(root, "bin").mkdirs();
      new File(root, "home").mkdirs();
      write(root, "res/config/services.xml", "<application>" + services + "</application>");
      // The pattern "%p %m%n" prints the level, a space and the message, which is why assertions
      // look for text such as "INFO Starting..." and "FATAL Profile...".
      write(root, "res/config/logging.properties", "log4j.rootLogger=INFO, out\n"
            + "log4j.appender.out=org.apache.log4j.ConsoleAppender\n"
            + "log4j.appender.out.Target=System.out\n"
            + "log4j.appender.out.layout=org.apache.log4j.PatternLayout\n"
            + "log4j.appender.out.layout.ConversionPattern=%p %m%n\n");
      // These values come back in the asserted log header "Release:2.1L7 ICS:R2A". With the
      // profile's product name "Other Name" they also name the data directory ".OtherName-2.1-L7"
      // under home.
      write(root, "res/config/server.release.properties", "productName=Test Server\nrelease=2.1\nics=R2A\nversionLabel=L7\n");
      return root;
   }

   /**
    * Creates any missing parent directories, then writes the text as UTF-8, replacing an existing
    * file. It returns the file so callers can pass its path on. The other test classes import it
    * statically to build their temp configs.
    */
   public static File write(File root, String path, String text) throws Exception {
      File f = new File(root, path);
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), text.getBytes("UTF-8"));
      return f;
   }

   /**
    * Holds the outcome of one launch. exit stays -1 when reading stopped at the awaited line,
    * because the process is then still running and the caller must destroy it.
    */
   static class Run {
      List<String> lines = new ArrayList<String>();
      Process process;
      int exit = -1;

      /**
       * Joins the lines with "\n", so an expectation that spans several lines can be checked with
       * a single contains.
       */
      String text() {
         return String.join("\n", lines);
      }
   }

   /**
    * Starts the program and reads its output until it exits or prints the line <code>until</code>.
    */
   static Run start(File root, String until, List<String> jvmArgs, String... args) throws Exception {
      // Uses the running JVM's own java binary and class path, so the child sees the test classes
      // such as RecordingService. Extra JVM options must come before the main class name, and
      // program arguments after it.
      List<String> cmd = new ArrayList<String>();
      cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
      cmd.add("-cp");
      cmd.add(System.getProperty("java.class.path"));
      cmd.add("-Duser.home=" + new File(root, "home").getPath());
      cmd.addAll(jvmArgs);
      cmd.add(ApplicationRunner.class.getName());
      cmd.addAll(Arrays.asList(args));
      Run run = new Run();
      // With bin as the working directory, the launcher's relative config paths point into this
      // installation. Merging stderr into stdout keeps every message in one stream, in the order
      // it was printed.
      run.process = new ProcessBuilder(cmd).directory(new File(root, "bin")).redirectErrorStream(true).start();
      // a program that never prints the line or ends fails the test instead of hanging it
      CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(run.process::destroyForcibly);
      // The stream uses the platform default charset. readLine returns null only once the child
      // closes its output, normally when it exits.
      BufferedReader in = new BufferedReader(new InputStreamReader(run.process.getInputStream()));
      String line;
      while ((line = in.readLine()) != null) {
         run.lines.add(line);
         // run passes a null until, which never equals a line, so output is read to the end. On a
         // match the method returns at once, leaving the process alive.
         if (line.equals(until)) {
            return run;
         }
      }
      // After its output ends, the child gets 20 seconds to exit. exitValue is read only after
      // waitFor succeeds, because it throws while the process is still alive.
      assertTrue("still running", run.process.waitFor(20, TimeUnit.SECONDS));
      run.exit = run.process.exitValue();
      return run;
   }

   /**
    * For launches that are expected to end by themselves: no extra JVM options and no awaited
    * line.
    */
   static Run run(File root, String... args) throws Exception {
      return start(root, null, new ArrayList<String>(), args);
   }

   @Test
   public void serverStartsServicesAfterTheirDependenciesAndRereadsLogging() throws Exception {
      // GlobalThreadPool.threads gets a non-number so the fallback to 20 shows in the log, and the
      // interval of 1 makes the logging edit below get picked up quickly. B depends on nothing but
      // sleeps 500 ms, and A depends on B. The expected "start B" before "start A" therefore shows
      // A waiting for B. The command-line greeting "hello" replaces the profile's "hi" in both
      // start lines.
      File root = install("<profile name=\"server\">"
            + "<property name=\"Language.language\" value=\"nn\"/><property name=\"Language.country\" value=\"NO\"/>"
            + "<property name=\"GlobalThreadPool.threads\" value=\"abc\"/>"
            + "<property name=\"greeting\" value=\"hi\"/>"
            + "<property name=\"UpdateMonitor.Interval\" value=\"1\"/>"
            + "<property name=\"ApplicationRunner.ProductName\" value=\"Other Name\"/>"
            + "<property name=\"ApplicationRunner.Login\" value=\"Test\"/>"
            + "<service name=\"A\" class=\"" + SERVICE + "\" depends=\"B\"/>"
            + "<service name=\"B\" class=\"" + SERVICE + "\"><property name=\"delay\" value=\"500\"/></service>"
            + "</profile>");
      // A profile-named logging file with the same console setup; rewriting it later shows that it
      // is the file being watched.
      write(root, "res/config/server.logging.properties", "log4j.rootLogger=INFO, out\n"
            + "log4j.appender.out=org.apache.log4j.ConsoleAppender\n"
            + "log4j.appender.out.Target=System.out\n"
            + "log4j.appender.out.layout=org.apache.log4j.PatternLayout\n"
            + "log4j.appender.out.layout.ConversionPattern=%p %m%n\n");
      // The login config entry is named "Test", the same as the profile's ApplicationRunner.Login
      // value.
      write(root, "res/config/server.login.config", "Test { com.sun.security.auth.module.UnixLoginModule required; };\n");
      // Reading stops at the ready line, so the JVM keeps running for the logging re-read check
      // and is destroyed in the finally block.
      Run run = start(root, "Application \"server\" is ready", new ArrayList<String>(), "server", "greeting=hello");
      try {
         String out = run.text();
         assertTrue(out, run.lines.get(0).equals("Starting application \"server\""));
         // The log header keeps the release file's productName, while the data directory checked
         // below takes the profile's ApplicationRunner.ProductName.
         assertTrue(out, out.contains("INFO Starting application \"Test Server\"\nINFO Release:2.1L7 ICS:R2A"));
         assertTrue(out, out.contains("start B nn_NO hello\nstart A nn_NO hello\n"));
         assertTrue(out, out.contains("Value was set to:abc. Rollback to default:20"));
         // the profile's login config of the profile that runs is used
         assertTrue(out, out.contains("Reading login module config from file:") && !out.contains("OS login failed"));
         // the product id, with the profile's product name, names the user data directory
         assertTrue(new File(root, "home/.OtherName-2.1-L7").isDirectory());

         // an edit of the logging file is re-read after the profile's interval
         write(root, "res/config/server.logging.properties", "log4j.rootLogger=INFO, file\n"
               + "log4j.appender.file=org.apache.log4j.FileAppender\n"
               + "log4j.appender.file.File=../changed.log\n"
               + "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n");
         // The new appender writes "../changed.log", relative to bin, which is root/changed.log.
         // The loop waits up to 100 × 100 ms = 10 s for it to appear.
         File changed = new File(root, "changed.log");
         for (int i = 0; i < 100 && !changed.exists(); i++) {
            Thread.sleep(100);
         }
         assertTrue(changed.exists());
      } finally {
         // Runs even when an assertion fails, so no child JVM outlives the test beyond the 60 s
         // kill.
         run.process.destroy();
      }
   }

   @Test
   public void usageAndUnknownProfileEndTheJvm() throws Exception {
      File root = install("<profile name=\"server\"/>");
      // No arguments, "help" and "?" each print only the usage line and exit with 0.
      for (String[] args : new String[][] { {}, { "help" }, { "?" } }) {
         Run run = run(root, args);
         assertEquals("usage: ApplicationRunner [profile] [properties...]", run.text());
         assertEquals(0, run.exit);
      }
      // An unknown profile is logged as FATAL, naming the services path relative to bin, yet the
      // exit code is still 0.
      Run run = run(root, "nope");
      assertTrue(run.text(), run.text().contains("FATAL Profile nope not found in ../res/config/services.xml"));
      assertEquals(0, run.exit);
      // file= switches to another services file; a file that does not exist is reported as the
      // profile not being found in it.
      run = run(root, "server", "file=../alt/missing.services.xml");
      assertTrue(run.text(), run.text().contains("FATAL Profile server not found in ../alt/missing.services.xml"));
      assertEquals(0, run.exit);
      // a main that throws ends the JVM too
      run = run(root, "server", "SecurityManager=no.such.Manager");
      // A SecurityManager class that cannot be installed is the one case here that exits with 1.
      assertTrue(run.text(), run.text().contains("Unable to install SecurityManager no.such.Manager"));
      assertEquals(1, run.exit);
   }

   @Test
   public void dependencyCyclesAndUnknownDependenciesExitWithOne() throws Exception {
      // Four failing profiles. "cycle" is a two-service loop. "inner" is a loop that A only leads
      // into, so the reported path A -> B -> C -> B starts at A. "unknown" depends on a name the
      // profile lacks. "unloadable" depends on a service whose class does not exist.
      File root = install("<profile name=\"cycle\">"
            + "<service name=\"A\" class=\"" + SERVICE + "\" depends=\"B\"/>"
            + "<service name=\"B\" class=\"" + SERVICE + "\" depends=\"A\"/></profile>"
            + "<profile name=\"inner\">"
            + "<service name=\"A\" class=\"" + SERVICE + "\" depends=\"B\"/>"
            + "<service name=\"B\" class=\"" + SERVICE + "\" depends=\"C\"/>"
            + "<service name=\"C\" class=\"" + SERVICE + "\" depends=\"B\"/></profile>"
            + "<profile name=\"unknown\">"
            + "<service name=\"A\" class=\"" + SERVICE + "\" depends=\"X\"/></profile>"
            + "<profile name=\"unloadable\">"
            + "<service name=\"A\" class=\"" + SERVICE + "\" depends=\"X\"/>"
            + "<service name=\"X\" class=\"no.such.Service\"/></profile>");
      Run run = run(root, "cycle");
      assertTrue(run.text(), run.text().contains("FATAL Deadlock found: A -> B -> A"));
      assertEquals(1, run.exit);
      run = run(root, "inner");
      assertTrue(run.text(), run.text().contains("FATAL Deadlock found: A -> B -> C -> B"));
      assertEquals(1, run.exit);
      // Both profiles give the same message, so a dependency whose class cannot be loaded is
      // reported like one that is not declared at all.
      for (String profile : new String[] { "unknown", "unloadable" }) {
         run = run(root, profile);
         assertTrue(run.text(), run.text().contains("FATAL Illegal dependency; X not found: A -> X"));
         assertEquals(1, run.exit);
      }
   }

   @Test
   public void servicesFileByBareNameOrWithAnotherSuffix() throws Exception {
      // The default services.xml has no profiles, so every profile here has to come from the file
      // given by file=.
      File root = install("");
      write(root, "res/config/common.services.xml", "<application><profile name=\"base\">"
            + "<service name=\"A\" class=\"" + SERVICE + "\"/></profile></application>");
      // alt.xml sits outside res/config and is not named *.services.xml. It includes
      // common.services.xml by bare name, and its profile extends base from that include, so A is
      // started from base.
      write(root, "alt/alt.xml", "<application><include file=\"common.services.xml\"/>"
            + "<profile name=\"alt\" extends=\"base\"/></application>");
      // A thread count of 0 set on the command line is rejected like "abc", with the same fallback
      // to 20.
      Run run = start(root, "Application \"alt\" is ready", new ArrayList<String>(), "alt", "file=../alt/alt.xml",
            "GlobalThreadPool.threads=0");
      run.process.destroy();
      assertTrue(run.text(), run.text().contains("start A"));
      assertTrue(run.text(), run.text().contains("Value was set to:0. Rollback to default:20"));

      // Placed in bin, the working directory, so the bare name given by file= resolves with no
      // path.
      write(root, "bin/bare.services.xml", "<application><profile name=\"bare\">"
            + "<service name=\"B\" class=\"" + SERVICE + "\"/></profile></application>");
      run = start(root, "Application \"bare\" is ready", new ArrayList<String>(), "bare", "file=bare.services.xml");
      run.process.destroy();
      assertTrue(run.text(), run.text().contains("start B"));
   }

   @Test
   public void otherServicesFileAndTheLocaleFromPreferencesOrDefault() throws Exception {
      File root = install("");
      // Passed by its own path. With Language.USE_LOCALE_DEFAULT the service sees the JVM's
      // locale, set here to en_GB through user.language and user.country. greeting is unset, so
      // the line ends in "null".
      File other = write(root, "other/mine.xml", "<application><profile name=\"mine\">"
            + "<property name=\"Language.USE_LOCALE_DEFAULT\" value=\"true\"/>"
            + "<service name=\"A\" class=\"" + SERVICE + "\"/></profile></application>");
      Run run = start(root, "Application \"mine\" is ready", Arrays.asList("-Duser.language=en", "-Duser.country=GB"),
            "mine", "file=" + other.getPath());
      run.process.destroy();
      assertTrue(run.text(), run.text().contains("start A en_GB null"));

      // the Language node of the stored preferences comes first
      write(root, "home/Language.prefs.properties", "language=de\ncountry=DE\n");
      // Same JVM locale options as before, but now a Language prefs file sits under user.home, and
      // the expected locale is de_DE.
      run = start(root, "Application \"mine\" is ready", Arrays.asList("-Duser.language=en", "-Duser.country=GB"),
            "mine", "file=" + other.getPath());
      run.process.destroy();
      assertTrue(run.text(), run.text().contains("start A de_DE null"));
   }
}
