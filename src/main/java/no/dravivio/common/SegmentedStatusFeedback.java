package no.dravivio.common;

/** A status feedback that segments the progress as a sub-range of another feedback gadget.
 *
 **/
public class SegmentedStatusFeedback implements IStatusFeedback {

    private IStatusFeedback parent;
    private int startPercent;
    private int totalOfParent;

    /**
     * Maps child progress 0-100 onto the parent range startPercent to startPercent +
     * totalOfParent.
     */
    public SegmentedStatusFeedback(IStatusFeedback parent, int startPercent, int totalOfParent) {
        this.parent = parent;
        this.startPercent = startPercent;
        this.totalOfParent = totalOfParent;
    }

    /** Reports the current status with a text.
     **/
    public void setStatusText(String status) {
        this.parent.setStatusText(status);
    }

    /** Reports the current status with a text and mode (for determinate or indeterminate mode for progress bars).
     * @param status The text describing the status.
     * @param mode The mode for progress bars.
     **/
    public void setStatusText(String status, int mode) {
        this.parent.setStatusText(status, mode);
    }

    /** Reports the progress as a percentage (0-100), for objects that observe this.
     * @param value The value for the whole process.
     **/
    public void setStatusProgress(int value) {
        int realValue = this.startPercent;
        // Zero or negative progress reports exactly startPercent. Example: start 40, total 20,
        // value 50 gives 40 + round(20 * 0.5) = 50. Values above 100 are not clamped.
        if (0 < value) {
            double frac = value / 100.0;
            realValue += (int) Math.round(this.totalOfParent * frac);
        }
        this.parent.setStatusProgress(realValue);
    }

    /** Generic function to report the status as a key/value pair.
     * @param id The key.
     * @param statusValue The value.
     **/
    public void setStatus(Object id, Object statusValue) {
        this.parent.setStatus(id, statusValue);
    }
}
