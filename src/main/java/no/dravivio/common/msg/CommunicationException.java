/*
 * Unchecked subtype of AxxRuntimeException; like its siblings, it only passes an optional message
 * and cause to its superclass.
 */
package no.dravivio.common.msg;

public class CommunicationException extends AxxRuntimeException
{
    static final long serialVersionUID = 1L;

    public CommunicationException()
    {
    }

    public CommunicationException(String msg)
    {
	super(msg);
    }

    public CommunicationException(String msg, Throwable cause)
    {
	super(msg, cause);
    }
}
