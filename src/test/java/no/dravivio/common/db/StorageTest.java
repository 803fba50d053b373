/*
 * Sets up one Storage from a persistence file naming four data sources. These are a local file
 * database, an RDBMS database on in-memory Derby whose items plugin is ItemBackend, a remote
 * database pointing at files, and a remote database pointing at a name nothing holds. The tests
 * fetch views by id and use them to write, read, list and delete local files and directories, and
 * to run SQL through the backend. A final test builds a directory view with resource descriptors
 * over the local storage.
 */
package no.dravivio.common.db;

import static no.dravivio.common.as.ApplicationRunnerTest.write;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ResourceDescriptor;
import no.dravivio.common.ResourceDescriptorFactory;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.db.protocol.TMNHandlerFactory;
import no.dravivio.common.db.support.DirectoryViewImpl;
import no.dravivio.common.db.xmldb.local.FileView;
import no.dravivio.common.db.xmldb.remote.CollectionManagerImpl;
import no.dravivio.common.msg.DatabaseException;

import org.junit.BeforeClass;
import org.junit.Test;

public class StorageTest {

   /** The editor's stream handler of the tests: the URLs only name resources. */
   public static class Handler extends URLStreamHandler {
      protected URLConnection openConnection(URL u) {
         // Opening any of these URLs fails; they serve only to build descriptors.
         throw new UnsupportedOperationException();
      }
   }

   /**
    * Shared by all tests and set once in openStorages.
    */
   static Storage storage;

   @BeforeClass
   public static void openStorages() throws Exception {
      ServiceProfile profile = new ServiceProfile("db");
      profile.setProperty("derby.start.embedded", "true");
      ServiceStarter.create(profile);
      File root = Files.createTempDirectory("storage").toFile();
      // plugin.items names the backend class, which is how the id items leads to ItemBackend
      // below. The in-memory Derby URL leaves nothing on disk.
      write(new File("../res/config"), "rdbms.properties", "connection.class=org.apache.derby.jdbc.EmbeddedDriver\n"
            + "connection.url=jdbc:derby:memory:storage\nplugin.items=" + ItemBackend.class.getName() + "\n");
      File persistence = write(root, "persistence.xml", "<p:data-sources xmlns:p=\"urn:test\">"
            + "<p:data-source name=\"files\"><p:connection uri=\"local:///dbtest-" + root.getName()
            + "\" class=\"no.dravivio.common.db.xmldb.local.DatabaseImpl\"/></p:data-source>"
            + "<p:data-source name=\"rdb\"><p:connection uri=\"rdbms:///rdb\" class=\"no.dravivio.common.db.xmldb.rdbms.DatabaseImpl\">"
            + "<p:cache-policy writeBackPolicy=\"never\"/></p:connection></p:data-source>"
            + "<p:data-source name=\"remote\"><p:connection uri=\"remote:///files\" class=\"no.dravivio.common.db.xmldb.remote.DatabaseImpl\"/>"
            + "</p:data-source><p:data-source name=\"ghost\"><p:connection uri=\"remote:///nosuch\" class=\"no.dravivio.common.db.xmldb.remote.DatabaseImpl\"/>"
            + "</p:data-source></p:data-sources>");
      // Must be set before Storage.getInstance reads the configuration.
      System.setProperty("dravivio.common.db.config", persistence.getPath());
      // Bound before Storage is created; the test below shows the remote data source reaching the
      // local views through it.
      ServiceLocator.getInstance().bind("CollectionManager", new CollectionManagerImpl());
      storage = (Storage) Storage.getInstance();
   }

   @Test
   public void storageHandsOutDataviewsByStorageId() {
      assertTrue(storage.getDataview("files") instanceof FileView);
      assertTrue(storage.getDataview("items") instanceof ItemBackend);
      // an id that nothing holds, also behind a remote storage
      assertNull(storage.getDataview("none"));
      assertTrue(storage.getDataviews("ghost").isEmpty());
      // the remote database reaches the local storage's views through the CollectionManager
      assertEquals(Arrays.asList(storage.getDataview("files")), storage.getDataviews("remote"));
   }

   @Test
   public void localFilesAndDirectories() {
      FileView<Object> view = (FileView<Object>) storage.getDataview("files");
      assertTrue(view.createDirectory("dir"));
      assertTrue(view.insert("dir/a.xml", "<a/>", false));
      // Without overwrite, an existing path is refused with false.
      assertFalse(view.insert("dir/a.xml", "<b/>", false));
      // Byte arrays are stored as given and come back as byte[] rather than text.
      assertTrue(view.insert("dir/b.bin", new byte[] { 1, 2 }, true));
      assertEquals("<a/>", view.get("dir/a.xml"));
      assertArrayEquals(new byte[] { 1, 2 }, (byte[]) view.get("dir/b.bin"));
      // A null directory lists the top level.
      assertTrue(view.getDirectoryList(null).contains("dir"));
      // Copied and sorted so the check does not depend on listing order.
      List<String> files = new ArrayList<String>(view.getResourceList("dir"));
      Collections.sort(files);
      assertEquals(Arrays.asList("dir/a.xml", "dir/b.bin"), files);
      assertEquals(2, view.size("dir"));
      // a value of another type is refused and the file is kept
      try {
         view.insert("dir/a.xml", 42, true);
         fail();
      } catch (DatabaseException e) {
      }
      assertEquals("<a/>", view.get("dir/a.xml"));
      assertTrue(view.delete("dir/a.xml", null));
      assertTrue(view.delete("dir/b.bin", null));
      // The directory is deleted only after both of its files are gone.
      assertTrue(view.deleteDirectory("dir"));
      assertFalse(view.isDirectory("dir"));
   }

   @Test
   public void rdbmsBackendOnDerby() {
      ItemBackend items = (ItemBackend) storage.getDataview("items");
      assertTrue(items.insert("a", "1", true));
      // The quoted value is stored and read back unchanged, and the count of two below shows it
      // did not touch other rows.
      assertTrue(items.insert("b", "2' OR '1'='1", true));
      assertEquals("2' OR '1'='1", items.get("b"));
      assertEquals(2, items.size(null));
      // The sql: prefix hands the statement to the backend, and each row comes back through
      // createObject as path=value.
      AxxIterator<String> it = items.query("sql:SELECT PATH, VAL FROM ITEMS ORDER BY PATH");
      List<String> rows = new ArrayList<String>();
      while (it.hasNext()) {
         // next_n(10) returns up to ten rows per call; the outer loop drains the iterator batch by
         // batch.
         for (Object row : it.next_n(10)) {
            rows.add((String) row);
         }
      }
      it.close();
      assertEquals(Arrays.asList("a=1", "b=2' OR '1'='1"), rows);
      assertTrue(items.delete("a", null));
      assertNull(items.get("a"));
   }

   @Test
   public void directoryViewOverTheLocalStorage() throws Exception {
      // Registers the test handler for both schemes, so URLs such as files:/sub can be built.
      TMNHandlerFactory.getInstance().addHandlerClass("files", Handler.class);
      TMNHandlerFactory.getInstance().addHandlerClass("map", Handler.class);
      PrintStream out = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // Captures what ResourceDescriptorFactory.main prints, restoring System.out afterwards even
      // on failure.
      System.setOut(new PrintStream(buf));
      try {
         ResourceDescriptorFactory.main(new String[0]);
      } finally {
         System.setOut(out);
      }
      assertEquals("map://\nmaps\n", buf.toString());
      // Descriptors of different schemes must not be equal.
      assertNotEquals(ResourceDescriptorFactory.create("map://", true), ResourceDescriptorFactory.create("files://", true));

      DirectoryViewImpl view = new DirectoryViewImpl("files");
      ResourceDescriptor root = view.getRoot();
      ResourceDescriptor sub = view.createDirectory(root, "sub");
      // Paths start with // and join names with /, so sub under the root is //sub.
      assertEquals("//sub", sub.getPath());
      ResourceDescriptor inner = view.createDirectory(sub, "inner");
      assertEquals("//sub/inner", inner.getPath());
      File local = File.createTempFile("local", ".txt");
      Files.write(local.toPath(), "x".getBytes());
      // The stored resource lands in sub under the local file's own name, as the expected path
      // shows.
      ResourceDescriptor stored = view.storeResource(sub, local);
      assertEquals("//sub/" + local.getName(), stored.getPath());
      // The stored file is expected before the inner directory.
      assertEquals(Arrays.asList(stored, inner), Arrays.asList(view.getResources(sub)));
      assertEquals(Arrays.asList(sub), Arrays.asList(view.getResources(root)));
      assertEquals(sub, view.getParentDirectory(inner));
      assertEquals(root, view.getParentDirectory(sub));
      // A descriptor built from a URL must equal the one the view handed out for the same place.
      assertEquals(sub, view.getParentDirectory(ResourceDescriptorFactory.create(new URL("files:/sub/inner"), true)));
      assertEquals(root, view.getParentDirectory(ResourceDescriptorFactory.create(new URL("files:/sub"), true)));
      // Children come before sub in the array, so the directory is already empty when its turn
      // comes.
      view.deleteResources(new ResourceDescriptor[] { stored, inner, sub });
      assertEquals(0, view.getResources(root).length);
   }
}
