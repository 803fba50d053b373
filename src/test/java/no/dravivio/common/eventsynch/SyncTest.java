/*
 * Tests a SyncManager against an in-memory Source that serves events by number and a Listener that
 * records each delivered batch as a list of numbers. The manager is built from the listener, the
 * source and a name. The tests push events through handleEvents, move the source's last number so
 * that polls find something new, and wait on the manager's state or on what the listener has
 * received. A class-level setup shortens the polling interval so these waits end within seconds. A
 * third test checks SeqNo's wrap-around arithmetic and gap lists directly.
 */
package no.dravivio.common.eventsynch;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.ServiceStarter;

import org.junit.BeforeClass;
import org.junit.Test;

public class SyncTest {

   static class Event implements Syncable {
      final long seq;

      Event(long seq) {
         this.seq = seq;
      }

      public long getSequenceNumber() {
         return seq;
      }

      public String toString() {
         return "" + seq;
      }
   }

   /** The network element of the tests: it keeps its events and tells its last number. */
   static class Source implements SyncSource, GetManySyncSource {
      /**
       * Volatile because the manager's polling reads it through getLast while the test thread sets
       * it.
       */
      volatile long last = 0;
      Map<Long, Event> events = new ConcurrentHashMap<Long, Event>();
      /**
       * Counts getLast calls so a test can wait until the manager has polled a given number of
       * times.
       */
      AtomicInteger polls = new AtomicInteger();
      /**
       * Records the size of each getMany request, so a test can check how many missing numbers
       * were asked for in one call.
       */
      List<Integer> manySizes = Collections.synchronizedList(new ArrayList<Integer>());

      public long getLast() {
         polls.incrementAndGet();
         return last;
      }

      /**
       * Throws for a number not in the map; the tests use such absent numbers to make the manager
       * report lost events.
       */
      public Syncable get(long seq) throws SyncException {
         Event e = events.get(seq);
         if (e == null) {
            throw new SyncException("lost " + seq);
         }
         return e;
      }

      /**
       * Returns only the requested events it holds, so an absent number shortens the list rather
       * than failing the call.
       */
      public List<Syncable> getMany(Set<SeqNo> seqs) {
         manySizes.add(seqs.size());
         List<Syncable> l = new ArrayList<Syncable>();
         for (SeqNo s : seqs) {
            if (events.containsKey(s.seqNo())) {
               l.add(events.get(s.seqNo()));
            }
         }
         return l;
      }

      /**
       * Both ends are inclusive: have(6, 7) stores events 6 and 7.
       */
      void have(long from, long to) {
         for (long i = from; i <= to; i++) {
            events.put(i, new Event(i));
         }
      }
   }

   static class Listener implements SyncListener {
      /**
       * Each entry is one handleEvents call from the manager, so tests can check batch boundaries
       * as well as overall order.
       */
      List<List<Long>> batches = Collections.synchronizedList(new ArrayList<List<Long>>());
      AtomicInteger lost = new AtomicInteger();

      public void handleEvents(List<Syncable> events, String name) {
         List<Long> l = new ArrayList<Long>();
         for (Syncable s : events) {
            l.add(s.getSequenceNumber());
         }
         batches.add(l);
      }

      public void lostEvents(String name) {
         lost.incrementAndGet();
      }

      List<Long> all() {
         List<Long> l = new ArrayList<Long>();
         // Iterating a synchronized list needs its lock held, since the manager may add a batch
         // from another thread meanwhile.
         synchronized (batches) {
            for (List<Long> b : batches) {
               l.addAll(b);
            }
         }
         return l;
      }
   }

   static List<Syncable> events(long... seqs) {
      List<Syncable> l = new ArrayList<Syncable>();
      for (long s : seqs) {
         l.add(new Event(s));
      }
      return l;
   }

   static List<Long> range(long from, long to) {
      List<Long> l = new ArrayList<Long>();
      for (long i = from; i <= to; i++) {
         l.add(i);
      }
      return l;
   }

   interface Condition {
      boolean holds();
   }

   /**
    * Retries up to 150 times with 50 ms sleeps, about 7.5 s, then asserts once more so a condition
    * that never holds fails the test.
    */
   static void waitFor(Condition c) throws InterruptedException {
      for (int i = 0; i < 150 && !c.holds(); i++) {
         Thread.sleep(50);
      }
      assertTrue(c.holds());
   }

   @BeforeClass
   public static void profileWithFastPolls() {
      ServiceProfile profile = new ServiceProfile("sync");
      // An interval of 1 and a minimum delay of 0 make the manager poll the source often enough
      // for the waits below.
      profile.setProperty("Eventsynch.SyncManager.interval", "1");
      profile.setProperty("Eventsynch.SyncManager.minDelay", "0");
      ServiceStarter.create(profile);
   }

   @Test
   public void eventsReachTheListenerInOrderWithGapsFetchedAndPolled() throws Exception {
      Source source = new Source();
      Listener listener = new Listener();
      SyncManager sm = new SyncManager(listener, source, "alarms");
      sm.setGetManySyncSource(source);
      waitFor(() -> sm.fsm.ws == WaitingStates.AWAITING_POLL);

      // 5 arrives before 4, yet the listener gets a single batch holding 1 to 5 in order.
      sm.handleEvents(events(1, 2, 3, 5, 4), "alarms");
      assertEquals(Arrays.asList(Arrays.asList(1L, 2L, 3L, 4L, 5L)), listener.batches);

      // a gap of two is fetched with getMany
      source.have(6, 7);
      // Event 8 after 5 leaves 6 and 7 missing; the single getMany of size 2 shows both were
      // fetched in one request, and the listener then holds 1 to 8.
      sm.handleEvents(events(8), "alarms");
      assertEquals(range(1, 8), listener.all());
      assertEquals(Arrays.asList(2), source.manySizes);

      // at most 50 a batch
      listener.batches.clear();
      // One hundred events, 9 to 108, arrive in one call and reach the listener as two batches of
      // 50.
      sm.handleEvents(events(range(9, 108).stream().mapToLong(Long::longValue).toArray()), "alarms");
      assertEquals(Arrays.asList(50, 50), Arrays.asList(listener.batches.get(0).size(), listener.batches.get(1).size()));

      // a single missing event is fetched with get; one the source lacks is reported lost
      sm.handleEvents(events(110), "alarms");
      // Event 110 after 108 leaves only 109 missing, which is fetched singly with get; the source
      // lacks it, so get throws, one loss is reported and 110 is still delivered.
      assertEquals(1, listener.lost.get());
      assertEquals(Long.valueOf(110), listener.all().get(listener.all().size() - 1));

      // the source's last number is polled, and what was missed is fetched
      source.have(111, 112);
      // No events are pushed here; raising last to 112 lets the next poll find 111 and 112 and
      // fetch them.
      source.last = 112;
      waitFor(() -> listener.all().contains(112L));

      // a far jump of the polled number drops the gap without building it, and later events follow
      source.last = 500;
      // Waiting for two polls beyond this count makes sure the manager has read last as 500 at
      // least once.
      int polls = source.polls.get();
      waitFor(() -> source.polls.get() > polls + 1);
      // 113 to 499 were not delivered: 112 is still the last number the listener got.
      assertEquals(Long.valueOf(112), listener.all().get(listener.all().size() - 1));
      sm.handleEvents(events(501), "alarms");
      source.last = 501;
      // 501 is delivered at once, so after the jump the manager expects 501 next.
      assertEquals(Long.valueOf(501), listener.all().get(listener.all().size() - 1));
      // The count is still the one from 109: dropping 113 to 499 reported no loss.
      assertEquals(1, listener.lost.get());

      // two events that the batch source no longer has are reported lost
      Thread caller = new Thread(() -> sm.handleEvents(events(504), "alarms"));
      caller.setDaemon(true);
      caller.start();
      caller.join(5000);
      assertFalse(caller.isAlive());
      // 502 and 503 together add one loss report, bringing the count from 1 to 2.
      assertEquals(2, listener.lost.get());
      waitFor(() -> listener.all().contains(504L));
      sm.shutdown();
   }

   @Test
   public void connectionLossReinitAndShutdown() throws Exception {
      Source source = new Source();
      Listener listener = new Listener();
      SyncManager sm = new SyncManager(listener, source, "other");
      // Same start-up wait as in the first test, under another name and with no batch source set.
      waitFor(() -> sm.fsm.ws == WaitingStates.AWAITING_POLL);

      sm.setConnectionLost(true, false);
      waitFor(() -> sm.fsm.ws == WaitingStates.AWAITING_CONNECTION);
      source.have(1, 2);
      source.last = 2;
      sm.setConnectionLost(false, true);
      // Events 1 and 2 are never pushed; they reach the listener only because, once the connection
      // is restored, the manager reads last as 2 and fetches them from the source.
      waitFor(() -> listener.all().equals(range(1, 2)));

      // after a reinit the manager starts again and keeps polling
      sm.reinit();
      int polls = source.polls.get();
      // Three more polls after reinit show the polling goes on.
      waitFor(() -> source.polls.get() >= polls + 3);
      sm.handleEvents(events(3), "other");
      // 3 follows 2 directly, so reinit kept the next expected number.
      assertEquals(range(1, 3), listener.all());

      sm.shutdown();
      sm.handleEvents(events(4), "other");
      // After shutdown the manager stays in END and event 4 never reaches the listener.
      assertEquals(FSM.END, sm.fsm.getCurrentState());
      assertEquals(range(1, 3), listener.all());
   }

   /**
    * The timeout fails the test if any SeqNo call does not return within 10 s.
    */
   @Test(timeout = 10000)
   public void sequenceNumbersWrapAndListTheirGaps() {
      // top is 0xffffffff, 4294967295, the largest unsigned 32-bit number; its successor wraps to
      // 1, skipping 0, and still compares as later.
      SeqNo top = SeqNo.createSeqNo().createSeqNo(0xffffffffL);
      SeqNo wrapped = top.nextExpectedSeq();
      assertEquals(1, wrapped.seqNo());
      assertTrue(wrapped.compareTo(top) > 0);
      assertTrue(top.valid(wrapped));
      // 5 counts as after 4294967295, as numbers just past the wrap must.
      assertEquals(1, top.createSeqNo(5).compareTo(top));
      // A fresh SeqNo accepts top as a valid number.
      assertTrue(SeqNo.createSeqNo().valid(top));
      // Gap lists include both ends; from 4294967294 to 2 the list runs across the wrap and leaves
      // out 0.
      assertEquals("[4294967294, 4294967295, 1, 2]",
            SeqNo.getMissing(top.createSeqNo(0xfffffffeL), top.createSeqNo(2)).toString());
      // The third argument caps the list, so 3 to 9 yields only 3, 4 and 5.
      assertEquals("[3, 4, 5]", SeqNo.getMissing(top.createSeqNo(3), top.createSeqNo(9), 3).toString());
      assertEquals("[3]", SeqNo.getMissing(top.createSeqNo(3), top.createSeqNo(3)).toString());
      // A fresh SeqNo prints as -1, and from it the list holds just the two ends.
      assertEquals("[-1, 3]", SeqNo.getMissing(SeqNo.createSeqNo(), top.createSeqNo(3)).toString());
      // A start above the end also gives just the two ends, in the order passed.
      assertEquals("[9, 3]", SeqNo.getMissing(top.createSeqNo(9), top.createSeqNo(3)).toString());
   }
}
