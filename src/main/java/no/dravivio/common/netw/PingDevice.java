/*
 * Abstract periodic task for one monitored device. A PingHandler schedules it on a timer at
 * getInterval() and passes each PingReport back to the same device through handlePingReport.
 * Subclasses hold the host, address, retry count and timeout.
 */
package no.dravivio.common.netw;

import java.util.TimerTask;

/**
 * Class for monitoring connection to device.
 */
public abstract class PingDevice extends TimerTask {

   public abstract void setConfig(String host, String address, int retries,
         long timeout);

   public abstract boolean isConnected();

   public abstract long getInterval();

   public abstract void setInterval(long interval);

   public abstract PingHandler getPingHandler();

   public abstract void setPingHandler(PingHandler mPingHandler);

   public abstract void handlePingReport(PingReport report);

   public abstract int getRetries();

   public abstract void setRetries(int numRetries);

   public abstract long getTimeout();

   public abstract void setTimeout(long timeoutTime);

}
