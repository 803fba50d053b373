package no.dravivio.common.as;

/**
 * Shows the status of the application: 1 initialising, 2 ready, 4 shutting down.
 */
public interface ApplicationStatus {

   void setStatus(int status);
}
