package no.dravivio.common.lm;

/**
 * A license taken from the license manager, handed back when it is released.
 */
public interface LicenseHandle
{
}
