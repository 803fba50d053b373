package no.dravivio.common.config;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Values by ids and version. Versions compare part by part, numerically where both parts are
 * numbers; no version is the oldest.
 */
public class VersionedMap {

    private Map<String, TreeMap<String, Object>> map = new HashMap<String, TreeMap<String, Object>>();

    public synchronized void put(SourceId sid, Object value) {
        TreeMap<String, Object> versions = map.get(sid.getIds());
        if (versions == null) {
            versions = new TreeMap<String, Object>(VersionedMap::compare);
            map.put(sid.getIds(), versions);
        }
        versions.put(sid.getVersion() == null ? "" : sid.getVersion(), value);
    }

    /**
     * @param ver the version, or null for the latest
     */
    public synchronized Object get(String ids, String ver) {
        TreeMap<String, Object> versions = map.get(ids);
        if (versions == null || versions.isEmpty()) {
            return null;
        }
        return ver == null ? versions.lastEntry().getValue() : versions.get(ver);
    }

    private static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c = pa[i].matches("\\d+") && pb[i].matches("\\d+") ? Long.compare(Long.parseLong(pa[i]),
                    Long.parseLong(pb[i])) : pa[i].compareTo(pb[i]);
            if (c != 0) {
                return c;
            }
        }
        return pa.length - pb.length;
    }
}
