package no.dravivio.common.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainer;

import org.apache.commons.collections.ListUtils;

/**
 *  Abstract cache implementation providing the infrastructure necessary to support caching
 * based on the {@link AxxCacheEntry} and {@link AxxCacheFilter} components. For documentation concerning
 * the configuration for this is refered to {@link Cache}.
 *
 */


 public abstract class AxxCache implements Cache {

   protected static Logger log = Logger.getLogger();

   protected static final String UNCACHED_KEY  = "UNCACHED";   //$NON-NLS-1$
   protected static final String TTL_KEY       = "TimeToLive"; //$NON-NLS-1$

   protected String id           = "";
   protected String eqType       = "";
   /**
    * Maps entry id to AxxCacheEntry. In filtered, each AxxCacheFilter maps to a HashMap whose keys
    * and values are both entry ids.
    */
   protected Map    entries      = new HashMap();
   protected Map    filtered     = new HashMap();
   /**
    * supportedClasses maps a config key to its TTL string, which may be null. uncachedAttributes
    * maps a config key to the map of attribute names that are never cached.
    */
   protected Map    supportedClasses = new HashMap();
   protected Map    uncachedAttributes = new HashMap();
   protected long   requests     = 0;
   protected long   hits         = 0;

   /**
    * Creates cache with provided id and configuration
    * @param id The identifier for the cache
    * @param config Configuration details for the cache
    */
   
   public AxxCache(String id,ConfigContainer config) {
     this.id = id;
     setConfig(config);
   }

   /**
    * Called internally to set configuration details.
    * @param config Configuration details for the cache
    */
   protected void setConfig(ConfigContainer config) {
     // The container holds one map under its own id. Each value in that map that is a HashMap
     // describes one cacheable class.
     String     cfgEntriesId   = config.getId().getId();
     Map        configEntries  = (HashMap) config.get(cfgEntriesId);

     if (configEntries != null) {
       eqType = (String) configEntries.get("CACHE_EQ_ID"); //$NON-NLS-1$
       Iterator iter         = configEntries.keySet().iterator();
       while (iter.hasNext()) {
         String key = (String) iter.next();
         if (configEntries.get(key) instanceof HashMap) {
           Map    values = new HashMap((HashMap) configEntries.get(key));
           String timeToLive = (String) values.remove("CCC_ENTRY_TTL");  //$NON-NLS-1$
           supportedClasses.put(key,timeToLive);
           //Attributes left besides time to live are not cached
           if (values.size() > 0) {
             // Only non-empty leftovers are recorded, so any map found here names at least one
             // uncached attribute.
             uncachedAttributes.put(key,values);
           }
         }
       }
     }
   }

   public Object getCacheId() {
     return id;
   }

   public int getCacheSize() {
     // Counts filters as well as entries. For example, 3 entries under 2 filters give 5.
     return entries.size()+filtered.size();
   }

   public Map getFilters() {
     Map rc = new HashMap();
     // Copies under the cache's lock, the one its synchronized methods hold.
     synchronized (this) {
       rc.putAll(filtered);
     }
     return rc;
   }

   public Map getEntries() {
     Map rc = new HashMap();
     synchronized (this) {
       rc.putAll(entries);
     }
     return rc;
   }

   public double hitRatio() {
     // Double division. With no requests yet, 0.0/0 gives NaN.
     return ((hits*1.0)/requests);
   }

   /**
    * @see AxxCacheEntry
    */
   public synchronized void removeEntry(AxxCacheEntry entry) {
     if (entry != null) {
       // Each filter listing this entry loses it and is marked incomplete, because it no longer
       // holds every match.
       AxxCacheFilter [] filters= findEntryFilters(entry);
       if (filters.length > 0) {
         for (int i=0;i<filters.length;i++) {
            Map entryValue = (Map) filtered.get(filters[i]);
            entryValue.remove(entry.getId());
            filters[i].setCompleteness(false);
         }
       }
       entries.remove(entry.getId());
     }
   }

   /**
    * @see AxxCacheEntry
    */
   protected synchronized AxxCacheFilter[] findEntryFilters(AxxCacheEntry entry) {

     AxxCacheFilter [] filtersFound = new AxxCacheFilter[0];
     String filterString        = entry.getId();
     Vector filters = new Vector();

     Iterator iter              = filtered.keySet().iterator();
     while (iter.hasNext()) {
       AxxCacheFilter key = (AxxCacheFilter) iter.next();
       if (((HashMap) filtered.get(key)).containsKey(filterString)) {
         filters.add(key);
       }
     }

     if (filters.size() > 0) {
       filtersFound = new AxxCacheFilter[filters.size()];
       filters.copyInto(filtersFound);
     }

     return filtersFound;
   }

   public List getExpiredEntries() {
     Vector volatileEntries = new Vector();
     AxxCacheEntry entry = null;
     synchronized (this) {
       Iterator iter = entries.values().iterator();
       while (iter.hasNext()) {
         entry = (AxxCacheEntry) iter.next();
         // Check right to live
         if (entry.isExpired()) {
           volatileEntries.add(entry);
         }
       }
     }
     return volatileEntries;
   }

   /**
    * @param entryId The id of the entry. This will be expanded as neccessary.
    * @return  {@link no.dravivio.common.cache.AxxCacheEntry}
    */
   public synchronized AxxCacheEntry findMatchingEntry(String entryId) {
     Iterator iter  = entries.keySet().iterator();

     while (iter.hasNext()) {
       String oid  = (String) iter.next();
       // Accepts either the stored key or its expanded form. If several keys match, the first one
       // in HashMap iteration order wins.
       if (entryId.equals(expandOid(oid)) || entryId.equals(oid)) {
         return (AxxCacheEntry) entries.get(oid);
       }
     }

     return null;
   }

   /**
    * @param filterToMatch  {@link no.dravivio.common.cache.AxxCacheFilter}
    * @return  The filters that are found to match  {@link no.dravivio.common.cache.AxxCacheFilter}
    */
   public synchronized AxxCacheFilter[] findMatchingFilters(AxxCacheFilter filterToMatch) {

     AxxCacheFilter [] filtersFound = new AxxCacheFilter[0];
     Vector filters = new Vector();

     Iterator iter              = filtered.keySet().iterator();
     while (iter.hasNext()) {
       AxxCacheFilter key = (AxxCacheFilter) iter.next();
       // A stored filter counts as matching when compareTo returns zero or more. What that means
       // is defined by AxxCacheFilter.
       if (key.compareTo(filterToMatch) >= 0 ) {
         filters.add(key);
       }
     }

     if (filters.size() > 0) {
       filtersFound = new AxxCacheFilter[filters.size()];
       filters.copyInto(filtersFound);
     }

     return filtersFound;

   }
   /**
    * @return Object  {@link no.dravivio.common.cache.AxxCacheEntry}
    */
   public synchronized Object getCachedEntry(Object entryKey) {
     // Every lookup counts as a request. Only a present, unexpired entry counts as a hit.
     requests++;

     AxxCacheEntry entry  = (AxxCacheEntry) entries.get(entryKey);

     if (entry != null && !entry.isExpired()) {
       entry.accessed();
       hits++;
     }
     else if (entry != null && entry.isExpired()) {
       // An expired entry is dropped on read and the caller gets null.
       removeEntry(entry);
       entry = null;
     }
     return entry;
   }

   /**
    * @return  The values of the {@link no.dravivio.common.cache.AxxCacheEntry}, or an empty map if not cached
    */
   public synchronized Map getCachedAttributes(String entryId) {
     // Requests, hits and expiry as in getCachedEntry. UNCACHED_KEY is put into a copy of the
     // entry's values, not into the stored map.
     AxxCacheEntry entry = (AxxCacheEntry) getCachedEntry(entryId);

     if (entry == null) return new HashMap();
     Map values = new HashMap(entry.getValues());
     String   configKey = extractConfigurationKey(entryId);
     if (uncachedAttributes.get(configKey) != null) {
         values.put(UNCACHED_KEY, (HashMap) uncachedAttributes.get(configKey));
     }
     return values;
   }

   protected abstract String extractConfigurationKey(String entryId);

   protected abstract String expandOid(String oid);

   public List getUncachableAttributes(String entryKey) {
     String   cfgKey = extractConfigurationKey(entryKey);
     Map      uncached = (Map) uncachedAttributes.get(cfgKey);
     if (uncached != null && uncached.size() > 0) {
       List rc = new ArrayList();
       rc.addAll(uncached.keySet());
       return rc;
     }

     // Shared empty list from commons-collections, which callers must not modify.
     return ListUtils.EMPTY_LIST;
   }

   /**
    *  Will mark an entry as invalid. Will not physically remove it.
    */
    public synchronized void invalidate(Object entryKey) {
      // Only flags the entry. It stays in entries and is still counted by getCacheSize.
      AxxCacheEntry entry = (AxxCacheEntry) entries.get(entryKey);
      if (entry != null) {
        entry.setInvalid();
      }
      else {
        log.warn("invalidate: No entry found:'"+entryKey+"'");  //$NON-NLS-1$//$NON-NLS-2$
      }
    }
    
   /**
    * @see AxxCacheFilter
    */
   public synchronized void addEntry(AxxCacheFilter filter,AxxCacheEntry entry) {
     Map      values       = entry.getValues();
     String   entryId      = entry.getId();
     String   classId      = filter.getClassId();
     Long ttl = null;
     try {
        // Reads the TTL configured for the filter's class. A missing class, null value or
        // unparsable text makes parsing throw, and the TTL falls back to 60.
        ttl = new Long(Long.parseLong((String) supportedClasses.get(classId)));
     }    
     catch (Throwable t) {
     	ttl = new Long(60);
     }
     values.put(TTL_KEY,ttl);


     //If there exists an uncached attributes list for the
     //specified configuration class, remove them from the entry
     if (uncachedAttributes.get(classId) != null) {
       Map uncached = (HashMap) uncachedAttributes.get(classId);
       Iterator iter = uncached.keySet().iterator();
       while (iter.hasNext()) {
         String attId = (String) iter.next();
         values.remove(attId);
       }
     }

     // The stored entry is a new object built from the trimmed values, not the one passed in.
     entry = new AxxCacheEntry(entryId,values);

     // For a new filter, existing matching filters also get the entry id and are marked
     // incomplete. The new filter starts with just this entry.
     if (filtered.get(filter) == null && !filtered.containsKey(filter)) {
       // Runs before the new filter is put, so the new filter is never among its own matches here.
       AxxCacheFilter [] matchingFilters = findMatchingFilters(filter);
       if (matchingFilters.length > 0) {
         for (int i=0;i<matchingFilters.length;i++) {
           Map filteredEntry = (HashMap) filtered.get(matchingFilters[i]);
           filteredEntry.put(entry.getId(),entry.getId());
           matchingFilters[i].setCompleteness(false);
         }
       }

       Map newEntry = new HashMap();

       newEntry.put(entry.getId(),entry.getId());
       // Add this filterString
       filtered.put(filter,newEntry);
       // Add the specified entry
       entries.put(entry.getId(),entry);
     }
     else {
       // The filterstring remains unchanged
       AxxCacheFilter [] matchingFilters = findMatchingFilters(filter);
       if (matchingFilters.length > 0) {
         for (int i=0;i<matchingFilters.length;i++) {
           Map filteredEntry = (HashMap) filtered.get(matchingFilters[i]);
           filteredEntry.put(entry.getId(),entry.getId());
           matchingFilters[i].setCompleteness(false);
         }
       }
       entries.put(entry.getId(),entry);
     }
   }

   /**
    * With minRTL above zero, returns all entries whose right to live is below minRTL.
    * Otherwise returns up to numberOfEntriesToFind entries, ordered by ascending right to live.
    */
   public List getMostVolatileEntries(long numberOfEntriesToFind,double minRTL) {
     Vector volatileEntries = new Vector();
     AxxCacheEntry entry = null;
     AxxCacheEntry firstEntry = null;
     AxxCacheEntry lastEntry = null;
     double frtl = 0.0;
     double lrtl = 0.0;

     // Locks the cache, as its synchronized methods do. In the minRTL mode, frtl and lrtl are
     // unused.
     synchronized (this) {
       Iterator iter = entries.values().iterator();
       while (iter.hasNext()) {
         double rtl = -1.0;

         if (minRTL > 0.0) {
           entry = (AxxCacheEntry) iter.next();

           if (entry.getRightToLive() < minRTL) {
             volatileEntries.add(entry);
           }
         } else {
           entry = (AxxCacheEntry) iter.next();

           // The list stays sorted by ascending right to live, and frtl and lrtl track its first
           // and last values. With numberOfEntriesToFind zero or less, no entry is returned.
           if (volatileEntries.size() > 0) {
             rtl = entry.getRightToLive();
             if (rtl <= frtl) {
               volatileEntries.insertElementAt(entry, 0);
               firstEntry = entry;
               frtl = firstEntry.getRightToLive();
               if (volatileEntries.size() > numberOfEntriesToFind) {
                 volatileEntries.remove(volatileEntries.size() - 1);
                 lastEntry = (AxxCacheEntry) volatileEntries.lastElement();
                 lrtl = lastEntry.getRightToLive();
               }
             } else if (rtl >= lrtl) {
               if (volatileEntries.size() < numberOfEntriesToFind) {
                 volatileEntries.add(entry);
                 lastEntry = entry;
                 lrtl = lastEntry.getRightToLive();
               }
             } else if (rtl > frtl && rtl < lrtl) {
               int position = 0;

               // Finds the first element with a larger right to live. For example, with [1,5,9], a
               // limit of 3 and a new value of 4, the position is 1, the list becomes [1,4,5,9],
               // it is trimmed to [1,4,5], and lrtl becomes 5.
               for (int i = 1; i < volatileEntries.size(); i++) {
                 if (((AxxCacheEntry)volatileEntries.get(i)).getRightToLive() > rtl) {
                   position = i;
                   break;
                 }
               }

               volatileEntries.insertElementAt(entry, position);

               if (volatileEntries.size() > numberOfEntriesToFind) {
                 volatileEntries.remove(volatileEntries.size() - 1);
                 lastEntry = (AxxCacheEntry) volatileEntries.lastElement();
                 lrtl = lastEntry.getRightToLive();
               }
             }
           } else if (numberOfEntriesToFind > 0) {
             volatileEntries.add(entry);
             firstEntry = entry;
             lastEntry = entry;
             frtl = firstEntry.getRightToLive();
             lrtl = lastEntry.getRightToLive();
           }
         }
       }
     }
     return volatileEntries;
   }

   public synchronized void flush() {
     // Clears only entries and filters. Request and hit counters and configuration are kept.
     filtered.clear();
     entries.clear();
   }

 }
