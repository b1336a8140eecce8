package mobi.normerio.lib.session;

import mobi.normerio.lib.audio.AudioEngineManager;

/**
 * The user's controls over the voice session: whether the own voice is sent and whether the
 * others' voice is played.
 */
public enum SessionController {
	INSTANCE;

	private volatile boolean selfMuted = false;
	private volatile boolean othersMuted = false;

	public boolean isConnected() {
		return SessionManager.INSTANCE.isLive() && AudioEngineManager.getInstance().isRunning();
	}

	public void muteSelf() {
		selfMuted = true;
	}

	public void unmuteSelf() {
		selfMuted = false;
	}

	public void muteOthers() {
		othersMuted = true;
	}

	public void unmuteOthers() {
		othersMuted = false;
	}

	public boolean isSelfMuted() {
		return selfMuted;
	}

	public boolean isOthersMuted() {
		return othersMuted;
	}
}
