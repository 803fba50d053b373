/*
 * Tests startup pieces: a file-backed Preferences factory under user.home, the serial number
 * reader, the Release lookup for a named application, and FileUtil's copy, numbered rename,
 * recursive delete, main and relative-path helpers. Tests that change global state, namely
 * user.home, the Release application and System.out, restore it in a finally block.
 */
package no.dravivio.common;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;

import no.dravivio.common.as.ApplicationRunnerTest;
import no.dravivio.common.build.Release;
import no.dravivio.common.build.SerialNoReader;
import no.dravivio.common.prefs.UserPreferencesFactory;

import org.junit.Test;

public class StartupPartsTest {

   @Test
   public void preferencesAreStoredAndReadBackWithTheirChildNodes() throws Exception {
      String home = System.getProperty("user.home");
      // A fresh home makes the factory start from an empty directory.
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
      try {
         Preferences root = new UserPreferencesFactory().userRoot();
         root.node("Language").put("language", "no");
         root.node("a/b/c").put("k", "v");
         // flush writes the tree so a new factory instance can read it back.
         root.flush();

         Preferences again = new UserPreferencesFactory().userRoot();
         // childrenNames lists only direct children, so the path a/b/c shows at the root as "a".
         assertEquals(Arrays.asList("Language", "a"), Arrays.asList(again.childrenNames()));
         assertEquals(Arrays.asList("b"), Arrays.asList(again.node("a").childrenNames()));
         assertEquals("v", again.node("a/b/c").get("k", null));
         assertEquals("no", again.node("Language").get("language", null));

         // a key removed in memory stays removed through a sync; a removed node writes nothing
         again.node("Language").remove("language");
         again.node("Language").sync();
         Preferences a = again.node("a");
         a.removeNode();
         a.flush();
         Preferences third = new UserPreferencesFactory().userRoot();
         assertNull(third.node("Language").get("language", null));
         // After the removal only Language is left under the root.
         assertEquals(Arrays.asList("Language"), Arrays.asList(third.childrenNames()));
      } finally {
         System.setProperty("user.home", home);
      }
   }

   @Test
   public void serialNumberIsTheFirstLineOrUnlicenced() throws Exception {
      File dir = Files.createTempDirectory("res").toFile();
      // The directory is passed with a trailing slash; with no config/serialno file the result is
      // "Unlicenced".
      assertEquals("Unlicenced", SerialNoReader.readSerialNo(dir.getPath() + "/"));
      new File(dir, "config").mkdir();
      // Only the first line counts: "SN-42\nx\n" gives "SN-42".
      Files.write(new File(dir, "config/serialno").toPath(), "SN-42\nx\n".getBytes());
      assertEquals("SN-42", SerialNoReader.readSerialNo(dir.getPath() + "/"));
      // An empty file also gives "Unlicenced".
      Files.write(new File(dir, "config/serialno").toPath(), new byte[0]);
      assertEquals("Unlicenced", SerialNoReader.readSerialNo(dir.getPath() + "/"));
   }

   @Test
   public void releaseOfTheNamedApplicationIsReadAfterAnEmptyInstance() throws Exception {
      // Kept so the finally block can put it back after getInstance("rel").
      String before = Release.getInstance().getApplication();
      // write creates ../res/config/rel.release.properties with the product name that is checked
      // below.
      ApplicationRunnerTest.write(new File(".."), "res/config/rel.release.properties", "productName=Rel\nrelease=3\n");
      try {
         assertEquals("Rel", Release.getInstance("rel").getProductName("rel"));
      } finally {
         Release.getInstance().setApplication(before);
      }
   }

   @Test
   public void fileUtilCopiesRenamesDeletesAndRelativises() throws Exception {
      File dir = Files.createTempDirectory("fu").toFile();
      File src = new File(dir, "src.d/a.txt");
      src.getParentFile().mkdirs();
      Files.write(src.toPath(), "x".getBytes());
      // Copies the tree of src.d into dst, with true as the third argument.
      FileUtil.copyDirectory(new File(dir, "src.d"), new File(dir, "dst"), true);
      assertTrue(new File(dir, "dst/a.txt").isFile());

      // the number goes before the dot of the file name, not of the folder
      File noExt = new File(dir, "src.d/plain");
      noExt.createNewFile();
      // "plain" has no extension, so "(1)" goes at the end even though its folder name has a dot;
      // "a.txt" becomes "a(1).txt".
      assertEquals(new File(dir, "src.d/plain(1)"), FileUtil.renameToNextNumberedName(noExt));
      assertEquals(new File(dir, "src.d/a(1).txt"), FileUtil.renameToNextNumberedName(src));

      FileUtil.deleteRecursive(dir);
      assertFalse(dir.exists());

      // the main lists and deletes ../res/upgrade/datastore
      File store = new File("../res/upgrade/datastore/a");
      // A nested file gives main something to list before it deletes the folder.
      store.mkdirs();
      new File(store, "b.txt").createNewFile();
      java.io.PrintStream out = System.out;
      java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
      // Catches what main prints; the old stream is restored even if main throws.
      System.setOut(new java.io.PrintStream(buf));
      try {
         FileUtil.main(new String[0]);
      } finally {
         System.setOut(out);
      }
      assertTrue(buf.toString(), buf.toString().contains("b.txt"));
      assertFalse(new File("../res/upgrade/datastore").exists());
      // a missing folder has no files
      FileUtil.main(new String[0]);
      // getAllFiles on a missing folder returns an empty list.
      assertTrue(FileUtil.getAllFiles(new File("../res/upgrade/datastore"), null, true).isEmpty());

      String root = FileUtil.getRootDir();
      // A child path drops the root prefix. A sibling whose name starts with the root's name is
      // reached through "../": with root /w/app, /w/app2/f.txt gives ../app2/f.txt, so matching
      // works by directory and not by string prefix.
      assertEquals("res/x.txt", FileUtil.getRelativePath(root + "/res/x.txt"));
      String sibling = root + "2/f.txt";
      assertEquals("../" + new File(root).getName() + "2/f.txt", FileUtil.getRelativePath(sibling));
      // The root itself gives "", and its parent gives "../" with or without a trailing slash.
      assertEquals("", FileUtil.getRelativePath(root));
      assertEquals("../", FileUtil.getRelativePath(new File(root).getParent()));
      assertEquals("../", FileUtil.getRelativePath(new File(root).getParent() + "/"));
   }
}
