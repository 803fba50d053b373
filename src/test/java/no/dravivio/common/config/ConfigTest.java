/*
 * Tests the config package against one ConfigManagerImpl. It is started once per class as the only
 * service of profile "cfg", with a temp root and user.home moved into it. The root's type list
 * registers ItemLoader for "items" and "things", plus a type whose loader class does not exist.
 * The item files cover includes, parent items and versioned names. root and mgr are static and
 * shared, so files and containers stay across tests. Edits are picked up by the UpdateMonitor on a
 * 1 s interval, and tests poll for them with waitFor.
 */
package no.dravivio.common.config;

import static no.dravivio.common.as.ApplicationRunnerTest.write;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.ConstraintLoader;
import no.dravivio.common.update.AbstractUpdatable;
import no.dravivio.common.update.Updatable;
import no.dravivio.common.update.UpdateMonitor;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigTest {

    static File root;
    static ConfigManager mgr;

    /**
     * Wraps item elements in the root element that ItemLoader files use.
     */
    static String items(String body) {
        return "<items>" + body + "</items>";
    }

    /**
     * Returns null when the container has no item for the key.
     */
    static String value(ConfigContainer c, String key) {
        ItemLoader.Item item = (ItemLoader.Item) c.get(key);
        return item == null ? null : item.value;
    }

    @BeforeClass
    public static void startConfigManager() throws Exception {
        root = Files.createTempDirectory("config").toFile();
        // Set before the manager starts, so the write path checked later lies under root/home.
        System.setProperty("user.home", new File(root, "home").getPath());
        // "features2" names a loader class that does not exist; the test below expects that type
        // missing while the types after it are still registered.
        write(root, "DEFAULT.configtypes.xml", "<configtypes>"
                + "<type name=\"items\" loader=\"" + ItemLoader.class.getName() + "\"/>"
                + "<type name=\"features2\" loader=\"no.dravivio.mgt.deploy.Missing\"/>"
                + "<type name=\"things\" loader=\"" + ItemLoader.class.getName() + "\"/></configtypes>");
        write(root, "base.items.xml", items("<item key=\"fromBase\" value=\"b\"/><item key=\"k\" value=\"base\"/>"));
        // main includes base and sets its own "k", which wins over base's. dog lists animal as its
        // parent.
        write(root, "main.items.xml", items("<include id=\"base\"/><item key=\"k\" value=\"main\"/>"
                + "<item key=\"animal\" value=\"a\"/><item key=\"dog\" value=\"d\" parents=\"animal\"/>"));
        // Two versions of container "v"; asking with version "1" gives "one", and with no version
        // gives "two".
        write(root, "v@1.items.xml", items("<item key=\"n\" value=\"one\"/>"));
        write(root, "v@2.items.xml", items("<item key=\"n\" value=\"two\"/>"));
        File services = write(root, "services.xml", "<application><profile name=\"cfg\">"
                + "<property name=\"UpdateMonitor.Interval\" value=\"1\"/>"
                + "<property name=\"product.storage.dir\" value=\"store\"/>"
                + "<service name=\"ConfigManager\" class=\"" + ConfigManagerImpl.class.getName() + "\">"
                + "<property name=\"Config.RootDir\" value=\"" + root.getPath() + "/\"/></service>"
                + "</profile></application>");
        // Clears the monitor that is shared by every test in this JVM before the profile starts.
        UpdateMonitor.getInstance().cleanUp();
        ServiceStarter starter = ServiceStarter.create(services.getPath(), "cfg");
        starter.init(null);
        starter.startup();
        mgr = ConfigManager.Default.lookup();
    }

    @Test
    public void builtInAndListedTypesAreRegisteredPastFailures() {
        assertNotNull(mgr.getTypeManager("configtypes"));
        assertNotNull(mgr.getTypeManager("items"));
        assertNotNull(mgr.getTypeManager("things"));
        assertNull(mgr.getTypeManager("features2"));
        assertNull(mgr.getTypeManager("features"));
    }

    @Test
    public void typedLookupWithIncludesInheritanceAndVersions() {
        ConfigContainer main = mgr.getContainer("items", "main", false);
        // The manager and the type manager hand out the same container instance.
        assertSame(main, mgr.getTypeManager("items").getContainer("main", false));
        assertEquals("main", value(main, "k"));
        assertEquals("b", value(main, "fromBase"));
        assertNull(mgr.getContainer("items", "absent", false));

        ((ConfigContainerImpl) main).setEntityResolver(new ItemLoader.ItemResolver());
        // With ItemResolver set, dog's value is expected to take in its parent's, as "a+d".
        assertEquals("a+d", value(main, "dog"));

        assertEquals("one", value(mgr.getContainer("items", "v", "1", false), "n"));
        assertEquals("two", value(mgr.getContainer("items", "v", null, false), "n"));
    }

    @Test
    public void notYetLoadedContainerAnswersFromItsSource() {
        // Written after the manager started, so these containers are first loaded on demand.
        write0("fresh1.things.xml", items("<include id=\"fresh2\"/><item key=\"own\" value=\"x\"/>"));
        write0("fresh2.things.xml", items("<item key=\"inherited\" value=\"y\"/>"));
        write0("fresh3.things.xml", items("<include id=\"fresh2\"/><item key=\"mine\" value=\"z\"/>"));
        assertTrue(mgr.getTypeManager("things").getContainer("fresh1", false).containsKey("own"));
        ConfigContainerImpl other = (ConfigContainerImpl) mgr.getContainer("things", "fresh3", false);
        // getContainerFor gives the container that holds the key: fresh3 for its own "mine", and
        // the included fresh2 for "inherited".
        assertSame(other, other.getContainerFor("mine"));
        assertEquals("fresh2.things.xml", other.getContainerFor("inherited").getId().toString());
    }

    static void write0(String name, String text) {
        try {
            write(root, name, text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void removeOnAContainerNotYetLoadedStaysRemoved() {
        ConfigContainer c = mgr.getContainer("items", "base", false);
        // A new container over base's source, not yet loaded when remove is called.
        ConfigContainerImpl fresh = new ConfigContainerImpl(c.getSource());
        fresh.setLoader(new ItemLoader());
        fresh.remove("k");
        // The later load does not bring "k" back, while other keys from the source are still
        // served.
        assertFalse(fresh.containsKey("k"));
        assertEquals("b", value(fresh, "fromBase"));
    }

    @Test
    public void changedAddedAndRemovedFilesReloadAndNotify() throws Exception {
        write(root, "leaf.items.xml", items("<item key=\"x\" value=\"1\"/>"));
        write(root, "top.items.xml", items("<include id=\"leaf\"/>"));
        ConfigContainer leaf = mgr.getContainer("items", "leaf", false);
        ConfigContainer top = mgr.getContainer("items", "top", false);
        assertEquals("1", value(top, "x"));
        final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
        ((ConfigContainerImpl) top).addConfigUpdateListener(evt -> events.add(evt.getSource()));

        // Waits past one second so the rewrite gets a newer file time than the first write.
        Thread.sleep(1100);
        write(root, "leaf.items.xml", items("<item key=\"x\" value=\"2\"/>"));
        // The included leaf reloads first; top's listener is then told, and top serves the new
        // value.
        waitFor(() -> "2".equals(value(leaf, "x")));
        waitFor(() -> events.contains(top));
        assertEquals("2", value(top, "x"));
        // a reload keeps the containers that include this one
        events.clear();
        Thread.sleep(1100);
        write(root, "leaf.items.xml", items("<item key=\"x\" value=\"3\"/>"));
        waitFor(() -> events.contains(top));

        // With true, a container is returned even though late.items.xml does not exist yet; it
        // fills in when the file appears and empties when it is deleted.
        ConfigContainer late = mgr.getContainer("items", "late", true);
        assertNull(value(late, "y"));
        write(root, "late.items.xml", items("<item key=\"y\" value=\"new\"/>"));
        waitFor(() -> "new".equals(value(late, "y")));
        new File(root, "late.items.xml").delete();
        waitFor(() -> value(late, "y") == null);
    }

    @Test
    public void aSourceAskedForTwiceIsRefreshedForBothCallers() throws Exception {
        ConfigSourceFactory factory = new ConfigSourceFactory(root.getPath() + "/", true);
        // The same source is asked for twice before the file exists; creating the file must still
        // reach the first source returned.
        ConfigSource first = factory.getSource(new SourceId("twice.items.xml"));
        factory.getSource(new SourceId("twice.items.xml"));
        write(root, "twice.items.xml", items(""));
        waitFor(() -> first.exists());
    }

    @Test
    public void anItemRemovedAndAddedAgainWithinOneIntervalIsStillPolled() throws Exception {
        final AtomicInteger checks = new AtomicInteger();
        Updatable item = new AbstractUpdatable() {
            public int checkUpdated() {
                checks.incrementAndGet();
                return 0;
            }
        };
        // A monitor of its own, apart from the shared one, polling every 50 ms.
        UpdateMonitor monitor = new UpdateMonitor("ReAdded");
        monitor.setCheckInterval(50);
        // The item is removed and added again before polling starts; it counts as polled if its
        // check ran at least once.
        monitor.remove(item);
        monitor.add(item);
        monitor.profileLoaded();
        monitor.waitForUpdate();
        monitor.waitForUpdate();
        monitor.stop();
        assertTrue(checks.get() > 0);
    }

    @Test
    public void aLoadThatThrowsIsRetriedAtTheNextReload() throws Exception {
        // This first content makes the load fail and leaves the container empty; the second
        // content loads one entry.
        File f = write(root, "bad.constraints.xml", "<constraints><enum id=\"E\"><entry value=\"x\"/></enum></constraints>");
        ConfigContainerImpl c = new ConfigContainerImpl(new FileConfigSource(f, null));
        c.setLoader(new ConstraintLoader());
        assertEquals(0, c.size());
        write(root, "bad.constraints.xml", "<constraints><enum id=\"E\"><entry value=\"1\"/></enum></constraints>");
        // Delivers a source update by hand instead of waiting for the monitor.
        c.configSourceUpdate(new ConfigSourceEvent(c.getSource(), 2, null));
        assertEquals(1, c.size());
    }

    @Test
    public void aReloadedContainerIsListedOnceByWhatItIncludes() {
        write0("inc1.items.xml", items("<item key=\"x\" value=\"1\"/>"));
        write0("inc2.items.xml", items("<include id=\"inc1\"/>"));
        ConfigContainerImpl inc1 = (ConfigContainerImpl) mgr.getContainer("items", "inc1", false);
        ConfigContainerImpl inc2 = (ConfigContainerImpl) mgr.getContainer("items", "inc2", false);
        // Reloads inc2 twice; inc1 must still list inc2 as including it only once.
        for (int i = 0; i < 2; i++) {
            inc2.configSourceUpdate(new ConfigSourceEvent(inc2.getSource(), 2, null));
        }
        assertEquals(Arrays.asList(inc2), new ArrayList<Object>(inc1.getIncluding()));
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls up to 100 × 100 ms = 10 s, then asserts once more, so a condition that never holds
     * fails the test.
     */
    static void waitFor(Condition c) throws InterruptedException {
        for (int i = 0; i < 100 && !c.holds(); i++) {
            Thread.sleep(100);
        }
        assertTrue(c.holds());
    }

    @Test
    public void classPathServesTheSameFiles() {
        // In class path mode, ConfigTypes.load "cp" is expected to register the type "cptype" from
        // a class path resource.
        Properties props = new Properties();
        props.setProperty("Config.UseClasspath", "TRUE");
        props.setProperty("ConfigTypes.load", "cp");
        ConfigManagerImpl cp = new ConfigManagerImpl();
        cp.init(props);
        cp.startup();
        assertNotNull(cp.getTypeManager("cptype"));
    }

    @Test
    public void configFileNamesAndAppOverrides() throws Exception {
        // ../res/config is relative to the working directory. The nanoTime suffix gives each run a
        // name that no earlier file uses.
        File res = new File("../res/config");
        String x = "x" + System.nanoTime() + ".xml";
        write(res, x, "a");
        assertEquals("../res/config/" + x, ConfigFileName.getConfigReadPath(x));
        // A file with the "cfg." prefix, the name of the profile started for this class, is read
        // in place of the plain one.
        write(res, "cfg." + x, "b");
        assertEquals("../res/config/cfg." + x, ConfigFileName.getConfigReadPath(x));
        // The write path is absolute and lies under user.home; writing it relative to "/" creates
        // it, and it is then preferred over both files in res/config.
        String writePath = ConfigFileName.getConfigWritePath(x);
        write(new File("/"), writePath, "c");
        assertEquals(writePath, ConfigFileName.getConfigReadPath(x));
        assertTrue(writePath.startsWith(new File(root, "home").getPath()));
        // A name found nowhere throws EnvironmentException instead of returning a path.
        try {
            ConfigFileName.getConfigReadPath("none.xml");
            fail();
        } catch (EnvironmentException e) {
        }

        // The four writes show the lookup order from weakest to strongest: a.xml, app/a.app.xml,
        // a.app.xml, app/a.xml. A name with no file returns null.
        String dir = root.getPath() + "/";
        write(root, "a.xml", "");
        assertEquals(dir + "a.xml", ConfigurationFileUtil.getFullFileName("a.xml", dir));
        write(root, "app/a.app.xml", "");
        assertEquals(dir + "app/a.app.xml", ConfigurationFileUtil.getFullFileName("a.xml", dir));
        write(root, "a.app.xml", "");
        assertEquals(dir + "a.app.xml", ConfigurationFileUtil.getFullFileName("a.xml", dir));
        write(root, "app/a.xml", "");
        assertEquals(dir + "app/a.xml", ConfigurationFileUtil.getFullFileName("a.xml", dir));
        assertNull(ConfigurationFileUtil.getFullFileName("b.xml", dir));
    }

    @Test
    public void validationAgainstTheFileTransferSchema() throws Exception {
        // A schema in which port is a required integer attribute.
        write(new File("../res/config"), "FileTransfer.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"transfer\"><xs:complexType><xs:attribute name=\"port\" type=\"xs:int\" use=\"required\"/>"
                + "</xs:complexType></xs:element></xs:schema>");
        File valid = write(root, "valid.xml", "<transfer port=\"21\"/>");
        File invalid = write(root, "invalid.xml", "<transfer\n port=\"ftp\"/>");
        final List<String> logged = new ArrayList<String>();
        // Collects the rendered messages that ConfigValidation logs, so the error text can be
        // checked.
        org.apache.log4j.Logger.getLogger(ConfigValidation.class).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                logged.add(e.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        assertTrue(new ConfigValidation().validateFileTransfer(valid.getPath()));
        assertFalse(new ConfigValidation().validateFileTransfer(invalid.getPath()));
        // The invalid file's message starts with its line number and the "[dom3-error]" tag.
        assertTrue(logged.toString(), logged.stream().anyMatch(s -> s.startsWith("Line:2:[dom3-error]")));
    }
}
