/*
 * Exercises DeviceScanner against Robolectric's shadow Bluetooth adapter. Advertisements go
 * straight into the LE scan callbacks the scanner registered, and the main looper is run to
 * deliver them. The first test covers per-listener filters, a scan with its own listener and that
 * scan's timeout. The second passes the distinct-device limit and follows the recovery through the
 * Bluetooth off and on broadcasts.
 */
package cn.lorrovel.bluetoothle.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.lorrovel.bluetoothle.BluetoothLeApp;
import cn.lorrovel.htwatch.Host;
import stubwatch.Watch;

/** DeviceScanner over the phone's (shadow) adapter: its LE scan callbacks are what the radio would call. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static ScannerListener listener(List<String> seen) {
		return new ScannerListener() {
			@Override
			public void onScan(ScanDeviceWrapper device) {
				seen.add(device.getDevice().getName());
			}

			@Override
			public void onStop() {
				seen.add("stop");
			}
		};
	}

	/** One advertisement to every LE scan running now; the results reach the listeners on the main looper. */
	private static void advertise(int n, String name) {
		BluetoothAdapter adapter = BluetoothLeApp.getBluetoothAdapter();
		// The number fills the last two address bytes, so each n up to 65535 is a distinct device:
		// 1900 gives 00:00:00:00:07:6C.
		BluetoothDevice device = adapter.getRemoteDevice(String.format("00:00:00:00:%02X:%02X", n >> 8, n & 0xFF));
		shadowOf(device).setName(name);
		// Iterates over a copy, so callbacks that change the adapter's list of scans do not
		// disturb the loop.
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, new byte[62]);
		}
	}

	@Test
	public void listenersGetWhatTheirFilterAcceptsUntilTheScanStops() {
		DeviceScanner scanner = DeviceScanner.newInstance(context);
		List<String> watches = new ArrayList<>(), all = new ArrayList<>(), own = new ArrayList<>();
		// This filter passes only the device named TS03; the null filter on the next line passes
		// everything.
		scanner.addScannerListener(listener(watches), device -> "TS03".equals(device.getDevice().getName()));
		scanner.addScannerListener(listener(all), null);
		assertTrue(scanner.start());
		advertise(1, "TS03");
		advertise(2, "Phone");
		shadowOf(Looper.getMainLooper()).idle();
		scanner.stop();
		assertEquals(List.of("TS03", "stop"), watches);
		assertEquals(List.of("TS03", "Phone", "stop"), all);

		// A scan with its own listener gives it every device, the filtered ones nothing; it stops after its period.
		assertTrue(scanner.start(listener(own)));
		advertise(1, "TS03");
		advertise(2, "Phone");
		// Runs the looper past the scan's period, so the scan stops on its own and sends stop.
		Host.idleFor(10000);
		assertEquals(List.of("TS03", "Phone", "stop"), own);
		assertEquals(2, watches.size());
		assertFalse(scanner.isScanning());
	}

	@Test
	public void pastTheDistinctDeviceLimitBluetoothRestartsAndScansWaitForIt() {
		DeviceScanner scanner = DeviceScanner.newInstance(context);
		List<String> seen = new ArrayList<>();
		scanner.addScannerListener(listener(seen), null);
		assertTrue(scanner.start());
		for (int n = 0; n < 1900; n++) {
			advertise(n, "d");
		}
		// A device already seen does not count again, so 1900 distinct devices plus a repeat leave
		// recovery off.
		advertise(0, "d");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(scanner.recovery.isRecovering());

		advertise(1900, "d");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(scanner.recovery.isRecovering());
		// The 1900 devices, the repeat, the 1901st device, and the stop that the recovery sends.
		assertEquals(1903, seen.size());
		assertEquals("stop", seen.get(1902));
		assertFalse(BluetoothLeApp.isBluetoothOn());

		// The system's broadcasts of the restart: off (the app switches it on again), then on.
		Watch.bluetooth(context, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(BluetoothLeApp.isBluetoothOn());
		// Bluetooth is on again but the restart is unfinished, so the scan refuses to start until
		// the on broadcast arrives.
		assertFalse(scanner.start());
		Watch.bluetooth(context, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(BluetoothLeApp.isRestarting());
		assertTrue(scanner.start());
	}
}
