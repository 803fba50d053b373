package no.dravivio.common.lm;

import java.io.File;
import java.util.List;

/**
 * Manager for licenses keyed by feature name. Each successful acquireLicense must be paired with
 * one releaseLicense on the returned handle, on error paths too.
 */
public interface ILM {

    // Categories
    public final static String CAT_LICENSE_MANAGEMENT = "common.lm.LicenseManagement";

    /**
     * Status codes. The values are not in declaration order (NO_LICENSE is 0, LICENSE_OK is 1), so
     * compare against the constants rather than by order or range.
     */
    public final static int LICENSE_OK       = 1;
    public final static int NO_LICENSE       = 0;
    public final static int LICENSE_AVAILABLE= 2;
    public final static int NO_LICENSE_FREE  = 3;

    /**
     * Acquire a license.
     *
     * @param feature the logical feature calling
     * @return a license handle. The licenses handle MUST ALWAYS be released
     * @throws no.dravivio.common.lm.LicensingException if there is no license
     */
    public LicenseHandle acquireLicense( String feature )
            throws LicensingException;

    /**
     * Release a license.
     *
     * @param handle
     * @throws LicenseManagementException
     */
    public void releaseLicense( LicenseHandle handle )
            throws LicenseManagementException;

    /**
     * Returns true is a license exists.
     *
     * @param feature
     * @return true is there a valid license existing for the specified feature
     * @throws LicenseManagementException
     */
    public boolean isLicensed( String feature )
            throws LicenseManagementException;

    /**
     * List all installed licenses.
     *
     * @return
     */
    public List<License> listLicenses()
       throws LicenseManagementException;

    /**
     * Install licenses.
     *
     * @param file
     * @return true if successfully
     * @throws no.dravivio.common.lm.LicenseManagementException
     */
    public boolean addLicenses( File file )
            throws LicenseManagementException;

    /**
     * Add licenses to the install file.
     * @param data
     * @return
     * @throws no.dravivio.common.lm.LicenseManagementException
     */
    public boolean addLicenses( byte[] data )
       throws LicenseManagementException;

    /**
     * Remove a license.
     *
     * @param feature
     * @throws LicenseManagementException
     */
    public void removeLicense( String feature )
            throws LicenseManagementException;

    /**
     * Add a listener.
     *
     * @param o
     * @throws LicenseManagementException
     */
    public void addLicenseListener( LicenseListener o )
            throws LicenseManagementException;

    /**
     * Remove a listener.
     *
     * @param o
     * @throws LicenseManagementException
     */
    public void removeLicenseListener( LicenseListener o )
            throws LicenseManagementException;

}
