package no.dravivio.common;

import java.io.PrintStream;

import org.apache.log4j.Category;

/** A status feedback sink that throws all the output to a PrintStream (or log4j if no PrintStream has been defined).
 *
 **/
public class StatusFeedbackSink implements IStatusFeedback{
    private static Category cat = Category.getInstance("dravivio.common.StatusFeedbackSink");

private PrintStream os;

    public StatusFeedbackSink(PrintStream outStream) {
        this.os = outStream;
    }

    /**
     * The newline goes before each message, so the final line written stays unterminated.
     */
    private void _out(String s) {
        if (null != this.os) {
            this.os.print("\n[fbSink] " + s);
        } else {
            // Without a stream, the output goes to log4j at INFO level.
            cat.info(s);
        }
    }

    /** Generic function to report the status as a key/value pair.
     * @param id The key.
     * @param statusValue The value.
     **/
    public void setStatus(Object id, Object statusValue) {
        this._out("id: " + id  + ", statusValue: " + statusValue);
    }

    /** Reports the progress as a percentage (0-100), for objects that observe this.
     * @param value The value for the progress bar.
     **/
    public void setStatusProgress(int value) {
        this._out("progress: " + value + "%(?)");
    }

    /** Reports the current status with a text and mode (for determinate or indeterminate mode for progress bars).
     * @param status The text describing the status.
     * @param mode The mode for progress bars.
     **/
    public void setStatusText(String status, int mode) {
        // Any mode not listed below prints as "(?)".
        String modeString = "(?)";
        switch(mode) {
            case INDETERMINATE: modeString = "INDETERMINATE";
                                                break;
            case MODE_NORMAL: modeString = "MODE_NORMAL";
                                              break;
            case MODE_LOCKED: modeString = "MODE_LOCKED";
                                              break;
            case MODE_UNLOCKED: modeString = "MODE_UNLOCKED";
                                              break;
            case MODE_TEMPORARY: modeString = "MODE_TEMPORARY";
                                              break;
        }
        this._out("" + status + ": " + modeString);
    }

    /** Reports the current status with a text.
     * @param status The text describing the status.
     **/
    public void setStatusText(String status) {
        this._out("Status: " + status);
    }
}
