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
    private final String logPrefix;

    public MediaSender(final OutgoingMessage message) {
        this.message = message;
        logPrefix = "MediaSender " + this.message.getMsgId() + ": ";
    }

    /**
     * Polls the queue up to three times, asking for two more entries after each empty poll.
     * Returns null if all three polls come back empty.
     */
    private MessageQueue.QueuedMessage requestUploadUrl() {
        MessageQueue.QueuedMessage result = null;
        for (int i = 0; i < 3; i++) {
            new StringBuilder().append(logPrefix).append("Getting URL - attempt #").append(i);
            result = MessageQueue.INSTANCE.poll();

            if (result != null) {
                new StringBuilder().append(logPrefix).append("Getting URL succeeded on attempt #").append(i);
                break;
            }

            new StringBuilder().append(logPrefix).append("Getting URL failed on attempt #").append(i).append(", requesting another URL");
            MessageQueue.INSTANCE.requestMessages(2);
        }
        return result;
    }

    /**
     * Uploads the preview first without progress, then the main file with progress. If either
     * upload fails, run returns and onUploaded is never called.
     */
    public void run() {

        new StringBuilder().append("message: ").append(this.message.getMessage());
        final OutgoingMessage msg = this.message;
        final String previewFilePath = this.message.getPreviewPath();
        final String filePath = this.message.getPath();
        File previewFile = null;
        File fileToSend = null;
        try {
            if (previewFilePath != null) {
                previewFile = new File(previewFilePath);
                new StringBuilder().append("Size of Preview is... ").append(previewFile.length());
            }
            fileToSend = new File(filePath);
            new StringBuilder().append("Size of Actual file is... ").append(fileToSend.length());
        } catch (Exception exp) {
        }

        String previewUrl = null;
        String fileName = null;

        if (previewFilePath != null) {
            // upload preview first..
            new StringBuilder().append(".............................").append("Uploading Preview of Size ").append(previewFile.length());
            final UploadResponses.UploadResult preview = upload(previewFilePath, false);
            if (preview == null) {
                return;
            }

            previewUrl = preview.url;
            fileName = preview.fileName;
        }

        // upload now
        final UploadResponses.UploadResult actual = upload(filePath, true);
        if (actual == null) {
            return;
        }

        // onUploaded receives the main file's url and fileName, then the preview's url and
        // fileName (null without a preview). It also gets the preview length (0 without a preview)
        // and the main file length.
        String preview = actual.url;
        String media = actual.fileName;

        int previewLength = 0;
        if (previewFile != null) {
            previewLength = (int) previewFile.length();
        }

        new StringBuilder().append("message: ").append(this.message.getMessage());
        this.message.onUploaded(preview, previewUrl, media, fileName,
                previewLength, fileToSend.length());
    }

    /**
     * Tries up to three upload URLs with up to five PUTs each, at most 15 attempts. Returns the
     * payload of the URL that worked, or null when no URL comes or every attempt fails.
     */
    public UploadResponses.UploadResult upload(String fileDestination,
                               boolean showProgress) {
        UploadResponses.UploadResult result = null;
        for (int i = 0; i < 3; i++) {
            new StringBuilder().append(logPrefix).append("Handling pending msg.. Waiting for URL #").append(i);
            final MessageQueue.QueuedMessage entry = requestUploadUrl();

            if (entry == null) {
                new StringBuilder().append(logPrefix).append("Failed to send media chat due to no URL.");
                final OutgoingMessage msg = this.message;
                return result;
            }
            // Called once per URL taken, so it can fire up to three times for one file.
            this.message.onUploadStarted();

            boolean uploaded = false;
            for (int j = 0; j < 5; j++) {
                new StringBuilder().append(logPrefix).append("Attempting to upload audio msg to s3");

                try {
                    new StringBuilder().append(logPrefix).append("path to send: ").append(fileDestination);
                    final File messageFile = new File(fileDestination);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // entry.retry decides whether the PUT asks for reduced redundancy storage.
                uploaded = S3Client.uploadFile(fileDestination, entry.payload.uploadUrl,
                        entry.retry, this.message, showProgress);
                if (uploaded) {
                    new StringBuilder().append(logPrefix).append("Upload succeeded on attempt #").append(j);
                    // A successful PUT sends a user list request before the loop ends.
                    SocketClient.getInstance().sendUserListRequest();
                    break;
                }

                new StringBuilder().append(logPrefix).append("Upload failed on attempt #").append(j).append(". Retrying in 1 second");
                Helpers.sleep(1000);
            }

            if (uploaded) {
                result = entry.payload;
                break;
            } else {
                final OutgoingMessage msg = this.message;
                new StringBuilder().append(logPrefix).append("Upload failed with URL #").append(i);
            }
        }

        new StringBuilder().append(logPrefix).append("done");
        return result;
    }
}
