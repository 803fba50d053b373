/*
 * Runs queued Operations one at a time on a single worker thread and gives each run an increasing
 * id. addOp wakes the worker through a shared lock, and once the queue reaches max it asks the
 * running operation to cancel so that newer work takes over. endThread, which cleanUp also calls,
 * drops pending work and lets the loop finish.
 */
package no.dravivio.common;

import java.util.List;
import java.util.Vector;

import no.dravivio.common.thread.AxxThread;

import org.apache.log4j.Category;

public class OpThread extends AxxThread implements ICleanUp {
    private Category log;
    private Object lock = new Object();
    private volatile boolean running = true;
    private volatile Operation current;

    private int idCounter = 0;
    private List<Operation> queue = new Vector<Operation>();
    int max = 1;

    public OpThread(String name, int max) {

        super(name);
        log = Category.getInstance("Thread." + name);
        this.max = max;
    }

    public void addOp(Operation op) {

        queue.add(op);
        // With max 1, adding B while A runs brings the queue size to 1, so A.cancel() is called;
        // cancel only sets a flag that A must check itself.
        if (queue.size() >= max) {
            cancelCurrent(false);
        }
        synchronized (lock) {
            lock.notify();
        }
    }

    public void endThread() {

        queue.clear();
        cancelCurrent(false);
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void cancelCurrent(boolean wait) {

        Operation op = current;
        if (op != null) {
            op.cancel();
            if (wait) {
                // Polls every 100 ms until the operation's execute(int) has run its callbacks and
                // cleared its running flag.
                while (op.isRunning()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    @Override
    public void safeRun() {
        while (running) {
            try {
                synchronized (lock) {
                    // The check and the wait happen under the same lock that addOp notifies on, so
                    // an operation added before the wait starts is seen in the queue rather than
                    // missed.
                    if (running && queue.size() == 0) {
                        lock.wait();
                    }
                }
            } catch (Exception ex) {
            }
            if (queue.size() > 0) {
                current = (Operation) queue.remove(0);
            }
            if (current != null) {
                try {
                    current.execute(idCounter);
                } catch (Throwable ex) {
                    log.error("Operation " + current.jobId + " failed!", ex);
                }
                // The counter advances even when the operation threw, so each run gets its own id.
                idCounter++;
                current = null;
            }
        }
    }

    public void cleanUp() {

        endThread();
    }

    public List<Operation> getQueue() {

        return queue;
    }
}
