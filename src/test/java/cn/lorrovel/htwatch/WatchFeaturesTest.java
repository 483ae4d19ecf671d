/*
 * Runs the watch-facing features through the app's own classes against an HtServer and a Watch:
 * alarm, notice settings and forwarding, SOS, the disconnect alarm, unbinding, the background
 * service and log out. setUp gives each test a new server, a media player that reports every
 * source as 60 s long, a default SMS package and a new Watch at ADDRESS. Tests log in through
 * signIn, with or without the watch bound, then call connect, which keeps the watch advertising
 * until it listens. Results are read back from the Watch, from the server through call and help,
 * or from the app's stores. tearDown closes the link, stops WarmPlayer and the server and clears
 * the proxy properties.
 */
package cn.lorrovel.htwatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;


import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.htwatch.bean.AppNotice;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.ble.BleService;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.db.dao.AppNoticeDao;
import cn.lorrovel.htwatch.db.dao.UserDao;
import cn.lorrovel.htwatch.notice.CaptureNotificationService;
import cn.lorrovel.htwatch.ui.activity.LaunchActivity;
import cn.lorrovel.htwatch.ui.activity.LoginActivity;
import cn.lorrovel.htwatch.ui.activity.MainActivity;
import cn.lorrovel.htwatch.ui.activity.NoticeConfigActivity;
import cn.lorrovel.htwatch.ui.activity.OtherAppListActivity;
import cn.lorrovel.htwatch.ui.activity.SeekHelpActivity;
import cn.lorrovel.htwatch.ui.activity.SeekHelpDesActivity;
import cn.lorrovel.htwatch.ui.activity.alarm.AlarmActivity;
import cn.lorrovel.htwatch.utils.ConfigSp;
import cn.lorrovel.htwatch.utils.WarmPlayer;
import cn.lorrovel.wheelview.WheelView;
import stubserver.HtServer;
import stubwatch.Watch;

/**
 * The watch features through the app's own classes, with the watch and server stand-ins: alarm clock, notice
 * settings and forwarding, SOS help, disconnect alarm, unbind, the background service and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFeaturesTest {

	/**
	 * The bound address that connect passes to the device manager and that the Watch advertises.
	 */
	static final String ADDRESS = "AA:BB:CC:DD:EE:07";
	/**
	 * Made the default SMS app, so notifications from this package count as text messages.
	 */
	static final String SMS_APP = "com.android.messaging";

	HtServer server;
	Watch watch;
	User user;
	/**
	 * The Robolectric application, used for system services and strings.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		// the host's part: Robolectric's media player plays dis.wav (a minute long), the phone's SMS app
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
		// A new watch for each test, so alarm, notice and record state do not carry over.
		watch = new Watch(ADDRESS, "HFIT-07");
	}

	@After
	public void tearDown() {
		HtDeviceManager.getInstance().close();
		// Stops any alarm sound so it cannot leak into the next test.
		WarmPlayer.stop();
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void alarmClockIsReadShownChangedAndSavedToTheWatch() throws Exception {
		// (8 * 60 + 30) * 60 = 30600 seconds after midnight, so 08:30.
		watch.setAlarm((8 * 60 + 30) * 60, 0x1F, true);
		signIn(true);
		MainActivity main = settings();
		// Connects after Settings is open, so the alarm screen can read from a live watch.
		connect();
		click(main, R.id.clock_layout);
		AlarmActivity alarm = Host.next(main);
		TextView repeat = alarm.findViewById(R.id.repeat_tv);
		Host.idleFor(1000);
		// The screen fills its fields only after reading from the watch, so the test waits for the
		// repeat text.
		Host.waitFor(() -> alarm.getString(R.string.working_days).equals(repeat.getText().toString()));
		WheelView hour = alarm.findViewById(R.id.hour_wheel_view);
		WheelView minute = alarm.findViewById(R.id.minute_wheel_view);
		CompoundButton open = alarm.findViewById(R.id.open_switch);
		// Wheel indexes are the values themselves: item 8 is hour 8 and item 30 is minute 30.
		assertEquals(8, hour.getCurrentItem());
		assertEquals(30, minute.getCurrentItem());
		assertTrue(open.isChecked());

		// 07:05, off, Saturday and Sunday added: every day; then all taken off: never
		hour.setCurrentItem(7);
		minute.setCurrentItem(5);
		open.performClick();
		repeatDays(alarm, 5, 6);
		assertEquals(alarm.getString(R.string.every_day), repeat.getText().toString());
		shadowOf(alarm).clickMenuItem(R.id.menu_text1);
		Host.waitFor(() -> shows(alarm.getString(R.string.set_clock_success)));
		// (7 * 60 + 5) * 60 = 25500 seconds, so 07:05.
		assertEquals((7 * 60 + 5) * 60, watch.getAlarmTime());
		assertEquals(0xFF, watch.getAlarmRepeat());
		assertFalse(watch.isAlarmOpen());
		// Tapping all seven days turns each off again; this is not saved, so the watch keeps 0xFF.
		repeatDays(alarm, 0, 1, 2, 3, 4, 5, 6);
		assertEquals(alarm.getString(R.string.never), repeat.getText().toString());

		// without a connected watch the screen says so, on opening and on saving
		HtDeviceManager.getInstance().close();
		AlarmActivity alone = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		Host.idleFor(1000);
		assertTrue(shows(alone.getString(R.string.device_not_connected)));
		// Resets the dialog record so the second check sees only the dialog from saving.
		ShadowDialog.reset();
		shadowOf(alone).clickMenuItem(R.id.menu_text1);
		assertTrue(shows(alone.getString(R.string.device_not_connected)));
		// Saving without a connection wrote nothing to the watch.
		assertEquals((7 * 60 + 5) * 60, watch.getAlarmTime());
	}

	@Test
	public void noticeSettingsAreStoredPushedAndAppsNeedNotificationAccess() throws Exception {
		signIn(true);
		NoticeConfigActivity notice = Robolectric.buildActivity(NoticeConfigActivity.class).setup().get();
		connect();
		// The app pushes the notice settings on connecting; byte 3 then goes from 0xC0 to 0x80 to
		// 0 as each switch goes off.
		Host.waitFor(() -> watch.getNoticeConfig()[3] == (byte) 0xC0);
		click(notice, R.id.message_switch);
		// Reads with a default of true, so false means the switch wrote the setting.
		assertFalse(ConfigSp.getInstance().getValue(ConfigSp.OtherNotice.SMS, true));
		click(notice, R.id.phone_warm_switch);
		assertFalse(ConfigSp.getInstance().getValue(ConfigSp.OtherNotice.PHONE_WARM, true));
		Host.waitFor(() -> watch.getNoticeConfig()[3] == (byte) 0x80);
		click(notice, R.id.device_warm_switch);
		assertFalse(ConfigSp.getInstance().getValue(ConfigSp.OtherNotice.DEVICE_WARM, true));
		Host.waitFor(() -> watch.getNoticeConfig()[3] == 0);

		// without notification access: the prompt, the switch stays off, no row; the app list does not open
		click(notice, R.id.qq_switch);
		assertTrue(shows(notice.getString(R.string.capture_notice_prompt)));
		assertFalse(((CompoundButton) notice.findViewById(R.id.qq_switch)).isChecked());
		assertFalse(AppNoticeDao.getInstance().isOpen("com.tencent.mobileqq"));
		ShadowDialog.reset();
		click(notice, R.id.other_app_layout);
		assertTrue(shows(notice.getString(R.string.capture_notice_prompt)));
		// No activity started, so the app list did not open.
		assertNull(shadowOf(notice).getNextStartedActivity());

		// Adds the service's component to the secure setting that lists enabled notification
		// listeners.
		grantNotificationAccess();
		click(notice, R.id.qq_switch);
		assertTrue(AppNoticeDao.getInstance().isOpen("com.tencent.mobileqq"));
		// A second tap removes the row again.
		click(notice, R.id.qq_switch);
		assertFalse(AppNoticeDao.getInstance().isOpen("com.tencent.mobileqq"));
		click(notice, R.id.facebook_switch);
		assertTrue(AppNoticeDao.getInstance().isOpen("com.facebook.katana"));

		// the other apps: the launcher apps but the three above, each switch makes or removes its app's row
		install("com.twitter.android", "Twitter");
		install("com.tencent.mm", "WeChat");
		click(notice, R.id.other_app_layout);
		OtherAppListActivity others = Host.next(notice);
		Host.idleFor(100);
		ListView list = others.findViewById(R.id.app_list_view);
		CompoundButton twitter = null;
		// Walks only the rows laid out now; a missing Twitter row leaves twitter null and the
		// click below fails.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			String name = ((TextView) row.findViewById(R.id.app_name_tv)).getText().toString();
			assertFalse(name, name.equals("WeChat"));
			if (name.equals("Twitter")) {
				twitter = row.findViewById(R.id.app_switch);
			}
		}
		twitter.performClick();
		assertTrue(AppNoticeDao.getInstance().isOpen("com.twitter.android"));
		twitter.performClick();
		assertFalse(AppNoticeDao.getInstance().isOpen("com.twitter.android"));
	}

	@Test
	public void notificationsOfEnabledAppsAndSmsReachTheWatch() throws Exception {
		signIn(true);
		connect();
		grantNotificationAccess();
		NoticeConfigActivity notice = Robolectric.buildActivity(NoticeConfigActivity.class).setup().get();
		// Turns on forwarding for com.tencent.mm through its switch on the notice screen.
		click(notice, R.id.weixin_switch);
		// rows the other-apps list makes: an app the watch has an icon for, and one it has not
		for (String other : new String[]{"com.twitter.android", "com.example.notes"}) {
			AppNotice row = new AppNotice();
			row.setPackageName(other);
			AppNoticeDao.getInstance().createOrUpdate(row);
		}
		CaptureNotificationService service = Robolectric.buildService(CaptureNotificationService.class).create().get();
		// Clears what the watch got before the posts, so the list holds only the frames from this
		// test.
		watch.getNotices().clear();

		// No row and no switch for this package, so it is not forwarded.
		post(service, "com.example.games", "Level up", "now");
		post(service, "com.tencent.mm", "Bob", "hi");
		post(service, SMS_APP, "Mum", "Call me");
		// With no title the frame holds only the text.
		post(service, "com.twitter.android", null, "@ann liked it");
		// With no text the frame holds only the title.
		post(service, "com.example.notes", "Milk", null);
		// With SMS forwarding off, the second SMS post is dropped.
		ConfigSp.getInstance().setValue(ConfigSp.OtherNotice.SMS, false);
		post(service, SMS_APP, "Mum", "again");
		post(service, "com.tencent.mm", "Bob", "ok");
		Host.waitFor(() -> watch.getNotices().size() >= 5);
		// The extra idle lets any sixth frame arrive, so the count of 5 below is exact.
		Host.idleFor(100);
		assertEquals(5, watch.getNotices().size());
		assertArrayEquals(frame(0x84, "Bob:hi"), watch.getNotices().get(0));
		assertArrayEquals(frame(0x82, "Mum:Call me"), watch.getNotices().get(1));
		assertArrayEquals(frame(0x86, "@ann liked it"), watch.getNotices().get(2));
		// An app with no icon type on the watch gets 0xFF.
		assertArrayEquals(frame(0xFF, "Milk"), watch.getNotices().get(3));
		assertArrayEquals(frame(0x84, "Bob:ok"), watch.getNotices().get(4));
	}

	@Test
	public void sosSettingsLoadAndSaveOnTheServer() throws Exception {
		// Not bound: the help settings live on the server and need no watch.
		signIn(false);
		// Preloads the server with help switched off, two numbers and a message, so the screen has
		// something to load.
		call("bindAidPhones", "guestId=" + user.getGuestId() + "&isOn=0&phoneNums=110,120&content=Help");
		MainActivity main = settings();
		click(main, R.id.help_layout);
		SeekHelpActivity help = Host.next(main);
		ListView numbers = help.findViewById(R.id.list_view);
		EditText message = help.findViewById(R.id.msg_edit);
		Host.waitFor(() -> numbers.getAdapter().getCount() == 2);
		CompoundButton open = help.findViewById(R.id.open_switch);
		assertFalse(open.isChecked());
		// The settings area stays hidden while help is switched off.
		assertEquals(View.GONE, help.findViewById(R.id.scroll_view).getVisibility());
		assertEquals("Help", message.getText().toString());

		// switched on, 110 taken off, 999 added, a new message: saved on the server
		open.performClick();
		assertEquals(View.VISIBLE, help.findViewById(R.id.scroll_view).getVisibility());
		// Tapping the first row removes 110, leaving 120.
		numbers.performItemClick(null, 0, 0);
		click(help, R.id.add_number_tv);
		// The add-number dialog; its EditText is found by walking its views.
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		find(add.getWindow().getDecorView(), EditText.class).setText("999");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog posted, so 999 joins the list before saving.
		Host.idleFor(0);
		message.setText("I fell, come quickly");
		shadowOf(help).clickMenuItem(R.id.menu_text1);
		// Polls the server until the saved numbers read 120,999.
		Host.waitFor(() -> "120,999".equals(help().getString("phoneNums")));
		assertEquals(1, help().getIntValue("isOn"));
		assertEquals("I fell, come quickly", help().getString("content"));
		// the numbers go in the request's body, not in its URL
		Host.waitFor(() -> Host.logged("bindAidPhones.action"));
		assertFalse(Host.logged("phoneNums="));

		// no message, then no number: each has its prompt and nothing is sent
		message.setText(" ");
		shadowOf(help).clickMenuItem(R.id.menu_text1);
		assertTrue(shows(help.getString(R.string.please_enter_msg_content)));
		numbers.performItemClick(null, 0, 0);
		// Two taps on row 0 remove both remaining numbers, 120 and 999.
		numbers.performItemClick(null, 0, 0);
		shadowOf(help).clickMenuItem(R.id.menu_text1);
		assertTrue(shows(help.getString(R.string.please_add_phone_number)));
		// Neither refused save reached the server.
		assertEquals("120,999", help().getString("phoneNums"));

		// the help description pages
		click(help, R.id.warn_icon);
		SeekHelpDesActivity des = Host.next(help);
		ViewPager pages = des.findViewById(R.id.view_pager);
		assertEquals(3, pages.getAdapter().getCount());
		int page = pages.getCurrentItem();
		Host.idleFor(2000);
		// Compares against the page read before the wait rather than assuming the start page.
		assertTrue("the pages turn by themselves", pages.getCurrentItem() != page);

		// left while its numbers still load: the request and its dialog end with the screen
		ActivityController<SeekHelpActivity> left;
		// Holding the server's lock keeps its answer back while the screen is created and
		// destroyed.
		synchronized (server) {
			left = Robolectric.buildActivity(SeekHelpActivity.class).setup();
			left.pause().stop().destroy();
			assertFalse(ReflectionHelpers.<PromptDialog>getField(left.get(), "mPromptDialog").isShowing());
		}
		// Once the lock is released the held answer can arrive; the field stays null afterwards.
		Thread.sleep(500);
		Host.idleFor(100);
		assertNull(ReflectionHelpers.getField(left.get(), "mSeekHelp"));
	}

	@Test
	public void sosPressSendsTheHelpRequestWithTheLocation() throws Exception {
		signIn(true);
		connect();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// the app's own locate at its start ends first
		fix(locations, 30.5, 120.5);
		Host.waitFor(() -> MyApplication.getInstance().getLocationHelper().hasData());
		// The SOS press makes the app ask for a location again; this second fix answers that
		// request.
		watch.pressSos();
		fix(locations, 31.23, 121.47);
		Host.waitFor(() -> server.helpRequests().size() == 1);
		JSONObject request = server.helpRequests().getJSONObject(0);
		assertEquals(String.valueOf(user.getGuestId()), request.getString("guestId"));
		// Compared as strings: the server reads the form fields as text.
		assertEquals("31.23", request.getString("latitude"));
		assertEquals("121.47", request.getString("longitude"));
		// the place goes in the request's body, not in its URL
		Host.waitFor(() -> Host.logged("firstAidSms.action"));
		assertFalse(Host.logged("latitude="));
	}

	@Test
	public void firstStartAsksForNotificationAccessOnce() throws Exception {
		signIn(false);
		// a main screen gone within the 3 s does not ask, and the next start still does
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		Host.idleFor(3500);
		assertFalse(shows(app.getString(R.string.capture_notice_prompt)));
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.idleFor(3500);
		// The next start waits 3 s, then shows the prompt and clears first use.
		assertTrue(shows(app.getString(R.string.capture_notice_prompt)));
		assertFalse(ConfigSp.getInstance().getFirstUse());
	}

	@Test
	public void disconnectAlarmPlaysWhenTheWatchDropsAndStopsOnReconnect() throws Exception {
		signIn(true);
		connect();
		// the phone's Bluetooth goes off: the link drops without the app closing it
		Watch.bluetooth(app, false);
		Host.waitFor(() -> player() != null && player().isPlaying());
		Watch.bluetooth(app, true);
		// Reconnecting stops the sound.
		connect();
		assertFalse(player().isPlaying());

		// with the phone alarm setting off it stays quiet
		ConfigSp.getInstance().setValue(ConfigSp.OtherNotice.PHONE_WARM, false);
		Watch.bluetooth(app, false);
		// Waits until the drop is seen, then gives the player 500 ms in which it could start.
		Host.waitFor(() -> !HtDeviceManager.getInstance().isReady());
		Host.idleFor(500);
		assertFalse(player().isPlaying());
	}

	@Test
	public void unbindingClosesTheConnectionAndTheStoredUserLosesTheWatch() throws Exception {
		signIn(true);
		MainActivity main = settings();
		connect();
		TextView bind = main.findViewById(R.id.bind_tv);
		// The Settings row shows the bound watch's name.
		assertEquals("HFIT-07", bind.getText().toString());
		// The tap opens a confirmation dialog, which the next line confirms.
		click(main, R.id.bind_layout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !watch.isListening());
		assertFalse(HtDeviceManager.getInstance().isReady());
		// The stored user no longer has a device.
		assertFalse(UserDao.getInstance().getUserById(user.getGuestId()).hasDevice());
		assertEquals(main.getString(R.string.no_bind), bind.getText().toString());
		// A link closed by the app plays no alarm; the player may never have been created.
		assertTrue("the app closed it: no alarm", player() == null || !player().isPlaying());
	}

	@Test
	public void afterLoginTheServiceRunsInTheForegroundAndLogOutStopsIt() throws Exception {
		// the daemon keeps the service started from the app's start on
		Intent daemon = shadowOf(app).getNextStartedService();
		assertEquals(BleService.class.getName(), daemon.getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm again = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// A repeating alarm every 30000 ms that targets BleService, so the service is started
		// again.
		assertEquals(30000, again.getIntervalMs());
		assertEquals(BleService.class.getName(), shadowOf(again.operation).getSavedIntent().getComponent().getClassName());

		// the user, bound to the watch on this phone before, logs in
		signIn(true);
		// Logs out so the login screen goes through a full login with the server's account.
		MyApplication.getInstance().exitUser();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_name_edit)).setText(user.getName());
		((EditText) login.findViewById(R.id.pwd_edit)).setText("pw");
		click(login, R.id.login_btn);
		// Login finishes asynchronously; the next started activity appears once it succeeds.
		Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		MainActivity main = Host.next(login);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BleService.class.getName(), started.getComponent().getClassName());
		connect();

		// The recorded start is run by hand so onStartCommand can put the service in the
		// foreground.
		ServiceController<BleService> controller = Robolectric.buildService(BleService.class, started).create().startCommand(0, 1);
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		// The notification id equals R.string.app_name.
		assertEquals(R.string.app_name, shadowOf(controller.get()).getLastForegroundNotificationId());
		assertEquals(app.getString(R.string.ht_des), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(LaunchActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// log out: the connection closes, the user is gone, the service is stopped
		click(main, R.id.main_tab_four);
		Host.waitFor(() -> main.findViewById(R.id.exit_layout) != null);
		click(main, R.id.exit_layout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !watch.isListening());
		assertNull(MyApplication.getInstance().getLoginUser());
		// Log out stops BleService through stopService.
		assertEquals(BleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		// Destroying the service ends its foreground state.
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	// ---------------------------------------------------------------- helpers

	/** A user registered on the server and logged in on this phone, bound to the watch or not. */
	void signIn(boolean bound) throws Exception {
		// A new account on this test's server, then the stored login on the phone.
		user = registered(server);
		if (bound) {
			user.setDeviceAddress(ADDRESS);
			user.setDeviceName("HFIT-07");
		}
		// Stores the user as logged in; a refusal fails the test at once.
		assertTrue(MyApplication.getInstance().setLoginUser(user));
	}

	/** A new account on the server (password "pw"), as the app stores its user. */
	static User registered(HtServer server) throws Exception {
		// Takes the guest id and name from the server's registration answer.
		JSONObject data = Host.call(server, "registUser2", "userName=ann@example.com&password=pw").getJSONObject("data");
		User user = new User();
		user.setGuestId(data.getIntValue("guestId"));
		user.setName(data.getString("name"));
		user.setNickName("Ann");
		return user;
	}

	/** The main screen on its Settings tab. */
	static MainActivity settings() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Opens Settings, whose views are built on the first click of the tab.
		click(main, R.id.main_tab_four);
		Host.waitFor(() -> main.findViewById(R.id.exit_layout) != null);
		return main;
	}

	/** The app connects to the bound watch (it scans for its address, the watch advertises) and listens to it. */
	void connect() throws Exception {
		// Only starts a connection when none is being tried, so no second attempt is made.
		if (!HtDeviceManager.getInstance().isTrying()) {
			HtDeviceManager.getInstance().connect(ADDRESS);
		}
		Host.waitFor(() -> {
			// One advertisement, then 250 ms of looper time for the app to scan, connect and start
			// listening.
			watch.advertise();
			Host.idleFor(250);
			return watch.isListening();
		});
	}

	void grantNotificationAccess() {
		// Notification access is read from this secure setting as flattened component names.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				new ComponentName(app, CaptureNotificationService.class).flattenToString());
	}

	/** An app with a launcher activity on the phone. */
	void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// The label shown in the app list comes from nonLocalizedLabel.
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		// An activity with a MAIN and LAUNCHER filter makes the package show as a launcher app.
		ComponentName activity = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	void post(CaptureNotificationService service, String packageName, String title, String text) {
		// Title and text may be null; the forwarding test relies on how each null is framed.
		Notification notification = new NotificationCompat.Builder(app).setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title).setContentText(text).build();
		// Passes the notification straight to the listener, as the system would on posting.
		service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
				Process.myUserHandle(), null, System.currentTimeMillis()));
	}

	/** A notice frame: type byte, then the body's bytes, zero-padded to 20. */
	static byte[] frame(int type, String body) {
		// Always 20 bytes; for example "Milk" fills bytes 1 to 4 and bytes 5 to 19 stay zero.
		byte[] frame = new byte[20];
		frame[0] = (byte) type;
		byte[] bytes = body.getBytes();
		// Bodies longer than 19 bytes are cut to 19.
		System.arraycopy(bytes, 0, frame, 1, Math.min(bytes.length, 19));
		return frame;
	}

	/** A location fix from the phone's GPS, once the app has asked anew (after the fix of its own start). */
	static void fix(LocationManager locations, double latitude, double longitude) throws Exception {
		// Waits until the app has a GPS request open, so the fix goes to a live request.
		Host.waitFor(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(location);
	}

	/** Taps the days of the alarm's repeat dialog and confirms. */
	static void repeatDays(Activity alarm, int... days) {
		click(alarm, R.id.repeat_layout);
		Host.idleFor(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int day : days) {
			// Each tap toggles that day; index 0 is the first day listed.
			dialog.getListView().performItemClick(null, day, day);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirm, so the repeat text updates before the next check.
		Host.idleFor(0);
	}

	static MediaPlayer player() {
		// The player WarmPlayer keeps in a private static field; null until something has played.
		return ReflectionHelpers.getStaticField(WarmPlayer.class, "sMediaPlayer");
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Whether a dialog showing now says this (a PromptDialog's text or an AlertDialog's message). */
	static boolean shows(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Checks both dialog kinds' text views on every showing dialog.
			for (int id : new int[]{cn.lorrovel.dialog.R.id.text, android.R.id.message}) {
				TextView view = dialog.isShowing() ? dialog.findViewById(id) : null;
				if (view != null && text.equals(view.getText().toString())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Depth first: returns the first view of the given type, or null when there is none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The help settings the server holds for the user. */
	JSONObject help() {
		try {
			return call("findAidPhones", "guestId=" + user.getGuestId()).getJSONObject("data");
		} catch (Exception e) {
			// Rethrown unchecked so help can be called inside waitFor lambdas.
			throw new AssertionError(e);
		}
	}

	/** Calls the server directly, for setup and to read what it holds. */
	JSONObject call(String action, String query) throws Exception {
		// Goes to the server directly, not through the app.
		return Host.call(server, action, query);
	}
}
