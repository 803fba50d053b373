/*
 * Tests the cache package. It covers CacheFactory as a service of the shipped server profile and
 * of a small profile whose cacheconfig is edited, and AxxCache entries whose time to live comes
 * per entry class from cacheconfig XML. It also covers uncached attributes, the hit ratio, filters
 * that cover later filters, the GarbageCollector thread, CacheMap items guarded by validity
 * stamps, and batches from a CachedIterator. TestCache supplies the two hooks AxxCache needs: the
 * config key taken from an id and the expanded object id. entry, filter and config build the
 * inputs from key/value pairs and XML text.
 */
package no.dravivio.common.cache;

import static no.dravivio.common.as.ApplicationRunnerTest.write;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManagerImpl;
import no.dravivio.common.config.FileConfigSource;
import no.dravivio.common.update.UpdateMonitor;

import org.junit.Test;

public class CacheTest {

  /** A cache of the application: entry ids are "<class>:<name>". */
  public static class TestCache extends AxxCache {
    public TestCache(String id, ConfigContainer config) {
      super(id, config);
    }

    /**
     * Takes the class part of the id, so "Port:1" gives "Port", which selects the cacheconfig
     * class. Every entry id must contain a colon, or substring is called with -1 and throws.
     */
    protected String extractConfigurationKey(String entryId) {
      return entryId.substring(0, entryId.indexOf(':'));
    }

    /**
     * "Port:1" becomes "full/Port:1", the form findMatchingEntry is queried with below.
     */
    protected String expandOid(String oid) {
      return "full/" + oid;
    }
  }

  /**
   * Each call writes eq.cacheconfig.xml into a new temp dir and reads it with CacheConfigLoader.
   */
  static ConfigContainer config(String xml) throws Exception {
    File dir = Files.createTempDirectory("cache").toFile();
    ConfigContainerImpl c = new ConfigContainerImpl(new FileConfigSource(write(dir, "eq.cacheconfig.xml", xml), null));
    c.setLoader(new CacheConfigLoader());
    return c;
  }

  /**
   * kv alternates key and value; an odd count makes kv[i + 1] run past the end and throw.
   */
  static AxxCacheEntry entry(String id, String... kv) {
    Map values = new HashMap();
    for (int i = 0; i < kv.length; i += 2) {
      values.put(kv[i], kv[i + 1]);
    }
    return new AxxCacheEntry(id, values);
  }

  static AxxCacheFilter filter(String classId, String... kv) {
    // Only the value map is reused; the dummy entry's id "f" is discarded.
    return new AxxCacheFilter(classId, entry("f", kv).getValues());
  }

  @Test
  public void cacheFactoryOfTheShippedProfileBuildsClosesAndEmptiesCaches() throws Exception {
    Properties cmd = new Properties();
    // The shipped config is reached two levels up from the working directory, so the test relies
    // on being run where ../../res/config holds the installed files.
    cmd.setProperty("Config.RootDir", "../../res/config/");
    ServiceStarter starter = ServiceStarter.create(ServiceStarter.loadServiceProfile(new File("../../res/config/services.xml"), "server", cmd));
    starter.init(null);
    starter.startup();
    starter.waitUntilReady();
    CacheFactory factory = (CacheFactory) ServiceLocator.getInstance().lookup("CacheFactory", true);

    // The first call with class, config id and name builds the cache; later calls by name, or with
    // the same three arguments, return that same instance.
    AxxCache cache = (AxxCache) factory.getCache(TestCache.class.getName(), "DEFAULT", "c1");
    assertTrue(cache instanceof TestCache);
    assertSame(cache, factory.getCache("c1"));
    assertSame(cache, factory.getCache(TestCache.class.getName(), "DEFAULT", "c1"));
    assertEquals(Arrays.asList(cache), new ArrayList(factory.getAllCaches()));
    cache.addEntry(filter("Default"), entry("Default:a"));
    // The shipped config gives class "Default" a time to live of 60.
    assertEquals(60L, ((AxxCacheEntry) cache.getCachedEntry("Default:a")).getValues().get("TimeToLive"));

    factory.emptyCache("c1");
    assertEquals(0, cache.getCacheSize());
    cache.addEntry(filter("Default"), entry("Default:a"));
    factory.emptyAllCaches();
    assertEquals(0, cache.getCacheSize());
    factory.closeCache("c1");
    assertNull(factory.getCache("c1"));
    factory.getCache(TestCache.class.getName(), "DEFAULT", "c2");
    factory.shutdown();
    // shutdown also closes c2, which was built just before and never closed by hand.
    assertTrue(factory.getAllCaches().isEmpty());
  }

  @Test
  public void anEditedCacheconfigClosesTheCachesBuiltFromIt() throws Exception {
    File root = Files.createTempDirectory("cacheconfig").toFile();
    // Copies the shipped type list so ConfigManager can load the cacheconfig file written next.
    write(root, "DEFAULT.configtypes.xml", new String(Files.readAllBytes(new File("../../res/config/DEFAULT.configtypes.xml").toPath())));
    write(root, "eq.cacheconfig.xml", "<cacheconfig><class name=\"Port\" ttl=\"2\"/></cacheconfig>");
    // The interval of 1 lets the edit be seen quickly, and the dependency makes ConfigManager
    // start before CacheFactory.
    File services = write(root, "services.xml", "<application><profile name=\"cache\">"
        + "<property name=\"UpdateMonitor.Interval\" value=\"1\"/>"
        + "<service name=\"ConfigManager\" class=\"" + ConfigManagerImpl.class.getName() + "\">"
        + "<property name=\"Config.RootDir\" value=\"" + root.getPath() + "/\"/></service>"
        + "<service name=\"CacheFactory\" class=\"" + CacheFactory.class.getName() + "\" depends=\"ConfigManager\"/>"
        + "</profile></application>");
    // The UpdateMonitor is shared by every test in this JVM and is cleaned before this profile
    // starts.
    UpdateMonitor.getInstance().cleanUp();
    ServiceStarter starter = ServiceStarter.create(services.getPath(), "cache");
    starter.init(null);
    starter.startup();
    starter.waitUntilReady();
    CacheFactory factory = (CacheFactory) ServiceLocator.getInstance().lookup("CacheFactory", true);
    AxxCache cache = (AxxCache) factory.getCache(TestCache.class.getName(), "eq", "ports");
    cache.addEntry(filter("Port"), entry("Port:1"));
    assertEquals(2L, cache.getCachedAttributes("Port:1").get("TimeToLive"));

    // Waits past one second so the rewritten file gets a newer modification time, since file times
    // can have one-second resolution.
    Thread.sleep(1100);
    write(root, "eq.cacheconfig.xml", "<cacheconfig><class name=\"Port\" ttl=\"30\"/></cacheconfig>");
    // Waits up to 50 × 100 ms = 5 s for the edit to close the "ports" cache.
    for (int i = 0; i < 50 && factory.getCache("ports") != null; i++) {
      Thread.sleep(100);
    }
    // Built again after the close, the cache reads the new time to live of 30.
    cache = (AxxCache) factory.getCache(TestCache.class.getName(), "eq", "ports");
    cache.addEntry(filter("Port"), entry("Port:1"));
    assertEquals(30L, cache.getCachedAttributes("Port:1").get("TimeToLive"));
    starter.shutdown();
  }

  @Test
  public void entriesLiveTheirConfiguredTimeAndCountHits() throws Exception {
    // Port entries live 1 s and keep "status" out of the cache; Card entries live 100 s.
    ConfigContainer cc = config("<cacheconfig><class name=\"Port\" ttl=\"1\"><uncached name=\"status\"/></class>"
        + "<class name=\"Card\" ttl=\"100\"/></cacheconfig>");
    AxxCache first = new TestCache("first", cc);
    AxxCache cache = new TestCache("second", cc);
    // Two caches over one config container both apply the Port time to live.
    for (AxxCache c : new AxxCache[] { first, cache }) {
      c.addEntry(filter("Port"), entry("Port:1", "name", "p1", "status", "up"));
      assertEquals(1L, c.getCachedAttributes("Port:1").get("TimeToLive"));
    }
    assertEquals(Arrays.asList("status"), cache.getUncachableAttributes("Port:1"));
    // "status" is left out of the cached attributes, and an "UNCACHED" key appears in the returned
    // map instead.
    assertNull(cache.getCachedAttributes("Port:1").get("status"));
    assertNotNull(cache.getCachedAttributes("Port:1").get("UNCACHED"));
    assertSame(cache.getEntries().get("Port:1"), cache.findMatchingEntry("full/Port:1"));

    cache.addEntry(filter("Card"), entry("Card:1"));
    cache.addEntry(filter("Card"), entry("Card:2"));
    assertNotNull(cache.getCachedEntry("Card:1"));
    assertNull(cache.getCachedEntry("Card:9"));
    // Invalidation removes the entry, so a later lookup misses.
    cache.invalidate("Card:2");
    assertNull(cache.getCachedEntry("Card:2"));
    cache.addEntry(filter("Card"), entry("Card:3"));
    cache.invalidate("Card:3");
    // For an invalidated id the attribute map is empty rather than null.
    assertTrue(cache.getCachedAttributes("Card:3").isEmpty());
    // Port:1, with a 1 s time to live, ranks as more volatile than the 100 s cards; asking for 0
    // entries gives an empty list.
    assertEquals("Port:1", ((AxxCacheEntry) cache.getMostVolatileEntries(1, 0.0).get(0)).getId());
    assertTrue(cache.getMostVolatileEntries(0, 0.0).isEmpty());
    // the uncached names go into the returned map only
    assertNull(((AxxCacheEntry) cache.getEntries().get("Port:1")).getValues().get("UNCACHED"));

    Thread.sleep(1100);
    // After 1.1 s only the 1 s Port entry has expired; the cards still have 100 s to live.
    assertEquals(Arrays.asList("Port:1"), ids(cache.getExpiredEntries()));
    assertTrue(cache.getCachedAttributes("Port:1").isEmpty());
    cache.removeEntry((AxxCacheEntry) cache.getEntries().get("Card:1"));
    // Card:1 was the last entry left: the invalidated cards and the expired port are already gone.
    assertTrue(cache.getEntries().isEmpty());
  }

  /**
   * Keeps the order of the given list, so the expected list can be compared directly.
   */
  static List<String> ids(List entries) {
    List<String> ids = new ArrayList<String>();
    for (Object e : entries) {
      ids.add(((AxxCacheEntry) e).getId());
    }
    return ids;
  }

  @Test
  public void hitRatioCountsRequestsAndHits() throws Exception {
    AxxCache cache = new TestCache("ratio", config("<cacheconfig/>"));
    cache.addEntry(filter("X"), entry("X:1"));
    cache.getCachedEntry("X:1");
    cache.getCachedEntry("X:2");
    // One hit on X:1 and one miss on X:2 give 1 of 2 requests, a ratio of 0.5.
    assertEquals(0.5, cache.hitRatio(), 0.0);
  }

  @Test
  public void storedFilterCoveringALaterOneAnswersIt() throws Exception {
    AxxCache cache = new TestCache("filters", config("<cacheconfig/>"));
    AxxCacheFilter all = filter("Port");
    cache.addEntry(all, entry("Port:1", "shelf", "1"));
    AxxCacheFilter shelf1 = filter("Port", "shelf", "1");
    // A Port filter with no conditions covers the one that asks for shelf 1, so it is returned as
    // a match; no stored filter matches Card.
    assertEquals(Arrays.asList(all), Arrays.asList(cache.findMatchingFilters(shelf1)));
    assertEquals(0, cache.findMatchingFilters(filter("Card")).length);
    cache.addEntry(shelf1, entry("Port:2", "shelf", "1"));
    // The entry added under shelf1 ends up under the covering "all" filter, which now holds both
    // Port:1 and Port:2.
    assertEquals(2, ((Map) cache.getFilters().get(all)).size());
    cache.flush();
    assertEquals(0, cache.getCacheSize());
  }

  @Test
  public void garbageCollectorRemovesExpiredEntriesUntilStopped() throws Exception {
    AxxCache cache = new TestCache("gc", config("<cacheconfig><class name=\"P\" ttl=\"1\"/></cacheconfig>"));
    GarbageCollector gc = new GarbageCollector(cache);
    // filled while the collector runs
    for (long end = System.currentTimeMillis() + 1500, n = 0; System.currentTimeMillis() < end; n++) {
      cache.addEntry(filter("P"), entry("P:" + n));
    }
    // Waits up to 40 × 100 ms = 4 s for the collector to drop the entries that live only 1 s.
    for (int i = 0; i < 40 && cache.getEntries().size() > 0; i++) {
      Thread.sleep(100);
    }
    assertTrue(cache.getEntries().isEmpty());
    cache.addEntry(filter("P"), entry("P:2"));
    // flush on the collector empties the cache at once.
    gc.flush();
    assertEquals(0, cache.getCacheSize());
    gc.stopCache();
    cache.addEntry(filter("P"), entry("P:3"));
    // After stopCache, P:3 is still present 2.5 s later, past its 1 s life, so no collection runs
    // any more.
    Thread.sleep(2500);
    assertEquals(1, cache.getEntries().size());
  }

  @Test
  public void cacheMapServesItemsWhileTheirStampHolds() {
    final Map<Object, Integer> versions = new HashMap<Object, Integer>();
    // Each key's stamp is built from the versions map, with 0 for a key that has no entry.
    CacheMap<String> map = new CacheMap<String>(key -> new Stamp(versions.getOrDefault(key, 0)));
    map.put("k", "v");
    assertEquals("v", map.get("k"));
    versions.put("k", 1);
    // Once the version moves to 1 the stored stamp no longer equals the current one. This get
    // returns null but leaves the item in place, while the plain get below returns null and
    // removes it.
    assertNull(map.get("k", null, false));
    assertTrue(map.containsKey("k"));
    assertNull(map.get("k"));
    assertFalse(map.containsKey("k"));
  }

  /**
   * Stamps are equal exactly when their versions are equal, and CacheMap compares them that way to
   * judge an item still valid.
   */
  static class Stamp implements ValidityStamp {
    final int version;

    Stamp(int version) {
      this.version = version;
    }

    public boolean equals(Object o) {
      return o instanceof Stamp && ((Stamp) o).version == version;
    }

    public int hashCode() {
      return version;
    }
  }

  /** Serves a query in batches and keeps what it served in the cache. */
  static class PortIterator extends CachedIterator {
    PortIterator(Cache cache, AxxCacheFilter filter, AxxIterator source) {
      super(cache, filter, source);
    }

    /**
     * Pulls up to max ids from the source and adds each one to the cache under this iterator's
     * filter. The batch is shorter when the source runs out, and empty at the end.
     */
    public Object[] next_n(int max) {
      List<Object> batch = new ArrayList<Object>();
      while (batch.size() < max && iter.hasNext()) {
        String id = (String) iter.next();
        ((AxxCache) cache).addEntry(filter, entry(id));
        batch.add(id);
      }
      return batch.toArray();
    }

    public List nextN(int n) {
      return Arrays.asList(next_n(n));
    }
  }

  @Test
  public void cachedIteratorServesBatchesThroughTheCache() throws Exception {
    AxxCache cache = new TestCache("iter", config("<cacheconfig/>"));
    PortIterator it = new PortIterator(cache, filter("Port"),
        new AxxIteratorWrapper<Object>(Arrays.<Object>asList("Port:1", "Port:2", "Port:3")));
    // Nothing sets a batch size here, so 10 is the preferred batch size it starts with.
    assertEquals(10, it.getPreferredBatchSize());
    assertArrayEquals(new Object[] { "Port:1", "Port:2" }, it.next_n(2));
    // next serves the third id after a batch of two, and all three end up cached.
    assertEquals("Port:3", it.next());
    assertFalse(it.hasNext());
    assertEquals(3, cache.getEntries().size());
  }
}
