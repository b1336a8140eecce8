/*
 * Exercises the recorder API from start to finish. It records a microphone tone into an iLBC file,
 * plays an encoded file back through AudioTrack, and checks each refusal for recording and
 * playback. Every test takes its recorder from a freshly registered instance. Each await returns
 * the whole callback string, so one assertion pins the callback name, the recording id or path,
 * and the error code or aborted flag.
 */
package com.zenviro.arcvoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import mobi.normerio.lib.audio.AudioEngine;
import mobi.normerio.lib.audio.IlbcCodec;
import mobi.normerio.lib.im.MediaSizer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

public class RecorderTest extends ArcTestBase {
    /** RMS of ArcTestBase's 8000-amplitude tone, over full scale. */
    private static final double TONE_LEVEL = 8000 / Math.sqrt(2) / 32768;

    @Test
    public void recordsMicrophoneAsIlbcFramesWhileVolumeFollowsTheTone() throws Exception {
        ArcVoice.AudioRecorder recorder = register("rita").getAudioRecorder(this);
        File file = new File(app.getCacheDir(), "tone.ilbc");
        recorder.startRecordingAudio("tone", file.getPath());
        assertEquals("onAudioRecordingStartSuccess:tone", await("onAudioRecording"));
        // About 2.3 s of tone lets the volume meter settle on the tone's level before it is read,
        // and the finished file is expected to report a duration of 3 seconds.
        Thread.sleep(2300);
        assertEquals(TONE_LEVEL, recorder.getCurrentRecordingVolume(), 0.01);
        recorder.stopRecordingAudio();
        // Once recording stops, the meter must drop to exactly zero rather than keep its last
        // level.
        assertEquals(0.0, recorder.getCurrentRecordingVolume(), 0);
        assertEquals(3, MediaSizer.getDurationSeconds(file));
    }

    @Test
    public void playsDecodedFramesIntoAudioTrackAtClampedVolumeUntilEndOrStop() throws Exception {
        ArcVoice.AudioRecorder recorder = register("rita").getAudioRecorder(this);
        String path = new File(app.getCacheDir(), "second.ilbc").getPath();
        IlbcCodec codec = new IlbcCodec();
        short[] pcm = new short[IlbcCodec.FRAME_SAMPLES * 50];
        byte[] frame = new byte[IlbcCodec.FRAME_BYTES];
        try (FileOutputStream out = new FileOutputStream(path)) {
            for (int i = 0; i < pcm.length; i++) {
                // A 440 Hz sine sampled at 8000 Hz with amplitude 8000 is the same level as
                // TONE_LEVEL, so playback can be measured against that constant.
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            }
            for (int i = 0; i < pcm.length; i += IlbcCodec.FRAME_SAMPLES) {
                // encode returns how many bytes it wrote into frame, and only those bytes go to
                // the file, one encoded frame per FRAME_SAMPLES input samples.
                out.write(frame, 0, codec.encode(pcm, i, frame, IlbcCodec.FRAME_SAMPLES));
            }
        }
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        float[] trackVolume = new float[1];
        // The listener sees every buffer written to an AudioTrack. It reads the track's private
        // mLeftVolume field to capture the volume actually applied to the track.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            trackVolume[0] = ReflectionHelpers.getField(track, "mLeftVolume");
            played.write(data, 0, data.length);
        });
        // A negative volume is clamped to 0. Later, 7 is clamped to 1.
        recorder.setAudioPlayVolume(-1);
        assertEquals(0.0, AudioEngine.getVolume(), 0);
        recorder.setAudioPlayVolume(0.25);

        recorder.startPlayingAudioRecording(path);
        // The trailing false is the aborted flag: the file played to its end.
        assertEquals("onAudioPlaybackFinished:" + path + ":false", await("onAudioPlayback"));
        assertEquals(0.25f, trackVolume[0], 0);
        byte[] bytes = played.toByteArray();
        // Two bytes per 16-bit sample, so every decoded sample of all 50 frames reached the track.
        assertEquals(pcm.length * 2, bytes.length);
        double sum = 0;
        for (int i = 0; i < bytes.length; i += 2) {
            // Little-endian rebuild: the low byte is masked to stay unsigned, and the high byte
            // keeps its sign through the shift.
            double sample = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
            sum += sample * sample;
        }
        // sum * 2 / bytes.length is the mean square per sample. The 0.25 volume lives on the
        // track, not in the samples, so the level should match the source tone. The loose quarter
        // tolerance absorbs iLBC's lossy coding.
        assertEquals(TONE_LEVEL, Math.sqrt(sum * 2 / bytes.length) / 32768, TONE_LEVEL / 4);

        recorder.startPlayingAudioRecording(path);
        // Stopping right after starting must end playback with aborted = true.
        recorder.stopPlayingAudioRecording();
        assertEquals("onAudioPlaybackFinished:" + path + ":true", await("onAudioPlayback"));
        recorder.setAudioPlayVolume(7);
        assertEquals(1.0, AudioEngine.getVolume(), 0);
    }

    @Test
    public void refusesRecordingInCallWithoutPermissionOrWritablePathAndFailsUnreadablePlayback() throws Exception {
        ArcVoice voice = register("rita");
        ArcVoice.AudioRecorder recorder = voice.getAudioRecorder(this);
        String missing = new File(app.getCacheDir(), "missing.ilbc").getPath();
        // The parent folder does not exist, so the path cannot be written and the recording fails
        // with INVALID_FILE.
        recorder.startRecordingAudio("path", app.getCacheDir() + "/no-such-dir/x.ilbc");
        assertEquals("onAudioRecordingFailed:path:INVALID_FILE", await("onAudioRecording"));
        voice.joinSession("recorder-call"); // a recording that never started leaves calls open
        recorder.startRecordingAudio("call", missing);
        assertEquals("onAudioRecordingFailed:call:CANNOT_RECORD_WHILE_ON_CALL", await("onAudioRecording"));
        // The join still completes after the refused recording, and the session is left before the
        // playback check.
        await("onCallConnected");
        voice.leaveSession();

        recorder.startPlayingAudioRecording(missing);
        assertEquals("onAudioPlaybackFailed:" + missing + ":INVALID_FILE", await("onAudioPlayback"));
        // Permission is denied last, so the earlier cases fail for their own reasons and not for
        // missing permission.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.startRecordingAudio("mic", missing);
        assertEquals("onAudioRecordingFailed:mic:INVALID_PERMISSIONS", await("onAudioRecording"));
    }
}
