/*
 * Checked exception that carries only a message, so callers must declare it or catch it.
 */
package no.dravivio.common.lm;

public class LicenseManagementException extends Exception
{
    static final long serialVersionUID = 1L;

    public LicenseManagementException(String msg)
    {
        super(msg);
    }
}
