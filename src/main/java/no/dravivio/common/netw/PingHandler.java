/*
 * Runs device tasks on one shared daemon timer and passes the reports they produce through a queue
 * to a single dispatcher thread. addReport may be called from any thread: it appends under
 * reportLock and wakes the dispatcher. The dispatcher takes the whole queue as one batch and calls
 * each report's device outside the lock, so handling a report never blocks producers. The
 * dispatcher starts with the first addDevice.
 */
package no.dravivio.common.netw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import no.dravivio.common.ICleanUp;

import org.apache.log4j.Category;

public abstract class PingHandler implements Runnable, ICleanUp {

   protected Category cat = Category.getInstance("common.netw.PingHandler");

   /**
    * Timer for scheduling PingDevices
    */
   protected Timer pingDeviceTimer = new Timer(true);

   /**
    * Queue for received PingReports, guarded by reportLock
    */
   protected List queue = new ArrayList();

   protected Thread reportDispatcher;
   protected boolean dispatcherRunning = false;
   protected Object reportLock = new Object();

   public void addReport(PingReport report) {
      synchronized (reportLock) {
         queue.add(report);
         reportLock.notify();
      }
   }

   public synchronized void addDevice(PingDevice pinger) {
      long period = pinger.getInterval();
      long delay = 0;
      // The handler is attached before scheduling because, with zero delay, the device can run at
      // once.
      pinger.setPingHandler(this);
      if (reportDispatcher == null) {
         reportDispatcher = new Thread(this, "PingReportDispatcher");
         reportDispatcher.setDaemon(true);
         reportDispatcher.start();
      }
      pingDeviceTimer.schedule(pinger, delay, period);
   }

   public synchronized void removeDevice(PingDevice pingDevice) {
      // Cancelling the TimerTask stops its future runs; reports already queued are still
      // dispatched.
      pingDevice.cancel();
   }

   public void run() {
      Collection tmp = new ArrayList();
      dispatcherRunning = true;
      while (dispatcherRunning) {
         synchronized (reportLock) {
            tmp.clear();
            // A wake-up that finds the queue empty leaves tmp empty, and the loop simply goes
            // round again.
            if (queue.isEmpty()) {
               try {
                  reportLock.wait();
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }
            tmp.addAll(queue);
            queue.clear();
         }
         if (!tmp.isEmpty()) {
            Iterator reports = tmp.iterator();
            while (reports.hasNext()) {
               PingReport report = (PingReport) reports.next();
               try {
                  PingDevice pinger = report.getPingDevice();
                  pinger.handlePingReport(report);
               } catch (Throwable t) {
                  cat.error("Throwable caught during PingReport processing", t);
               }
            }
         }
      }
   }

}
