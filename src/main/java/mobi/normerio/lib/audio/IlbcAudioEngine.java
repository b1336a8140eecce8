package mobi.normerio.lib.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.concurrent.atomic.AtomicInteger;

import mobi.normerio.lib.phone.DeviceQuirks;

public final class IlbcAudioEngine extends AudioEngine {

	private static final String TAG = "STFDCodec";
	private AudioRecord audioRecord;
	private AudioTrack audioTrack;
	/**
	 * Never written, so it stays all zeros and serves as the silence frame for priming, drops and
	 * the echo reference. 160 samples is 20 ms at 8000 Hz.
	 */
	private short silenceFrame[] = new short[160];	
	private short decoderInFrame[] = new short[160];	
	private IlbcCodec ilbcCodec = new IlbcCodec();	
	private EchoCancel echoCanceller = new EchoCancel();
	private int frequency;
	private int channelConfig;	
	private int audioFormat;
	/**
	 * Ring of decoded frames. queuedFrames is capped at PLAYER_QUEUE_MAX (75), so decodeIndex does
	 * not lap playIndex.
	 */
	private DecodeSlot[] decodeSlots = new DecodeSlot[1000];
	private PlaySlot[] playSlots = new PlaySlot[500];		
	private short captureFrame[] = new short[160];
	/**
	 * One 38-byte encoded frame per 160-sample frame. readEncodedFrame copies exactly this length.
	 */
	private byte encodedFrame[] = new byte[38];
	private short echoOutFrame[] = new short[160];
	private int minRecordBuffer; // min recording buffer
	private int recordBufferSize;
	private int playerBufferSize;		
	
	private volatile boolean playing = false;	
	private final AtomicInteger queuedFrames = new AtomicInteger(0);
	private int recordFrameCount;
	private int decodeIndex;
	private int playIndex;
	private int writeCounter;
	
	private int playReadIndex = 0;
	private int writeIndex = 0;
	
	// Set once enough decoded frames are queued to start feeding them to the
	// player.
	private volatile boolean primed = false;

	private long startupLatency = 0l; // Latency associated with audio object
	// startup

	private short renderDelay = 0; // Render Latency in ms

	/**
	 * Allocates slots on the first call. Later calls mark every decode slot as already played.
	 */
	void resetBuffers() {
		int i;
		for (i = 0; i < decodeSlots.length; i++) {
			if (decodeSlots[i] == null) {
				decodeSlots[i] = new DecodeSlot();
			} else {
				decodeSlots[i].isNew = false;
			}
		}
		for (i = 0; i < playSlots.length; i++) {
			if (playSlots[i] == null) {
				playSlots[i] = new PlaySlot();
				// Echo reference slots start as silence until real played frames are queued.
				playSlots[i].pcm = silenceFrame;

			}
		}

		for (i = 0; i < decoderInFrame.length; i++) {
			decoderInFrame[i] = Short.MAX_VALUE;
		}
	}

	public IlbcAudioEngine() {
		super();
		frequency = 8000;
		channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	}

	@Override
	public synchronized void setSpeakerMode(boolean aSpeakerMode) {
		echoCanceller.setSpeakerMode(aSpeakerMode);
		if (playing) {
			restartPlayer();
		}
	}

	/**
	 * Configures the echo canceller. This is part of startEngine.
	 */
	private void openEchoCanceller(){
		String arch = System.getProperty("os.arch");	

		if ( DeviceQuirks.isBuiltInEchoCancelDevice() ) {
			echoCanceller.open(0, 0, 1);
		}
		else if ( DeviceQuirks.isBuiltInSpeakerEchoCancelDevice() ) {
			echoCanceller.open(1, 0, 1);
		}
		else {
			// ARMv5 and ARMv6 devices get the last open argument set to 0.
			if (arch != null){					
				String lc = arch.toLowerCase();
				if (lc.contains("armv5")
						|| lc.contains("armv6")){
					echoCanceller.open(0, 0, 0);
					return;
				}
			}	
			echoCanceller.open(0, 0, 1);
		}
	}
	
	/**
	 * Starts the engine.
	 */
	@Override
	public synchronized void startEngine() {		
		resetBuffers();
		openEchoCanceller();		
		// Starts in earpiece mode whatever setSpeakerMode set earlier.
		echoCanceller.setSpeakerMode(false);		
		createRecorder();
		startPlayer();
		 
	}
	/**
	 * Stops the engine
	 */
	@Override
	public synchronized void stopEngine() {
		stopRecorder();
		stopPlayer();		
		echoCanceller.close();
	}

	private void createRecorder() {
		int minBufferSize = AudioRecord.getMinBufferSize(frequency, channelConfig, audioFormat);

		// 1600 extra bytes is 100 ms of 16-bit mono at 8000 Hz (16000 bytes per second).
		recordBufferSize = (minBufferSize + 1600);

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfig, audioFormat, recordBufferSize);

		minRecordBuffer = minBufferSize; // used for estimating, etc
		recordFrameCount = 0;
	}

	/**
	 * 
	 * @param out
	 * @return length
	 */
	@Override
	public int readEncodedFrame(byte out[]) {
		int size = 0;
		byte f[] = captureEncodedFrame();
		if (f != null) {
			// out must hold at least 38 bytes.
			System.arraycopy(f, 0, out, 0, 38);
			size = 38;
		}
		return size;

	}

	@Override
	public boolean isSilent() {
		return false;
	}

	/**
	 * 
	 * @param frameData
	 * @return length
	 */
	@Override
	public int writeEncodedFrame(byte frameData[]) {
		return 0;
	}

	// Capture the encoded frame
	private byte[] captureEncodedFrame() {
		// This method does the following
		// 1) Starts the Audio Recorder if needed
		// ---> At startup
		// ---> Fresh restart
		// 2) Capture the audio frame
		// 3) While Capturing feed the frame to the player if needed
		// 4) Encode

		int readBytes;

		if (recordFrameCount == 0) {
			startupLatency = System.currentTimeMillis();
			audioRecord.startRecording();
			readBytes = audioRecord.read(captureFrame, 0,
					captureFrame.length);
			startupLatency = System.currentTimeMillis() - startupLatency;

		} else {
			readBytes = audioRecord.read(captureFrame, 0, captureFrame.length);
		}

		recordFrameCount++;
		byte returnArray[] = null;
		// AudioRecord.read on a short array returns samples, so 160 means a full frame. On a short
		// read, the previous encoded frame is returned again.
		if (readBytes < 160) {
			// Read A partial frame. Most likely with errors
			returnArray = encodedFrame;
		} else {

			// Once the queue drains, playback waits again until more than MIN_PLAYBACK_START
			// frames are queued.
			if( queuedFrames.get() == 0 ) {
			  primed = false;
			}
			
			if (playing) {
				// Okay so playing is enabled.
				// We need to check if
				// 1. This is the first frame. If so feed like 10 frames
				short decodedFrame[];

				// The first write after a player restart pads the track with ten silence frames
				// (200 ms).
				if (writeCounter == 0) {
					for (int i = 0; i < 10; i++) {
						writeToTrack(silenceFrame);
					}
				}

				if(primed) {
					// Check if we have frames ready. If yes feed them.
					if (playIndex >= decodeSlots.length) {
					  playIndex = 0;
					}
					DecodeSlot slot = decodeSlots[playIndex];
					if (slot.isNew) {
						decodedFrame = slot.pcm;
						playIndex++;
						slot.isNew = false;
						queuedFrames.decrementAndGet();
					} else {
						// Hmm... Looks like we had a drop. Play silence instead.
						decodedFrame = silenceFrame;
					}
				} else {
					// Not primed yet, play silence.
					decodedFrame = silenceFrame;
				}
				writeToTrack(decodedFrame);
				// Now store for echo cancel. 
				if (echoCancelFrame()) {
				  ilbcCodec.encode(echoOutFrame, 0, encodedFrame,
	            echoOutFrame.length);
					returnArray = encodedFrame;
				}
			}
		}
		// null while the player is not running, or when the echo canceller does not return 1.
		// readEncodedFrame then reports 0.
		return returnArray;

	}

	private void stopRecorder() {
		try {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		} catch (Exception e) {
			// Ignore failures while stopping the recorder
		}

	}

	private void stopPlayer() {
		playing = false;
		if (audioTrack != null) {
			try {
				audioTrack.stop();
			} catch (Exception e) {
				// Ignore failures while stopping the player
			} finally {
				audioTrack.release();
				audioTrack = null;
			}
		}
	}

	private void startPlayer() {
		writeCounter = 0;
		playing = false;
		int minBufferSize = AudioTrack.getMinBufferSize(frequency, channelConfig, audioFormat);
		// 3200 bytes is 200 ms of 16-bit mono at 8000 Hz.
		playerBufferSize = Math.max(3200, minBufferSize);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfig, audioFormat, playerBufferSize, AudioTrack.MODE_STREAM);
		restartPlayer();

	}

	private synchronized void restartPlayer() {

		if (!(audioTrack == null)) {
			if (playing) {
				// If we have managed to start ...we need to wait
				// it out
				playing = false;
				try {
					// Pause the track before flushing it
					audioTrack.pause();
					audioTrack.flush();
					audioTrack.stop();
				} catch (Exception e) {
					// Exception while stopping, let go and start again
				}
			}
			try {
				// This runs under the engine lock, so setSpeakerMode, startEngine and stopEngine
				// wait the full 750 ms.
				Thread.sleep(750); // let's give some time to the sound driver
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			int expectedRecordBuffers = minRecordBuffer / 320;
			playReadIndex = 0;
			// Echo reference reads trail writes by MIN_RX_START (5) frames, that is 100 ms.
			writeIndex = MIN_RX_START;

			int deviceLatency = 0;

			if (DeviceQuirks.isBuiltInEchoCancelDevice()) {
				deviceLatency = 180;
			} else {
				deviceLatency = 0;
			}

			// approximating the delay between playing a frame and hearing it
			// back in the recording
			renderDelay = (short) (deviceLatency + (writeIndex * 20 + 130));

			resetBuffers();

			playIndex = 0;
			decodeIndex = 0;			
			queuedFrames.set(0);
		  writeCounter = 0;
			audioTrack.play();
			// Set last, so decodeFrame, which is not synchronized, only fills slots after indexes
			// and counters are reset.
			playing = true;
		}
	}

	// decode and write
	@Override
	public void decodeFrame(byte[] in_encoded, int encodedSize) {
		if (playing) {
			// Frames are dropped at 75 queued (1.5 s). Playback primes at 16 queued (320 ms).
			if (queuedFrames.get() >= PLAYER_QUEUE_MAX) {
			  // Player queue full, dropping frame
			} else {
				if (decodeIndex >= decodeSlots.length) {
					decodeIndex = 0;
				}
				try {
					DecodeSlot slot = decodeSlots[decodeIndex];
					short[] decoderOutFrame = slot.pcm;
					// If decode throws, the slot stays unmarked and the indexes are unchanged, so
					// the frame is simply lost.
					ilbcCodec.decode(in_encoded, decoderOutFrame, 38);
					slot.isNew = true;
					decodeIndex++;
					if(queuedFrames.incrementAndGet() > MIN_PLAYBACK_START) {
					  primed = true;
					}
				} catch (Exception e) {
					// Drop the frame if it cannot be decoded
				}
			}
		}
	}

	private static final int MIN_RX_START = 5;
	private static final int MIN_PLAYBACK_START = 15;
	private static final int PLAYER_QUEUE_MAX = 75;

	// We do not handle the file
	@Override
	public void handleFrame(byte[] in_encoded, int encodedSize, int bitRate) {
	}

	final class DecodeSlot {
		short[] pcm = new short[decoderInFrame.length];
		boolean isNew;

		private DecodeSlot() {
		}
	}

	final class PlaySlot {
		short[] pcm;

		private PlaySlot() {
		}
	}

	private boolean echoCancelFrame() {
		
	  int processReturn = echoCanceller.echoCancelOutgoingAudio(captureFrame, echoOutFrame, renderDelay, 0);
		if(processReturn ==1) {
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * Stores the array itself, not a copy, then hands the canceller the slot MIN_RX_START writes
	 * behind.
	 */
	private void queueEchoReference(short[] playBuffer) {

		if (writeIndex >= playSlots.length) {
			writeIndex = 0;
		}
		PlaySlot pSlot = playSlots[writeIndex];
		pSlot.pcm = playBuffer;

		writeIndex++;

		// Now Read the incoming frame
		if (playReadIndex >= playSlots.length) {
			playReadIndex = 0;
		}
		pSlot = playSlots[playReadIndex];

		short[] rData = pSlot.pcm;
		playReadIndex++;

	  echoCanceller.setIncomingAudio(rData);

	}

	// Method for writing the audio to the track
	private void writeToTrack(short[] payload) {
		writeCounter++;
		int bytesWritten = audioTrack.write(payload, 0, payload.length);
		// Only successful writes advance the echo reference ring.
		if (bytesWritten > 0) {
			// Write successful, Store for echo cancel
			queueEchoReference(payload);
		}
	}

}
