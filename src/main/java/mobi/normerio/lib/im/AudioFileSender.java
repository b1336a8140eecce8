/*
 * Checks a recorded audio file, uploads it through the inherited MediaSender retry logic and
 * reports the outcome to AudioClient. A null path, a duration over 30 seconds or any error while
 * measuring the duration ends the run with a failure notice before any upload starts. After the
 * upload, a null result or a missing URL counts as an upload failure.
 */
package mobi.normerio.lib.im;

import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.client.AudioClient;

import java.io.File;

import mobi.normerio.lib.wire.control.UploadResponses;

public final class AudioFileSender extends MediaSender {

    private String filePath;

    public AudioFileSender(final String filePath) {
        super(new OutgoingMessage(null));
        this.filePath = filePath;
    }

    @Override
    public void run() {

        UploadResponses.UploadResult audioResult;

        if (filePath == null) {
            AudioClient.INSTANCE.notifyUploadFailure(null, ArcError.INVALID_FILE);
            return;
        }

        try {
            final File audioFile = new File(filePath);
            // A file of exactly 30 seconds is accepted; one of 31 seconds is rejected as too
            // large.
            if (MediaSizer.getDurationSeconds(audioFile) > 30) {
                AudioClient.INSTANCE.notifyUploadFailure(filePath, ArcError.AUDIO_MESSAGE_TOO_LARGE);
                return;
            }
        } catch (Exception ex) {
            AudioClient.INSTANCE.notifyUploadFailure(filePath, ArcError.INVALID_FILE);
            return;
        }

        audioResult = upload(filePath, true);
        if (audioResult == null) {
            AudioClient.INSTANCE.notifyUploadFailure(filePath, ArcError.UPLOAD_FAILURE);
        } else {
            String url = audioResult.url;
            if (url == null) {
                AudioClient.INSTANCE.notifyUploadFailure(filePath, ArcError.UPLOAD_FAILURE);
            } else {
                AudioClient.INSTANCE.notifyUploadSuccess(filePath, url);
            }
        }
    }
}
