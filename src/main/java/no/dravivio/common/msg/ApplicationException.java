/*
 * Unchecked subtype of AxxRuntimeException; its constructors pass no message, a message, or a
 * message and a cause up unchanged.
 */
package no.dravivio.common.msg;

public class ApplicationException extends AxxRuntimeException
{
    static final long serialVersionUID = 1L;

    public ApplicationException()
    {
    }

    public ApplicationException(String msg)
    {
	super(msg);
    }

    public ApplicationException(String msg, Throwable cause)
    {
	super(msg, cause);
    }
}
