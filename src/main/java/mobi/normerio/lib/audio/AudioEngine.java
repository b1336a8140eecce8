/*
 * Abstract voice engine behind one lazily created shared instance. init stores a Context that
 * isInitialized tests, and subclasses supply start/stop and the frame operations; volume is a
 * static shared across all engines.
 */
package mobi.normerio.lib.audio;

import android.content.Context;

/**
 * The voice engine: captures and encodes outgoing frames, decodes and plays incoming ones.
 */
public abstract class AudioEngine {

	private static AudioEngine instance = null;
	/**
	 * Volatile so a value set on one thread is seen by other threads without locking; setVolume
	 * does not check the range.
	 */
	private static volatile double volume = 1.0;
	private volatile Context context = null;

	/**
	 * Synchronized, so concurrent first calls create only one IlbcAudioEngine and every later call
	 * returns it.
	 */
	public static synchronized AudioEngine getInstance() {
		if (instance == null) {
			instance = new IlbcAudioEngine();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	/**
	 * This is true once init has been given a non-null context; init(null) makes it false again.
	 */
	public boolean isInitialized() {
		return context != null;
	}

	/**
	 * Volume for audio-message playback, 0..1.
	 */
	public static void setVolume(double aVolume) {
		volume = aVolume;
	}

	public static double getVolume() {
		return volume;
	}

	public abstract void setSpeakerMode(boolean aSpeakerMode);

	public abstract void startEngine();

	public abstract void stopEngine();

	public abstract int readEncodedFrame(byte out[]);

	public abstract boolean isSilent();

	public abstract int writeEncodedFrame(byte frameData[]);

	public abstract void decodeFrame(byte[] in_encoded, int encodedSize);

	public abstract void handleFrame(byte[] in_encoded, int encodedSize, int bitRate);
}
