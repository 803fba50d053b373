package no.dravivio.common.as;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.swing.SwingUtilities;

/**
 * Thread passing queued runnables on to <code>SwingUtilities.invokeLater</code>.
 * @see ApplicationRunner
 */
public class InvokeLaterProcessor extends Thread {
   /**
    * Capacity 1: invokeLater blocks until the thread has taken the previous runnable.
    */
   private BlockingQueue<Runnable> queue =
   new ArrayBlockingQueue<Runnable>(1);

   public InvokeLaterProcessor(String name) {
      super(name);
   }

   public void invokeLater(Runnable runnable) {
      try {
         queue.put(runnable);
      }
      catch (InterruptedException ex) {
         // The runnable is dropped, and the interrupt status is restored for the caller.
         System.err.println("invokeLater interrupted");
         Thread.currentThread().interrupt();
      }
   }

   @Override
   public void run() {
      Runnable runnable = null;

      do {
         try {
            runnable = queue.take();
            SwingUtilities.invokeLater(runnable);
         }
         catch (InterruptedException ex) {
            // An interrupt while waiting is the only way to stop the loop. The queue rejects null,
            // so no null runnable can end it.
            runnable = null;
         }
      } while (runnable != null);
   }
}
