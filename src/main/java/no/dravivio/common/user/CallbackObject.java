package no.dravivio.common.user;

import no.dravivio.common.msg.Msg;

/**
 * Reaches the client of a user with messages and callbacks.
 */
public interface CallbackObject {

	void msg(Msg msg);

	void callback(Object object);
}
