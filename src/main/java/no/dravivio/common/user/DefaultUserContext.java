package no.dravivio.common.user;

import java.io.Serializable;
import java.security.AccessController;
import java.util.Set;

import javax.security.auth.Subject;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.msg.Msg;

/**
 * The default implementation of a user context.
 * <br>It also maintains a default context for the global assured.
 */
public class DefaultUserContext implements UserContext, Serializable, ICleanUp {
   final static long serialVersionUID = 3670454318960916580L;
	/**
	 * defaultContext is the most recently constructed context. origDefaultContext is the first
	 * one, which cleanUp restores.
	 */
	private static UserContext origDefaultContext = null;
	private static UserContext defaultContext;
	private CallbackObject callbackObject;
	private String name;


	public DefaultUserContext(String userName) {
		this(userName, new DefaultCallback());
	}
	
	public DefaultUserContext(String userName, CallbackObject callbackObject) {
		this.name = userName;
		this.callbackObject = callbackObject;
		// Every new context becomes the global default and replaces the previous one.
		defaultContext = this;
		if (origDefaultContext==null) origDefaultContext = this;
		}
	
	public String getName() {
		return name;
		}

	public CallbackObject getCallback() {
		return callbackObject;
		}

	/**
	 * Invokes the callback on a user context.
	 */
	public void callback(Object object) {
		if (this.callbackObject != null) this.callbackObject.callback(object);
		}	

	/**
	 * Sends a client side message/exception synchronous on the user context
	 */
	public void sendMessage(Msg msg) {
		if (this.callbackObject != null) this.callbackObject.msg(msg);
		}

	/**
	 * Returns the user context for the current code segment.
	 * Defaults to the global assured user context.
	 */
	public static UserContext getUserContext() {
		UserContext ctx = null;
		// With a Subject on the current access-control context, its UserContext public credentials
		// count, and with several the set's first in iteration order wins. Without a Subject, or
		// without a UserContext in it, the global default is used.
		Subject sub = Subject.getSubject(AccessController.getContext());
		if (sub != null) {
			Set set = sub.getPublicCredentials(UserContext.class);
			if (!set.isEmpty()) ctx = (UserContext) set.iterator().next();
			else ctx = defaultContext;
		} else {
			ctx = defaultContext;
			}
		return ctx;
		}


	/**
	 * Returns the global user context.
	 */
	public static UserContext getDefaultUserContext() {
		return defaultContext;
		}


	public String toString() {
		return "DefaultUserContext[" + name + "]";
		}


	public void cleanUp() {
		// origDefaultContext is cleared first, so cleaning up the original while it is the default
		// leaves defaultContext null.
		if (origDefaultContext==this) origDefaultContext = null;
		if (defaultContext==this) defaultContext=origDefaultContext;
        callbackObject = null;
		}
	}
