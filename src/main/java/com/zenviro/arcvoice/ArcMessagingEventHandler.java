/*
 * Callbacks for audio-file uploads, downloads and received messages; each pairs a success method
 * with a failure method taking an ArcError.
 */
package com.zenviro.arcvoice;

public interface ArcMessagingEventHandler {
    void onAudioFileUploadSuccess(String recordingPath, String fileId);
    void onAudioFileUploadFailure(String recordingPath, ArcError error);
    void onAudioFileDownloadSuccess(String fileId, String recordingPath);
    void onAudioFileDownloadFailure(String fileId, String recordingPath, ArcError error, Exception e);
    void onAudioMessageReceived(ArcAudioMessage message);
    void onAudioMessageError(ArcError error, Exception e);
}
