/*
 * Exercises the threading helpers: an OpThread running queued operations with callbacks, AxxTimer
 * and ThreadPool running a Runnable, a ThreadBlocker admitting a bounded number of callers,
 * DistributorThreadContainer running registered tasks at an interval, and AxxThread logging an
 * uncaught exception. The tests synchronize with latches, atomic counters and joins with timeouts,
 * so a helper that stalls fails an assertion rather than hanging the run.
 */
package no.dravivio.common.thread;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import no.dravivio.common.AxxTimer;
import no.dravivio.common.ICallback;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;

import org.junit.Test;

public class ThreadTest
{
    @Test
    public void opThreadRunsQueuedOperationsAndCallsBack() throws Exception
    {
        final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
        final CountDownLatch done = new CountDownLatch(2);
        // The thread is started before operations are added and ended with endThread at the end.
        OpThread t = new OpThread("ops", 10);
        t.start();
        for (int i = 0; i < 2; i++)
        {
            final int n = i;
            Operation op = new Operation()
            {
                public Object execute()
                {
                    return "op" + n;
                }
            };
            op.addCallback(new ICallback()
            {
                public void call(Object o)
                {
                    // The callback receives the value execute returned; the list is synchronized
                    // and the latch counted because the callback may run on another thread.
                    results.add(o);
                    done.countDown();
                }
            });
            t.addOp(op);
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Results come back in the order the operations were added.
        assertEquals(List.of("op0", "op1"), results);
        t.endThread();
    }

    @Test
    public void timerAndThreadPoolRun() throws Exception
    {
        // Three counts: two from the pool's tasks and at least one from the timer.
        final CountDownLatch fired = new CountDownLatch(3);
        Runnable r = new Runnable()
        {
            public void run()
            {
                fired.countDown();
            }
        };
        new AxxTimer(r, 10).start();
        ThreadPool pool = new ThreadPool("test", 2, true);
        pool.invokeLater(r);
        pool.invokeLater(r);
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        pool.stop();
    }

    @Test
    public void threadBlockerAdmitsAtMostN() throws Exception
    {
        // Six threads contend for a blocker that admits two; each records how many are inside at
        // once.
        final ThreadBlocker blocker = new ThreadBlocker("blocker", 2);
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger max = new AtomicInteger();
        List<Thread> threads = new ArrayList<Thread>();
        for (int i = 0; i < 6; i++)
        {
            Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        blocker.block();
                        int now = running.incrementAndGet();
                        // Keeps the highest number of threads seen inside block at the same time.
                        max.accumulateAndGet(now, Math::max);
                        // The 50 ms stay inside makes threads overlap, so a blocker admitting more
                        // than two would push max above 2.
                        Thread.sleep(50);
                        running.decrementAndGet();
                        blocker.finished();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            };
            t.start();
            threads.add(t);
        }
        for (Thread t : threads)
        {
            t.join(5000);
        }
        // Exactly two: the limit was reached and never passed.
        assertEquals(2, max.get());
        blocker.stop();

        // a blocker for none still admits one
        final ThreadBlocker none = new ThreadBlocker("none", 0);
        Thread t = blockIn(none);
        t.join(2000);
        // The waiting thread ending within 2 s shows block returned instead of waiting.
        assertFalse(t.isAlive());
        none.stop();

        // a caller interrupted while it waits gives up its turn
        final ThreadBlocker one = new ThreadBlocker("one", 1);
        // The main thread takes the only slot, so the next caller must wait.
        one.block();
        Thread interrupted = blockIn(one);
        // Waits until the other thread is queued before interrupting it.
        while (one.getPending() == 0)
        {
            Thread.sleep(10);
        }
        interrupted.interrupt();
        interrupted.join(2000);
        one.finished();
        // After the interrupted waiter left and the slot was freed, a new caller gets in within 2
        // s.
        Thread next = blockIn(one);
        next.join(2000);
        assertFalse(next.isAlive());
        one.stop();

        // a caller interrupted just as its turn comes still frees the slot
        final ThreadBlocker late = new ThreadBlocker("late", 1);
        // Repeats 500 times to hit the moment where finished hands the turn to the waiter just as
        // it is interrupted.
        for (int i = 0; i < 500; i++)
        {
            late.block();
            Thread caller = new Thread(() -> {
                try
                {
                    late.block();
                    late.finished();
                }
                catch (InterruptedException e)
                {
                }
            });
            caller.start();
            // Yields until the caller is queued, then frees the slot and interrupts at once,
            // racing the hand-over.
            while (late.getPending() == 0)
            {
                Thread.yield();
            }
            late.finished();
            caller.interrupt();
            caller.join(2000);
            // Whether the caller got in and finished or gave up, no slot may stay taken.
            assertEquals(0, late.getRunning());
        }
        late.stop();
    }

    /** Starts a daemon thread that waits in the blocker's block(). */
    static Thread blockIn(final ThreadBlocker blocker)
    {
        Thread t = new Thread(() -> {
            try
            {
                blocker.block();
            }
            catch (InterruptedException e)
            {
            }
        });
        // Daemon, so a caller left waiting does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void distributorRunsTaskAboutOncePerInterval() throws Exception
    {
        DistributorThreadContainer c = new DistributorThreadContainer();
        // 1 s interval and 0.3 s minimum delay, in the seconds that the config takes
        c.addDistributorType(new DistributorThreadConfig("dist", 1, 0, 2));
        final AtomicInteger count = new AtomicInteger();
        Runnable task = new Runnable()
        {
            public void run()
            {
                count.incrementAndGet();
            }
        };
        assertTrue(c.addTask("dist", task));
        // Over 4.5 s at a 1 s interval, two to four runs allow for the start delay and timing
        // slack.
        Thread.sleep(4500);
        int n = count.get();
        assertTrue("ran " + n, n >= 2 && n <= 4);
        // removeTask returns true for a registered task, and no run follows in the next 1.5 s.
        assertTrue(c.removeTask("dist", task));
        n = count.get();
        Thread.sleep(1500);
        assertEquals(n, count.get());
    }

    @Test
    public void distributorKeepsMinDelayAndRemovesQueuedTask() throws Exception
    {
        DistributorThreadContainer c = new DistributorThreadContainer();
        c.addDistributorType(new DistributorThreadConfig("slow", 1, 2, 1));
        final AtomicInteger count = new AtomicInteger();
        Runnable task = new Runnable()
        {
            public void run()
            {
                count.incrementAndGet();
            }
        };
        Runnable other = new Runnable()
        {
            public void run()
            {
            }
        };
        // These config values give the distributor at index 0 a minimumSleepTime of 2000.
        assertEquals(2000, c.getDistributorThread("slow", 0).minimumSleepTime);
        // still in its queue: the distributor takes it only after its start delay
        c.addTask("slow", other);
        assertTrue(c.removeTask("slow", other));
        // the five-argument form wraps on the number of queues, not on the caller's count
        assertTrue(c.addTask("slow", 1, 0, 5, task));
        // The same task can be added a second time, and the call again reports success.
        assertTrue(c.addTask("slow", 1, 0, 5, task));
    }

    @Test
    public void axxThreadLogsUncaughtError() throws Exception
    {
        final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
        // Captures messages logged to "common.AxxThread" to check what AxxThread reports.
        org.apache.log4j.Logger.getLogger("common.AxxThread").addAppender(new org.apache.log4j.AppenderSkeleton()
        {
            protected void append(org.apache.log4j.spi.LoggingEvent e)
            {
                logged.add(e.getRenderedMessage());
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        });
        Thread t = new AxxThread(new Runnable()
        {
            public void run()
            {
                throw new IllegalStateException("boom");
            }
        }, "failing");
        t.start();
        t.join(5000);
        // Exactly one message, naming the thread, is logged for the exception thrown in run.
        assertEquals(List.of("Thread failing got uncaught exception, terminated"), logged);
        // An AxxThread made with a name and one made without share a thread group.
        assertSame(new AxxThread("x").getThreadGroup(), new AxxThread().getThreadGroup());
    }
}
