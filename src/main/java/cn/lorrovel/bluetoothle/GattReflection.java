package cn.lorrovel.bluetoothle;

import android.bluetooth.BluetoothGatt;

import java.lang.reflect.Field;
import java.util.UUID;

public class GattReflection {

	private static Field clientIfField;

	/**
	 * Reads the hidden mClientIf field of a {@link BluetoothGatt} by reflection.
	 * @param g the gatt instance
	 * @return the client interface id, or -1 if it could not be read
	 */
	public static int getClientIf(BluetoothGatt g) {
		// The field is looked up once and cached for all later calls.
		if (clientIfField == null) {
			try {
				clientIfField = BluetoothGatt.class.getDeclaredField("mClientIf");
				clientIfField.setAccessible(true);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				return -1;
			}
		}
		try {
			return clientIfField.getInt(g);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Standard Client Characteristic Configuration descriptor, written to turn notifications or
	 * indications on.
	 */
	public final static UUID CCC_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

}
