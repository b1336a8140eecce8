/*
 * Runs the full client flow against a live voice server as a Robolectric test. Every SDK callback
 * is printed and pushed onto one queue, which the test thread drains in order. waitFor discards
 * queued lines until one starts with the wanted name. A callback that fired before waitFor was
 * called is still found, but any unrelated lines ahead of it are lost. The steps go strictly one
 * after another: register, record, upload, download the uploaded id, play the copy, then join and
 * leave the session.
 */
package com.zenviro.arcvoice.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.zenviro.arcvoice.ArcAudioMessage;
import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.ArcMessagingEventHandler;
import com.zenviro.arcvoice.ArcRegion;
import com.zenviro.arcvoice.ArcVoice;
import com.zenviro.arcvoice.ArcVoiceEventHandler;
import com.zenviro.arcvoice.MemberCallStatus;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The app's part, with Robolectric as the Android host: grants RECORD_AUDIO, puts a tone in the
 * microphone, registers, records, uploads, downloads and plays a recording, joins the session, stays
 * a while and leaves, printing every callback. Settings: arcvoice.member, arcvoice.session,
 * arcvoice.server (host:port), arcvoice.stay (seconds in the call). Two runs at once are two members.
 */
@RunWith(RobolectricTestRunner.class)
public class ArcVoiceExample implements ArcVoiceEventHandler, ArcMessagingEventHandler,
        ArcVoice.AudioRecorderHandler {
    private final String member = System.getProperty("arcvoice.member", "alice");
    /**
     * Written by whatever thread raises a callback and read only by the test thread in waitFor.
     */
    private final BlockingQueue<String> done = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        // Writes the effective value back, so code that reads arcvoice.server sees localhost:7700
        // when the property was not set.
        System.setProperty("arcvoice.server", System.getProperty("arcvoice.server", "localhost:7700"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The remainder of hashCode can be negative, so abs keeps it in 0..499. The tone is
        // therefore 300 to 799 Hz, and two members with different names usually sound different.
        double tone = 300 + Math.abs(member.hashCode() % 500);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter survives across reads, so the sine continues without a phase jump
            // between buffers.
            private long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Amplitude 6000 at 8000 samples per second. The requested count is always
                    // filled, so reads never come up short.
                    data[offset + i] = (short) (6000 * Math.sin(2 * Math.PI * tone * n++ / 8000));
                }
                return size;
            }
        });

        ArcVoice arc = ArcVoice.getInstance();
        arc.register(app, "example", "registration-code", ArcRegion.US, member, this, "app-key", this);
        waitFor("onRegister");
        Thread.sleep(500);

        File recording = new File(app.getFilesDir(), member + ".ilbc");
        ArcVoice.AudioRecorder recorder = arc.getAudioRecorder(this);
        recorder.startRecordingAudio("note", recording.getPath());
        // Two 1.5 s halves: the volume is printed midway while the tone is being captured.
        Thread.sleep(1500);
        print("recording volume " + recorder.getCurrentRecordingVolume());
        Thread.sleep(1500);
        recorder.stopRecordingAudio();
        arc.uploadArcAudioFile(recording.getPath());
        // The line is "onAudioFileUploadSuccess <path> <fileId>", so index 2 is the file id. This
        // only holds while the path contains no spaces.
        String fileId = waitFor("onAudioFileUploadSuccess").split(" ")[2];
        File copy = new File(app.getFilesDir(), member + "-downloaded.ilbc");
        arc.downloadArcAudioFile(fileId, copy.getPath());
        waitFor("onAudioFileDownloadSuccess");
        recorder.startPlayingAudioRecording(copy.getPath());
        waitFor("onAudioPlaybackFinished");

        arc.joinSession(System.getProperty("arcvoice.session", "demo"));
        waitFor("onCallConnected");
        print("state " + arc.getArcSessionState());
        // arcvoice.stay is in seconds and defaults to 20.
        Thread.sleep(1000L * Integer.getInteger("arcvoice.stay", 20));
        arc.leaveSession();
        waitFor("onCallDisconnected");
        print("state " + arc.getArcSessionState());
    }

    private void print(String line) {
        System.out.println("[" + member + "] " + line);
    }

    private void callback(String name, Object... args) {
        // Arrays.toString gives "[a, b]". The brackets are stripped and commas turned to spaces,
        // so ("p", "id") becomes "name p id". With no arguments the line is just the name.
        String line = name + (args.length == 0 ? "" : " " + Arrays.toString(args).replaceAll("^\\[|\\]$", "").replace(", ", " "));
        print(line);
        done.add(line);
    }

    private String waitFor(String name) throws InterruptedException {
        while (true) {
            // The 60 s limit applies to each line separately, so a steady stream of unrelated
            // callbacks can make the total wait longer.
            String line = done.poll(60, TimeUnit.SECONDS);
            if (line == null) {
                throw new AssertionError("no " + name + " within 60 s");
            }
            if (line.startsWith(name)) {
                return line;
            }
        }
    }

    public void onRegister() { callback("onRegister"); }
    public void onError(ArcError error) { callback("onError", error); }
    /**
     * Only the status values are printed, not the map keys.
     */
    public void onCallStatusUpdate(HashMap<String, MemberCallStatus> status) { callback("onCallStatusUpdate", status.values()); }
    public void onCallConnected() { callback("onCallConnected"); }
    public void onCallDisconnected() { callback("onCallDisconnected"); }
    public void onAudioFileUploadSuccess(String path, String fileId) { callback("onAudioFileUploadSuccess", path, fileId); }
    public void onAudioFileUploadFailure(String path, ArcError error) { callback("onAudioFileUploadFailure", path, error); }
    public void onAudioFileDownloadSuccess(String fileId, String path) { callback("onAudioFileDownloadSuccess", fileId, path); }
    public void onAudioFileDownloadFailure(String fileId, String path, ArcError error, Exception e) { callback("onAudioFileDownloadFailure", fileId, path, error, e); }
    public void onAudioMessageReceived(ArcAudioMessage message) { callback("onAudioMessageReceived", message); }
    public void onAudioMessageError(ArcError error, Exception e) { callback("onAudioMessageError", error, e); }
    public void onAudioRecordingStartSuccess(String id) { callback("onAudioRecordingStartSuccess", id); }
    public void onAudioRecordingFailed(String id, ArcError error) { callback("onAudioRecordingFailed", id, error); }
    public void onAudioPlaybackFinished(String id, boolean aborted) { callback("onAudioPlaybackFinished", id, aborted); }
    public void onAudioPlaybackFailed(String id, ArcError error) { callback("onAudioPlaybackFailed", id, error); }
}
