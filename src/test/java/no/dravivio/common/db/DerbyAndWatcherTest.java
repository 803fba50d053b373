/*
 * Exercises the Derby controller and the file watcher, both inside this JVM and in child JVMs
 * started on the test's own class path. The Derby tests start, stop, restart and restore embedded
 * databases in temporary directories. They also drive the controller's console by writing menu
 * choices to its standard input. The watcher tests record change codes through listeners, with
 * polling sped up by a system property, and read the watcher's main output line by line.
 */
package no.dravivio.common.db;

import static no.dravivio.common.as.ApplicationRunnerTest.write;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.db.support.DerbyController;
import no.dravivio.common.db.xmldb.local.FileUpdateListener;
import no.dravivio.common.db.xmldb.local.FileWatcher;

import org.junit.Test;

public class DerbyAndWatcherTest {

   /**
    * Runs the java binary of the running JVM with the same class path, so the child sees the same
    * classes. Standard error is merged into standard output, so exception text shows up in the one
    * stream the test reads.
    */
   static Process java(File dir, String... args) throws Exception {
      List<String> cmd = new ArrayList<String>();
      cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
      cmd.add("-cp");
      cmd.add(System.getProperty("java.class.path"));
      Collections.addAll(cmd, args);
      return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
   }

   /**
    * Opens and at once closes a connection; any SQLException, such as from a shut-down database,
    * counts as no connection.
    */
   static boolean connects(String url) {
      try (Connection c = DriverManager.getConnection(url)) {
         return true;
      } catch (SQLException e) {
         return false;
      }
   }

   @Test
   public void derbyStartsStopsStartsAgainAndRestores() throws Exception {
      ServiceProfile profile = new ServiceProfile("derby");
      profile.setProperty("derby.start.embedded", "true");
      ServiceStarter.create(profile);
      File dir = Files.createTempDirectory("derby").toFile();
      Properties p = new Properties();
      p.setProperty("connection.class", "org.apache.derby.jdbc.EmbeddedDriver");
      p.setProperty("connection.url", "jdbc:derby:" + dir + "/db1");
      DerbyController.startDerby(p, null);
      try (Connection c = DriverManager.getConnection("jdbc:derby:" + dir + "/db1")) {
         c.createStatement().execute("CREATE TABLE T (X INT)");
         // Derby's backup procedure writes a copy of db1 to dir/backup/db1, the path used as
         // restoreFrom below.
         c.createStatement().execute("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE('" + dir + "/backup')");
      }
      DerbyController.stopDerby(p, null);
      // After stopDerby the URL must fail to connect, showing the database really went down.
      assertFalse(connects("jdbc:derby:" + dir + "/db1"));

      // a start after a stop in the same JVM boots the engine again
      DerbyController.startDerby(p, null);
      assertTrue(connects("jdbc:derby:" + dir + "/db1"));

      // restoreFrom is taken before createFrom, and both are used up
      File restore = write(new File("../res/config"), "Derby/DerbyRestore.properties", "restoreFrom=" + dir + "/backup/db1\n"
            + "createFrom=" + dir + "/backup/db1\n");
      try {
         Properties p2 = new Properties();
         // Copies every setting and changes only the URL, so db2 does not exist yet and has to be
         // built from the backup.
         p2.putAll(p);
         p2.setProperty("connection.url", "jdbc:derby:" + dir + "/db2");
         DerbyController.startDerby(p2, null);
         try (Connection c = DriverManager.getConnection("jdbc:derby:" + dir + "/db2")) {
            // T was only ever created in db1, so it exists in db2 only if the backup was applied.
            c.createStatement().executeQuery("SELECT COUNT(*) FROM T").close();
         }
         Properties left = new Properties();
         left.load(new java.io.FileInputStream(restore));
         // Both keys must be gone from the file once used; the message shows whatever remains.
         assertTrue(left.toString(), left.isEmpty());
      } finally {
         restore.delete();
      }
      DerbyController.stopDerby(p, null);
   }

   @Test
   public void derbyConsoleStartsStopsAndExitsAtTheEndOfInput() throws Exception {
      File root = Files.createTempDirectory("console").toFile();
      new File(root, "bin").mkdirs();
      // The relative URL ../db, resolved from the bin working directory, puts the database at
      // root/db, which is checked after the run.
      write(root, "res/config/rdbms.properties", "connection.class=org.apache.derby.jdbc.EmbeddedDriver\n"
            + "connection.url=jdbc:derby:../db\n");
      Process proc = java(new File(root, "bin"), DerbyController.class.getName());
      OutputStream in = proc.getOutputStream();
      // Choice 1 starts and choice 2 stops. Closing stdin then gives the console its end of input,
      // after which it must print Goodbye and exit.
      in.write("1\n2\n".getBytes());
      in.close();
      // waitFor with a timeout returns false if the child is still running after 60 seconds.
      assertTrue(proc.waitFor(60, TimeUnit.SECONDS));
      String out = new String(proc.getInputStream().readAllBytes());
      assertTrue(out, out.contains("Starting Derby database standalone...\nDerby database is started"));
      assertTrue(out, out.contains("Shutting down Derby database...\nDerby database stopped"));
      assertTrue(out, out.endsWith("Goodbye\n"));
      assertTrue(new File(root, "db").isDirectory());

      // without rdbms.properties, stopping and exiting still work
      new File(root, "res/config/rdbms.properties").delete();
      proc = java(new File(root, "bin"), DerbyController.class.getName());
      // Without a properties file, the stop is followed by an unknown choice x. The run must still
      // end at Goodbye with no exception text in the merged output.
      proc.getOutputStream().write("2\nx\n".getBytes());
      proc.getOutputStream().close();
      if (!proc.waitFor(60, TimeUnit.SECONDS)) {
         proc.destroyForcibly();
         fail("still running");
      }
      out = new String(proc.getInputStream().readAllBytes());
      assertTrue(out, out.endsWith("Goodbye\n") && !out.contains("Exception"));
   }

   /**
    * Records each event as change code and file name, for example 0:a.txt. The list is
    * synchronized so events delivered from another thread are kept safely.
    */
   static class Recorder implements FileUpdateListener {
      List<String> changes = Collections.synchronizedList(new ArrayList<String>());

      public void fileChanged(String path, int change) {
         changes.add(change + ":" + new File(path).getName());
      }
   }

   @Test
   public void fileWatcherReportsCreatedChangedAndRemovedFiles() throws Exception {
      // Set before any watcher is created; the sleeps below give the watcher time to see each step
      // at this setting.
      System.setProperty("dravivio.common.db.local.sniff", "100");
      File dir = Files.createTempDirectory("watch").toFile();
      File f = new File(dir, "a.txt");
      // Created before listening and never touched again, so it must add nothing to r's list.
      File hidden = new File(dir, ".hidden");
      hidden.createNewFile();
      Recorder r = new Recorder();
      Recorder other = new Recorder();
      FileWatcher.addFileUpdateListener(f.getPath(), r);
      FileWatcher.addFileUpdateListener(f.getPath(), other);
      FileWatcher.addFileUpdateListener(hidden.getPath(), r);
      // Removing other from a.txt's watcher must leave other with no events while r keeps
      // receiving them.
      FileWatcher.getFileWatcher(f.getPath()).removeUpdateListener(other);
      Files.write(f.toPath(), "1".getBytes());
      Thread.sleep(400);
      Files.write(f.toPath(), "22".getBytes());
      Thread.sleep(400);
      f.delete();
      Thread.sleep(400);
      // Expects codes 0, 1 and 2 in that order, matching the create, change and delete of a.txt.
      assertEquals(List.of("0:a.txt", "1:a.txt", "2:a.txt"), r.changes);
      assertTrue(other.changes.isEmpty());
   }

   @Test
   public void fileWatcherMainPrintsTheChangesOfItsFile() throws Exception {
      File f = File.createTempFile("watched", ".txt");
      // The -D option goes before the class name, so it is a JVM property and not a program
      // argument.
      Process proc = java(f.getParentFile(), "-Ddravivio.common.db.local.sniff=100", FileWatcher.class.getName(), f.getPath());
      try {
         BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
         assertEquals("Watching: " + f.getPath(), out.readLine());
         // Waits so the watcher has looked at the file once before it changes.
         Thread.sleep(500);
         Files.write(f.toPath(), "changed".getBytes());
         String line;
         // Skips other output up to the first Changed line; if the stream ends first, line is null
         // and the assertion below fails.
         while ((line = out.readLine()) != null && !line.startsWith("Changed: ")) {
         }
         assertEquals("Changed: " + f.getPath(), line);
      } finally {
         // The child is ended here in every case, since the test reads no further.
         proc.destroy();
      }
   }
}
