/*
 * Base for the Robolectric tests: it starts one voice server for the whole run, feeds the
 * microphone a tone and records every client callback in a queue. Each test registers a member
 * through register, drives ArcVoice, then reads callbacks in arrival order with await, which
 * throws away any event it skips past. The handler methods all go through add, which builds the
 * strings tests compare against. After each test, stopClient leaves any call and stops recording,
 * so the shared singletons start the next test idle.
 */
package com.zenviro.arcvoice;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.zenviro.arcvoice.client.AudioClient;
import com.zenviro.arcvoice.client.CallManager;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import voiceserver.VoiceServer;

/**
 * Runs ArcVoice under Robolectric against the stub voice server, with RECORD_AUDIO granted and a
 * 440 Hz tone in the microphone. Every callback lands in one queue as "name:args".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ArcTestBase implements ArcVoiceEventHandler, ArcMessagingEventHandler,
        ArcVoice.AudioRecorderHandler {
    protected static final String BASE = "base";
    /**
     * Static, so the server started by the first test is reused by every later one.
     */
    protected static VoiceServer server;

    /**
     * Filled from client threads and drained by the test thread; a blocking queue lets await sleep
     * until the next event arrives.
     */
    protected final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    protected Application app;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = new VoiceServer("127.0.0.1", 0, 0, 3).start();
        }
        System.setProperty("arcvoice.server", "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so consecutive buffers continue one unbroken sine wave
            // instead of restarting its phase.
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Sample n is 8000·sin(2π·440·n/8000), so values peak at ±8000 and the wave
                    // completes 440 cycles every 8000 samples; sample 0 is 0.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 8000.0));
                }
                // Always reports the full request as filled, so the recorder never sees a short
                // read.
                return size;
            }
        });
    }

    @After
    public void stopClient() {
        if (CallManager.INSTANCE.isInCall()) {
            ArcVoice.getInstance().leaveSession();
        }
        AudioClient.INSTANCE.stopRecording();
    }

    /** Registers member (messaging form) and waits for onRegister. */
    protected ArcVoice register(String member) throws Exception {
        ArcVoice.getInstance().register(app, BASE, "code-" + member, ArcRegion.US, member, this, "key", this);
        await("onRegister");
        // StartupThread hands CallManager its ReconnectController after starting the connection.
        while (ReflectionHelpers.getField(CallManager.INSTANCE, "pttClient") == null) {
            // Sleeps 20 ms between checks, with no overall time limit.
            Thread.sleep(20);
        }
        return ArcVoice.getInstance();
    }

    protected static String wire(String member) {
        // For example wire("bob") gives "xy:base/bob", the form member ids take in messages and
        // server lookups.
        return "xy:" + BASE + "/" + member;
    }

    /** The next event starting with prefix, skipping others; fails after 30 s. */
    protected String await(String prefix) throws InterruptedException {
        return await(prefix, 30);
    }

    protected String await(String prefix, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        String e;
        do {
            // Waits at least 1 ms because the deadline may already have passed; a null result
            // means time ran out and ends the loop.
            e = events.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } while (e != null && !e.startsWith(prefix));
        assertNotNull("no " + prefix + " within " + seconds + " s", e);
        return e;
    }

    private void add(String name, Object... args) {
        // For example add("onError", CALL_FAILED) records "onError:CALL_FAILED"; null arguments
        // print as "null".
        StringBuilder b = new StringBuilder(name);
        for (Object a : args) {
            b.append(':').append(a);
        }
        events.add(b.toString());
    }

    public void onRegister() { add("onRegister"); }
    public void onError(ArcError error) { add("onError", error); }
    /**
     * Records the status map's values, so tests match entries such as "bob=CONNECTED" by
     * substring.
     */
    public void onCallStatusUpdate(HashMap<String, MemberCallStatus> status) { add("onCallStatusUpdate", status.values()); }
    public void onCallConnected() { add("onCallConnected"); }
    public void onCallDisconnected() { add("onCallDisconnected"); }
    public void onAudioFileUploadSuccess(String path, String fileId) { add("onAudioFileUploadSuccess", path, fileId); }
    public void onAudioFileUploadFailure(String path, ArcError error) { add("onAudioFileUploadFailure", path, error); }
    public void onAudioFileDownloadSuccess(String fileId, String path) { add("onAudioFileDownloadSuccess", fileId, path); }
    /**
     * The exception is left out of the event; only the ArcError reaches the string.
     */
    public void onAudioFileDownloadFailure(String fileId, String path, ArcError error, Exception e) { add("onAudioFileDownloadFailure", fileId, path, error); }
    public void onAudioMessageReceived(ArcAudioMessage message) { add("onAudioMessageReceived", message); }
    public void onAudioMessageError(ArcError error, Exception e) { add("onAudioMessageError", error); }
    public void onAudioRecordingStartSuccess(String id) { add("onAudioRecordingStartSuccess", id); }
    public void onAudioRecordingFailed(String id, ArcError error) { add("onAudioRecordingFailed", id, error); }
    public void onAudioPlaybackFinished(String id, boolean aborted) { add("onAudioPlaybackFinished", id, aborted); }
    public void onAudioPlaybackFailed(String id, ArcError error) { add("onAudioPlaybackFailed", id, error); }
}
