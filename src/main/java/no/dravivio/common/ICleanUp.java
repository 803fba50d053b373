package no.dravivio.common;

/**
 * An object that releases its resources when the application shuts down.
 */
public interface ICleanUp
{
    void cleanUp();
}
