/*
 * Handles voice messages: recording to a file, upload and download on background tasks, and
 * passing received messages and transfer results to the app's messaging handler. The handler and
 * app key are static fields set by configure, and each notify and receive method silently drops
 * the event while no handler is set. A volatile recording flag, set by startRecording after its
 * permission check and cleared by stopRecording, drives getCurrentRecordingVolume and isRecording,
 * and CallManager.joinSession refuses a call while it is set. The permission check reads
 * CallManager's context, so register has to have run before recording.
 */
package com.zenviro.arcvoice.client;

import com.google.protobuf.Helpers;
import com.zenviro.arcvoice.ArcAudioMessage;
import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.ArcMessagingEventHandler;
import com.zenviro.arcvoice.ArcVoice;

import mobi.normerio.lib.im.AudioFileSender;
import mobi.normerio.lib.im.ChatMessage;
import mobi.normerio.lib.im.DownloadTask;
import mobi.normerio.lib.im.MediaSizer;
import mobi.normerio.lib.system.TaskExecutor;

public enum AudioClient {
    INSTANCE;

    /**
     * Static, so one handler serves the whole process; null means received messages and transfer
     * results are dropped.
     */
    private static ArcMessagingEventHandler messagingHandler;
    private static String appKey;

    public void configure(String appKey, ArcMessagingEventHandler messagingHandler) {
        // Stops any recording first, which also clears the recording flag before the handler
        // changes.
        stopRecording();
        this.appKey = appKey;
        this.messagingHandler = messagingHandler;
    }

    public static String getAppKey() {
        return appKey;
    }

    public void uploadAudioFile(String savedRecordingPath) {
        // Queued on TaskExecutor and returns at once; no result comes back from this call.
        TaskExecutor.execute(new AudioFileSender(savedRecordingPath));
    }

    public void downloadAudioFile(String audioFileId, String saveRecordingPath) {
        TaskExecutor.execute(new DownloadTask(audioFileId, saveRecordingPath));
    }

    /**
     * Sender ids are reduced to member names by stripping the baseName prefix, e.g. "base/alice"
     * becomes "alice", or null when the prefix is absent. Non-audio messages are passed on without
     * a download URL, keeping only room, sender and length.
     */
    public void onAudioMessageReceived(ChatMessage chatMessage, String roomId) {
        if (messagingHandler != null) {
            String fromId = CallManager.INSTANCE.extractMemberName(chatMessage.message.getSender());
            int duration = chatMessage.message.getLength();
            if (chatMessage.isAudio()) {
                String downloadUrl = chatMessage.message.getUrl();
                messagingHandler.onAudioMessageReceived(new ArcAudioMessage(roomId, fromId, downloadUrl, duration));
            }

            else {
                messagingHandler.onAudioMessageReceived(new ArcAudioMessage(roomId, fromId, duration));
            }
        }
    }

    public void onAudioMessageEvent(ChatMessage chatMessage) {
        if (messagingHandler != null) {
        }
    }

    public void onAudioError(ArcError error, Exception e) {
        if (messagingHandler != null) {
            messagingHandler.onAudioMessageError(error, e);
        }
    }

    public void notifyUploadFailure(String recordingPath, ArcError error) {
        if (messagingHandler != null) {
            messagingHandler.onAudioFileUploadFailure(recordingPath, error);
        }
    }

    public void notifyUploadSuccess(String recordingPath, String fileId) {
        if (messagingHandler != null) {
            messagingHandler.onAudioFileUploadSuccess(recordingPath, fileId);
        }
    }

    public void notifyDownloadFailure(String fileId, String recordingPath, ArcError error, Exception e) {
        if (messagingHandler != null) {
            messagingHandler.onAudioFileDownloadFailure(fileId, recordingPath, error, e);
        }
    }

    public void notifyDownloadSuccess(String fileId, String recordingPath) {
        if (messagingHandler != null) {
            messagingHandler.onAudioFileDownloadSuccess(fileId, recordingPath);
        }
    }

    /**
     * Volatile because it is written by recording calls and read from call and volume checks that
     * can run on other threads.
     */
    private volatile boolean recording = false;
    public void startRecording(String recordingId, String saveRecordingPath, ArcVoice.AudioRecorderHandler audioRecorderHandler) {
        // Uses the context stored by CallManager.register; on a missing permission the flag stays
        // false and only the handler, if any, hears of it.
        if (!Helpers.hasRecordAudioPermission(CallManager.INSTANCE.context)) {
            if (audioRecorderHandler != null)
                audioRecorderHandler.onAudioRecordingFailed(recordingId, ArcError.INVALID_PERMISSIONS);
        }
        else {
            // Set before recording starts so a joinSession racing with this call already sees the
            // recorder as busy.
            recording = true;
            MediaSizer.startRecording(recordingId, saveRecordingPath, audioRecorderHandler);
        }
    }

    public void stopRecording() {
        // Clears the flag unconditionally, so it is also called when nothing is recording, as
        // configure does.
        recording = false;
        MediaSizer.stopRecording();
    }

    public double getCurrentRecordingVolume() {
        // Returns 0.0 when not recording, e.g. after stopRecording, instead of asking MediaSizer
        // for a level.
        return recording == false ? 0.0 : MediaSizer.getCurrentRecordingVolume();
    }

    public boolean isRecording() {
        return recording;
    }
}
