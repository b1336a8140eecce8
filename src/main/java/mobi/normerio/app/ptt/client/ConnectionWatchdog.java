package mobi.normerio.app.ptt.client;

import com.zenviro.arcvoice.client.CallManager;

import mobi.normerio.lib.session.SessionManager;

/**
 * Takes the voice session down once the call is no longer wanted. A join that is still under way
 * does not bring the session up afterwards (SessionManager.joinSession checks the call first).
 */
public final class ConnectionWatchdog implements Runnable {

	private static final long CALL_END_WAIT_MS = 2000;
	private static final long POLL_MS = 50;

	public ConnectionWatchdog(ReconnectController controller) {
	}

	@Override
	public void run() {
		try {
			// CallManager.reset starts the watchdog just before it clears the call.
			long deadline = System.currentTimeMillis() + CALL_END_WAIT_MS;
			while (CallManager.INSTANCE.isInCall() && System.currentTimeMillis() < deadline) {
				Thread.sleep(POLL_MS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (SessionManager.INSTANCE.leaveSession()) {
			CallManager.INSTANCE.handleCallDisconnected();
		}
	}
}
