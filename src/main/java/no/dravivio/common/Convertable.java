package no.dravivio.common;

/**
 * A value that can make another value of its own type.
 */
public interface Convertable
{
    /**
     * @return a value of this type made from a Number or a String, else null
     */
    Object createValue(Object o);
}
