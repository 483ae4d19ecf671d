/*
 * Stands in for the application under test: before MyApplication.onCreate runs, it enables a
 * Bluetooth LE adapter, puts SoLoader in test mode, stops the previous FastVolley, and clears or
 * rebuilds the singletons whose statics Robolectric keeps from the last test. The order matters:
 * the statics, the ORMLite helper, ConfigSp, DebugSp and DataManager are replaced before
 * super.onCreate, HtDeviceManager is closed and rebuilt after it, and Fresco is reinitialized
 * last.
 */
package cn.lorrovel.htwatch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import cn.lorrovel.basic.utils.ToastSingle;
import cn.lorrovel.bluetoothle.BluetoothLeApp;
import cn.lorrovel.fastvolley.FastVolley;
import cn.lorrovel.htwatch.ble.DataManager;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.db.SQLiteHelper;
import cn.lorrovel.htwatch.db.dao.AppNoticeDao;
import cn.lorrovel.htwatch.db.dao.ResponseDataDao;
import cn.lorrovel.htwatch.db.dao.TransformDataDao;
import cn.lorrovel.htwatch.db.dao.UserDao;
import cn.lorrovel.htwatch.utils.ConfigSp;
import cn.lorrovel.htwatch.utils.DebugSp;
import cn.lorrovel.htwatch.utils.WarmPlayer;
import sun.misc.Unsafe;

/**
 * The host's part under Robolectric: the phone's Bluetooth and Fresco's test mode, then the app itself.
 * Robolectric keeps the app's statics from test to test, so every singleton starts over with this application, as
 * in a new process (the surefire argLine keeps the JIT from folding their static final fields).
 */
public class TestApp extends MyApplication {

	@Override
	public void onCreate() {
		// The package manager reports LE support and the adapter is enabled with a set address, so
		// code that checks for Bluetooth LE finds it.
		shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ShadowBluetoothAdapter adapter = shadowOf(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
		adapter.setEnabled(true);
		adapter.setAddress("00:11:22:33:44:55");
		SoLoader.setInTestMode();
		// The old FastVolley is stopped before the loop below nulls its static, since after that
		// it can no longer be reached.
		if (FastVolley.getInstance() != null) {
			FastVolley.getInstance().stop();
		}
		for (Class<?> c : new Class<?>[] {BluetoothLeApp.class, FastVolley.class, UserDao.class, ResponseDataDao.class,
				TransformDataDao.class, AppNoticeDao.class, ToastSingle.class, WarmPlayer.class}) {
			for (Field f : c.getDeclaredFields()) {
				// Only non-final statics are set here, booleans to false and all others to null;
				// the static final sInstance fields are replaced by renew instead.
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					ReflectionHelpers.setStaticField(f, f.getType() == boolean.class ? (Object) false : null);
				}
			}
		}
		// LocalBroadcastManager keeps its singleton in mInstance; clearing it drops the receivers
		// the previous test's app registered.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// MyApplication.getInstance returns this application before the singletons below are
		// rebuilt.
		ReflectionHelpers.setStaticField(MyApplication.class, "sInstance", this);
		// ORMLite keeps its helper too: this test's own database; the dropped DAOs' finalizers must not close it
		OpenHelperManager.setHelper(new SQLiteHelper(this));
		// Releases lower instanceCount and the helper is closed when it reaches zero; starting at
		// 1000000 keeps it above zero.
		ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 1000000);
		// ConfigSp is built through reflection with its own SP_NAME, so the new instance reads
		// this application's preferences.
		renew(ConfigSp.class, ReflectionHelpers.callConstructor(ConfigSp.class,
				ReflectionHelpers.ClassParameter.from(Context.class, this),
				ReflectionHelpers.ClassParameter.from(String.class, ReflectionHelpers.getStaticField(ConfigSp.class, "SP_NAME"))));
		renew(DebugSp.class, ReflectionHelpers.callConstructor(DebugSp.class,
				ReflectionHelpers.ClassParameter.from(Context.class, this),
				ReflectionHelpers.ClassParameter.from(String.class, ReflectionHelpers.getStaticField(DebugSp.class, "SP_NAME"))));
		renew(DataManager.class, ReflectionHelpers.callConstructor(DataManager.class));
		super.onCreate();
		// The instance that super.onCreate used is closed before a new one takes its place.
		HtDeviceManager.getInstance().close();
		renew(HtDeviceManager.class, ReflectionHelpers.callConstructor(HtDeviceManager.class));
		// Fresco keeps static state, so it is shut down and initialized again with buffer memory
		// chunks and native code disabled.
		Fresco.shutDown();
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.experiment().setNativeCodeDisabled(true).build());
	}

	/** Puts a new instance into the class's static final sInstance. */
	private static void renew(Class<?> c, Object instance) {
		try {
			// Reflection cannot set a static final field, so sun.misc.Unsafe writes it directly at
			// the address given by staticFieldBase and staticFieldOffset.
			Field f = c.getDeclaredField("sInstance");
			Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
			// theUnsafe is a private static field, so it has to be made accessible before it can
			// be read.
			theUnsafe.setAccessible(true);
			Unsafe unsafe = (Unsafe) theUnsafe.get(null);
			unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), instance);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
