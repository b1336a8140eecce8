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
	 * After a loss of any kind, focus is re-requested with the stored flags only while talking or
	 * listening.
	 */
	@Override
	public void onAudioFocusChange(int focusChange){	
		// Restore focus if we can when it is lost.
		if ( null != audioManager ){				
			// When not in an active session, don't care about focus change,
			// or knowing about it.

				if ( (SessionManager.INSTANCE.isTalking() || SessionManager.INSTANCE.isListening()) &&
						
					(AudioManager.AUDIOFOCUS_LOSS == focusChange  || AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange
							|| AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK == focusChange )){				
					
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
	 * Headset controls register only when the request is granted.
	 */
	public static void requestFocus(AudioManager manager, int flags){		
		if ( null != manager ){			
			setFocusState(manager, flags );
			int rt = manager.requestAudioFocus(INSTANCE, flags,
					AudioManager.AUDIOFOCUS_GAIN);
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == rt) {		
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
