package mobi.normerio.lib.audio;

import android.bluetooth.BluetoothAdapter;

/**
 * Whether the device has a Bluetooth adapter for headsets.
 */
public final class BluetoothHelper {

	public static boolean bluetoothAvailable;

	static {
		boolean available;
		try {
			available = BluetoothAdapter.getDefaultAdapter() != null;
		} catch (Throwable t) {
			available = false;
		}
		bluetoothAvailable = available;
	}

	private BluetoothHelper() {
	}
}
