/*
 * Unchecked base whose constructors mirror RuntimeException's no-argument, message and
 * message-with-cause forms, so one catch of this type also catches every subclass.
 */
package no.dravivio.common.msg;

/**
 * Base of the framework's unchecked exceptions.
 */
public class AxxRuntimeException extends RuntimeException
{
    static final long serialVersionUID = 1L;

    public AxxRuntimeException()
    {
    }

    public AxxRuntimeException(String msg)
    {
	super(msg);
    }

    public AxxRuntimeException(String msg, Throwable cause)
    {
	super(msg, cause);
    }
}
