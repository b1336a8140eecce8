/*
 * Starts a background reconnect attempt only when a session is active, no attempt is already
 * running and the user is not talking. The attempt asks for the status of the given session key,
 * then reconnects the socket, rejoins the session or reports a failed call. A static flag shared
 * by every instance blocks overlapping attempts until the running task ends.
 */
package mobi.normerio.app.ptt.client;

import android.content.Context;
import android.media.AudioManager;

import com.zenviro.arcvoice.client.CallManager;

import mobi.normerio.lib.audio.AudioEngineManager;
import mobi.normerio.lib.net.SocketClient;
import mobi.normerio.lib.session.ConnectionUpdater;
import mobi.normerio.lib.session.SessionManager;

public final class ReconnectController {
	private static volatile boolean redoInProgress = false;
	private static long lastRedoTime = 0;

	public void triggerRedo(String sessionKey) {
		if (SessionManager.INSTANCE.isActive()) {
			if (!redoInProgress) {
				if (!SessionManager.INSTANCE.isTalking()) {
					// The flag is set before the thread starts, so a second call made before the
					// task runs is turned away.
					redoInProgress = true;
					new ReconnectTask(sessionKey).start();
				}
			}
		}
	}

	public void startWatchdog() {
		ConnectionWatchdog watchdog = new ConnectionWatchdog(this);
		new Thread(watchdog).start();
	}

	final class ReconnectTask extends Thread {

		private String sessionKey;

		public ReconnectTask(String sesKey) {
			sessionKey = sesKey;

		}

		@Override
		public void run() {
			try {				
				long connectedAt = SocketClient.getInstance().connectedAt;				
				ConnectionUpdater conUpdater = new ConnectionUpdater();

				if (sessionKey == null) {
					return;
				}
				
				ConnectionUpdater.Status status = conUpdater.checkStatus(sessionKey);				
				
				switch (status) {				
				case STATUS_SOCKET_ERROR: {				
					AudioEngineManager.getInstance().stopAudio();
					long currentTime = System.currentTimeMillis();
					// Whole seconds are truncated, so 2999 ms gives 2 and skips the reconnect.
					// Since lastRedoTime starts at 0, the first error always reconnects.
					long seconds = (currentTime-lastRedoTime)/1000;
					// Redo the connection at most once every two seconds
					if ( seconds > 2 ){
						lastRedoTime = currentTime;
						SocketClient.getInstance().reconnect();
					}
				}
					break;
				case STATUS_OK: {
					AudioManager audioManager = (AudioManager) CallManager.INSTANCE.context
									.getSystemService(Context.AUDIO_SERVICE);
					
					SessionManager.INSTANCE.setAudioManager(audioManager);
					SessionManager.INSTANCE.joinSession(conUpdater.getSessionId(), conUpdater.getChannelId(), conUpdater.getUserId(), false, false);				
				}
					break;
				case STATUS_REQUIRE_COMPLETE_RECON: {
					CallManager.INSTANCE.handleCallFailed();
				}
					break;				
				}
			} finally {				
				// The flag is cleared on every exit, including the null-key return and exceptions,
				// so later triggers can run again.
				redoInProgress = false;
			}
		}
	}

}
