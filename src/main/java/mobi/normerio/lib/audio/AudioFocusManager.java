package mobi.normerio.lib.audio;

import android.media.AudioManager;

import mobi.normerio.lib.session.SessionManager;

/**
 * Mechanism to grab & hold, or release audio focus. When grabbing audio focus,
 * other music that is playing gets stopped (I.e. Pandora ).
 * 
 * Regains focus if it was lost during a session.
 */
public enum AudioFocusManager implements AudioManager.OnAudioFocusChangeListener{
	INSTANCE;	
	private AudioManager audioManager = null;
	private int focusFlags = 0;
	
	private AudioFocusManager(){
		
	}
	
	/**
	 * -1, -2 and -3 are AudioManager's AUDIOFOCUS_LOSS, LOSS_TRANSIENT and
	 * LOSS_TRANSIENT_CAN_DUCK. Focus is re-requested with the stored flags only while talking or
	 * listening.
	 */
	@Override
	public void onAudioFocusChange(int focusChange){	
		// Restore focus if we can when it is lost.
		if ( null != audioManager ){				
			// When not in an active session, don't care about focus change,
			// or knowing about it.

				if ( (SessionManager.INSTANCE.isTalking() || SessionManager.INSTANCE.isListening()) &&
						
					(-1 == focusChange  || -2 == focusChange || -3 == focusChange )){				
					
					AudioFocusManager.requestFocus(audioManager, focusFlags);

				}
			
		}		
		
	}
	private static void setFocusState(AudioManager manager, int flags){
		INSTANCE.audioManager = manager;
		INSTANCE.focusFlags = flags;
	}

	/**
	 * Stores manager and flags before requesting, so a later loss re-requests with the same ones.
	 * Headset controls register only when the result is 1 (AUDIOFOCUS_REQUEST_GRANTED).
	 */
	public static void requestFocus(AudioManager manager, int flags){		
		if ( null != manager ){			
			setFocusState(manager, flags );
			int rt = manager.requestAudioFocus(INSTANCE, flags,
					AudioManager.AUDIOFOCUS_GAIN);
			if (1 == rt) {		
				HeadsetControlReceiver.register(manager);
			}
		}		
	}
	
	public static void abandonFocus(){		
		if( null != INSTANCE.audioManager ){
			// Request we lose focus
			INSTANCE.audioManager.abandonAudioFocus(INSTANCE);					
			// Remove headset controls
			HeadsetControlReceiver.unregister(INSTANCE.audioManager);
			// Cleared so later focus losses stop re-requesting and a second abandonFocus does
			// nothing.
			INSTANCE.audioManager = null;
		}		
	}	

}
