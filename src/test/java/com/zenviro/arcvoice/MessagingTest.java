/*
 * Tests how room and chat audio messages are sent and received, with bob played by the test: it
 * pushes envelopes to alice through the server and reads back what the server stored. Outgoing
 * media go through MediaSender, while incoming ones are checked through the onAudioMessage
 * callbacks and the files they leave in the media directory. Uploads go through ArcVoice so that
 * file ids are ones the server actually holds. The last test needs no server and checks equality
 * of wrapped payloads.
 */
package com.zenviro.arcvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import mobi.normerio.lib.im.ChatMessage;
import mobi.normerio.lib.im.MediaReceiver;
import mobi.normerio.lib.im.MediaSender;
import mobi.normerio.lib.im.MessageManager;
import mobi.normerio.lib.im.OutgoingMessage;
import mobi.normerio.lib.net.SuperChatMessage;
import mobi.normerio.lib.phone.UserId;
import mobi.normerio.lib.wire.control.AudioControlMessage;
import mobi.normerio.lib.wire.control.LocationMessage;
import mobi.tikl.wire.control.ReceiptEvents;

import org.junit.Test;

/**
 * Room audio messages (jobs 11 and 12). The test plays the other member, bob, by pushing Envelopes
 * through the stub server. Received media lands in cacheDir/arcvoice-media/ under the message's
 * status, so a directory of that name makes the download fail at once with INVALID_FILE.
 */
public class MessagingTest extends ArcTestBase {
    @Test
    public void mediaSenderUploadsRecordingAndPreviewAndSendsTheirUrlsInTheRoomMessage() throws Exception {
        register("alice");
        byte[] recording = frames(3);
        byte[] preview = frames(1);
        ChatMessage chat = new ChatMessage(true);
        // The room message's msgId and length are what the server must end up storing.
        chat.message.getRoomMessage().msgId = 11;
        chat.message.getRoomMessage().length = 3;
        chat.mediaPath = write(recording);
        chat.previewPath = write(preview);

        // run() is called directly rather than on a thread; stored then polls until the server
        // holds message 11 from alice.
        new MediaSender(new OutgoingMessage(chat)).run();

        ReceiptEvents.ChatMessage sent = stored(wire("alice"), 11);
        // The url names the recording by its storage name, kept in primaryExtra; content and
        // secondaryExtra do the same for the preview.
        assertTrue(sent.getUrl(), sent.getUrl().endsWith("/" + sent.getPrimaryExtra()));
        assertArrayEquals(recording, server.file(sent.getPrimaryExtra()));
        assertTrue(sent.getContent(), sent.getContent().endsWith("/" + sent.getSecondaryExtra()));
        assertArrayEquals(preview, server.file(sent.getSecondaryExtra()));
        assertEquals(3, sent.getLength());
    }

    @Test
    public void pushedRoomMessageIsDownloadedAndHandedToTheMessagingHandler() throws Exception {
        register("alice");
        byte[] audio = frames(2);
        String url = upload(audio);

        // The status, incoming-21, becomes the name of the downloaded file under arcvoice-media.
        assertTrue(server.push(wire("alice"), ReceiptEvents.Envelope.newBuilder()
                .setRoomMessage(ReceiptEvents.RoomMessage.newBuilder().setBody(fromBob(21, url, 2, "incoming-21")))
                .build()));

        String path = receivedFile("incoming-21").getPath();
        // Compared with ArcAudioMessage's own string form, so the event must carry the downloaded
        // path, sender, url and duration.
        assertEquals("onAudioMessageReceived:" + new ArcAudioMessage(path, "bob", url, 2), await("onAudioMessage"));
        assertArrayEquals(audio, Files.readAllBytes(receivedFile("incoming-21").toPath()));

        // With a preview, only the preview is fetched (to a new file) and the message names the full media.
        byte[] preview = frames(1);
        String previewUrl = upload(preview);
        assertTrue(server.push(wire("alice"), ReceiptEvents.Envelope.newBuilder().setRoomMessage(ReceiptEvents.RoomMessage
                .newBuilder().setBody(fromBob(22, url, 2, "incoming-22").setContent(previewUrl))).build()));
        String event = await("onAudioMessage");
        assertTrue(event, event.endsWith(", from=bob, url=" + url + ", duration=2)"));
        // Takes the text after room= up to the next comma as the preview's local path.
        String previewPath = event.replaceAll(".*room=([^,]*),.*", "$1");
        assertArrayEquals(preview, Files.readAllBytes(new File(previewPath).toPath()));
    }

    @Test
    public void unwritableDestinationIsAnErrorAndChatForSeveralRecipientsIsAskedForAgain() throws Exception {
        register("bob");
        String url = upload(frames(4));
        LocationMessage kept = new LocationMessage();
        kept.msgId = 31;
        // A single recipient other than alice; the server keeps the message under msgId 31.
        kept.recipients = new UserId[] {new UserId("xy", BASE + "/carol")};
        kept.url = url;
        kept.length = 4;
        kept.status = "asked-31";
        MessageManager.INSTANCE.send(new SuperChatMessage(kept));
        // Waits until the server holds the message before switching the client to alice.
        stored(wire("bob"), 31);
        register("alice");

        // mkdirs must return true, so this directory cannot already exist from an earlier test;
        // the pushed message's status names this path.
        assertTrue(receivedFile("blocked-32").mkdirs());
        assertTrue(server.push(wire("alice"), ReceiptEvents.Envelope.newBuilder()
                .setRoomMessage(ReceiptEvents.RoomMessage.newBuilder().setBody(fromBob(32, url, 4, "blocked-32")))
                .build()));
        assertEquals("onAudioMessageError:INVALID_FILE", await("onAudioMessage"));

        // This push has two recipients, length 9 and status direct-31, yet the expected event uses
        // the stored message's status asked-31 and length 4, so the client must have taken message
        // 31 from the server rather than from the push.
        assertTrue(server.push(wire("alice"), ReceiptEvents.Envelope.newBuilder()
                .setChatMessage(fromBob(31, url, 9, "direct-31").addRecipients(wire("alice")).addRecipients(wire("carol")))
                .build()));
        String asked = receivedFile("asked-31").getPath();
        assertEquals("onAudioMessageReceived:" + new ArcAudioMessage(asked, "bob", 4), await("onAudioMessage"));
    }

    @Test
    public void messageOverThirtySecondsIsDeferredWithoutBeingDownloaded() throws Exception {
        register("alice");
        ChatMessage chat = new ChatMessage(true);
        chat.message.getRoomMessage().url = upload(frames(2));
        // 31 seconds is over the thirty-second limit, so the message must be marked deferred and
        // nothing written under its status.
        chat.message.getRoomMessage().length = 31;
        chat.message.getRoomMessage().status = "deferred-41";
        new MediaReceiver(chat).receiveMedia();
        // Gives any download that had started time to appear before the checks.
        Thread.sleep(1000);
        assertTrue(chat.deferred);
        assertFalse(receivedFile("deferred-41").exists());
    }

    @Test
    public void messagesWrappingTheSamePayloadAreEqualAndHashAlike() {
        AudioControlMessage payload = new AudioControlMessage();
        // Two wrappers around one payload collapse to a single set entry.
        assertEquals(1, new HashSet<>(List.of(new SuperChatMessage(payload), new SuperChatMessage(payload))).size());
        ChatMessage chat = new ChatMessage(true);
        chat.message = new SuperChatMessage(payload);
        ChatMessage same = new ChatMessage(false);
        same.message = new SuperChatMessage(payload);
        // ChatMessage equality follows the wrapped message, not the boolean passed to the
        // constructor.
        assertTrue(new HashSet<>(List.of(chat)).contains(same));
    }

    private static ReceiptEvents.ChatMessage.Builder fromBob(int msgId, String url, int length, String status) {
        // Returns the builder, so callers can add a preview or recipients before building.
        return ReceiptEvents.ChatMessage.newBuilder().setMsgId(msgId).setSender(wire("bob")).setUrl(url)
                .setLength(length).setStatus(status);
    }

    private File receivedFile(String name) {
        return new File(app.getCacheDir(), "arcvoice-media/" + name);
    }

    private static byte[] frames(int count) {
        // Same seed per count, so frames(2) always gives the same 76 bytes.
        byte[] data = new byte[38 * count];
        new Random(count).nextBytes(data);
        return data;
    }

    private String write(byte[] data) throws IOException {
        // A new temp name on each call, so several recordings can coexist in one test.
        File file = File.createTempFile("recording", ".ilbc", app.getFilesDir());
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    /** Uploads data through ArcVoice and returns its file id, the URL it downloads from. */
    private String upload(byte[] data) throws Exception {
        String path = write(data);
        ArcVoice.getInstance().uploadArcAudioFile(path);
        String event = await("onAudioFileUpload");
        String success = "onAudioFileUploadSuccess:" + path + ":";
        assertTrue(event, event.startsWith(success));
        // Everything after the path prefix is returned, even if it contains colons.
        return event.substring(success.length());
    }

    private static ReceiptEvents.ChatMessage stored(String sender, int msgId) throws InterruptedException {
        // Polls the server's stored messages up to 300 times, 100 ms apart, matching sender wire
        // id and msgId; after about 30 s it fails with an AssertionError.
        for (int i = 0; i < 300; i++) {
            for (ReceiptEvents.ChatMessage m : server.messages()) {
                if (m.getSender().equals(sender) && m.getMsgId() == msgId) {
                    return m;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the server has no message " + msgId + " from " + sender);
    }
}
