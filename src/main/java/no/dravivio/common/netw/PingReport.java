package no.dravivio.common.netw;

/**
 * The result of one run of a PingDevice, handed back to it by the PingHandler's dispatcher.
 */
public class PingReport {

   private PingDevice pingDevice;

   public PingReport(PingDevice pingDevice) {
      this.pingDevice = pingDevice;
   }

   public PingDevice getPingDevice() {
      return pingDevice;
   }
}
