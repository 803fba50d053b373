package no.dravivio.common;

/**
 * Reports the status and progress of a process.
 */
public interface IStatusFeedback
{
    int INDETERMINATE = -2;
    int MODE_NORMAL = 0;
    int MODE_LOCKED = 1;
    int MODE_UNLOCKED = 2;
    int MODE_TEMPORARY = 3;

    void setStatusText(String status);

    void setStatusText(String status, int mode);

    void setStatusProgress(int value);

    void setStatus(Object id, Object statusValue);
}
