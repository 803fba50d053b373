package no.dravivio.common.lm;

/**
 * Is told of changes of the licenses.
 */
public interface LicenseListener
{
}
