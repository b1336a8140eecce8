/*
 * Exercises uploading and downloading audio files through ArcVoice against the shared server,
 * judging each case by the upload or download callback it produces. Recordings are random bytes in
 * 38-byte frames, where 1500 frames is the thirty-second limit, and all files are written to the
 * app's cache directory. The upload helper returns the file id from the success event, which the
 * download tests then use.
 */
package com.zenviro.arcvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import mobi.normerio.lib.im.MessageQueue;
import mobi.normerio.lib.util.ExpiringQueue;
import mobi.normerio.lib.wire.control.UploadResponses;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AudioFileTest extends ArcTestBase {
    @Test
    public void uploadsRecordingThenDownloadsItByFileId() throws Exception {
        ArcVoice voice = register("uma");
        byte[] recording = frames(50);
        String fileId = upload(voice, recording);
        // The server stores the file under the last path segment of its id, so that segment is
        // what server.file looks up.
        assertArrayEquals(recording, server.file(fileId.substring(fileId.lastIndexOf('/') + 1)));

        String copy = new File(app.getCacheDir(), "copy.ilbc").getPath();
        voice.downloadArcAudioFile(fileId, copy);
        assertEquals("onAudioFileDownloadSuccess:" + fileId + ":" + copy, await("onAudioFileDownload"));
        assertArrayEquals(recording, Files.readAllBytes(new File(copy).toPath()));
    }

    @Test
    public void refusesUnmeasurableOrOverThirtySecondFilesAndFailsWhenStorageRefusesEverySlot() throws Exception {
        ArcVoice voice = register("uma");
        // A null path is refused as INVALID_FILE and printed as "null" in the event.
        voice.uploadArcAudioFile(null);
        assertEquals("onAudioFileUploadFailure:null:INVALID_FILE", await("onAudioFileUpload"));
        // 37 bytes is not a whole number of 38-byte frames, so the length cannot be measured.
        String partFrame = write("part.ilbc", new byte[37]);
        voice.uploadArcAudioFile(partFrame);
        assertEquals("onAudioFileUploadFailure:" + partFrame + ":INVALID_FILE", await("onAudioFileUpload"));
        // 1501 frames is one frame past the thirty-second limit.
        String overThirtySeconds = write("long.ilbc", frames(1501));
        voice.uploadArcAudioFile(overThirtySeconds);
        assertEquals("onAudioFileUploadFailure:" + overThirtySeconds + ":AUDIO_MESSAGE_TOO_LARGE",
                await("onAudioFileUpload"));

        // Slots queued by earlier uploads would be taken first: drop them, then queue three the storage never issued.
        ExpiringQueue slots = ReflectionHelpers.getField(MessageQueue.INSTANCE, "queue");
        while (slots.poll(Long.MAX_VALUE, 0, TimeUnit.MILLISECONDS) != null) {
        }
        UploadResponses refused = new UploadResponses();
        for (int i = 0; i < 3; i++) {
            UploadResponses.UploadResult slot = new UploadResponses.UploadResult();
            // Both the download and the upload URL name files the server never issued, so storing
            // through these slots fails.
            slot.url = slot.uploadUrl = "http://127.0.0.1:" + server.httpPort() + "/files/never-issued-" + i;
            refused.results.add(slot);
        }
        MessageQueue.INSTANCE.enqueue(refused);
        // Exactly 1500 frames passes the size check, so this upload reaches the queued slots and
        // must fail there; it gets 60 s instead of the default 30.
        String thirtySeconds = write("thirty.ilbc", frames(1500));
        voice.uploadArcAudioFile(thirtySeconds);
        assertEquals("onAudioFileUploadFailure:" + thirtySeconds + ":UPLOAD_FAILURE", await("onAudioFileUpload", 60));
    }

    @Test
    public void refusesEmptyIdUnwritableDestinationAndIdStorageDoesNotHold() throws Exception {
        ArcVoice voice = register("uma");
        String fileId = upload(voice, frames(5));
        String copy = new File(app.getCacheDir(), "copy.ilbc").getPath();
        voice.downloadArcAudioFile("", copy);
        // The empty id leaves nothing between the two colons of the event.
        assertEquals("onAudioFileDownloadFailure::" + copy + ":INVALID_URL", await("onAudioFileDownload"));
        // Its parent directory does not exist, so the destination cannot be written.
        String unwritable = app.getCacheDir() + "/no-such-dir/copy.ilbc";
        voice.downloadArcAudioFile(fileId, unwritable);
        assertEquals("onAudioFileDownloadFailure:" + fileId + ":" + unwritable + ":INVALID_FILE",
                await("onAudioFileDownload"));
        String unknown = fileId + "-unknown";
        voice.downloadArcAudioFile(unknown, copy);
        assertEquals("onAudioFileDownloadFailure:" + unknown + ":" + copy + ":DOWNLOAD_FAILURE",
                await("onAudioFileDownload"));
    }

    private String upload(ArcVoice voice, byte[] recording) throws Exception {
        String path = write("upload.ilbc", recording);
        voice.uploadArcAudioFile(path);
        String success = "onAudioFileUploadSuccess:" + path + ":";
        String event = await("onAudioFileUpload");
        assertTrue(event, event.startsWith(success));
        // Everything after the path is the file id, even if the id itself contains colons.
        return event.substring(success.length());
    }

    private static byte[] frames(int count) {
        // Seeded with count, so equal counts give equal bytes; frames(50) is 1900 bytes.
        byte[] bytes = new byte[38 * count];
        new Random(count).nextBytes(bytes);
        return bytes;
    }

    private String write(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // Overwrites any earlier file of the same name in the cache directory.
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }
}
