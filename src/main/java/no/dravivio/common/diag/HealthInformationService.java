/*
 * Periodically writes a JVM health report to the debug log, built from the java.lang.management
 * beans. The report covers uptime, thread counts, deadlocks, the busiest and most blocked threads,
 * memory, pools, garbage collectors, class loading, JIT time and processors. init sets the poll
 * interval, stack depth and list length. startup then runs the polling loop on the calling thread
 * until shutdown clears isRunning and notifies lock. Thread contention and CPU time monitoring are
 * kept on while debug logging is enabled and switched off once it is disabled; wasEnabled carries
 * that state from one report to the next.
 */
package no.dravivio.common.diag;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.util.Duration;

/**
 * Server health information service. This implementation will poll server health parameters and write these out to
 * the debug log.
 *
 *
 */
public class HealthInformationService implements BaseService {
    /**
     * Property keys read by init; a key that is absent leaves the matching default in place.
     */
    private final static String PROP_POLL_INTERVAL = "PollInterval";
    private final static String PROP_STACK_SIZE = "StackSize";
    private final static String PROP_RETAIN_THREADS_COUNT = "ThreadListLength";
    private static Logger log = Logger.getLogger();
    /**
     * True after a report ran with debug enabled. It lets monitoring be switched on or off once,
     * at the change of log level, rather than on every report.
     */
    private boolean wasEnabled = false;
    private boolean isRunning = true;
    /**
     * Monitor that the loop waits on between reports, so that shutdown can wake it early.
     */
    private Object lock = new Object();


    private Properties properties;
    /**
     * Milliseconds between reports: 15 * 60 * 1000 = 900000, that is 15 minutes.
     */
    private long interval = 15 * 60 * 1000;
    /**
     * Number of stack frames printed for each thread in appendThreadInfo.
     */
    private int stackSize = 3;
    /**
     * Number of threads shown in each top list of the report.
     */
    private int threadListLength = 5;

    /**
     * One sample per live thread. It is taken once per report, so all four rankings sort the same
     * snapshot.
     */
    private class ThreadUsageInfo {
        public long threadId;
        public ThreadInfo threadInfo;
        public long cpuTime;
        public long userTime;
    }

    public HealthInformationService() {
        // With additivity off, messages from this logger are not also passed to the appenders of
        // its parent log4j loggers.
        log.getLog4jLogger().setAdditivity(false);
        log.info("************************************");
        log.info("HealthInformationService initialized");
        log.info("************************************");

        // Monitoring is switched on here only if debug is enabled at construction; otherwise
        // generateReport switches it on later.
        if (log.isDebugEnabled()) {
            ThreadMXBean tb = ManagementFactory.getThreadMXBean();
            if (tb.isThreadContentionMonitoringSupported()) {
                tb.setThreadContentionMonitoringEnabled(true);
            }
            if (tb.isThreadCpuTimeSupported()) {
                tb.setThreadCpuTimeEnabled(true);
            }
        }
    }

    /**
     * Any Throwable from a report, Errors included, is logged, and the loop carries on to the next
     * wait.
     */
    private void service() {
        while (isRunning) {
            try {
                generateReport();
            }
            catch (Throwable t) {
                log.error(t, t);
            }
            synchronized (lock) {
                try {
                    // An interval of 0 waits until shutdown calls notify. The flag is checked under
                    // the lock, so a shutdown during the report is not lost.
                    if (isRunning) {
                        lock.wait(interval);
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt during the wait ends the loop after the current pass.
                    isRunning = false;
                }
            }
        }
    }


    private void generateReport() {
        // Builds the whole report only when debug logging is on. Otherwise the else branch
        // switches monitoring off if it had been switched on.
        if (log.isDebugEnabled()) {
            StringBuffer out = new StringBuffer("System checkpoint report:");

            RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
            out.append("\nVM uptime is:.................." + Duration.asString(rb.getUptime()));

            ThreadMXBean tb = ManagementFactory.getThreadMXBean();
            out.append("\nCurrent thread count:.........." + tb.getThreadCount());
            out.append("\nPeak thread count:............." + tb.getPeakThreadCount());
            out.append("\nDaemon thread count:..........." + tb.getDaemonThreadCount());
            out.append("\nTotal threads started:........." + tb.getTotalStartedThreadCount());

            // The bean returns null, not an empty array, when no thread is deadlocked.
            long[] deadlocks = tb.findMonitorDeadlockedThreads();
            if (deadlocks != null) {
                out.append("\nDeadlocked threads:............" + deadlocks.length);
                appendThreadInfo(deadlocks, out, tb, stackSize);
            }
            else {
                out.append("\nDeadlocked threads:............none detected");
            }


            long[] ct = tb.getAllThreadIds();
            ArrayList<ThreadUsageInfo> currentThreads = new ArrayList<ThreadUsageInfo>();
            for (int i = 0; i < ct.length; i++) {
                ThreadUsageInfo tui = new ThreadUsageInfo();
                tui.threadId = ct[i];
                // Returns -1 when CPU time measurement is disabled or the thread has ended.
                tui.cpuTime = tb.getThreadCpuTime(ct[i]);
                tui.userTime = tb.getThreadUserTime(ct[i]);
                tui.threadInfo = tb.getThreadInfo(ct[i]);
                // getThreadInfo returns null for a thread that died after getAllThreadIds was
                // read; such threads are left out.
                if (tui.threadInfo != null) {
                    currentThreads.add(tui);
                }
            }

            // Order by cpu time now
            Collections.sort(currentThreads, new Comparator<ThreadUsageInfo>() {
                public int compare(ThreadUsageInfo o1, ThreadUsageInfo o2) {
                    // Orders threads by CPU time, highest first. It compares instead of
                    // subtracting, so large values cannot overflow. Example: threads with 5 and 9
                    // ns are ordered 9, then 5.
                    return o2.cpuTime > o1.cpuTime ? 1 : o2.cpuTime == o1.cpuTime ? 0 : -1;
                }
            });
            out.append("\n\nTop CPU intensive threads:.....");
            // Every list shows the same count. Example: with 40 threads and the default of 5 it
            // shows 5; with 3 threads it shows 3; a negative threadListLength skips every list.
            int toRetain = Math.min(currentThreads.size(), threadListLength);
            for (int i = 0; i < toRetain; i++) {
                ThreadUsageInfo tui = currentThreads.get(i);
                // Thread times are in nanoseconds, so dividing by 1,000,000 gives milliseconds.
                // Example: 2,500,000,000 ns becomes 2500 ms.
                out.append("\n\tThread CPU time:..........." + Duration.asString(tui.cpuTime / 1000000));
                out.append("\n\tThread user time:.........." + Duration.asString(tui.userTime / 1000000));
                appendThreadInfo(new long[]{tui.threadId}, out, tb, stackSize);
            }


            // Order by time now
            Collections.sort(currentThreads, new Comparator<ThreadUsageInfo>() {
                public int compare(ThreadUsageInfo o1, ThreadUsageInfo o2) {
                    // CPU and user time are summed as BigInteger, so adding two large longs cannot
                    // overflow. Taking b from o2 and c from o1 sorts highest first. Example: sums
                    // of 300 for o1 and 500 for o2 make the comparison positive, so o2 comes
                    // first.
                    BigInteger b1 = new BigInteger("" + o2.cpuTime);
                    BigInteger b2 = new BigInteger("" + o2.userTime);
                    BigInteger b = b1.add(b2);
                    BigInteger c1 = new BigInteger("" + o1.cpuTime);
                    BigInteger c2 = new BigInteger("" + o1.userTime);
                    BigInteger c = c1.add(c2);

                    return b.compareTo(c);
                }
            });

            out.append("\n\nTop time intensive threads:....");
            for (int i = 0; i < toRetain; i++) {
                ThreadUsageInfo tui = currentThreads.get(i);
                out.append("\n\tThread CPU time:..........." + Duration.asString(tui.cpuTime / 1000000));
                out.append("\n\tThread user time:.........." + Duration.asString(tui.userTime / 1000000));
                appendThreadInfo(new long[]{tui.threadId}, out, tb, stackSize);
            }

            // Order by blockedCount now
            Collections.sort(currentThreads, new Comparator<ThreadUsageInfo>() {
                public int compare(ThreadUsageInfo o1, ThreadUsageInfo o2) {
                    // Orders by how often each thread has blocked on entering a monitor, most
                    // first.
                    return o2.threadInfo.getBlockedCount() > o1.threadInfo.getBlockedCount() ? 1 : o2.threadInfo.getBlockedCount() == o1.threadInfo.getBlockedCount() ? 0 : -1;
                }
            });
            // The list is printed only while contention monitoring is on; blocked counts are
            // always available, but blocked times are not.
            if (tb.isThreadContentionMonitoringSupported() && tb.isThreadContentionMonitoringEnabled()) {
                out.append("\n\nTop contended threads by number of times blocked:..");
                for (int i = 0; i < toRetain; i++) {
                    ThreadUsageInfo tui = currentThreads.get(i);
                    out.append("\n\tThread CPU time:..........." + Duration.asString(tui.cpuTime / 1000000));
                    out.append("\n\tThread user time:.........." + Duration.asString(tui.userTime / 1000000));
                    appendThreadInfo(new long[]{tui.threadId}, out, tb, stackSize);
                }
            }
            else if (tb.isThreadContentionMonitoringSupported() && !wasEnabled) {
                // On the first report after debug is turned on, contention monitoring is switched
                // on here, so the next report can include both contention lists.
                tb.setThreadContentionMonitoringEnabled(true);
            }

            // Order by blockedTime now
            Collections.sort(currentThreads, new Comparator<ThreadUsageInfo>() {
                public int compare(ThreadUsageInfo o1, ThreadUsageInfo o2) {
                    // Blocked time is -1 while contention monitoring is off. The sort still runs,
                    // but the list is printed only when monitoring is on.
                    return o2.threadInfo.getBlockedTime() > o1.threadInfo.getBlockedTime() ? 1 : o2.threadInfo.getBlockedTime() == o1.threadInfo.getBlockedTime() ? 0 : -1;
                }
            });
            if (tb.isThreadContentionMonitoringSupported() && tb.isThreadContentionMonitoringEnabled()) {
                out.append("\n\nTop contended threads by time spent being blocked:.");
                for (int i = 0; i < toRetain; i++) {
                    ThreadUsageInfo tui = currentThreads.get(i);
                    out.append("\n\tThread CPU time:..........." + Duration.asString(tui.cpuTime / 1000000));
                    out.append("\n\tThread user time:.........." + Duration.asString(tui.userTime / 1000000));
                    appendThreadInfo(new long[]{tui.threadId}, out, tb, stackSize);
                }
            }

            // Memory:
            MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
            // Uses MemoryUsage's own text form, which gives init, used, committed and max in one
            // line.
            out.append("\n\nHeap:.........................." + memoryMXBean.getHeapMemoryUsage());
            out.append("\nNon-heap:......................" + memoryMXBean.getNonHeapMemoryUsage());
            out.append("\nObjects pending finalization:.." + memoryMXBean.getObjectPendingFinalizationCount());

            // Memory pool:
            out.append("\n");
            List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
            Iterator<MemoryPoolMXBean> iter = memoryPoolMXBeans.iterator();
            while (iter.hasNext()) {
                MemoryPoolMXBean element = iter.next();
                out.append("\nMemory pool " + element.getName());
                out.append("\n\tInit size:..................." + element.getUsage().getInit());
                out.append("\n\tUsed size:..................." + element.getUsage().getUsed());
                // Max is -1 when the pool has no defined maximum.
                out.append("\n\tMax size:...................." + element.getUsage().getMax());
                out.append("\n\tCommitted size:.............." + element.getUsage().getCommitted());
                out.append("\n");
            }

            // Garbage collector:
            out.append("\n");
            List<GarbageCollectorMXBean> gcb = ManagementFactory.getGarbageCollectorMXBeans();
            Iterator<GarbageCollectorMXBean> it = gcb.iterator();
            while (it.hasNext()) {
                GarbageCollectorMXBean element = it.next();
                out.append("\nGarbage collector " + element.getName() + " for memory pools " + Arrays.toString(element.getMemoryPoolNames()));
                // Count and time are cumulative since the VM started; the time is in milliseconds.
                out.append("\n\tTimes run:..................." + element.getCollectionCount());
                out.append("\n\tTime spent:.................." + Duration.asString(element.getCollectionTime()));
                // TODO: Add difference information
            }

            // Class loading information
            ClassLoadingMXBean clb = ManagementFactory.getClassLoadingMXBean();
            out.append("\n\nClasses currently loaded..............." + clb.getLoadedClassCount());
            out.append("\nClasses loaded since vm start:........." + clb.getTotalLoadedClassCount());
            out.append("\nClasses unloaded:......................" + clb.getUnloadedClassCount());

            // JIT Compiling info
            CompilationMXBean cb = ManagementFactory.getCompilationMXBean();
            // Some VMs cannot measure compilation time, and the line is left out on those.
            if (cb.isCompilationTimeMonitoringSupported()) {
                out.append("\nTime spent JIT compiling:.............." + Duration.asString(cb.getTotalCompilationTime()));
            }

            // System information
            OperatingSystemMXBean osb = ManagementFactory.getOperatingSystemMXBean();
            out.append("\nProcessors currently available to vm:.." + osb.getAvailableProcessors());


            out.append("\n.\n.");

            // The report is logged in a single debug call, so it appears as one log entry.
            log.debug(out.toString());

            if (tb.isThreadCpuTimeSupported() && !wasEnabled) {
                // CPU times for this report were sampled before this point. Switching measurement
                // on here gives later reports real values when debug was turned on after
                // construction.
                tb.setThreadCpuTimeEnabled(true);
            }

            wasEnabled = true;
        }
        else {
            // Runs only on the first report after debug is turned off. It logs the change once and
            // switches off whichever monitoring the VM supports.
            if (wasEnabled) {
                log.info("Turning off thread contention monitoring and cpu time monitoring");
                ThreadMXBean tb = ManagementFactory.getThreadMXBean();
                if (tb.isThreadContentionMonitoringSupported()) {
                    tb.setThreadContentionMonitoringEnabled(false);
                }
                if (tb.isThreadCpuTimeSupported()) {
                    tb.setThreadCpuTimeEnabled(false);
                }

            }
            wasEnabled = false;
        }
    }

    private void appendThreadInfo(long[] threadIds, StringBuffer out, ThreadMXBean tb, int stackTraceDepth) {
        for (int i = 0; i < threadIds.length; i++) {
            // Fetches the thread info again with the requested stack depth; the sampled threadInfo
            // is not reused. A depth of 0 prints no frames.
            ThreadInfo ti = tb.getThreadInfo(threadIds[i], stackTraceDepth);
            if (ti != null) {
                out.append("\n\tThread name and ID:........" + ti.getThreadName() + " (" + threadIds[i] + ")");
                out.append("\n\tThread state:.............." + ti.getThreadState().toString());
                out.append("\n\tLock:......................Name=" + ti.getLockName());
                // The owner id is -1, and the name and owner name are null, when the thread is not
                // waiting on a lock.
                out.append(" OwnerID=" + ti.getLockOwnerId());
                out.append(" OwnerName=" + ti.getLockOwnerName());
                // Blocked time is -1 while contention monitoring is off.
                out.append("\n\tThread blocked:............" + ti.getBlockedCount() + " times / " + Duration.asString(ti.getBlockedTime()));
                out.append("\n\tThread waited:............." + ti.getWaitedCount() + " times / " + Duration.asString(ti.getWaitedTime()));
                StackTraceElement[] ste = ti.getStackTrace();
                if (ste.length > 0) {
                    for (int j = 0; j < ste.length; j++) {
                        out.append("\n\t\t" + ste[j]);
                    }
                }
                out.append("\n\t- - - - - -");
            }
            else {
                // A null result means the thread ended between sampling and this call.
                out.append("\n\tThread name and ID:........(" + threadIds[i] + ") (Thread has died.)");
            }
        }

    }

    public void init(Properties properties) {
        // Each of the three settings is optional and parsed on its own, so one bad value does not
        // stop the others from being read.
        this.properties = properties;

        // A value that does not parse, or is negative, is logged and the previous value is kept.
        String pollInterval = properties.getProperty(PROP_POLL_INTERVAL);
        if (pollInterval != null) {
            try {
                long l = Long.parseLong(pollInterval);
                if (l < 0) {
                    throw new NumberFormatException(pollInterval);
                }
                interval = l;
            }
            catch (Exception e) {
                log.info("Config error, " + PROP_POLL_INTERVAL + " property was not understood. Defaulting to " + interval);
            }
        }

        // Shares its name with the field, which is why the field is written as this.stackSize.
        String stackSize = properties.getProperty(PROP_STACK_SIZE);
        if (stackSize != null) {
            try {
                int l = Integer.parseInt(stackSize);
                if (l < 0) {
                    throw new NumberFormatException(stackSize);
                }
                this.stackSize = l;
            }
            catch (Exception e) {
                log.info("Config error, " + PROP_STACK_SIZE + " property was not understood. Defaulting to " + this.stackSize);
            }
        }

        String toRetain = properties.getProperty(PROP_RETAIN_THREADS_COUNT);
        if (toRetain != null) {
            try {
                int l = Integer.parseInt(toRetain);
                // Unlike the other two settings, a negative number is accepted here; it makes
                // every top list in the report empty.
                this.threadListLength = l;
            }
            catch (Exception e) {
                log.info("Config error, " + PROP_RETAIN_THREADS_COUNT + " property was not understood. Defaulting to " + threadListLength);
            }
        }
    }

    public boolean isReady() {
        // Always reports ready; nothing in this class has to finish before the service can be
        // used.
        return true;
    }

    /**
     * The waiting loop wakes, or does not wait, and exits instead of sleeping for the rest of the
     * interval.
     */
    public void shutdown() {
        isRunning = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    public void startup() {
        // Runs the polling loop on the calling thread and returns only after shutdown or an
        // interrupt ends the loop.
        service();
    }
}
