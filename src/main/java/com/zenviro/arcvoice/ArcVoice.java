/*
 * Public entry point for voice calls and voice messages, created lazily as a singleton that holds
 * no state of its own and forwards each call to the CallManager and AudioClient enums. One of the
 * register overloads must run first: every other instance method checks
 * CallManager.isInitialized() and throws a RuntimeException with ARC_VOICE_INITIALIZATION_ERROR
 * when it is false. The nested AudioRecorder is one shared object whose handler is replaced on
 * each getAudioRecorder call, and it refuses to record while a call is active.
 */
package com.zenviro.arcvoice;

import android.content.Context;

import com.zenviro.arcvoice.client.AudioClient;
import com.zenviro.arcvoice.client.CallManager;

import mobi.normerio.lib.im.AudioPlayer;

public class ArcVoice {
    public static final String SDK_BUILD_VERSION = "1.13";
    /**
     * Message of the RuntimeException thrown by each guarded method when CallManager has not been
     * registered, or has been reset since.
     */
    public static final String ARC_VOICE_INITIALIZATION_ERROR = "ArcVoice has not been initialized. Please call register() first.";

    /**
     * Set on the first getInstance call; all call and recording state lives in the enums, so this
     * object only forwards.
     */
    private static ArcVoice instance = null;

    public static ArcVoice getInstance() {
        if (instance == null) {
            instance = new ArcVoice();
        }
        return instance;
    }

    private ArcVoice() {

    }

    /**
     * Registers for calls only and leaves AudioClient's messaging handler and app key as they
     * were. The registration code fills CallManager's accountId parameter, and arcAccountId
     * becomes its memberId, from which the user id is built. CallManager.register resets any
     * previous registration first.
     */
    public void register(Context context, String baseName, String arcRegistrationCode,
                         ArcRegion region, String arcAccountId, ArcVoiceEventHandler handler) {
        CallManager.INSTANCE.register(context, baseName, arcRegistrationCode, region, arcAccountId, handler);
    }

    public void register(Context context, String baseName, String arcRegistrationCode,
                         ArcRegion region, String arcAccountId, ArcVoiceEventHandler arcVoiceEventHandler,
                         String arcMessagingAppKey, ArcMessagingEventHandler messagingEventHandler) {
        // Runs before the call registration; configure also stops any recording in progress before
        // it swaps the messaging handler.
        AudioClient.INSTANCE.configure(arcMessagingAppKey, messagingEventHandler);
        CallManager.INSTANCE.register(context, baseName, arcRegistrationCode, region, arcAccountId, arcVoiceEventHandler);
    }

    public void joinSession(String sessionId) {
        if (CallManager.INSTANCE.isInitialized()) {
            // CallManager may still refuse the join by sending an error to the event handler, when
            // a recording is active or record permission is missing, without throwing here.
            CallManager.INSTANCE.joinSession(sessionId);
        } else {
            throw new RuntimeException(ARC_VOICE_INITIALIZATION_ERROR);
        }
    }

    public void leaveSession() {
        if (CallManager.INSTANCE.isInitialized()) {
            // endCall clears the current session, so later disconnect events are reported to the
            // handler instead of triggering a rejoin.
            CallManager.INSTANCE.endCall();
        } else {
            throw new RuntimeException(ARC_VOICE_INITIALIZATION_ERROR);
        }
    }

    public void muteSelf() {
        if (CallManager.INSTANCE.isInitialized()) {
            // The mute and unmute calls do nothing until the startup thread has created
            // CallManager's pttClient.
            CallManager.INSTANCE.muteSelf();
        } else {
            throw new RuntimeException(ARC_VOICE_INITIALIZATION_ERROR);
        }
    }

    public void unmuteSelf() {
        if (CallManager.INSTANCE.isInitialized()) {
            CallManager.INSTANCE.unmuteSelf();
        } else {
            throw new RuntimeException(ARC_VOICE_INITIALIZATION_ERROR);
        }
    }

    public void muteOthers() {
        if (CallManager.INSTANCE.isInitialized()) {
            CallManager.INSTANCE.muteOthers();
        } else {
            throw new RuntimeException(ARC_VOICE_INITIALIZATION_ERROR);
        }
    }

    public void unmuteOthers() {
        if (CallManager.INSTANCE.isInitialized()) {
            CallManager.INSTANCE.unmuteOthers();
        } else {
            throw new RuntimeException(ARC_VOICE_INITIALIZATION_ERROR);
        }
    }

    public ArcSessionState getArcSessionState() {
        if (CallManager.INSTANCE.isInitialized()) {
            // State comes from CallManager's inCall flag and the session connection, so it reads
            // DISCONNECTED right after leaveSession.
            return CallManager.INSTANCE.getArcSessionState();
        } else {
            throw new RuntimeException(ARC_VOICE_INITIALIZATION_ERROR);
        }
    }

    public AudioRecorder getAudioRecorder(AudioRecorderHandler handler) {
        if (CallManager.INSTANCE.isInitialized()) {
            // Always the same shared recorder; passing a new handler replaces the one every
            // earlier caller's reference uses.
            return AudioRecorder.withHandler(handler);
        } else {
            throw new RuntimeException(ARC_VOICE_INITIALIZATION_ERROR);
        }
    }

    public void uploadArcAudioFile(String fileName) {
        if (CallManager.INSTANCE.isInitialized()) {
            AudioClient.INSTANCE.uploadAudioFile(fileName);
        } else {
            throw new RuntimeException(ARC_VOICE_INITIALIZATION_ERROR);
        }
    }

    public void downloadArcAudioFile(String arcFileId, String savePathAndFileName) {
        if (CallManager.INSTANCE.isInitialized()) {
            AudioClient.INSTANCE.downloadAudioFile(arcFileId, savePathAndFileName);
        } else {
            throw new RuntimeException(ARC_VOICE_INITIALIZATION_ERROR);
        }
    }

    public static class AudioRecorder {
        /**
         * Single recorder for the process; only the handler field changes between getAudioRecorder
         * calls.
         */
        private static final AudioRecorder sharedInstance = new AudioRecorder();

        private AudioRecorderHandler handler;

        private AudioRecorder() {

        }

        private static AudioRecorder withHandler(AudioRecorderHandler handler) {
            sharedInstance.handler = handler;
            return sharedInstance;
        }

        /**
         * A refusal is reported through the handler, if one is set, rather than thrown; otherwise
         * AudioClient checks record permission and can report INVALID_PERMISSIONS the same way.
         */
        public void startRecordingAudio(String recordingId, String saveRecordingPath) {
            if (CallManager.INSTANCE.isInCall()) {
                if (handler != null)
                    handler.onAudioRecordingFailed(recordingId, ArcError.CANNOT_RECORD_WHILE_ON_CALL);
            } else {
                AudioClient.INSTANCE.startRecording(recordingId, saveRecordingPath, handler);
            }
        }

        /**
         * Unlike the outer methods, none of the recorder methods check whether register has run.
         */
        public void stopRecordingAudio() {
            AudioClient.INSTANCE.stopRecording();
        }

        public void startPlayingAudioRecording(String audioRecordingPath) {
            // The current handler is passed along to the player, so a later getAudioRecorder call
            // changes which handler this playback uses.
            AudioPlayer.play(audioRecordingPath, handler);
        }

        public void stopPlayingAudioRecording() {
            AudioPlayer.stop();
        }

        public double getCurrentRecordingVolume() {
            // Reads 0.0 whenever AudioClient's recording flag is false, without querying the
            // recorder.
            return AudioClient.INSTANCE.getCurrentRecordingVolume();
        }

        public void setAudioPlayVolume(double volume) {
            AudioPlayer.setVolume(volume);
        }
    }

    /**
     * Recording and playback callbacks; the failure callbacks carry ArcError codes such as
     * CANNOT_RECORD_WHILE_ON_CALL and INVALID_PERMISSIONS.
     */
    public interface AudioRecorderHandler {
        void onAudioRecordingStartSuccess(String recordingId);
        void onAudioRecordingFailed(String recordingId, ArcError error);
        void onAudioPlaybackFinished(String recordingId, boolean aborted);
        void onAudioPlaybackFailed(String recordingId, ArcError error);
    }
}
