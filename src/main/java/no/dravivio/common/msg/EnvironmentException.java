/*
 * Unchecked AxxRuntimeException subtype that adds nothing but its type; each constructor forwards
 * its message and cause as given.
 */
package no.dravivio.common.msg;

public class EnvironmentException extends AxxRuntimeException
{
    static final long serialVersionUID = 1L;

    public EnvironmentException()
    {
    }

    public EnvironmentException(String msg)
    {
	super(msg);
    }

    public EnvironmentException(String msg, Throwable cause)
    {
	super(msg, cause);
    }
}
