/*
 * Downloads a file from a URL to a local path on its own thread, retrying up to five times, and
 * reports success or failure to AudioClient. A null or empty URL or an unusable path fails at
 * once. A FileNotFoundException from the download also ends the task, since retrying cannot repair
 * the destination.
 */
package mobi.normerio.lib.im;

import com.google.protobuf.Helpers;
import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.client.AudioClient;

import java.io.File;
import java.io.FileNotFoundException;

import mobi.normerio.lib.aws.S3Client;
import mobi.normerio.lib.net.SocketClient;

/**
 * Downloads an audio message.
 * 
 */
public final class DownloadTask implements Runnable {
    private String url;
    private String path;

    public DownloadTask(final String url, final String path) {
        this.url = url;
        this.path = path;
    }

    public void run() {

        // Holds the last exception from a failed attempt so that the final failure notice can
        // carry it; it stays null when every attempt only returned false.
        Exception ex1 = null;
        boolean downloaded = false;

        if ((url == null) || url.isEmpty()) {
            AudioClient.INSTANCE.notifyDownloadFailure(url, path, ArcError.INVALID_URL, null);
            return;
        }

        // test destination path
        try {
            File file = new File(path);
        } catch (Exception ex) {
            ex1 = ex;
            AudioClient.INSTANCE.notifyDownloadFailure(url, path, ArcError.INVALID_FILE, ex1);
            return;
        }

        try {
            for (int i = 0; i < 5; i++) {
                downloaded = false;
                try {
                    downloaded = S3Client.downloadFile(url, path);
                } catch (FileNotFoundException fileEx) {
                    AudioClient.INSTANCE.notifyDownloadFailure(url, path, ArcError.INVALID_FILE, fileEx);
                    return;
                } catch (Exception ex) {
                    ex1 = ex;
                }

                if (downloaded) {
                    // A room list request goes out after each successful download, before success
                    // is reported.
                    SocketClient.getInstance().sendRoomListRequest();
                    break;
                }

                int waitSec = 1;
                if (i >= 5) {
                    // longer wait from the fifth attempt on
                    waitSec = 30;
                }

                // The sleep also runs after the last failed attempt, before the failure is
                // reported.
                Helpers.sleep(1000 * waitSec);
            }
        } catch (Exception ex) {
            AudioClient.INSTANCE.notifyDownloadFailure(url, path, ArcError.DOWNLOAD_FAILURE, ex);
            return;
        }

        if (downloaded) {
            AudioClient.INSTANCE.notifyDownloadSuccess(url, path);
        } else {
            try {
                // If sending the failure notice throws, the notice is sent again with that
                // exception.
                AudioClient.INSTANCE.notifyDownloadFailure(url, path, ArcError.DOWNLOAD_FAILURE, ex1);
            } catch (Exception ex) {
                AudioClient.INSTANCE.notifyDownloadFailure(url, path, ArcError.DOWNLOAD_FAILURE, ex);
            }
        }
    }
}
