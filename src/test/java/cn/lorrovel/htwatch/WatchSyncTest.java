package cn.lorrovel.htwatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.lorrovel.bluetoothle.connector.DeviceConnector;
import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.htwatch.bean.ResponseData;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.ble.BleUUID;
import cn.lorrovel.htwatch.ble.DataManager;
import cn.lorrovel.htwatch.ble.DataManagerHelper;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.ble.SimpleCallback;
import cn.lorrovel.htwatch.db.dao.ResponseDataDao;
import cn.lorrovel.htwatch.db.dao.TransformDataDao;
import cn.lorrovel.htwatch.db.dao.UserDao;
import cn.lorrovel.htwatch.ui.activity.MainActivity;
import cn.lorrovel.htwatch.ui.activity.PairGuideActivity;
import cn.lorrovel.htwatch.ui.activity.ScanActivity;
import cn.lorrovel.htwatch.utils.ConfigSp;
import cn.lorrovel.htwatch.utils.DebugSp;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import stubserver.HtServer;
import stubwatch.Watch;

/**
 * The watch jobs through the app's own classes with the watch stand-in: pairing from Settings, keeping the bound watch
 * connected, the full sync after connecting in the foreground, and the three data tabs showing what was synced.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest {
	private static final String ADDRESS = "C8:0F:10:00:00:01";

	private HtServer server;
	private MyApplication app;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		app = MyApplication.getInstance();
		// The database outlives a test under Robolectric.
		ResponseDataDao.getInstance().clearExpireData(Integer.MAX_VALUE);
		TransformDataDao.getInstance().clearExpireData(Integer.MAX_VALUE);
		ConfigSp.getInstance().setFirstUse(false);
	}

	@After
	public void tearDown() {
		HtDeviceManager.getInstance().close();
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Idles the main looper, its clock going on with real time, until the condition holds (20 s at most). */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}

	private User login(String address) {
		User user = new User();
		user.setGuestId(41);
		user.setName("ann@example.com");
		user.setNickName("Ann");
		user.setHeight(170);
		user.setWeight(60);
		assertTrue(app.setLoginUser(user));
		// (The stored user of an earlier test outlives it, and a login keeps its watch.)
		user.setDeviceAddress(address);
		user.setDeviceName(address == null ? null : "HFIT-01");
		UserDao.getInstance().createOrUpdateUser(user);
		return user;
	}

	/** Unix seconds of the local time on the day that many days from today. */
	private static long at(int day, int hour, int minute) {
		GregorianCalendar cal = DataManagerHelper.getTodayStartCalendar();
		cal.add(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return cal.getTimeInMillis() / 1000;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static BarData chart(Activity activity) {
		return ((BarChart) activity.findViewById(R.id.chart)).getData();
	}

	private static float bar(BarData data, int index) {
		return data.getDataSets().get(0).getYVals().get(index).getVal();
	}

	private static void tab(Activity activity, int position) {
		((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(position).select();
		Host.idleFor(100);
	}

	/**
	 * A finger drags the shown tab's content down and lets go. The spinner then moves into place; Robolectric runs that
	 * animation without the view's onAnimationEnd, which a drawn frame calls and the refresh starts from: it is called.
	 */
	private static void pullDown(Activity activity) {
		ViewGroup swipe = activity.findViewById(R.id.swipe_layout);
		long t = SystemClock.uptimeMillis();
		float x = swipe.getWidth() / 2f;
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 20; y <= 1000; y += 20) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
		assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
		Host.idleFor(500);
		ReflectionHelpers.callInstanceMethod(swipe.getChildAt(1), "onAnimationEnd");
	}

	/**
	 * MainActivity with the user's bound watch found and connected; returns the count of successful syncs, and keeps
	 * the texts the sync dialog shows in the list.
	 */
	private int[] startConnected(Watch watch, List<String> shown) throws InterruptedException {
		int[] syncs = new int[1];
		HtDeviceManager.getInstance().addOnDeviceCallBack(new SimpleCallback() {
			@Override
			public void onSync(boolean success) {
				syncs[0] += success ? 1 : 0;
			}
		});
		PromptDialog dialog = ReflectionHelpers.getField(HtDeviceManager.getInstance(), "mPromptDialog");
		dialog.create();
		((TextView) dialog.findViewById(cn.lorrovel.dialog.R.id.text)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.idleFor(100);
		watch.advertise();
		until(HtDeviceManager.getInstance()::isReady);
		return syncs;
	}

	private static boolean scanning() {
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	@Test
	public void pairWatchFromSettings() throws Exception {
		User user = login(null);
		Watch watch = new Watch(ADDRESS, "HFIT-01");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.findViewById(R.id.main_tab_four).performClick();
		Host.idleFor(100);
		TextView bound = activity.findViewById(R.id.bind_tv);
		assertEquals(activity.getString(R.string.no_bind), bound.getText().toString());
		activity.findViewById(R.id.bind_layout).performClick();
		ScanActivity scan = Host.next(activity);
		TextView status = scan.findViewById(R.id.status_tv);

		scan.findViewById(R.id.guide_btn).performClick();
		assertEquals(PairGuideActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
		Watch.bluetooth(scan, false);
		Host.idleFor(600);
		assertEquals(scan.getString(R.string.bt_not_open), status.getText().toString());
		assertFalse(scanning());

		Watch.bluetooth(scan, true);
		until(WatchSyncTest::scanning);
		assertEquals(scan.getString(R.string.searching), status.getText().toString());
		watch.advertise();
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(1, list.getCount());
		assertEquals("HFIT-01", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		shadowOf(list).performItemClick(0);
		until(scan::isFinishing);
		assertTrue(HtDeviceManager.getInstance().isReady());
		assertEquals(ADDRESS, UserDao.getInstance().getUserById(user.getGuestId()).getDeviceAddress());
		controller.pause().resume();
		assertEquals("HFIT-01", bound.getText().toString());
	}

	@Test
	public void boundWatchIsKeptConnected() throws Exception {
		login(ADDRESS);
		Watch watch = new Watch(ADDRESS, "HFIT-01");
		HtDeviceManager manager = HtDeviceManager.getInstance();
		// At start the bound watch is looked for; a scan that misses it is tried again a second later.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 120 && scanning(); i++) {
			Host.idleFor(100);
		}
		assertFalse(scanning());
		Host.idleFor(1100);
		assertTrue(scanning());
		watch.advertise();
		until(manager::isReady);

		// A drop the app did not ask for: it connects again when the watch is back.
		watch.goOutOfRange();
		until(() -> !manager.isReady());
		Host.idleFor(5000);
		watch.comeBack();
		until(manager::isReady);

		// Long out of reach in the background, the tries are ten minutes apart; back in the foreground it looks at once.
		controller.pause().stop();
		watch.goOutOfRange();
		Host.idleFor(3 * 3600 * 1000);
		if (scanning()) {
			Host.idleFor(11000);
		}
		assertFalse(manager.isReady() || scanning());
		watch.comeBack();
		controller.restart().resume();
		Host.idleFor(100);
		assertTrue(scanning());
		watch.advertise();
		until(manager::isReady);
	}

	@Test
	public void fullSyncAfterConnectingInTheForeground() throws Exception {
		login(ADDRESS);
		ConfigSp.getInstance().setValue(ConfigSp.OtherNotice.DEVICE_WARM, false);
		Watch watch = new Watch(ADDRESS, "HFIT-01");
		watch.setUv(7);
		long base = at(0, 10, 0);
		for (int i = 0; i < 4; i++) {
			watch.addRecord(base + i * 300, 100 + i, 3, 0);
		}
		List<String> shown = new ArrayList<>();
		int[] syncs = startConnected(watch, shown);
		until(() -> syncs[0] == 1);

		int now = (int) ((System.currentTimeMillis() - new GregorianCalendar(2000, 0, 1).getTimeInMillis()) / 1000);
		assertTrue(Math.abs(watch.getTime() - now) < 60);
		assertEquals(0x40, watch.getNoticeConfig()[3] & 0xC0);
		assertEquals(7, DataManager.getInstance().getCurrentUv());
		List<ResponseData> stored = ResponseDataDao.getInstance().getDataBetween((int) base, (int) base + 1200);
		assertEquals(4, stored.size());
		assertEquals(103, stored.get(3).getStep());
		assertEquals(Arrays.asList(app.getString(R.string.prepare_sync), app.getString(R.string.already_sync, 1),
				app.getString(R.string.already_sync, 2), app.getString(R.string.already_sync, 3),
				app.getString(R.string.already_sync, 4), app.getString(R.string.sync_success)), shown);
		until(() -> watch.getRecordCount() == 0);

		// Debug option 1 keeps the records on the watch.
		DebugSp.getInstance().setDebug(true);
		DebugSp.getInstance().setOption(1, true);
		watch.addRecord(base + 1200, 50, 0, 0);
		HtDeviceManager.getInstance().fullOperation();
		until(() -> syncs[0] == 2);
		Host.idleFor(500);
		assertEquals(5, ResponseDataDao.getInstance().getDataBetween((int) base, (int) base + 1500).size());
		assertEquals(1, watch.getRecordCount());
	}

	@Test
	public void tabsShowWhatWasSynced() throws Exception {
		login(ADDRESS);
		Watch watch = new Watch(ADDRESS, "HFIT-01");
		watch.setUv(5);
		// Two nights (sleep 2 light, 1 deep, 3 awake, 0 up), then today's steps and UV.
		int[][] records = {{-2, 23, 0, 2}, {-1, 1, 0, 1}, {-1, 3, 0, 2}, {-1, 5, 0, 0},
				{-1, 23, 10, 2}, {0, 0, 10, 1}, {0, 2, 10, 2}, {0, 3, 40, 1}, {0, 5, 10, 3}, {0, 5, 55, 0}};
		for (int[] r : records) {
			watch.addRecord(at(r[0], r[1], r[2]), 0, 0, r[3]);
		}
		watch.addRecord(at(0, 8, 5), 1000, 2, 0);
		watch.addRecord(at(0, 8, 30), 0, 4, 0);
		watch.addRecord(at(0, 12, 10), 4000, 6, 0);
		ConfigSp.getInstance().setTarget(680);
		int[] syncs = startConnected(watch, new ArrayList<>());
		until(() -> syncs[0] == 1);
		MainActivity activity = main.pause().resume().get();

		// Exercise: 5000 steps of 0.68 m (height 170 cm, not exact in binary) are 3.4 km, 204 kcal at 60 kg (rounded
		// up from their decimal values); 30% of 680.
		assertEquals("204", text(activity, R.id.calories_tv));
		assertEquals(activity.getString(R.string.calorie_detail, 5000, "3.4"), text(activity, R.id.calories_detail_tv));
		assertEquals(activity.getString(R.string.has_completed_percentage, "30"), text(activity, R.id.target_tv));
		BarData day = chart(activity);
		assertEquals(16, day.getXValCount());
		assertEquals("6:00", day.getXVals().get(0));
		assertEquals(41f, bar(day, 2), 0); // 8:00-9:00, 1000 steps: 0.68 km, 40.8 kcal
		assertEquals(164f, bar(day, 6), 0);
		tab(activity, 1);
		BarData week = chart(activity);
		assertEquals(Arrays.asList(activity.getString(R.string.yesterday), activity.getString(R.string.today)),
				week.getXVals().subList(5, 7));
		assertEquals(204f, bar(week, 6), 0);
		tab(activity, 2);
		assertEquals(31, chart(activity).getXValCount());
		assertEquals("204", text(activity, R.id.calories_tv));
		tab(activity, 0);
		watch.addRecord(at(0, 14, 5), 1000, 0, 0);
		pullDown(activity);
		until(() -> syncs[0] == 2);
		assertEquals("245", text(activity, R.id.calories_tv));

		// UV: the watch's reading and today's maximum; an hour's bar is its average; pulling down reads it again.
		activity.findViewById(R.id.main_tab_two).performClick();
		Host.idleFor(100);
		assertEquals("5", text(activity, R.id.current_level_tv));
		assertEquals("5", text(activity, R.id.today_max_tv));
		assertEquals(3f, bar(chart(activity), 2), 0);
		assertEquals(6f, bar(chart(activity), 6), 0);
		watch.setUv(9);
		pullDown(activity);
		until(() -> "9".equals(text(activity, R.id.current_level_tv)));
		assertEquals("9", text(activity, R.id.today_max_tv));

		// Sleep: last night 6 h 45 (deep 3 h 30, light 2 h 30, 45 min awake); the night before 6 h (2 h, 4 h).
		activity.findViewById(R.id.main_tab_three).performClick();
		Host.idleFor(100);
		assertEquals("6 45", text(activity, R.id.hour_tv) + " " + text(activity, R.id.minute_tv));
		assertEquals(activity.getString(R.string.deep_sleep_time, 3, 30), text(activity, R.id.deep_tv));
		assertEquals(activity.getString(R.string.light_sleep_time, 2, 30), text(activity, R.id.light_tv));
		tab(activity, 1);
		assertEquals(activity.getString(R.string.avg_night_sleep_time), text(activity, R.id.time_tips_tv));
		assertEquals("6 22", text(activity, R.id.hour_tv) + " " + text(activity, R.id.minute_tv));
		assertEquals(activity.getString(R.string.deep_sleep_time, 2, 45), text(activity, R.id.deep_tv));
		assertEquals(activity.getString(R.string.light_sleep_time, 3, 15), text(activity, R.id.light_tv));
		BarEntry lastNight = chart(activity).getDataSets().get(0).getYVals().get(6);
		assertArrayEquals(new float[]{3.5f, 3.25f}, lastNight.getVals(), 0.001f);
	}

	/** The seconds between the end of each of the next scans that miss the watch and the start of the one after. */
	private static List<Integer> pauses(int count) {
		List<Integer> pauses = new ArrayList<>();
		Host.idleFor(10);
		while (pauses.size() < count) {
			while (scanning()) {
				Host.idleFor(1000);
			}
			int waited = 0;
			while (!scanning() && waited < 1000) {
				Host.idleFor(1000);
				waited++;
			}
			pauses.add(waited);
		}
		return pauses;
	}

	@Test
	public void connectTriesBackOffInTheBackgroundOnly() throws Exception {
		HtDeviceManager manager = HtDeviceManager.getInstance();
		ActivityController<PairGuideActivity> shown = Robolectric.buildActivity(PairGuideActivity.class).setup();
		manager.connect(ADDRESS);
		assertEquals(Collections.nCopies(12, 1), pauses(12));

		shown.pause().stop();
		manager.connect(ADDRESS);
		List<Integer> expected = new ArrayList<>();
		for (int tries = 1; tries <= 33; tries++) {
			expected.add(tries <= 3 ? 1 : tries <= 10 ? 60 : tries <= 30 ? tries * 10 : 600);
		}
		assertEquals(expected, pauses(33));

		// Bluetooth off ends the tries; on again starts them over.
		Watch.bluetooth(app, false);
		Host.idleFor(700 * 1000);
		assertFalse(manager.isTrying() || scanning());
		Watch.bluetooth(app, true);
		Host.idleFor(100);
		assertTrue(scanning());
	}

	@Test
	public void deviceTriesFallBackToScanningForItsAddress() throws Exception {
		HtDeviceManager manager = HtDeviceManager.getInstance();
		Watch watch = new Watch(ADDRESS, "HFIT-01");
		watch.goOutOfRange();
		manager.connect(watch.getDevice());
		long start = SystemClock.uptimeMillis();
		for (int i = 0; i < 2000 && !scanning(); i++) {
			Host.idleFor(1000);
		}
		// Five tries, each a connect and three more 200 ms apart that give up after a minute, paused 1, 1, 1, 60, 60 s.
		assertEquals(5 * 240.6 + 123, (SystemClock.uptimeMillis() - start) / 1000.0, 1.5);
		assertFalse(manager.isReady());
		watch.comeBack();
		watch.advertise();
		until(manager::isReady);
	}

	@Test
	public void aClosedConnectionStaysClosedAndEndsItsThread() throws Exception {
		HtDeviceManager manager = HtDeviceManager.getInstance();
		Watch watch = new Watch(ADDRESS, "HFIT-08");
		manager.connect(watch.getDevice());
		until(manager::isReady);
		// a read cut short by an interrupt fails and the thread keeps its interrupt
		DeviceConnector connector = ReflectionHelpers.getField(manager, "mDeviceConnector");
		Thread.currentThread().interrupt();
		int status = connector.readCharacteristic(connector.getGattCharacteristic(BleUUID.VERSION_SERVER, BleUUID.VERSION_CHARACTER));
		assertTrue(Thread.interrupted());
		assertEquals(DeviceConnector.GATT_OPERATION_FAILED, status);

		// closed while the reconnect after a drop waits
		watch.goOutOfRange();
		until(() -> !manager.isReady());
		manager.close();
		watch.comeBack();
		Host.idleFor(1000);
		assertFalse(watch.isConnected());

		// closed while a connect waits for its answer: its timeout a minute on does not try again
		watch.goOutOfRange();
		manager.connect(watch.getDevice());
		Host.idleFor(100);
		manager.close();
		Host.idleFor(100);
		watch.comeBack();
		Host.idleFor(61000);
		assertFalse(watch.isConnected());
		until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SyncThread-HFIT-08")));
	}

	@Test
	public void aWatchPickedAfterTheScanEndedIsLetGoOnBack() throws Exception {
		login(null);
		Watch watch = new Watch(ADDRESS, "HFIT-01");
		ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
		until(WatchSyncTest::scanning);
		watch.advertise();
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Host.idleFor(10500);
		assertFalse(scanning());
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		scan.get().onBackPressed();
		Host.idleFor(1000);
		assertFalse(watch.isConnected());
	}
}
