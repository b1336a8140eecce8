package mobi.normerio.lib.phone;

import android.media.audiofx.AcousticEchoCanceler;
import android.os.SystemProperties;

/**
 * What the device's own audio path does about echo.
 */
public final class DeviceQuirks {

	private DeviceQuirks() {
	}

	/**
	 * The platform offers a hardware/vendor acoustic echo canceller.
	 */
	public static boolean isBuiltInEchoCancelDevice() {
		try {
			return AcousticEchoCanceler.isAvailable();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * The vendor voice processing (Qualcomm Fluence) also covers the loudspeaker path.
	 */
	public static boolean isBuiltInSpeakerEchoCancelDevice() {
		try {
			return SystemProperties.getBoolean("persist.audio.fluence.speaker", false)
					|| SystemProperties.getBoolean("persist.vendor.audio.fluence.speaker", false);
		} catch (Throwable t) {
			return false;
		}
	}
}
