/*
 * Sends a SessionRequest with this user's id and the given key, and stores the session id, channel
 * id and user id from a successful answer. The getters return the values from the last OK result,
 * or null and 0 before any.
 */
package mobi.normerio.lib.session;

import com.google.protobuf.Helpers;
import com.zenviro.arcvoice.client.CallManager;

import mobi.normerio.app.ptt.client.SessionRequester;
import mobi.normerio.lib.phone.UserId;
import mobi.normerio.lib.wire.control.SessionRequest;
import mobi.tikl.wire.control.ReceiptEvents;

/**
 * Asks the server over TCP to admit this user to a session, and keeps what it answers.
 */
public final class ConnectionUpdater {

	public enum Status {
		STATUS_OK, STATUS_SOCKET_ERROR, STATUS_REQUIRE_COMPLETE_RECON
	}

	private String sessionId;
	private int channelId;
	private UserId userId;

	public Status checkStatus(String sessionKey) {
		SessionRequest request = new SessionRequest();
		request.sessionId = sessionKey;
		request.userId = CallManager.INSTANCE.getUserId();
		ReceiptEvents.SessionResponse response = new SessionRequester().requestSession(request);
		// A null response is treated as a socket problem.
		if (response == null) {
			return Status.STATUS_SOCKET_ERROR;
		}
		// Any nonzero result code asks for a full reconnect; the stored values stay unchanged.
		if (response.getResultCode() != 0) {
			return Status.STATUS_REQUIRE_COMPLETE_RECON;
		}
		sessionId = response.getSessionId();
		channelId = response.getChannelId();
		// Helpers.fromWire converts the wire user id into a UserId.
		userId = Helpers.fromWire(response.getUserId());
		return Status.STATUS_OK;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getChannelId() {
		return channelId;
	}

	public UserId getUserId() {
		return userId;
	}
}
