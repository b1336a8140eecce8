/*
 * Sends a session request through the shared socket client, with itself as the callback. It then
 * blocks the caller until onSessionResponse stores a reply.
 */
package mobi.normerio.app.ptt.client;

import mobi.normerio.lib.net.SocketClient;
import mobi.normerio.lib.wire.control.SessionRequest;
import mobi.tikl.wire.control.ReceiptEvents.SessionResponse;

public class SessionRequester {

	private static String TAG = SessionRequester.class.getName();

	private volatile SessionResponse response = null;

	public SessionRequester() {

	}

	public SessionResponse requestSession(SessionRequest psi) {
		
		SocketClient.getInstance().startSession(psi, this);
	
		// Poll for the response every 250 ms, at most 40 times.
		try {
			for (int i = 0; i < 40; i++) {
				if (response != null) {
					return response;
				}
				Thread.sleep(250);
			}
		} catch (InterruptedException e) {
			return null;
		}
		// Reached after 40 sleeps of 250 ms, about 10 s. Returns null unless the reply arrived
		// during the last sleep.
		return response;
	}

	public void onSessionResponse(SessionResponse resp) {
		response = resp;
	}

}
