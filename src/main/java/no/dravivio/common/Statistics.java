package no.dravivio.common;

import java.util.EmptyStackException;
import java.util.NoSuchElementException;
import java.util.Stack;

import org.apache.commons.collections.buffer.PriorityBuffer;

/**
 * Class to calculate a sliding window average of integer values (counts or time).
 *
 **/
public class Statistics {

    /** Mode that takes a seconds parameter. Sliding window. **/
    public static final int MODE_TIME = 1;

    /** Mode that takes a count parameter. Sliding window. **/
    public static final int MODE_COUNT = 2;

    /**
     * Class to hold a value and its ordering id (timestamp or sequence number).
     */
    private static class DataEntry implements Comparable {
        long id;
        long val;
        public int compareTo(Object o) {
            // Compares by sign of the long difference, since casting it to int could flip the
            // sign.
            long diff = id - ((DataEntry) o).id;
            return diff == 0 ? 0 : (diff > 0 ? 1 : -1);
        }
    }

    /**
     * Buffer of data, ordered by id.
     */
    private final PriorityBuffer data = new PriorityBuffer();
    /**
     * Recycles removed entries so that add() avoids allocating in steady state.
     */
    private final Stack entryPool = new Stack();
    private long sum = 0;

    /**
     * Base class for diffent access modes.
     */
    private abstract class ModePolicy {
        abstract void update();
        abstract long getId();
    }

    private class TimePolicy extends ModePolicy {
        final long millis;
        public TimePolicy(int seconds) { super(); millis = seconds * 1000L; }
        long getId() {
            return System.currentTimeMillis();
        }
        void update() {
            final long ts = System.currentTimeMillis();
            final long limit = ts - millis;
            try {
                boolean done = false;
                do {
                    // PriorityBuffer keeps the smallest id at the head, so entries are removed
                    // oldest first until one is inside the window.
                    DataEntry entry = (DataEntry) data.get();
                    if (entry.id < limit) {
                        sum -= entry.val;
                        data.remove();
                        entryPool.push(entry);
                    } else {
                        done = true;
                    }
                } while (!done);
            } catch (NoSuchElementException e) {}
        }
    }

    private class CountPolicy extends ModePolicy {
        final int count;
        long seq = 0;
        public CountPolicy(int count) { super(); this.count = count; }
        long getId() {
            // Strictly increasing ids keep insertion order in the buffer.
            return seq++;
        }
        void update() {
            // Drops the oldest entries until at most count remain.
            while (data.size() > count) {
                DataEntry entry = (DataEntry) data.remove();
                sum -= entry.val;
                entryPool.push(entry);
            }
        }
    }

    private final ModePolicy policy;

    /**
     * Initialise the statistics gadget with a given mode and parameter.
     * @param mode Modus for extraction of data, one of the MODE_ constants
     * @param arg window size, in seconds for MODE_TIME or in entries for MODE_COUNT
     */
    public Statistics(final int mode, final int arg) {
        switch (mode) {
            case MODE_TIME: policy = new TimePolicy(arg); break;
            case MODE_COUNT: policy = new CountPolicy(arg); break;
            default: throw new IllegalArgumentException("Illegal mode: " + mode);
        }
    }

    /**
     * Insert a new data point.
     * @param val the value to add
     */
    public synchronized void add(final long val) {
        // add() never prunes. Old entries stay in the buffer until getMean() or size() runs
        // update().
        final long id = policy.getId();
        DataEntry entry = null;
        try {
            entry = (DataEntry) entryPool.pop();
        } catch (EmptyStackException e) {
            entry = new DataEntry();
        }
        entry.id = id;
        entry.val = val;
        data.add(entry);
        sum += val;
    }

    /**
     * Get the current sliding window average.
     * @return integer value of average value
     */
    public synchronized int getMean() {
        policy.update();
        final int size = data.size();
        int result = 0;
        // Integer division truncates: sum 7 over 2 entries gives 3. An empty window gives 0.
        if (size > 0) result = (int) (sum / size);
        return result;
    }

    /**
     * Reset the counter.
     */
    public synchronized void clear() {
        entryPool.addAll(data);
        data.clear();
        sum = 0;
    }

    /**
     * Get size of buffer. Not usually of interest, but nice for testcases
     * @return number of items currently in buffer
     */
    public synchronized int size() {
        policy.update();
        final int result = data.size();
        return result;
    }

}
