package no.dravivio.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import no.dravivio.common.Logger;

/**
 * Network helpers: finds the local address used to reach a remote node,
 * and finds a free port. If the given port is already in use, another one is returned. 
 */
public class NetworkUtil {
	private static final Logger log = Logger.getLogger(NetworkUtil.class);
	public static final int INVALID_PORT = -1;

	/**
	 * Connects with a 3 second timeout and returns the local address the OS chose for that route.
	 * Returns null if the host is unknown or unreachable.
	 */
	static public String getLocalAddress(String remoteAddress, int port) {
		String address;
		Socket s = null;
		try {
			s = new Socket();
			InetAddress remote = InetAddress.getByName(remoteAddress);
			s.connect(new InetSocketAddress(remote, port), 3000);
			address = s.getLocalAddress().getHostAddress();

		} catch (IOException e) {
			address = null;
		} finally {
			if (s != null) { try { s.close();} catch (IOException e) {}}
		}
		return address;
	}

	/**
	 * 
	 * @param addr local address to bind to
	 * @param port wanted port
	 * @return the given port if free, otherwise another free port;
	 *         <code>INVALID_PORT</code> if the port number is invalid or no port could be bound
	 */
	static public int getFreePort(String addr, int port) {
		if (!(port >= 0 && port <= 65535)) return INVALID_PORT;  // illegal port number
		// Port 0 already means any free port, so it is returned unchanged.
		if (port == 0) return port;  // arbitrary port number
		//else: check if it possible to listen on the given port
		ServerSocket soc = null;
		boolean result = true;
		log.info("getFreePort for " + addr + ":" + port);
		try {
			soc = new ServerSocket();
			// do not reuse addresses in TIME_WAIT state
			soc.setReuseAddress(false);
			try {
				// Binding a ServerSocket probes the port, and the socket is closed before the
				// method returns.
				soc.bind(new InetSocketAddress(addr, port));
				port = soc.getLocalPort();
			} catch (IOException e) {
				log.warn("FAILED: bingding to port " + port);
				log.warn(e.getMessage());
				try { soc.close(); } catch (IOException ce) {}
				// Fallback: a fresh socket bound to port 0 on the same address gets an OS-chosen
				// free port.
				soc = new ServerSocket();
				soc.setReuseAddress(false);
				soc.bind(new InetSocketAddress(addr, 0));
				port = soc.getLocalPort();
				log.info("get a free port: " + port);
			}

		} catch (IOException e) {
			// Reached when socket creation or the fallback bind fails.
			log.warn("Could not listen on port: " + port);
			log.warn(e.getMessage());
			result = false;
		}

		if (result) {
			// soc is non-null here, because result stays true only after a successful bind.
			try { soc.close();	} catch (IOException e) {}
			return port;
		} else {
			return INVALID_PORT;
		}
	}
}
