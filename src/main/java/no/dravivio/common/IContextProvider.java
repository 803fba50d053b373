package no.dravivio.common;

/**
 * Gives the text of a context by its id.
 */
public interface IContextProvider
{
    String getContext(String id);
}
