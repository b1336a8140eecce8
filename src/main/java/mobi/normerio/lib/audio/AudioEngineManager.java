package mobi.normerio.lib.audio;

/**
 * Starts and stops the shared AudioEngine. Frames are read only while it runs, so a stop never
 * meets a read half way.
 */
public final class AudioEngineManager {

	private static final AudioEngineManager instance = new AudioEngineManager();
	private volatile boolean running = false;

	private AudioEngineManager() {
	}

	public static AudioEngineManager getInstance() {
		return instance;
	}

	public synchronized void startAudio() {
		if (!running) {
			AudioEngine engine = AudioEngine.getInstance();
			try {
				engine.startEngine();
			} catch (RuntimeException e) {
				engine.stopEngine();
				throw e;
			}
			running = true;
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * @return the encoded length, or -1 when the engine is not running
	 */
	public synchronized int readFrame(byte out[]) {
		if (!running) {
			return -1;
		}
		return AudioEngine.getInstance().readEncodedFrame(out);
	}

	public synchronized void stopAudio() {
		if (running) {
			running = false;
			AudioEngine.getInstance().stopEngine();
		}
	}
}
