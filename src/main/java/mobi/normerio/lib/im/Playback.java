/*
 * Reads a whole recording into memory on the calling thread, then a daemon thread decodes it frame
 * by frame into a streaming AudioTrack, paced by the clock. play must come first: it sets the
 * frame count, the handler and the thread that stop and getDuration rely on. The reported flag
 * lets only the first outcome through, whether it comes from play, render or stop.
 */
package mobi.normerio.lib.im;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.ArcVoice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import mobi.normerio.lib.audio.AudioEngine;
import mobi.normerio.lib.audio.IlbcCodec;

/**
 * Plays one recording of back-to-back 38-byte iLBC frames (see MediaSizer) on its own thread. The
 * handler hears exactly one outcome: onAudioPlaybackFailed when the file is not a readable
 * recording, otherwise onAudioPlaybackFinished, aborted when stop() cut it short.
 */
public final class Playback {

    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_MS = 20;
    /**
     * At 8000 Hz, 16-bit mono, this is 16000 bytes a second, so 3200 bytes hold 200 ms; a larger
     * platform minimum wins.
     */
    private static final int TRACK_BUFFER_BYTES = 3200;
    /**
     * Frame i is written at start + (i - 5) * 20 ms, so frames 0 to 5 go out at once and the
     * writer stays 100 ms ahead of the speaker, within the 200 ms buffer.
     */
    private static final int LEAD_FRAMES = 5;

    private final String path;
    /**
     * Set by the first outcome; any later report is dropped.
     */
    private final AtomicBoolean reported = new AtomicBoolean(false);
    private volatile boolean stopped = false;
    private volatile Thread thread;
    private ArcVoice.AudioRecorderHandler handler;
    /**
     * Written before the player thread starts, so render sees it.
     */
    private int frames = 0;

    public Playback(String path) {
        this.path = path;
    }

    public void play(ArcVoice.AudioRecorderHandler handler) {
        this.handler = handler;
        final byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
            // An empty file passes this check: it yields zero frames and reports finished, not
            // failed.
            if (data.length % IlbcCodec.FRAME_BYTES != 0) {
                throw new IOException("Not an iLBC recording: " + data.length + " bytes");
            }
        } catch (Exception e) {
            // No thread is started on this path, so stop will report through its null-thread
            // branch.
            if (reported.compareAndSet(false, true) && handler != null) {
                handler.onAudioPlaybackFailed(path, ArcError.INVALID_FILE);
            }
            return;
        }
        frames = data.length / IlbcCodec.FRAME_BYTES;

        Thread player = new Thread(() -> render(data), "Playback");
        player.setDaemon(true);
        thread = player;
        player.start();
    }

    /**
     * Length of the recording in milliseconds; 0 until play has read the file.
     */
    public int getDuration() {
        // For example, 380 bytes are 10 frames, so 200 ms.
        return frames * FRAME_MS;
    }

    /**
     * Ends playback early and waits for it to wind down; the handler hears
     * onAudioPlaybackFinished(path, true) unless playback had already finished.
     */
    public void stop() {
        stopped = true;
        Thread player = thread;
        // Without a thread (play not called or failed), or when called from the player itself,
        // there is nothing to wait for.
        if (player == null || player == Thread.currentThread()) {
            finished(true);
            return;
        }
        MediaSizer.awaitEnd(player);
        // If render already reported a normal finish, this call does nothing.
        finished(true);
    }

    private void render(byte[] data) {
        IlbcCodec codec = new IlbcCodec();
        short[] pcm = new short[IlbcCodec.FRAME_SAMPLES];
        byte[] frame = new byte[IlbcCodec.FRAME_BYTES];
        byte[] out = new byte[IlbcCodec.FRAME_SAMPLES * 2];
        AudioTrack track = null;
        try {
            int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(TRACK_BUFFER_BYTES, minBuffer), AudioTrack.MODE_STREAM);
            double volume = AudioEngine.getVolume();
            track.setVolume((float) volume);
            track.play();

            long start = System.nanoTime();
            for (int i = 0; i < frames && !stopped; i++) {
                // False only when stop was called, which ends the loop before writing another
                // frame.
                if (!waitUntil(start + (i - LEAD_FRAMES) * FRAME_MS * 1_000_000L)) {
                    break;
                }
                // Checked every frame, so a volume change applies within about 20 ms.
                if (AudioEngine.getVolume() != volume) {
                    volume = AudioEngine.getVolume();
                    track.setVolume((float) volume);
                }
                System.arraycopy(data, i * IlbcCodec.FRAME_BYTES, frame, 0, IlbcCodec.FRAME_BYTES);
                codec.decode(frame, pcm, IlbcCodec.FRAME_BYTES);
                IlbcCodec.toBytes(pcm, 0, pcm.length, out);
                track.write(out, 0, out.length);
            }
            // Holds the track open until the last frame has had time to play; after stop this
            // returns at once.
            waitUntil(start + frames * FRAME_MS * 1_000_000L);
        } catch (Exception e) {
            // An error after stop belongs to the teardown and is not reported as a failure.
            if (!stopped && reported.compareAndSet(false, true) && handler != null) {
                handler.onAudioPlaybackFailed(path, ArcError.INVALID_FILE);
            }
        } finally {
            if (track != null) {
                try {
                    track.stop();
                } catch (Exception e) {
                }
                // Runs even when stop threw, because that exception is swallowed above.
                track.release();
            }
        }
        finished(stopped);
    }

    /**
     * Sleeps until the given System.nanoTime() deadline; false as soon as stop() is called.
     */
    private boolean waitUntil(long deadline) {
        while (!stopped) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                return true;
            }
            try {
                // Sleeping at most 20 ms keeps stop noticed quickly; the +1 rounds up, so 3.4 ms
                // left sleeps 4 ms.
                Thread.sleep(Math.min(remaining / 1_000_000L + 1, FRAME_MS));
            } catch (InterruptedException e) {
                return !stopped;
            }
        }
        return false;
    }

    private void finished(boolean aborted) {
        if (reported.compareAndSet(false, true) && handler != null) {
            handler.onAudioPlaybackFinished(path, aborted);
        }
    }
}
