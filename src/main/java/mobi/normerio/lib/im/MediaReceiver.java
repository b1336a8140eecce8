package mobi.normerio.lib.im;

import com.google.protobuf.Helpers;
import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.client.AudioClient;

import java.io.File;
import java.io.FileNotFoundException;

import mobi.normerio.lib.aws.S3Client;
import mobi.normerio.lib.net.SocketClient;
import mobi.normerio.lib.system.TaskExecutor;

/**
 * Downloads the preview or full-media of an audio message
 */
public final class MediaReceiver implements Runnable {
	/**
	 * One download per instance. receivePreview or receiveMedia sets url and destination and then
	 * starts the task (receiveMedia only for a message to auto download), so call only one of them.
	 */
	private final ChatMessage chat;
	private String url;
	private String destination;

	public MediaReceiver(final ChatMessage chat) {
		this.chat = chat;
	}

	/**
	 * The preview goes to chat.previewPath, a new file when the caller chose none, and downloading is
	 * set before the task is queued.
	 */
	public void receivePreview() {
		this.url = this.chat.message.getContent();
		if (this.chat.previewPath == null) {
			this.chat.previewPath = MessageManager.resolveFileName(null);
		}
		this.destination = this.chat.previewPath;
		this.chat.downloading = true;
		this.chat.deferred = false;
		TaskExecutor.execute(this);
	}

	public void receiveMedia() {
		this.url = this.chat.message.getUrl();
		// Resolved only when the caller has not already chosen a path.
		if (this.chat.mediaPath == null) {
			this.chat.mediaPath = MessageManager
					.resolveFileName(this.chat.message.getStatus());
		}

		this.destination = this.chat.mediaPath;

		// When policy forbids auto download the message is only marked deferred.
		if (MediaPolicy.shouldAutoDownload(this.chat.message)) {
			// download in background
			this.chat.downloading = true;
			this.chat.deferred = false;
			TaskExecutor.execute(this);
		} else {
			this.chat.deferred = true;
			this.chat.downloading = false;
		}
	}

	public void run() {

	    Exception ex = null;

		// waitSec is 1 for attempt indexes 0 to 4 and 30 for 5 to 9, so the retry value passed is
		// 1000 or 30000.
		final int MAX_ATTEMPTS = 10;

	    boolean downloaded;

	    // test destination path
	    try {
	        File file = new File(this.destination);
	    } catch (Exception exp) {
            AudioClient.INSTANCE.onAudioError(ArcError.INVALID_FILE, exp);
            return;
	    }

		try {
            downloaded = false;

			for (int i = 0; i < MAX_ATTEMPTS; i++) {
                downloaded = false;
                try {
					downloaded = S3Client.downloadFile(this.url, this.destination);
                } catch (FileNotFoundException fileEx) {
                    AudioClient.INSTANCE.onAudioError(ArcError.INVALID_FILE, fileEx);
                    return;
                } catch (Exception excep) {
                    ex = excep;
                }

                if (downloaded) {
                    SocketClient.getInstance().sendRoomListRequest();
                    break;
                }

                int waitSec = 1;
                if (i >= 5) {
                    // longer wait from the fifth attempt on
                    waitSec = 30;
                }

                Helpers.sleep(1000 * waitSec);
            }

            if (downloaded == false) {
                // A failure while downloading, not deferred, with an optional preview is only
                // logged and falls through to the normal ending. Any other failure reports
                // DOWNLOAD_FAILURE with the last kept exception.
                if (this.chat.downloading && !this.chat.deferred &&
                        MediaPolicy.isPreviewOptional(this.chat.message)) {
                    // preview could not be downloaded
                } else {
                    // could not download the media
                    AudioClient.INSTANCE.onAudioError(ArcError.DOWNLOAD_FAILURE, ex);
                    return;
                }
            } else {
				// The sender's own quick messages only clear downloading and end without the
				// received callback.
				if(MediaPolicy.isQuickMessage(this.chat.message) && this.chat.isFromSelf()) {
					// message from self..
					this.chat.downloading = false;
					return;
				}
            }
        } catch (Exception excep) {
            AudioClient.INSTANCE.onAudioError(ArcError.DOWNLOAD_FAILURE, excep);
            return;
        }

        // The received callback fires only when policy allows auto download. Both flags are
        // cleared afterwards.
        if (MediaPolicy.shouldAutoDownload(this.chat.message)) {
            AudioClient.INSTANCE.onAudioMessageReceived(this.chat, this.destination);
        }
        this.chat.downloading = false;
        this.chat.deferred = false;
    }
}
