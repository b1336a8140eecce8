package mobi.normerio.app.ptt.client;

import com.zenviro.arcvoice.client.CallManager;

import mobi.normerio.lib.session.SessionManager;

/**
 * Takes the voice session down once the call is no longer wanted, including a session that a
 * join still under way brings up a little later.
 */
public final class ConnectionWatchdog implements Runnable {

	private static final long CALL_END_WAIT_MS = 2000;
	private static final long LATE_JOIN_WAIT_MS = 12000;
	private static final long POLL_MS = 50;

	public ConnectionWatchdog(ReconnectController controller) {
	}

	@Override
	public void run() {
		try {
			long deadline = System.currentTimeMillis() + CALL_END_WAIT_MS;
			while (CallManager.INSTANCE.isInCall() && System.currentTimeMillis() < deadline) {
				Thread.sleep(POLL_MS);
			}
			deadline = System.currentTimeMillis() + LATE_JOIN_WAIT_MS;
			while (!CallManager.INSTANCE.isInCall()) {
				if (SessionManager.INSTANCE.leaveSession()) {
					CallManager.INSTANCE.handleCallDisconnected();
					return;
				}
				if (System.currentTimeMillis() >= deadline) {
					return;
				}
				Thread.sleep(POLL_MS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
