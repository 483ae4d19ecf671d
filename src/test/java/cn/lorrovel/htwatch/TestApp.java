package cn.lorrovel.htwatch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import cn.lorrovel.bluetoothle.BluetoothLeApp;

/**
 * The host's part under Robolectric: the phone's Bluetooth and Fresco's test mode, then the app itself.
 */
public class TestApp extends MyApplication {

	@Override
	public void onCreate() {
		shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ShadowBluetoothAdapter adapter = shadowOf(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
		adapter.setEnabled(true);
		adapter.setAddress("00:11:22:33:44:55");
		SoLoader.setInTestMode();
		// Robolectric keeps the app's statics from test to test: BluetoothLeApp starts over with this app and phone.
		ReflectionHelpers.setStaticField(BluetoothLeApp.class, "initialized", false);
		ReflectionHelpers.setStaticField(BluetoothLeApp.class, "restarting", false);
		ReflectionHelpers.setStaticField(BluetoothLeApp.class, "deviceScanner", null);
		super.onCreate();
		Fresco.shutDown();
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.experiment().setNativeCodeDisabled(true).build());
	}
}
