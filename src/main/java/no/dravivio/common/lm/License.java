package no.dravivio.common.lm;

/**
 * A license with a live usage counter. incActive fails once the maximum is reached or the license
 * has expired, and each successful incActive must be balanced by one decActive on release.
 */
public interface License extends LicenseInfo
{

    final static String CAT_LICENSING = "common.lm.Licensing";

    /**
     * Returns true if the license has expired.
     * @return true if the license has expired. false if it is valid (valid now or valid in the future).
     */
    public boolean isExpired();

    /**
     * Increment the actice license counter. Called when a license is taken. An 
     * exception is thrown if the license cannot be incremented, i.e. if the max-counter
     * has been reached.
     * 
     * @throws LicensingException if the license has expired or if the max-limit is reached
     */
    public void incActive() throws LicensingException;

    /**
     * Decrement the actice license counter. Called when a license is released
     */
    public void decActive();

    /**
     * Verifies the node lock of the license.
     *
     * @return true if verified, or false if not valid for this node (or if the
     * license is not node locked)
     */
    public boolean verifyNodeLock();

    /**
     * Returns a normalized string description.
     *
     * @return
     */
    public String toString();
}
