/*
 * Checked exception with only a message, a separate type from LicenseManagementException so each
 * can be caught apart.
 */
package no.dravivio.common.lm;

public class LicensingException extends Exception
{
    static final long serialVersionUID = 1L;

    public LicensingException(String msg)
    {
        super(msg);
    }
}
