/*
 * Tests for Env, a keyed store saved to and read back from XML, and for the PluginManager, which
 * finds plugins by plugin class, owner class and package. The first test round-trips strings, a
 * boolean, nested Envs and a list through a temporary file. The second writes a folders file and a
 * settings file, queries a tools container and then reads the data file the manager saved. The
 * third packs the tool classes into a jar and runs JarMain in a separate JVM to show that plugins
 * inside a jar are found.
 */
package no.dravivio.common;

import static no.dravivio.common.as.ApplicationRunnerTest.write;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import no.dravivio.common.pt.FileTool;
import no.dravivio.common.pt.HammerTool;
import no.dravivio.common.pt.Tool;

import org.junit.Test;

public class PluginEnvTest {

   @Test
   public void envIsSavedAndReadBackTheSame() throws Exception {
      Env env = new Env();
      env.set("name", "x");
      env.set("flag", Boolean.TRUE);
      Env nested = new Env();
      // A key with a dot inside a nested Env; the read-back checks reach it both as "nested.a.b"
      // from the parent and as "a.b" within the nested Env.
      nested.set("a.b", "dotted");
      env.set("nested", nested);
      ArrayList<Object> list = new ArrayList<Object>();
      list.add("pkg");
      list.add(nested);
      env.set("list", list);
      File f = File.createTempFile("env", ".xml");
      env.save(f.getPath());

      Env read = new Env(f.getPath(), false);
      // Four top-level keys: name, flag, nested and list.
      assertEquals(4, read.size());
      assertEquals("x", read.getString("name"));
      assertTrue(read.getBoolean("flag"));
      // An absent key reads as false.
      assertFalse(read.getBoolean("none"));
      assertEquals("dotted", read.getString("nested.a.b"));
      assertEquals("dotted", read.getEnv("nested").getString("a.b"));
      assertEquals("pkg", read.getList("list").get(0).toString());
      assertEquals("dotted", ((Env) read.getList("list").get(1)).getString("a.b"));
      // An absent key returns the given fallback.
      assertEquals("d", read.getString("missing", "d"));
      // A file that does not exist gives an empty Env, not an exception.
      assertEquals(0, new Env(new File(f.getParent(), "none.xml").getPath(), false).size());
   }

   @Test
   public void pluginsAreFoundByTypeOwnerAndPackageAndSaved() throws Exception {
      // the plugin data is kept under the user data directory
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
      // Lists two application packages under pluginmanager/applications; the second is the package
      // of the test tools.
      write(new File("../res/config"), "PluginManagerFolders.xml", "<env><env key=\"pluginmanager\">"
            + "<list key=\"applications\"><string>other.codecs</string><string>no.dravivio.common.pt</string></list></env></env>");
      // the class folders of the class path are scanned too, each class file for the package it is in
      write(Globals.getUserDataDir(), "PluginManagerSettings.xml", "<env><boolean key=\"scanclasses\">true</boolean></env>");
      PluginManager.create();
      // Arguments are container name, plugin class, owner class and package, with no package given
      // here.
      PluginContainer pc = PluginManager.getInstance().getPluginContainer("tools", Tool.class.getName(),
            Tool.Workbench.class.getName(), null);
      Tool hammer = (Tool) pc.getPlugin("hammer");
      assertTrue(hammer instanceof HammerTool);
      // A plugin handed out by the container has been initialised.
      assertTrue(hammer.initialised);
      // Ids the container does not hold give null.
      assertNull(pc.getPlugin("saw"));
      assertNull(pc.getPlugin("stray"));
      assertNull(pc.getPlugin("chisel"));
      assertTrue(pc.getPlugin("file") instanceof FileTool);
      List<String> ids = new ArrayList<String>();
      // The ids asked for come first, in that order, and the remaining plugin follows: brush,
      // hammer, file.
      for (Object p : pc.getPlugins(new String[] { "brush", "hammer" })) {
         ids.add(((IPlugin) p).getPluginId());
      }
      assertEquals(Arrays.asList("brush", "hammer", "file"), ids);

      // a one-letter package finds nothing and does not fail
      assertTrue(PluginManager.getInstance().getPluginContainer("none", Tool.class.getName(), null, "q").getPlugins().isEmpty());

      // The manager's saved data holds the tools container with its plugin class and three
      // plugins.
      Env saved = new Env(new File(Globals.getUserDataDir(), "PluginManagerData.xml").getPath(), false);
      Env tools = saved.getEnv("plugincontainers").getEnv("tools");
      assertEquals(Tool.class.getName(), tools.getString("pluginclass"));
      assertEquals(3, tools.getList("plugins").size());
   }

   /** Prints the id of the hammer that the plugin manager finds. */
   public static class JarMain {
      /**
       * Runs in the child JVM and prints the hammer's id, so the parent can check its output.
       */
      public static void main(String[] args) {
         PluginManager.create();
         PluginContainer pc = PluginManager.getInstance().getPluginContainer("tools", Tool.class.getName(), null, "no.dravivio.common.pt");
         System.out.println(((IPlugin) pc.getPlugin("hammer")).getPluginId());
      }
   }

   @Test
   public void pluginsInAJarOnTheClassPathAreFound() throws Exception {
      File root = Files.createTempDirectory("jarplugins").toFile();
      new File(root, "bin").mkdirs();
      File jar = new File(root, "tools.jar");
      // The location the test classes were loaded from.
      File classes = new File(JarMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
         // listFiles is not recursive, so only the files directly in pt go in, plus JarMain; entry
         // names are relative to classes, so the package paths are kept.
         List<File> files = new ArrayList<File>(Arrays.asList(new File(classes, "no/dravivio/common/pt").listFiles()));
         files.add(new File(classes, "no/dravivio/common/PluginEnvTest$JarMain.class"));
         for (File f : files) {
            out.putNextEntry(new JarEntry(classes.toPath().relativize(f.toPath()).toString()));
            out.write(Files.readAllBytes(f.toPath()));
         }
      }
      List<String> cp = new ArrayList<String>();
      for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
         // The class folder is dropped, so the child can find the tools only in the jar.
         if (!new File(entry).equals(classes)) {
            cp.add(entry);
         }
      }
      cp.add(jar.getPath());
      // The same Java runs with root as user.home and root/bin as working directory, so "../"
      // paths stay inside the temporary root; stderr is merged into the output that is read.
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            String.join(File.pathSeparator, cp), "-Duser.home=" + root, JarMain.class.getName())
            .directory(new File(root, "bin")).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      // The whole output is the failure message; it must end with the hammer id and a newline.
      assertTrue(out, out.endsWith("hammer\n"));
   }
}
