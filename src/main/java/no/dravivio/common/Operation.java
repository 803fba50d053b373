/*
 * Base class for a unit of work that OpThread runs: execute(int) stores the job id, resets the
 * flags, runs the subclass's execute() and passes the result to each registered ICallback in the
 * order they were added.
 */
package no.dravivio.common;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class Operation implements ICleanUp {

    public static final Boolean SUCCESS = new Boolean(true);
    public static final Boolean ERROR = new Boolean(false);

    int jobId;
    /**
     * cancel only sets this flag; a subclass stops early only if its execute() checks isCancelled.
     */
    boolean cancelled = false;
    boolean running = true;
    ArrayList resultCallbacks;

    public void addCallback(ICallback cb) {

        if (resultCallbacks == null) {
            resultCallbacks = new ArrayList();
        }
        resultCallbacks.add(cb);
    }

    public void removeCallback(ICallback cb) {

        if (resultCallbacks != null) {
            resultCallbacks.remove(cb);
        }
    }

    public void removeAllCallbacks() {

        resultCallbacks = null;
    }

    public Object execute(int id) {

        jobId = id;
        cancelled = false;
        running = true;
        Object res = execute();
        if (resultCallbacks != null) {
            for (Iterator i = resultCallbacks.iterator(); i.hasNext();) {
                ICallback cb = (ICallback) i.next();
                cb.call(res);
            }
        }
        // Cleared only after every callback has returned, so cancelCurrent(true) also waits for
        // the callbacks to finish.
        running = false;
        return res;
    }

    public void cancel() {

        cancelled = true;
    }

    public boolean isCancelled() {

        return cancelled;
    }

    public boolean isRunning() {
        return running;
    }

    public void cleanUp() {

        removeAllCallbacks();
    }

    public abstract Object execute();

}
