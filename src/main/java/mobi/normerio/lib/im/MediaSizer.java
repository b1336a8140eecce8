/*
 * startRecording opens the output file and an 8 kHz mono 16-bit AudioRecord under START_LOCK, then
 * hands both to a daemon Recorder thread. That thread reads 160-sample blocks, encodes each with
 * IlbcCodec and writes the 38-byte frame. The current Recorder sits in active, guarded by the
 * class lock. stopRecording swaps it out and waits for the thread to close the file, and
 * getCurrentRecordingVolume reads its level. getDurationSeconds works from file length alone.
 */
package mobi.normerio.lib.im;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.ArcVoice;
import com.zenviro.arcvoice.client.AudioClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mobi.normerio.lib.audio.IlbcCodec;

/**
 * Records the microphone into a file of back-to-back 38-byte iLBC frames (20 ms each), the same
 * frames the voice engine sends, and measures such files. At most one recording runs at a time.
 */
public final class MediaSizer {

    private static final int SAMPLE_RATE = 8000;
    /**
     * 20 ms at 8000 Hz is 160 samples, matching IlbcCodec.FRAME_SAMPLES; the recorder's pacing and
     * getDurationSeconds both rely on this.
     */
    private static final int FRAME_MS = 20;

    /**
     * Serializes whole starts, so two concurrent startRecording calls cannot both open a recorder;
     * active has its own class lock, so volume readers never wait on a start.
     */
    private static final Object START_LOCK = new Object();
    private static Recorder active = null;

    private MediaSizer() {
    }

    /**
     * Stops any recording in progress, then starts recording into path. The handler hears
     * onAudioRecordingStartSuccess once the microphone runs, INVALID_FILE when path cannot be
     * written, INVALID_PERMISSIONS when the microphone cannot be opened, and INVALID_FILE when a
     * write fails later on.
     */
    public static void startRecording(String recordingId, String path, ArcVoice.AudioRecorderHandler handler) {
        synchronized (START_LOCK) {
            // Inside the lock the previous recorder is finished, which releases its AudioRecord
            // and closes its file before a new one is opened.
            stopRecording();

            OutputStream out;
            try {
                // The file is created or truncated before the microphone is touched, so a bad path
                // fails as INVALID_FILE without opening audio.
                out = new FileOutputStream(path);
            } catch (Exception e) {
                failToStart(handler, recordingId, ArcError.INVALID_FILE);
                return;
            }

            AudioRecord record = null;
            try {
                int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // Buffer is the platform minimum plus 3200 bytes, i.e. 1600 samples or 200 ms; a
                // negative error code from getMinBufferSize is clamped to 0, leaving just 3200.
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 0) + 3200);
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("AudioRecord not initialized");
                }
                record.startRecording();
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("AudioRecord not recording");
                }
            } catch (Exception e) {
                // Any failure here releases the recorder and closes and deletes the new file;
                // INVALID_PERMISSIONS is reported whatever the actual cause.
                if (record != null) {
                    record.release();
                }
                closeQuietly(out);
                new File(path).delete();
                failToStart(handler, recordingId, ArcError.INVALID_PERMISSIONS);
                return;
            }

            Recorder recorder = new Recorder(recordingId, record, out, handler);
            // Published before start, so stopRecording on another thread can find and finish this
            // recorder.
            synchronized (MediaSizer.class) {
                active = recorder;
            }
            recorder.start();
        }
        // Reported after START_LOCK is released, so the callback runs without holding it.
        if (handler != null) {
            handler.onAudioRecordingStartSuccess(recordingId);
        }
    }

    /**
     * Ends the recording in progress, if any, and returns once its file is complete and closed.
     */
    public static void stopRecording() {
        Recorder recorder;
        // Taking and clearing active in one step lets only one caller finish a given recorder.
        synchronized (MediaSizer.class) {
            recorder = active;
            active = null;
        }
        if (recorder != null) {
            // Called outside the class lock: finish waits for the thread, and the thread takes
            // that lock as it ends, so holding it here would deadlock.
            recorder.finish();
        }
    }

    /**
     * Level of the last recorded frame, 0..1 (RMS over full scale); 0.0 when not recording.
     */
    public static double getCurrentRecordingVolume() {
        Recorder recorder;
        synchronized (MediaSizer.class) {
            recorder = active;
        }
        // running is checked too, because a recorder that ended by itself stays in active until
        // the next stop or start.
        return recorder == null || !recorder.running ? 0.0 : recorder.level;
    }

    /**
     * Whole seconds of audio in a recording, rounded up.
     *
     * @throws IOException when the file is missing or unreadable, or is not whole iLBC frames
     */
    public static int getDurationSeconds(File file) throws IOException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        // Opening a stream checks that the file is actually readable, turning an unreadable file
        // into an IOException.
        new FileInputStream(file).close();
        long length = file.length();
        if (length % IlbcCodec.FRAME_BYTES != 0) {
            throw new IOException("Not an iLBC recording: " + length + " bytes");
        }
        // Example: 3800 bytes is 100 frames, or 2000 ms, or 2 seconds; 3838 bytes is 101 frames,
        // or 2020 ms, which rounds up to 3; an empty file gives 0.
        long millis = length / IlbcCodec.FRAME_BYTES * FRAME_MS;
        return (int) ((millis + 999) / 1000);
    }

    /**
     * A recording that never started does not keep AudioClient's recording flag, which refuses calls.
     */
    private static void failToStart(ArcVoice.AudioRecorderHandler handler, String recordingId, ArcError error) {
        AudioClient.INSTANCE.stopRecording();
        fail(handler, recordingId, error);
    }

    private static void fail(ArcVoice.AudioRecorderHandler handler, String recordingId, ArcError error) {
        if (handler != null) {
            handler.onAudioRecordingFailed(recordingId, error);
        }
    }

    /**
     * Waits until thread has ended, keeping an interrupt for the caller.
     */
    public static void awaitEnd(Thread thread) {
        // join is retried after each interrupt, so this returns only once the thread is dead.
        boolean interrupted = false;
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(OutputStream out) {
        try {
            out.close();
        } catch (IOException e) {
        }
    }

    private static final class Recorder extends Thread {
        private final String recordingId;
        private final AudioRecord record;
        private final OutputStream out;
        private final ArcVoice.AudioRecorderHandler handler;
        private final IlbcCodec codec = new IlbcCodec();
        /**
         * Volatile: finish clears it from another thread, and the loop and
         * getCurrentRecordingVolume read it.
         */
        private volatile boolean running = true;
        private volatile double level = 0.0;

        Recorder(String recordingId, AudioRecord record, OutputStream out, ArcVoice.AudioRecorderHandler handler) {
            super("MediaSizer-" + recordingId);
            this.recordingId = recordingId;
            this.record = record;
            this.out = out;
            this.handler = handler;
            setDaemon(true);
        }

        @Override
        public void run() {
            short[] pcm = new short[IlbcCodec.FRAME_SAMPLES];
            byte[] frame = new byte[IlbcCodec.FRAME_BYTES];
            // Pacing runs on an absolute schedule, 20 ms per frame from the start, so sleep
            // overruns do not add up to drift.
            long nextFrameAt = System.nanoTime();
            boolean writeFailed = false;
            try {
                while (running) {
                    int filled = 0;
                    // Fills exactly 160 samples: a negative read ends the recording, zero waits 2
                    // ms and retries, and a positive read adds to the fill.
                    while (running && filled < pcm.length) {
                        int read = record.read(pcm, filled, pcm.length - filled);
                        if (read < 0) {
                            running = false;
                        } else if (read == 0) {
                            pause(2_000_000L);
                        } else {
                            filled += read;
                        }
                    }
                    // A short block occurs only once running is false; it is dropped, not encoded,
                    // so the file stays whole frames.
                    if (filled < pcm.length) {
                        break;
                    }

                    codec.encode(pcm, 0, frame, pcm.length);
                    try {
                        out.write(frame);
                    } catch (IOException e) {
                        writeFailed = true;
                        break;
                    }
                    level = rms(pcm);

                    nextFrameAt += FRAME_MS * 1_000_000L;
                    // When the thread is behind, the deadline has passed and pause returns at
                    // once; an interrupt ends the recording.
                    if (!pause(nextFrameAt - System.nanoTime())) {
                        break;
                    }
                }
            } finally {
                // Runs on every exit, including an exception from encode: the microphone is
                // stopped and released and the file closed.
                running = false;
                level = 0.0;
                try {
                    record.stop();
                } catch (Exception e) {
                }
                record.release();
                closeQuietly(out);
            }
            if (writeFailed) {
                fail(handler, recordingId, ArcError.INVALID_FILE);
            }
            synchronized (MediaSizer.class) {
                // stopRecording clears active before finishing, so this holds only when the loop
                // ended on a read error, a write error or an interrupt.
                if (active == this) {
                    // Ended by itself: AudioClient no longer refuses calls for it.
                    AudioClient.INSTANCE.stopRecording();
                }
            }
        }

        void finish() {
            running = false;
            // A handler calling stopRecording from a callback on this thread lands here; joining
            // itself would never return.
            if (Thread.currentThread() == this) {
                return;
            }
            awaitEnd(this);
        }

        private static boolean pause(long nanos) {
            if (nanos <= 0) {
                return true;
            }
            try {
                // Splits nanoseconds into the millis and 0..999999 nanos that Thread.sleep takes;
                // for example, 2,000,000 ns is 2 ms and 0 ns.
                Thread.sleep(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }

        private static double rms(short[] pcm) {
            double sum = 0;
            for (short s : pcm) {
                sum += (double) s * s;
            }
            // Example: every sample at 16384 gives 0.5; a block of -32768 gives exactly 1.0, and
            // min keeps the result within 0..1.
            return Math.min(1.0, Math.sqrt(sum / pcm.length) / 32768.0);
        }
    }
}
