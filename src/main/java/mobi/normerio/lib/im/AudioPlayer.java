/*
 * Keeps one static Playback at a time: play stops the previous one before starting the next, and
 * setVolume clamps its argument before passing it to AudioEngine.
 */
package mobi.normerio.lib.im;

import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.ArcVoice;

import java.io.File;

import mobi.normerio.lib.audio.AudioEngine;

/**
 * Manages audio playback of received messages.
 * 
 */
public final class AudioPlayer {

    private static Playback player = null;

    private static int durationUnits;

    /**
     * Plays a message from the specified filepath.
     */
    public static void play(final String filepath, final ArcVoice.AudioRecorderHandler messageEvents) {
        if (filepath == null) {
            if (messageEvents != null) {
                messageEvents.onAudioPlaybackFailed(filepath, ArcError.INVALID_FILE);
            }
        } else {
            try {
                new File(filepath);
            } catch (Exception ex) {
                if (messageEvents != null) {
                    messageEvents.onAudioPlaybackFailed(filepath, ArcError.INVALID_FILE);
                }
                return;
            }
            AudioPlayer.stop();
            // Exceptions from creating or starting the Playback are swallowed, so messageEvents
            // gets no failure callback for them, and player may still hold the new instance.
            try {
                player = new Playback(filepath);
                player.play(messageEvents);
                int duration = player.getDuration();
                duration /= 1000;
                // Integer division drops the remainder, so a duration of 4500 becomes 4 and then 8
                // units.
                durationUnits = duration * 2;
            } catch (IllegalArgumentException e) {
            } catch (IllegalStateException e) {
            } catch(Exception e) {
            }
        }
    }

    /**
     * Stops any currently playing messages.
     */
    public static void stop() {
        if (null != player) {
            player.stop();
        }
        player = null;
    }

    public static void setVolume(final double volume) {
        // Volumes are clamped to the range 0 to 1, so -0.2 sends 0 and 1.5 sends 1.
        if (volume < 0) {
            AudioEngine.setVolume(0);
        } else if (volume > 1) {
            AudioEngine.setVolume(1);
        } else {
            AudioEngine.setVolume(volume);
        }
    }

}
