/*
 * Prints every status report as one line to an optional PrintStream. Progress becomes a percentage
 * line and key/value pairs become 'id: value'. The mode argument is dropped, and without a stream
 * every call does nothing.
 */
package no.dravivio.common;

import java.io.PrintStream;

/** Status feedback class that prints the status to a PrintStream, if one is given.
 *
 **/
public class StatusDrain implements IStatusFeedback {
    
    private PrintStream ps = null;
    
    public StatusDrain() {
    }
    
    public StatusDrain(PrintStream ps) {
        this.ps = ps;
    }
    
    public void setStatusText(String status) {
        if (null != ps) {
            ps.println(status);
        }
    }
    
    public void setStatusText(String status, int mode) {
        this.setStatusText(status);
    }
    
    public void setStatusProgress(int value) {
        this.setStatusText("" + value + "%");
    }

    public void setStatus(Object id, Object statusValue) {
        this.setStatusText(id + ": " + statusValue);
    }
}
