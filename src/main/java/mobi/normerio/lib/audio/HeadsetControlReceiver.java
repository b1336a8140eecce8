/*
 * Registers this receiver as the media-button target with AudioManager, using the call context. It
 * keeps the component so unregister can remove it, and each qualifying button press flips
 * SessionController's self-mute.
 */
package mobi.normerio.lib.audio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.zenviro.arcvoice.client.CallManager;

import mobi.normerio.lib.session.SessionController;

/**
 * Headset button while holding audio focus: each press toggles the self-mute.
 */
public final class HeadsetControlReceiver extends BroadcastReceiver {

	/**
	 * The component last registered; while it is null, unregister does nothing, so repeated
	 * unregister calls are harmless.
	 */
	private static ComponentName registered = null;

	public static synchronized void register(AudioManager manager) {
		Context context = CallManager.INSTANCE.context;
		// Without a context no component can be built, so registration is skipped and registered
		// keeps its earlier value.
		if (context != null) {
			registered = new ComponentName(context, HeadsetControlReceiver.class);
			manager.registerMediaButtonEventReceiver(registered);
		}
	}

	public static synchronized void unregister(AudioManager manager) {
		if (registered != null) {
			manager.unregisterMediaButtonEventReceiver(registered);
			registered = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only the first key-down of a hook or play/pause press counts; key-ups and
			// auto-repeats are ignored, so holding the button toggles mute once.
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
					&& (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
					|| event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
				if (SessionController.INSTANCE.isSelfMuted()) {
					SessionController.INSTANCE.unmuteSelf();
				} else {
					SessionController.INSTANCE.muteSelf();
				}
			}
		}
	}
}
