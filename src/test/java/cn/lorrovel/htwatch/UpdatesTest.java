/*
 * Runs the app's own screens under Robolectric against an HtServer and a Watch, covering day
 * totals, version offers, app and firmware downloads, the goal, debug mode, the info pages and
 * sharing, then checks the rules behind them. setUp gives each test a new server, one registered
 * account, a goal of 1000 and a logged-in user stored with no watch bound. tearDown closes the
 * device manager, logs out, stops the server and clears the proxy properties. Helpers such as
 * bind, record and day write straight into the app's DAOs, so each screen finds the data its test
 * needs. Most waits go through until, which idles the main looper in 50 ms steps so work on the
 * app's other threads can land between checks.
 */
package cn.lorrovel.htwatch;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.lorrovel.basic.widget.RulerView;
import cn.lorrovel.htwatch.bean.ResponseData;
import cn.lorrovel.htwatch.bean.TransformData;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.ble.DataManager;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.ble.SimpleCallback;
import cn.lorrovel.htwatch.db.dao.ResponseDataDao;
import cn.lorrovel.htwatch.db.dao.TransformDataDao;
import cn.lorrovel.htwatch.db.dao.UserDao;
import cn.lorrovel.htwatch.ui.activity.AboutActivity;
import cn.lorrovel.htwatch.ui.activity.DebugActivity;
import cn.lorrovel.htwatch.ui.activity.MainActivity;
import cn.lorrovel.htwatch.ui.activity.PrivacyPolicyActivity;
import cn.lorrovel.htwatch.ui.activity.SeekHelpActivity;
import cn.lorrovel.htwatch.ui.activity.SeekHelpDesActivity;
import cn.lorrovel.htwatch.ui.activity.TargetActivity;
import cn.lorrovel.htwatch.ui.activity.UseTutorialActivity;
import cn.lorrovel.htwatch.ui.activity.VersionActivity;
import cn.lorrovel.htwatch.ui.dfu.DfuService;
import cn.lorrovel.htwatch.utils.ConfigSp;
import cn.lorrovel.htwatch.utils.DebugSp;
import cn.lorrovel.htwatch.utils.UpdateManager;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import stubserver.HtServer;
import stubwatch.Watch;

/**
 * Day totals, version check, app update, firmware upgrade, goal, debug mode, about/tutorial/help and share, through
 * the app's own screens against the server stand-in (proxy setting) and the watch stand-in; then the rules they rest
 * on: version comparisons, the DFU file rule, the goal percentage cap, the debug tap count.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

	/**
	 * Used both for the user's stored device and for each Watch built here, so a scan for the
	 * bound address finds the advertising watch.
	 */
	private static final String ADDRESS = "C4:7C:8D:6A:00:01";
	/** Where VersionActivity asks for versions: the server names its downloads on this host. */
	private static final String FILES = "http://dl.vendor-download.example/files/";

	/**
	 * Replaced by restart within a test, so helpers read this field rather than keeping their own
	 * copy.
	 */
	private HtServer server;
	/**
	 * Gets its guest id from the server's registration answer; bind rewrites only its device
	 * fields.
	 */
	private User user;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		// The goal that the percentage checks start from: 420 kcal against 1000 gives 42.
		ConfigSp.getInstance().setTarget(1000);
		// Marks the app as used before, so MainActivity does not treat these starts as the first
		// one.
		ConfigSp.getInstance().setFirstUse(false);
		// The guest id comes from the registration answer's data object and then keys every later
		// server call.
		int guestId = call("registUser2", "userName=ann@example.com&password=pw").getJSONObject("data").getIntValue("guestId");
		user = new User();
		user.setGuestId(guestId);
		user.setName("ann@example.com");
		user.setNickName("Ann");
		user.setHeight(175);
		user.setWeight(60);
		// The remaining steps need a logged-in user, so a refused login fails here rather than
		// later.
		assertTrue(MyApplication.getInstance().setLoginUser(user));
		// With no address and no version stored, firmware is not offered until a test calls bind
		// with a watch.
		bind(null, null);
	}

	@After
	public void tearDown() {
		// Closes the BLE link before the user is logged out and the server is stopped.
		HtDeviceManager.getInstance().close();
		MyApplication.getInstance().exitUser();
		server.stop();
		// Clearing both properties lets the next test's Host.server start from scratch.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void dayTotalsGoUpAndDownAndShowInWeekAndMonthCharts() throws Exception {
		// another phone of the user has uploaded a day three days ago
		call("updateEnergy", "guestId=" + user.getGuestId() + "&energyInfo=" + URLEncoder.encode(
				"[{\"timeStamp\":" + day(-3) + ",\"step\":4000,\"sleepTime\":28800,\"deepTime\":10800,\"lightTime\":18000}]", "UTF-8"));
		// synced records of yesterday and today only: yesterday's become its day total
		record(day(-1) + 10 * 3600, 3000, 0);
		// Today's record is stored locally but never uploaded: the server check below expects only
		// two days.
		record(day(0) + 10 * 3600, 1000, 0);
		// A raw record 40 days old, which the sync must drop because it is older than 30 days.
		record(day(-40) + 10 * 3600, 500, 0);
		// A day total 40 days old with a nonzero id; it must be gone after the sync as well.
		TransformData old = new TransformData();
		old.setTimeStamp(day(-40));
		old.setId(9);
		TransformDataDao.getInstance().createOrUpdate(old);

		// the week view is shown before the server answers; the totals then show without a tab switch
		MainActivity main;
		// Holding the server's lock while the screen is built keeps its answer back, so bar 3 is
		// still 0 inside the block.
		synchronized (server) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			tab(main, R.id.tab_layout, 1);
			assertEquals(0f, bars(main).get(3).getVal(), 0);
		}
		// The week has 7 bars for days -6 to 0, so index 3 is day -3, the day uploaded from the
		// other phone.
		until(() -> bars(main).get(3).getVal() > 0);
		// A nonzero id on yesterday's stored total is the sign that the sync has finished with it.
		until(() -> {
			TransformData past = TransformDataDao.getInstance().getDataByTime(day(-1));
			return past != null && past.getId() != 0;
		});
		JSONArray held = call("getEnergy", "guestId=" + user.getGuestId()).getJSONArray("data");
		// The day from the other phone and yesterday; index 1 being yesterday relies on the order
		// the server returns.
		assertEquals(2, held.size());
		assertEquals(day(-1), held.getJSONObject(1).getIntValue("timeStamp"));
		assertEquals(3000, held.getJSONObject(1).getIntValue("step"));
		// another phone changes yesterday: a second sync does not send it again
		call("updateEnergy", "guestId=" + user.getGuestId() + "&energyInfo="
				+ URLEncoder.encode("[{\"timeStamp\":" + day(-1) + ",\"step\":3500}]", "UTF-8"));
		// A second day-total sync, run directly rather than through a screen.
		DataManager.getInstance().transformData(true, false);
		// Still 3500: the sync did not push its own 3000 for yesterday over the server's newer
		// value.
		assertEquals(3500, call("getEnergy", "guestId=" + user.getGuestId()).getJSONArray("data").getJSONObject(1)
				.getIntValue("step"));
		// The downloaded day -3 total stays in the local store at 4000 steps.
		assertEquals(4000, TransformDataDao.getInstance().getDataByTime(day(-3)).getStep());
		// older than 30 days: gone, raw and totals
		assertTrue(ResponseDataDao.getInstance().getDataBetween(day(-41), day(-39)).isEmpty());
		assertNull(TransformDataDao.getInstance().getDataByTime(day(-40)));

		// week: days -6..-1 and today; the three days count
		assertTrue(text(main, R.id.calories_detail_tv), text(main, R.id.calories_detail_tv).startsWith("8000 "));
		List<BarEntry> week = bars(main);
		assertEquals(7, week.size());
		// Index 3 is day -3, index 4 day -2 with no data, and index 5 is yesterday.
		assertTrue(week.get(3).getVal() > 0 && week.get(4).getVal() == 0 && week.get(5).getVal() > 0);
		// sleep month: days -30..-1 and today; the downloaded night as deep + the rest, in hours
		main.findViewById(R.id.main_tab_three).performClick();
		Host.waitFor(() -> main.findViewById(R.id.sleep_day_view) != null);
		tab(main, R.id.tab_layout, 2);
		List<BarEntry> month = bars(main);
		// 30 past days plus today; index 27 is day -3, since 27 - 30 = -3.
		assertEquals(31, month.size());
		// Deep time is 10800 s, so 3 h; the rest is 28800 - 10800 = 18000 s, so 5 h.
		assertArrayEquals(new float[]{3f, 5f}, month.get(27).getVals(), 0f);
	}

	@Test
	public void atStartNewerVersionsAreOfferedAndVersionScreenShowsThem() throws Exception {
		// App 1.1 is newer than the installed 1.0, and firmware H1.1 is newer than the bound H1.0,
		// so both are offered.
		server.offer("app", "1.1", new byte[]{1});
		server.offer("hardware", "H1.1", new byte[]{2});
		bind(ADDRESS, "H1.0");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog offer = waitAlert();
		String message = ((TextView) offer.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains(main.getString(R.string.sw_last_version, "1.1")));
		assertTrue(message, message.contains(main.getString(R.string.hd_last_version, "H1.1")));
		// Confirming the offer opens VersionActivity, which Host.next returns.
		press(offer);
		VersionActivity version = Host.next(main);

		// The update button turns on only after the server's version answer has arrived.
		Host.waitFor(() -> version.findViewById(R.id.sw_update_btn).isEnabled());
		assertEquals(version.getString(R.string.sw_current_version, "1.0"), text(version, R.id.sw_current_tv));
		assertEquals(version.getString(R.string.sw_last_version, "1.1"), text(version, R.id.sw_last_tv));
		assertEquals(version.getString(R.string.hd_current_version, "H1.0"), text(version, R.id.hw_current_tv));
		assertEquals(version.getString(R.string.hd_last_version, "H1.1"), text(version, R.id.hw_last_tv));
		assertTrue(version.findViewById(R.id.hw_update_btn).isEnabled());
	}

	@Test
	public void appUpdateDownloadsThenInstallsAndSecondTapFindsTheFile() throws Exception {
		// A download cut short would miss the last byte, which is set to 7, so the byte comparison
		// below catches it.
		byte[] apk = new byte[5000];
		apk[4999] = 7;
		server.offer("app", "1.1", apk);
		VersionActivity version = versionScreen(R.id.sw_update_btn);
		// Saved under the MD5 hex of its download URL plus .apk; the test builds the same name to
		// compare paths.
		File saved = new File(UpdateManager.getSavePath(version), md5(FILES + "htwatch-1.1.apk") + ".apk");

		download(version, R.id.sw_update_btn);
		Intent install = waitStarted(version);
		ProgressBar progress = null;
		// Keeps the last shown dialog that has a progress view, which is the download dialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			progress = dialog.findViewById(R.id.progress) != null ? dialog.findViewById(R.id.progress) : progress;
		}
		// At least 99 rather than exactly 100, so rounding of the final step is accepted.
		assertTrue(progress.getProgress() >= 99);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(saved.getPath(), install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

		// second tap: the file is there, no request goes out
		server.stop();
		download(version, R.id.sw_update_btn);
		assertEquals(saved.getPath(), waitStarted(version).getData().getPath());
	}

	@Test
	public void appDownloadFailureSaysSo() throws Exception {
		server.offer("app", "1.2", new byte[100]);
		VersionActivity version = versionScreen(R.id.sw_update_btn);
		// Stopped after the button is enabled, so the version check succeeds but the download
		// fails.
		server.stop();
		download(version, R.id.sw_update_btn);
		waitPrompt(R.string.download_failed);
		// No install is started after a failed download.
		assertNull(shadowOf(version).getNextStartedActivity());
	}

	@Test
	public void firmwareUpgradeDownloadsUploadsToDfuTargetAndReconnects() throws Exception {
		// The bytes 0 to 94 in order, so any lost, added or reordered byte shows in the comparison
		// with the watch's image.
		byte[] firmware = new byte[95];
		for (int i = 0; i < firmware.length; i++) {
			firmware[i] = (byte) i;
		}
		server.offer("hardware", "H1.1", firmware);
		Watch watch = new Watch(ADDRESS, "HFIT-01");
		watch.setVersion("H1.0");
		bind(ADDRESS, "H1.0");
		VersionActivity version = versionScreen(R.id.hw_update_btn);
		// Each round advertises once, until the app is connected and its device manager is ready.
		until(() -> advertise(watch) && HtDeviceManager.getInstance().isReady());

		download(version, R.id.hw_update_btn);
		// the watch is told to enter DFU mode and the app finds its bootloader by name
		Intent start = until(() -> {
			watch.advertise();
			return dfuIntent();
		});
		assertEquals("DfuTarg", start.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME"));
		assertEquals(ADDRESS, start.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
		File file = new File(start.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"));
		// The firmware is saved as the MD5 hex of its URL plus .zip, like the app package.
		assertEquals(md5(FILES + "firmware-H1.1.zip") + ".zip", file.getName());

		// Robolectric only records a started service, so the test builds and runs DfuService
		// itself with the recorded intent.
		Robolectric.buildService(DfuService.class, start).create().startCommand(0, 1);
		AlertDialog dialog = waitAlert();
		TextView percentage = dialog.findViewById(R.id.percentage_tv);
		// Waits for the dialog's text to read the completed status, which follows the upload.
		until(() -> version.getString(R.string.dfu_status_completed).equals(percentage.getText().toString()));
		// the bar is indeterminate again while validating, its last percentage kept
		assertEquals(100, (int) ReflectionHelpers.getField(dialog.findViewById(R.id.progress), "mProgress"));
		// The watch received exactly the downloaded firmware bytes.
		assertArrayEquals(firmware, watch.getDfuImage());
		// afterwards the app reconnects to the bound watch, back under its own name
		until(() -> advertise(watch) && HtDeviceManager.getInstance().isReady());
		assertFalse(dialog.isShowing());
		assertTrue(ShadowToast.showedToast(version.getString(R.string.dfu_success)));
		assertEquals("HFIT-01", watch.getDevice().getName());
	}

	@Test
	public void goalSetOnTheRulerIsSavedAndExerciseTabFollows() throws Exception {
		// 10000 steps in a record at 10:05 today.
		record(day(0) + 10 * 3600 + 300, 10000, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 10000 steps of 0.7 m at 60 kg: 420 kcal of the default goal 1000
		assertEquals(main.getString(R.string.has_completed_percentage, "42"), text(main, R.id.target_tv));
		TargetActivity target = fromSettings(main, R.id.goal_layout);
		RulerView ruler = target.findViewById(R.id.ruler_view);
		assertEquals(1000f, ruler.getValue(), 0f);
		// The new goal takes effect only once the menu action saves it.
		ruler.setValue(600);
		shadowOf(target).clickMenuItem(R.id.menu_text1);
		assertTrue(target.isFinishing());
		assertEquals(600, ConfigSp.getInstance().getTarget());
		main.findViewById(R.id.main_tab_one).performClick();
		Host.idleFor(100);
		// 420 kcal out of 600 is 70 %.
		assertEquals(main.getString(R.string.has_completed_percentage, "70"), text(main, R.id.target_tv));
		// Reopening the goal screen shows the saved 600, not the default.
		assertEquals(600f, ((RulerView) fromSettings(main, R.id.goal_layout).findViewById(R.id.ruler_view)).getValue(), 0f);
	}

	@Test
	public void debugModeEntryAndItsTwoOptions() throws Exception {
		Watch watch = new Watch(ADDRESS, "HFIT-01");
		// Rounds now down to a multiple of 300 s; for example 1000 becomes 900, so the two records
		// fall on 5-minute slots.
		long now = System.currentTimeMillis() / 1000 / 300 * 300;
		watch.addRecord(now - 600, 120, 1, 0);
		watch.addRecord(now - 300, 80, 1, 0);
		MainActivity main = settings();
		View entry = main.findViewById(R.id.debug_layout);
		assertEquals(View.GONE, entry.getVisibility());
		// Six quick taps on the avatar show the debug entry.
		tapAvatar(main, 6);
		assertEquals(View.VISIBLE, entry.getVisibility());
		entry.performClick();
		DebugActivity debug = Host.next(main);
		debug.findViewById(R.id.debug_keep_data_switch).performClick();
		debug.findViewById(R.id.debug_pick_firmware_switch).performClick();
		assertTrue(DebugSp.getInstance().getOption(1));
		assertTrue(DebugSp.getInstance().getOption(2));

		// option 1: a sync keeps the watch's records
		boolean[] synced = new boolean[1];
		SimpleCallback callback = new SimpleCallback() {
			@Override
			public void onSync(boolean success) {
				synced[0] |= success;
			}
		};
		HtDeviceManager.getInstance().addOnDeviceCallBack(callback);
		try {
			bind(ADDRESS, "H1.0");
			HtDeviceManager.getInstance().connect(ADDRESS);
			until(() -> advertise(watch) && synced[0]);
			// The real sleep and the idle give the sync's storing, which may run on another
			// thread, time to finish before counting.
			Thread.sleep(300);
			Host.idleFor(500);
			assertEquals(2, ResponseDataDao.getInstance().getDataBetween((int) now - 600, (int) now).size());
			// The watch still holds both records after the sync, which is what option 1 changes.
			assertEquals(2, watch.getRecordCount());
		} finally {
			// The device manager is a singleton, so the callback is removed even when an assertion
			// above fails.
			HtDeviceManager.getInstance().removeOnDeviceCallBack(callback);
		}

		// option 2: the firmware button picks a file, whatever the server offers
		VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
		// Nothing is offered by the server in this test, yet option 2 keeps the button enabled.
		assertTrue(version.findViewById(R.id.hw_update_btn).isEnabled());
		version.findViewById(R.id.hw_update_btn).performClick();
		Intent chooser = shadowOf(version).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void aboutWithPrivacyByLocaleTutorialAndHelpPages() throws Exception {
		MainActivity main = settings();
		AboutActivity about = fromSettings(main, R.id.about_layout);
		assertEquals(about.getString(R.string.about_version, "1.0"), text(about, R.id.about_version_tv));
		about.findViewById(R.id.about_privacy_tv).performClick();
		// The default locale loads the English privacy page from the app's assets.
		assertEquals("file:///android_asset/privacy_en.html", privacyUrl(Host.next(about)));
		// Switching the qualifiers to Chinese and building a new AboutActivity selects the Chinese
		// asset instead.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.about_privacy_tv).performClick();
		assertEquals("file:///android_asset/privacy_cn.html", privacyUrl(Host.next(about)));

		UseTutorialActivity tutorial = fromSettings(main, R.id.guide_layout);
		assertTrue(shows(tutorial, tutorial.getString(R.string.tutorial_step1)));
		assertTrue(shows(tutorial, tutorial.getString(R.string.tutorial_step3)));

		SeekHelpActivity help = fromSettings(main, R.id.help_layout);
		help.findViewById(R.id.warn_icon).performClick();
		SeekHelpDesActivity des = Host.next(help);
		android.support.v4.view.ViewPager pager = des.findViewById(R.id.view_pager);
		// Three help pages, starting on the first.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// After 2.1 s of looper time the pager has turned to the second page.
		Host.idleFor(2100);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void shareFromExerciseAndSleepTabsByLocale() throws Exception {
		// Each package is installed so the app sees every share client as present on the phone.
		for (String app : new String[]{"com.facebook.katana", "com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo",
				"com.twitter.android"}) {
			android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
			info.packageName = app;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		share(main);
		// Under the default locale exactly one share goes to the Facebook.NAME platform.
		assertEquals(1, shares(Facebook.NAME).size());
		assertEquals(main.getString(R.string.app_name), shares(Facebook.NAME).get(0).get("title"));
		View root = main.findViewById(R.id.main_content);
		android.graphics.Bitmap image = (android.graphics.Bitmap) shares(Facebook.NAME).get(0).get("imageData");
		// The shared image is as wide as main_content, so it is taken from that view.
		assertEquals(root.getWidth(), image.getWidth());
		for (String other : new String[]{Wechat.NAME, WechatMoments.NAME, QQ.NAME, SinaWeibo.NAME, Twitter.NAME}) {
			assertTrue(other, shares(other).isEmpty());
		}

		RuntimeEnvironment.setQualifiers("zh-rCN");
		// The SDK is initialised again after the locale switch, before a new MainActivity is
		// built.
		ShareSDK.initSDK(RuntimeEnvironment.getApplication());
		MainActivity zh = Robolectric.buildActivity(MainActivity.class).setup().get();
		zh.findViewById(R.id.main_tab_three).performClick();
		Host.idleFor(100);
		share(zh);
		// Under Chinese these four platforms each receive a share with an image, while the two
		// below receive none.
		for (String offered : new String[]{Wechat.NAME, WechatMoments.NAME, QQ.NAME, SinaWeibo.NAME}) {
			assertEquals(offered, 1, shares(offered).size());
			assertNotNull(shares(offered).get(0).get("imageData"));
		}
		assertTrue(shares(Facebook.NAME).isEmpty());
		assertTrue(shares(Twitter.NAME).isEmpty());
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void updatesOfferedOnlyForNewerVersions() throws Exception {
		// the same app version and an older firmware: no dialog, buttons off
		server.offer("app", "1.0", new byte[]{1});
		// H0.9 is older than the bound H1.0 and app 1.0 equals the installed one, so neither is
		// offered.
		server.offer("hardware", "H0.9", new byte[]{2});
		bind(ADDRESS, "H1.0");
		Robolectric.buildActivity(MainActivity.class).setup();
		VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
		// Waits for the firmware answer, then idles 500 ms so any offer dialog has time to appear
		// before the null check.
		Host.waitFor(() -> text(version, R.id.hw_last_tv).contains("H0.9"));
		Host.idleFor(500);
		assertNull(alert());
		assertEquals(version.getString(R.string.sw_last_version, "1.0"), text(version, R.id.sw_last_tv));
		assertFalse(version.findViewById(R.id.sw_update_btn).isEnabled());
		assertFalse(version.findViewById(R.id.hw_update_btn).isEnabled());

		// a newer app ("1.0.1" after "1.0"); firmware, however new, is not offered without a watch version
		restart();
		server.offer("app", "1.0.1", new byte[]{1});
		server.offer("hardware", "H2.0", new byte[]{2});
		// No watch bound, so there is no watch version to compare H2.0 with.
		bind(null, null);
		Robolectric.buildActivity(MainActivity.class).setup();
		String message = ((TextView) waitAlert().findViewById(android.R.id.message)).getText().toString();
		// After trimming, the message holds only the app line, so no firmware line was added.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sw_last_version, "1.0.1"), message.trim());
		VersionActivity unbound = versionScreen(R.id.sw_update_btn);
		// The firmware line shows the placeholder when there is no watch version.
		assertEquals(unbound.getString(R.string.hd_last_version, "—— ——"), text(unbound, R.id.hw_last_tv));
		assertFalse(unbound.findViewById(R.id.hw_update_btn).isEnabled());

		// runs of digits count as numbers: 1.10 comes after 1.9, H10.0 after H9.9
		ShadowDialog.reset();
		restart();
		// Sets the installed version to 1.9; compared as text, 1.10 would sort before 1.9, but
		// compared as numbers 10 > 9.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
		server.offer("app", "1.10", new byte[]{1});
		server.offer("hardware", "H10.0", new byte[]{2});
		// H9.9 against H10.0: comparing the digit runs as numbers gives 10 > 9, so the firmware is
		// offered.
		bind(ADDRESS, "H9.9");
		Robolectric.buildActivity(MainActivity.class).setup();
		message = ((TextView) waitAlert().findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains(RuntimeEnvironment.getApplication().getString(R.string.sw_last_version, "1.10")));
		assertTrue(message, message.contains(RuntimeEnvironment.getApplication().getString(R.string.hd_last_version, "H10.0")));
		VersionActivity newer = versionScreen(R.id.sw_update_btn);
		assertTrue(newer.findViewById(R.id.hw_update_btn).isEnabled());
	}

	@Test
	public void firmwareFileMustBeZipOrHexAndServiceErrorsAreShown() throws Exception {
		// Debug mode with option 2 turns the firmware button into a file chooser.
		DebugSp.getInstance().setDebug(true);
		DebugSp.getInstance().setOption(2, true);
		VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
		File dir = version.getCacheDir();
		// A .bin file is refused with a toast, and no DFU dialog opens.
		pick(version, new File(dir, "fw.bin"));
		assertEquals(version.getString(R.string.dfu_file_error), ShadowToast.getTextOfLatestToast());
		assertNull(alert());

		// a .HEX is taken; the bootloader may also advertise as D820001
		File hex = new File(dir, "FW.HEX");
		// Three bytes under an upper-case .HEX name, so the extension check ignores case.
		Files.write(hex.toPath(), new byte[]{1, 2, 3});
		// A second watch at another address advertises under the other bootloader name that the
		// app accepts.
		Watch target = new Watch("C4:7C:8D:6A:00:02", "D820001");
		pick(version, hex);
		Intent start = until(() -> {
			target.advertise();
			return dfuIntent();
		});
		assertEquals("C4:7C:8D:6A:00:02", start.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
		assertEquals("a .hex goes as an application", 4, start.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0));
		AlertDialog dialog = waitAlert();
		// the file is gone when the service runs: its error is shown and the dialog closes
		assertTrue(hex.delete());
		Robolectric.buildService(DfuService.class, start).create().startCommand(0, 1);
		until(() -> !dialog.isShowing());
		// The service's error text reaches a toast, and the dialog has already closed.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Upload failed"));
	}

	@Test
	public void goalPercentageIsCappedAt100() throws Exception {
		record(day(0) + 10 * 3600 + 300, 10000, 0);
		// 420 kcal against a goal of 100 would be 420 %; the display stops at 100.
		ConfigSp.getInstance().setTarget(100);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.has_completed_percentage, "100"), text(main, R.id.target_tv));
	}

	@Test
	public void debugModeTogglesOnSixQuickTapsOnly() throws Exception {
		MainActivity main = settings();
		View entry = main.findViewById(R.id.debug_layout);
		// Five taps, a 350 ms pause, then one tap: the pause restarts the count, so the total is
		// 1, not 6.
		tapAvatar(main, 5);
		Thread.sleep(350);
		tapAvatar(main, 1);
		assertEquals("a pause starts the count again", View.GONE, entry.getVisibility());
		// Five more quick taps complete a run of six after the single tap.
		tapAvatar(main, 5);
		assertEquals(View.VISIBLE, entry.getVisibility());
		tapAvatar(main, 1);
		assertEquals("a seventh tap starts a new run", View.VISIBLE, entry.getVisibility());
		// Option 2 is set so the check below can show that leaving debug mode clears it.
		DebugSp.getInstance().setOption(2, true);
		Thread.sleep(350);
		// After a pause, another run of six turns debug mode off again.
		tapAvatar(main, 6);
		assertEquals(View.GONE, entry.getVisibility());
		assertFalse(DebugSp.getInstance().getDebug());
		// Debug is turned back on only to read the option, which now reads false.
		DebugSp.getInstance().setDebug(true);
		assertFalse("leaving debug mode clears the options", DebugSp.getInstance().getOption(2));
	}

	// ---------------------------------------------------------------- helpers

	/** A new server with nothing offered, the user registered again under the same guest id. */
	private void restart() throws Exception {
		// The old server is stopped before Host.server starts a new one.
		server.stop();
		server = Host.server();
		// Registers the same name again on the new server; its answer is not needed here.
		call("registUser2", "userName=ann@example.com&password=pw");
	}

	private JSONObject call(String action, String query) throws Exception {
		return Host.call(server, action, query);
	}

	/** The user's bound watch, as pairing and its version read leave it stored. */
	private void bind(String address, String version) {
		// A null address clears the device name too, so the stored user has no bound watch.
		user.setDeviceAddress(address);
		user.setDeviceName(address == null ? null : "HFIT-01");
		user.setDeviceVersion(version);
		// Writes to the user store that the screens read, not to the server.
		UserDao.getInstance().createOrUpdateUser(user);
	}

	/** Midnight of today plus the given days, in Unix seconds. */
	private static int day(int offset) {
		// Local midnight: the time fields are zeroed first, then whole days are added, so the
		// result stays at midnight.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, offset);
		// Milliseconds to seconds, truncated to int, the type the DAOs take.
		return (int) (cal.getTimeInMillis() / 1000);
	}

	/** A 5-minute record as a sync stores it (not yet moved into day totals). */
	private static void record(int time, int step, int sleep) {
		ResponseData data = new ResponseData();
		data.setTimeStamp(time);
		data.setStep(step);
		data.setSleep(sleep);
		// Stored as a raw record, so a day-total sync has to fold it in before charts show it.
		ResponseDataDao.getInstance().createOrUpdate(data);
	}

	/** Idles the main looper, the fake clock going on 50 ms a round, until the condition holds. */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// Turns the boolean into TRUE or null, so the Supplier form below does the polling.
		until(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
	}

	private static <T> T until(java.util.function.Supplier<T> result) throws InterruptedException {
		// Up to 1000 rounds: about 50 s of looper time and at least 10 s of real time before it
		// fails with timed out.
		for (int i = 0; i < 1000; i++) {
			T value = result.get();
			if (value != null) {
				return value;
			}
			// The idle runs work posted to the main looper, and the sleep gives other threads time
			// to progress.
			Host.idleFor(50);
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** One advertisement; true once the app is connected to the watch and listening. */
	private static boolean advertise(Watch watch) {
		watch.advertise();
		// True only once the app has connected and is listening to this watch.
		return watch.isListening();
	}

	private static Intent dfuIntent() {
		// Scans every recorded service start and returns the first DfuService intent, or null so
		// until keeps polling.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (DfuService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** The version screen once the server's answer has enabled the given button. */
	private static VersionActivity versionScreen(int button) throws InterruptedException {
		VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
		// The button turns on only after the server's version answer has arrived.
		Host.waitFor(() -> version.findViewById(button).isEnabled());
		return version;
	}

	/** Taps an update button and confirms the download. */
	private static void download(Activity activity, int button) throws InterruptedException {
		activity.findViewById(button).performClick();
		// The download waits for the confirmation dialog that the button opens.
		press(waitAlert());
	}

	/** The dialog's positive button; the dialog hands the click on through the main looper. */
	private static void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog passes the click through the main looper, so idling it runs the handler
		// before press returns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The latest AlertDialog showing (PromptDialogs are not AlertDialogs), null when none. */
	private static AlertDialog alert() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Searches from the newest dialog, skipping dialogs no longer showing.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()) {
				return (AlertDialog) dialogs.get(i);
			}
		}
		return null;
	}

	private static AlertDialog waitAlert() throws InterruptedException {
		return until(UpdatesTest::alert);
	}

	private static Intent waitStarted(Activity activity) throws InterruptedException {
		// Returns the next started activity's intent, which is null until one starts, so until
		// keeps polling.
		return until(() -> shadowOf(activity).getNextStartedActivity());
	}

	private static void waitPrompt(int res) throws InterruptedException {
		String expected = RuntimeEnvironment.getApplication().getString(res);
		until(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Reads the latest dialog's text view; any other dialog has no such view and counts as
			// not yet shown.
			TextView text = dialog == null ? null : dialog.findViewById(cn.lorrovel.dialog.R.id.text);
			return text != null && dialog.isShowing() && expected.equals(text.getText().toString());
		});
	}

	/** The main screen on its Settings tab. */
	private static MainActivity settings() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_four).performClick();
		// The Settings views exist only after the tab's content is built, so the test waits for
		// one.
		Host.waitFor(() -> main.findViewById(R.id.debug_layout) != null);
		return main;
	}

	/** Opens a Settings entry and returns the screen it starts. */
	private static <T extends Activity> T fromSettings(MainActivity main, int entry) throws Exception {
		// Clicks the Settings tab again, since another tab may be showing.
		main.findViewById(R.id.main_tab_four).performClick();
		Host.waitFor(() -> main.findViewById(entry) != null);
		main.findViewById(entry).performClick();
		return Host.next(main);
	}

	private static void tapAvatar(MainActivity main, int times) {
		for (int i = 0; i < times; i++) {
			main.findViewById(R.id.avatar_drawee_view).performClick();
		}
	}

	private static void tab(Activity activity, int id, int position) {
		((TabLayout) activity.findViewById(id)).getTabAt(position).select();
	}

	private static List<BarEntry> bars(Activity activity) {
		// The y values of the chart's first data set, one entry per bar.
		return ((BarChart) activity.findViewById(R.id.chart)).getData().getDataSets().get(0).getYVals();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shows(Activity activity, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		// Looks for any view in the window whose text matches.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	private static String privacyUrl(Activity privacy) {
		// Fails first when the started screen is not PrivacyPolicyActivity.
		assertTrue(privacy instanceof PrivacyPolicyActivity);
		return shadowOf((android.webkit.WebView) privacy.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	/** The share action in the toolbar of the tab showing now. */
	private static void share(MainActivity main) {
		// Looks inside main_content, so it reaches the toolbar of the tab showing now.
		Toolbar toolbar = main.findViewById(R.id.main_content).findViewById(R.id.tool_bar);
		// True only when the menu has a share item that handled the action.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0));
	}

	private static List<java.util.HashMap<String, Object>> shares(String platform) {
		Platform p = ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), platform);
		return p.getShares();
	}

	/** Answers the file chooser of option 2 with the given file. */
	private static void pick(VersionActivity version, File file) {
		version.findViewById(R.id.hw_update_btn).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(version).getNextStartedActivityForResult();
		// Hands back a result with the file's Uri, as the chooser would.
		shadowOf(version).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private static String md5(String text) throws Exception {
		// Padded to 32 hex digits, since BigInteger drops leading zeros.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
	}
}
