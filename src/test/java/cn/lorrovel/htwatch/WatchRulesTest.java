package cn.lorrovel.htwatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import cn.lorrovel.htwatch.bean.Alarm;
import cn.lorrovel.htwatch.ble.CommandHelper;
import cn.lorrovel.htwatch.notice.BleNotice;
import cn.lorrovel.htwatch.utils.ConfigSp;
import cn.lorrovel.htwatch.utils.LocationHelper;
import stubserver.HtServer;

/**
 * The rules the watch features rest on: the alarm's bytes both ways, the notice config bits, the notice type and
 * the 19-byte body cut, and the SOS window (one help request per press; the 10 minutes run on the wall clock,
 * which Robolectric does not move, so only the once-per-press part is checked).
 */
@RunWith(RobolectricTestRunner.class)
public class WatchRulesTest {

	@Test
	public void alarmBytesBothWays() {
		Alarm alarm = new Alarm();
		alarm.setTime(30600);
		alarm.setRepeat(new byte[]{1, 0, 1, 0, 0, 0, 0, 1});
		alarm.setOpen(true);
		byte[] sent = CommandHelper.parserAlarm2Bytes(alarm);
		assertArrayEquals(new byte[]{0x5A, 0x0C, 0, (byte) 0x88, 0x77, 0, 0, (byte) 0x85, 0, 0, (byte) 0x80}, sent);
		alarm.setRepeat(null);
		alarm.setOpen(false);
		assertArrayEquals(new byte[]{0x5A, 0x0C, 0, (byte) 0x88, 0x77, 0, 0, 0, 0, 0, 0}, CommandHelper.parserAlarm2Bytes(alarm));
		assertNull(CommandHelper.parserAlarm2Bytes(null));

		// the watch's answer holds the alarm as it keeps it
		sent[0] = 0x5B;
		sent[1] = 0x4C;
		Alarm read = CommandHelper.parserBytes2Alarm(sent);
		assertEquals(30600, read.getTime());
		assertArrayEquals(new byte[]{1, 0, 1, 0, 0, 0, 0, 1}, read.getRepeat());
		assertTrue(read.isOpen());
		sent[10] = (byte) 0x81;
		assertFalse(CommandHelper.parserBytes2Alarm(sent).isOpen());
		assertNull(CommandHelper.parserBytes2Alarm(Arrays.copyOf(sent, 10)));
	}

	@Test
	public void noticeConfigSetsOnlyTheTwoAlarmBits() {
		byte[] answer = {0x5B, 0x4B, 7, 1, 2, 3, 0x3F, 4, 5, 6, 8};
		assertArrayEquals(new byte[]{0x5A, 0x0B, 0, 1, 2, 3, (byte) 0xFF, 4, 5, 6, 8}, CommandHelper.setNoticeConfig(answer.clone()));
		ConfigSp.getInstance().setValue(ConfigSp.OtherNotice.PHONE_WARM, false);
		assertEquals((byte) 0xBF, CommandHelper.setNoticeConfig(answer.clone())[6]);
		ConfigSp.getInstance().setValue(ConfigSp.OtherNotice.DEVICE_WARM, false);
		assertEquals(0x3F, CommandHelper.setNoticeConfig(answer.clone())[6]);
		ConfigSp.getInstance().setValue(ConfigSp.OtherNotice.PHONE_WARM, true);
		answer[6] = (byte) 0x80;
		assertEquals(0x40, CommandHelper.setNoticeConfig(answer)[6]);
	}

	@Test
	public void noticeFrameTypeByteAndBodyCutAt19Bytes() {
		int[] types = {0x82, 0x80, 0x83, 0x84, 0xFF, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8A, 0x8B, 0x8C, 0};
		for (int type = 1; type <= types.length; type++) {
			assertEquals("type " + type, (byte) types[type - 1], CommandHelper.noticeCmd(new BleNotice(type, "x"))[0]);
		}
		// cut at 19 bytes in the default charset, even inside a character (here the first CJK one)
		String body = "Dinner at 7, Ann: \u4f60\u597d";
		byte[] frame = CommandHelper.noticeCmd(new BleNotice(BleNotice.TYPE_SMS, body));
		assertEquals(20, frame.length);
		assertArrayEquals(Arrays.copyOf(body.getBytes(), 19), Arrays.copyOfRange(frame, 1, 20));
	}

	@Test
	public void sosSendsOneHelpRequestPerPress() throws Exception {
		HtServer server = Host.server();
		try {
			Application app = RuntimeEnvironment.getApplication();
			MyApplication.getInstance().setLoginUser(WatchFeaturesTest.registered(server));
			LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			// the app's own locate at its start ends with a fix: no press, nothing is sent
			WatchFeaturesTest.fix(locations, 30.5, 120.5);
			Host.waitFor(() -> MyApplication.getInstance().getLocationHelper().hasData());

			MyApplication.getInstance().seekHelp();
			WatchFeaturesTest.fix(locations, 31.23, 121.47);
			Host.waitFor(() -> server.helpRequests().size() == 1);
			assertEquals("31.23", server.helpRequests().getJSONObject(0).getString("latitude"));
			// locating ends once more: the press has had its request
			app.sendBroadcast(new Intent(LocationHelper.ACTION_LOCATION_FINISH));
			Host.idleFor(100);
			Thread.sleep(300);
			Host.idleFor(100);
			assertEquals(1, server.helpRequests().size());

			// no fix to be had: after its tries the request goes with the last position known
			shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
			MyApplication.getInstance().seekHelp();
			Host.waitFor(() -> server.helpRequests().size() == 2);
			assertEquals("121.47", server.helpRequests().getJSONObject(1).getString("longitude"));

			// the server out of reach: the lost request is told in the log, with its error
			server.stop();
			MyApplication.getInstance().seekHelp();
			Host.waitFor(() -> ShadowLog.getLogsForTag("roamer").stream().anyMatch(item -> item.throwable != null));
		} finally {
			server.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
