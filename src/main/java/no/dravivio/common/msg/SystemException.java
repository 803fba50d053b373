/*
 * Unchecked AxxRuntimeException subtype; it forwards no message, a message, or a message with a
 * cause unchanged.
 */
package no.dravivio.common.msg;

public class SystemException extends AxxRuntimeException
{
    static final long serialVersionUID = 1L;

    public SystemException()
    {
    }

    public SystemException(String msg)
    {
	super(msg);
    }

    public SystemException(String msg, Throwable cause)
    {
	super(msg, cause);
    }
}
