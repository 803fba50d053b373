package no.dravivio.common;

/**
 * Receives a result or a message.
 */
public interface ICallback
{
    void call(Object o);
}
