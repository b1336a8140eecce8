/*
 * Uploads an outgoing message's optional preview and then its main file, each to an upload URL
 * taken from MessageQueue, and hands both URLs, file names and sizes to the message through
 * onUploaded. If either upload yields no result, run returns without telling the message. An entry
 * whose PUTs all fail is dropped and the next one is fetched.
 */
package mobi.normerio.lib.im;

import com.google.protobuf.Helpers;

import java.io.File;

import mobi.normerio.lib.aws.S3Client;
import mobi.normerio.lib.net.SocketClient;
import mobi.normerio.lib.wire.control.UploadResponses;

/**
 * Uploads the media of an outgoing message to S3 and hands the
 * resulting URLs to the message.
 */
public class MediaSender implements Runnable {

    private final OutgoingMessage message;

    public MediaSender(final OutgoingMessage message) {
        this.message = message;
    }

    /**
     * Polls the queue up to three times with no wait, asking for two more entries after each empty
     * poll; it returns null if all three polls are empty.
     */
    private MessageQueue.QueuedMessage requestUploadUrl() {
        MessageQueue.QueuedMessage result = null;
        for (int i = 0; i < 3; i++) {
            result = MessageQueue.INSTANCE.poll();

            if (result != null) {
                break;
            }

            MessageQueue.INSTANCE.requestMessages(2);
        }
        return result;
    }

    public void run() {
        final String previewFilePath = this.message.getPreviewPath();
        final String filePath = this.message.getPath();
        File previewFile = null;
        File fileToSend = null;
        try {
            if (previewFilePath != null) {
                previewFile = new File(previewFilePath);
            }
            fileToSend = new File(filePath);
        } catch (Exception exp) {
        }

        String previewUrl = null;
        String previewFileName = null;

        if (previewFilePath != null) {
            // upload preview first..
            final UploadResponses.UploadResult preview = upload(previewFilePath, false);
            if (preview == null) {
                return;
            }

            previewUrl = preview.url;
            previewFileName = preview.fileName;
        }

        // upload now
        final UploadResponses.UploadResult actual = upload(filePath, true);
        if (actual == null) {
            return;
        }

        String url = actual.url;
        String fileName = actual.fileName;

        int previewLength = 0;
        if (previewFile != null) {
            // The preview size is cast to int, while the main file size is passed as a long.
            previewLength = (int) previewFile.length();
        }

        this.message.onUploaded(url, previewUrl, fileName, previewFileName,
                previewLength, fileToSend.length());
    }

    public UploadResponses.UploadResult upload(String fileDestination,
                               boolean showProgress) {
        UploadResponses.UploadResult result = null;
        // Tries up to three queue entries with up to five PUTs each, one second apart, so one call
        // makes at most 15 upload attempts. The entry's retry flag is passed as the
        // reduced-redundancy option.
        for (int i = 0; i < 3; i++) {
            final MessageQueue.QueuedMessage entry = requestUploadUrl();

            if (entry == null) {
                return result;
            }
            this.message.onUploadStarted();

            boolean uploaded = false;
            for (int j = 0; j < 5; j++) {
                try {
                    final File messageFile = new File(fileDestination);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                uploaded = S3Client.uploadFile(fileDestination, entry.payload.uploadUrl,
                        entry.retry, this.message, showProgress);
                if (uploaded) {
                    // A user list request is sent after each successful PUT.
                    SocketClient.getInstance().sendUserListRequest();
                    break;
                }

                Helpers.sleep(1000);
            }

            if (uploaded) {
                result = entry.payload;
                break;
            }
        }

        return result;
    }
}
