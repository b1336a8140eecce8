package mobi.normerio.lib.audio;

import dev.onvoid.webrtc.media.audio.AudioProcessing;
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig;
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig;

/**
 * Echo canceller for 8000 Hz mono frames over WebRTC's AudioProcessing. WebRTC takes 10 ms
 * chunks (80 samples), so a 160-sample frame is processed in two. Where the natives cannot be
 * loaded, the capture passes through unchanged.
 */
public final class EchoCancel {

	private static final int CHUNK_SAMPLES = 80;
	private final AudioProcessingStreamConfig format = new AudioProcessingStreamConfig(8000, 1);
	private final byte[] chunkIn = new byte[CHUNK_SAMPLES * 2];
	private final byte[] chunkOut = new byte[CHUNK_SAMPLES * 2];
	private AudioProcessing processing = null;
	private boolean open = false;
	private boolean deviceCancelsSpeaker = false;
	private boolean speakerMode = false;

	/**
	 * @param deviceSpeakerCancel non-zero when the device cancels the speaker's echo itself, so
	 *        the capture passes through while in speaker mode
	 * @param noiseSuppression noise suppression level, 0 (off) to 4 (very high)
	 * @param echoCancel non-zero to cancel the echo of the incoming audio
	 */
	public synchronized void open(int deviceSpeakerCancel, int noiseSuppression, int echoCancel) {
		close();
		deviceCancelsSpeaker = deviceSpeakerCancel != 0;
		if (noiseSuppression > 0 || echoCancel != 0) {
			AudioProcessingConfig config = new AudioProcessingConfig();
			config.echoCanceller.enabled = echoCancel != 0;
			if (noiseSuppression > 0) {
				AudioProcessingConfig.NoiseSuppression.Level[] levels = AudioProcessingConfig.NoiseSuppression.Level.values();
				config.noiseSuppression.enabled = true;
				config.noiseSuppression.level = levels[Math.min(noiseSuppression, levels.length) - 1];
			}
			try {
				processing = new AudioProcessing();
				processing.applyConfig(config);
			} catch (LinkageError | RuntimeException e) {
				processing = null;
			}
		}
		open = true;
	}

	public synchronized void close() {
		if (processing != null) {
			processing.dispose();
			processing = null;
		}
		open = false;
	}

	public synchronized void setSpeakerMode(boolean aSpeakerMode) {
		speakerMode = aSpeakerMode;
	}

	/**
	 * Hands the canceller the far-end frame that was just played.
	 */
	public synchronized void setIncomingAudio(short[] played) {
		if (open && processing != null) {
			for (int offset = 0; offset + CHUNK_SAMPLES <= played.length; offset += CHUNK_SAMPLES) {
				IlbcCodec.toBytes(played, offset, CHUNK_SAMPLES, chunkIn);
				processing.processReverseStream(chunkIn, format, format, chunkOut);
			}
		}
	}

	/**
	 * Removes the echo of the incoming audio from a captured frame.
	 *
	 * @param delayMs time from playing a frame to hearing it back in the capture
	 * @param samples samples of in to process, 0 for all of them
	 * @return 1 when out holds the processed frame, 0 otherwise
	 */
	public synchronized int echoCancelOutgoingAudio(short[] in, short[] out, int delayMs, int samples) {
		if (!open) {
			return 0;
		}
		int length = samples > 0 ? Math.min(samples, in.length) : in.length;
		int offset = 0;
		if (processing != null && !(speakerMode && deviceCancelsSpeaker)) {
			for (; offset + CHUNK_SAMPLES <= length; offset += CHUNK_SAMPLES) {
				IlbcCodec.toBytes(in, offset, CHUNK_SAMPLES, chunkIn);
				processing.setStreamDelayMs(delayMs);
				if (processing.processStream(chunkIn, format, format, chunkOut) != 0) {
					return 0;
				}
				IlbcCodec.toSamples(chunkOut, 0, CHUNK_SAMPLES, out, offset);
			}
		}
		System.arraycopy(in, offset, out, offset, length - offset);
		return 1;
	}
}
