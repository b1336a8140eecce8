/*
 * Tests calls between the registered client, alice, and members the test drives itself, each a
 * Member with its own TCP control connection and UDP voice socket to the server. What alice sends
 * is observed by the members' listen threads, what she plays by the RecordingAudioTrack counter,
 * and her state by call-status events matched with awaitStatus. waitFor polls conditions that no
 * callback announces. Members are closed by try-with-resources, which also ends their threads, and
 * some tests check what others see after that close.
 */
package com.zenviro.arcvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioTrack;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import mobi.normerio.lib.audio.IlbcCodec;
import mobi.tikl.wire.control.ReceiptEvents.AuthRequest;
import mobi.tikl.wire.control.ReceiptEvents.Envelope;
import mobi.tikl.wire.control.ReceiptEvents.MemberStatus;
import mobi.tikl.wire.control.ReceiptEvents.SessionRequest;
import mobi.tikl.wire.control.ReceiptEvents.UdpHeartbeat;
import mobi.tikl.wire.control.ReceiptEvents.UdpMessage;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Calls between the registered client (alice) and members the test plays itself through the stub
 * server. What the client plays is seen through {@link RecordingAudioTrack}.
 */
@Config(shadows = CallTest.RecordingAudioTrack.class)
public class CallTest extends ArcTestBase {

    /** AudioTrack.write(short[]) as a device does it, counting the samples that are not silence. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * Static and shared by every track, so a test resets it before measuring; it counts each
         * non-zero sample written since the last reset.
         */
        static final AtomicInteger voicedSamples = new AtomicInteger();

        /**
         * Replaces the native write: it counts non-zero samples in data[offset, offset + size) and
         * reports the whole chunk as written without playing it.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            for (int i = offset; i < offset + size; i++) {
                if (data[i] != 0) {
                    voicedSamples.incrementAndGet();
                }
            }
            return size;
        }
    }

    @Test
    public void joinSessionConnectsReportsMembersAndCarriesVoiceBothWays() throws Exception {
        // Reset first, since earlier tests in the same run leave their count behind.
        RecordingAudioTrack.voicedSamples.set(0);
        try (Member bob = new Member("bob", "join")) {
            register("alice").joinSession("join");
            await("onCallConnected");
            // Any alice entry will do, but bob must already be CONNECTED in that same update.
            awaitStatus("bob=CONNECTED", "alice=");
            // The microphone tone peaks at 8000, so a decoded peak above 2000 shows alice's voice
            // reached bob through encoding and the server.
            waitFor(() -> bob.loudestHeard > 2000);
            // Bob has not talked yet, so nothing non-silent should have been played.
            assertEquals(0, RecordingAudioTrack.voicedSamples.get());
            bob.talking = true;
            awaitStatus("bob=SPEAKING");
            waitFor(() -> RecordingAudioTrack.voicedSamples.get() > 0);
        }
        // Checked after the try block has closed bob's sockets.
        awaitStatus("bob=DISCONNECTED");
    }

    @Test
    public void leaveSessionFiresOnCallDisconnectedAndOthersSeeTheMemberDisconnected() throws Exception {
        try (Member bob = new Member("bob", "leave")) {
            register("alice").joinSession("leave");
            await("onCallConnected");
            waitFor(() -> bob.framesHeard.get() > 0);
            ArcVoice.getInstance().leaveSession();
            await("onCallDisconnected");
            // Bob learns this from the status messages his UDP socket receives.
            waitFor(() -> bob.status.getDisconnected().getUsersList().contains(wire("alice")));
        }
    }

    @Test
    public void joiningAnotherSessionRightAfterLeavingMovesTheMemberThere() throws Exception {
        ArcVoice arc = register("alice");
        arc.joinSession("before");
        await("onCallConnected");
        arc.leaveSession();
        arc.joinSession("after");
        await("onCallConnected");
        // Both rooms are checked in one condition, so it passes only once alice has left one and
        // joined the other.
        waitFor(() -> server.members("before").isEmpty() && server.members("after").contains(wire("alice")));
    }

    @Test
    public void muteSelfStopsAndUnmuteSelfRestartsOwnVoiceReachingTheOthers() throws Exception {
        try (Member bob = new Member("bob", "muteSelf")) {
            ArcVoice arc = register("alice");
            arc.joinSession("muteSelf");
            waitFor(() -> bob.framesHeard.get() > 0);
            arc.muteSelf();
            Thread.sleep(500); // frames already on their way
            // Counting restarts only after in-flight frames have had time to arrive, so the
            // following second must stay silent.
            bob.framesHeard.set(0);
            Thread.sleep(1000);
            assertEquals(0, bob.framesHeard.get());
            arc.unmuteSelf();
            waitFor(() -> bob.framesHeard.get() > 0);
        }
    }

    @Test
    public void muteOthersStopsAndUnmuteOthersRestartsTheirVoiceBeingPlayed() throws Exception {
        try (Member bob = new Member("bob", "muteOthers")) {
            ArcVoice arc = register("alice");
            arc.joinSession("muteOthers");
            await("onCallConnected");
            bob.talking = true;
            waitFor(() -> RecordingAudioTrack.voicedSamples.get() > 0);
            arc.muteOthers();
            Thread.sleep(2000); // frames already decoded (at most 1.5 s) are still played
            // Reset after the already-decoded backlog has played, so anything counted from here
            // came after muting.
            RecordingAudioTrack.voicedSamples.set(0);
            Thread.sleep(1000);
            assertEquals(0, RecordingAudioTrack.voicedSamples.get());
            arc.unmuteOthers();
            waitFor(() -> RecordingAudioTrack.voicedSamples.get() > 0);
        }
    }

    @Test
    public void sessionStateGoesFromDisconnectedThroughConnectingAndConnectedBackToDisconnected() throws Exception {
        ArcVoice arc = register("alice");
        assertEquals(ArcSessionState.DISCONNECTED, arc.getArcSessionState());
        arc.joinSession("state");
        // Checked right after joinSession returns and before onCallConnected, while the join is
        // still in progress.
        assertEquals(ArcSessionState.CONNECTING, arc.getArcSessionState());
        await("onCallConnected");
        assertEquals(ArcSessionState.CONNECTED, arc.getArcSessionState());
        arc.leaveSession();
        // Read directly after leaveSession, with no callback awaited first.
        assertEquals(ArcSessionState.DISCONNECTED, arc.getArcSessionState());
    }

    @Test
    public void leavingOrJoiningRightAfterRegisterWorksBeforeStartupHasFinished() throws Exception {
        ArcVoice arc = ArcVoice.getInstance();
        arc.register(app, BASE, "code-alice", ArcRegion.US, "alice", this, "key", this);
        // Neither register waits for onRegister, so leaveSession and joinSession both run while
        // startup may still be going on.
        arc.leaveSession();
        arc.register(app, BASE, "code-alice", ArcRegion.US, "alice", this, "key", this);
        arc.joinSession("early");
        await("onCallConnected");
    }

    @Test
    public void joinSessionReportsRecordingMissingPermissionRefusedAndFullSession() throws Exception {
        ArcVoice arc = register("alice");
        // An active recording must make the next join fail with CANNOT_CALL_WHILE_RECORDING.
        arc.getAudioRecorder(this).startRecordingAudio("recording", new File(app.getCacheDir(), "r.ilbc").getPath());
        arc.joinSession("errors");
        assertEquals("onError:CANNOT_CALL_WHILE_RECORDING", await("onError"));
        arc.getAudioRecorder(this).stopRecordingAudio();

        // Permission is revoked for the next join only and granted again right after its error.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        arc.joinSession("errors");
        assertEquals("onError:INVALID_PERMISSIONS", await("onError"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // A session id of a single space is refused as CALL_FAILED.
        arc.joinSession(" ");
        assertEquals("onError:CALL_FAILED", await("onError"));
        Thread.sleep(500); // the refused join's task is still ending, and would swallow the next join
        // With bob, carol and dave already in "full", alice's join is refused as
        // JOIN_GROUP_FAILED.
        try (Member bob = new Member("bob", "full"); Member carol = new Member("carol", "full");
                Member dave = new Member("dave", "full")) {
            arc.joinSession("full");
            assertEquals("onError:JOIN_GROUP_FAILED", await("onError"));
        }
    }

    private void awaitStatus(String... parts) throws InterruptedException {
        String status;
        do {
            // Takes status events one after another, discarding each that lacks some part, until
            // one contains every part; each take may wait up to 30 s.
            status = await("onCallStatusUpdate");
        } while (!Arrays.stream(parts).allMatch(status::contains));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 checks 100 ms apart, about 30 s, then one last check that must pass.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Another member of the session: a TCP control connection and UDP voice, as a client has. */
    private static final class Member implements AutoCloseable {
        final String user;
        final Socket control;
        final DatagramSocket voice = new DatagramSocket();
        final IlbcCodec codec = new IlbcCodec();
        /**
         * framesHeard counts voice packets and loudestHeard keeps the largest absolute decoded
         * sample; the listen thread writes both and the test thread reads them.
         */
        final AtomicInteger framesHeard = new AtomicInteger();
        volatile int loudestHeard;
        volatile MemberStatus status = MemberStatus.getDefaultInstance();
        /**
         * Set by the test to make the talk thread start sending tone frames.
         */
        volatile boolean talking;

        Member(String name, String sessionId) throws IOException {
            user = wire(name);
            control = new Socket("127.0.0.1", server.port());
            // Authenticates as the member, then asks to join the session, both as length-delimited
            // envelopes on the control socket.
            Envelope.newBuilder().setAuthRequest(AuthRequest.newBuilder().setUserId(user)).build()
                    .writeDelimitedTo(control.getOutputStream());
            Envelope.newBuilder().setSessionRequest(SessionRequest.newBuilder().setSessionId(sessionId)).build()
                    .writeDelimitedTo(control.getOutputStream());
            // Reads and discards envelopes until the session response, so the member is in the
            // session before voice starts; it blocks if none comes.
            while (!Envelope.parseDelimitedFrom(control.getInputStream()).hasSessionResponse()) {
            }
            voice.connect(new InetSocketAddress("127.0.0.1", server.port()));
            // Voice goes to the same port number as the TCP control connection, and its first
            // datagram is a heartbeat naming this member.
            send(UdpMessage.newBuilder().setHeartbeat(UdpHeartbeat.newBuilder().setUserId(user)).build());
            new Thread(this::listen).start();
            new Thread(this::talk).start();
        }

        private void listen() {
            byte[] buffer = new byte[2048];
            short[] pcm = new short[160];
            // Runs until close() shuts the socket and receive throws, which ends the thread
            // through the catch.
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    voice.receive(packet);
                    // Parses only the bytes received, not the whole 2048-byte buffer.
                    UdpMessage message = UdpMessage.parseFrom(Arrays.copyOf(buffer, packet.getLength()));
                    if (message.hasStatus()) {
                        status = message.getStatus();
                    } else if (message.hasVoice()) {
                        framesHeard.incrementAndGet();
                        // One 38-byte frame decodes to the 160 samples in pcm, 20 ms at 8000
                        // samples per second.
                        codec.decode(message.getVoice().toByteArray(), pcm, 38);
                        for (short sample : pcm) {
                            loudestHeard = Math.max(loudestHeard, Math.abs(sample));
                        }
                    }
                }
            } catch (IOException closed) {
            }
        }

        private void talk() {
            short[] tone = new short[160];
            byte[] frame = new byte[38];
            // Loops until the socket is closed; sample advances only while talking, so a resumed
            // tone continues where it stopped.
            for (long sample = 0; !voice.isClosed(); ) {
                if (talking) {
                    for (int i = 0; i < tone.length; i++, sample++) {
                        tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
                    }
                    // Encodes 160 samples into one 38-byte frame, sent about every 20 ms to keep
                    // pace with real time.
                    codec.encode(tone, 0, frame, tone.length);
                    send(UdpMessage.newBuilder().setVoice(ByteString.copyFrom(frame)).build());
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void send(UdpMessage message) {
            try {
                // Carries no address because the socket is connected, so the packet goes to the
                // server; send errors after close are ignored.
                voice.send(new DatagramPacket(message.toByteArray(), message.getSerializedSize()));
            } catch (IOException closed) {
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the control socket ends the member's TCP connection, and closing the voice
            // socket stops both threads.
            control.close();
            voice.close();
        }
    }
}
