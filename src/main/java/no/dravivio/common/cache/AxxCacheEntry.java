package no.dravivio.common.cache;

import java.util.Map;

/**
 * A cached entry: its id and its attribute values. It lives for the seconds given by its value
 * "TimeToLive" (60 if none) from its creation, or until it is invalidated.
 */
public class AxxCacheEntry {

  private String  id;
  private Map     values;
  private long    created = System.currentTimeMillis();
  private long    accesses = 0;
  private boolean invalid = false;

  public AxxCacheEntry(String id, Map values) {
    this.id = id;
    this.values = values;
  }

  public String getId() {
    return id;
  }

  public Map getValues() {
    return values;
  }

  public void accessed() {
    accesses++;
  }

  public void setInvalid() {
    invalid = true;
  }

  public boolean isExpired() {
    return invalid || getRightToLive() <= 0.0;
  }

  /**
   * @return the seconds left to live, 0 or less once expired
   */
  public double getRightToLive() {
    Object ttl = values.get(AxxCache.TTL_KEY);
    double seconds = ttl instanceof Number ? ((Number) ttl).doubleValue() : 60.0;
    return seconds - (System.currentTimeMillis() - created) / 1000.0;
  }

  public String toString() {
    return "AxxCacheEntry[" + id + ", accesses: " + accesses + "]";
  }
}
