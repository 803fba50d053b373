package no.dravivio.common.msg;

/**
 * A database error with a code: 201 backend init failed, 301 value neither String nor byte[],
 * 400 JDBC settings incomplete, 401 no CollectionManager service.
 */
public class DatabaseException extends AxxRuntimeException
{
    static final long serialVersionUID = 1L;

    public DatabaseException(int code)
    {
	super("Database error " + code);
    }

    public DatabaseException(int code, String msg)
    {
	super(code + ": " + msg);
    }

    public DatabaseException(int code, String msg, Throwable cause)
    {
	super(code + ": " + msg, cause);
    }

    public DatabaseException(String msg, Throwable cause)
    {
	super(msg, cause);
    }
}
