package no.dravivio.common.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A query of a cached class: attribute values that its entries must have. A filter with fewer
 * conditions covers one with more, so a stored filter can answer a later, narrower one.
 */
public class AxxCacheFilter {

  private String  classId;
  private Map     conditions;
  private boolean complete = true;

  public AxxCacheFilter(String classId, Map conditions) {
    this.classId = classId;
    this.conditions = new HashMap(conditions);
  }

  public String getClassId() {
    return classId;
  }

  /**
   * @param complete false once the filter no longer holds every matching entry
   */
  public void setCompleteness(boolean complete) {
    this.complete = complete;
  }

  /**
   * @return 0 if equal, 1 if this filter covers the other, -1 if it does not
   */
  public int compareTo(AxxCacheFilter other) {
    if (!classId.equals(other.classId) || !other.conditions.entrySet().containsAll(conditions.entrySet())) {
      return -1;
    }
    return conditions.equals(other.conditions) ? 0 : 1;
  }

  public boolean equals(Object obj) {
    return obj instanceof AxxCacheFilter && compareTo((AxxCacheFilter) obj) == 0;
  }

  public int hashCode() {
    return classId.hashCode() ^ conditions.hashCode();
  }

  public String toString() {
    return classId + conditions + (complete ? "" : " (incomplete)");
  }
}
