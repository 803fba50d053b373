package no.dravivio.common.user;

import no.dravivio.common.msg.Msg;

/**
 * The context of a user: its name and the callback that reaches its client.
 */
public interface UserContext {

	String getName();

	CallbackObject getCallback();

	void callback(Object object);

	void sendMessage(Msg msg);
}
