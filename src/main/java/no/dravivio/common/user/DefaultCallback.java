package no.dravivio.common.user;

import java.io.Serializable;

import no.dravivio.common.msg.Msg;

/**
 * The default implementation of a callback between server and client.
 */
public class DefaultCallback implements CallbackObject, Serializable {
   final static long serialVersionUID = 8165073167803632036L;

	/**
	 * Handles client side messages
	 */
	public void msg(Msg msg) {
		// Prints the text without a newline, then the stack trace of any attached exception.
		System.out.print(msg.getMsg());
        if (msg.getException()!=null) msg.getException().printStackTrace();
		}
		
	/**
	 * Handles client side callbacks
	 */
	public void callback(Object object) {
		}


	}
