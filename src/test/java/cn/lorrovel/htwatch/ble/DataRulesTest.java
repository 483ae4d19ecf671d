package cn.lorrovel.htwatch.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.bean.ResponseData;
import cn.lorrovel.htwatch.bean.TransformData;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.db.dao.ResponseDataDao;
import cn.lorrovel.htwatch.db.dao.TransformDataDao;
import cn.lorrovel.htwatch.utils.ConfigSp;

/**
 * The rules under the sync and the data tabs: the watch's sync frames (5-minute records, the end marker, lengths), the
 * folding of records into hours, days, weeks and months (sleep segments included), today's UV maximum, and calories and
 * distance from steps, height and weight.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
	/** 2000-01-01 00:00 local time, where the watch's clock starts, in Unix seconds. */
	private static final long WATCH_EPOCH = new GregorianCalendar(2000, Calendar.JANUARY, 1).getTimeInMillis() / 1000;

	private final ResponseDataDao records = ResponseDataDao.getInstance();

	@Before
	public void setUp() {
		// The database outlives a test under Robolectric.
		records.clearExpireData(Integer.MAX_VALUE);
		TransformDataDao.getInstance().clearExpireData(Integer.MAX_VALUE);
	}

	/** Unix seconds of the local time on the day that many days from today. */
	private static int at(int day, int hour, int minute) {
		GregorianCalendar cal = DataManagerHelper.getTodayStartCalendar();
		cal.add(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return (int) (cal.getTimeInMillis() / 1000);
	}

	private static void record(int time, int step, int uv, int sleep) {
		ResponseData data = new ResponseData();
		data.setTimeStamp(time);
		data.setStep(step);
		data.setUv(uv);
		data.setSleep(sleep);
		ResponseDataDao.getInstance().createOrUpdate(data);
	}

	/** A sync frame of up to two records {Unix time, steps, UV x 100, sleep}, all FF after them. */
	private static byte[] frame(int length, int[]... content) {
		byte[] frame = new byte[length];
		Arrays.fill(frame, (byte) 0xFF);
		for (int r = 0; r < content.length; r++) {
			int[] fields = {(int) (content[r][0] - WATCH_EPOCH), content[r][1], content[r][2], content[r][3], 0};
			int[] sizes = {4, 2, 2, 1, 1};
			for (int f = 0, offset = r * 10; f < fields.length; offset += sizes[f], f++) {
				for (int i = 0; i < sizes[f]; i++) {
					frame[offset + i] = (byte) (fields[f] >> (8 * i));
				}
			}
		}
		return frame;
	}

	@Test
	public void syncFramesAreFiveMinuteRecordsUpToTheEndMarker() {
		int t = at(0, 9, 0);
		// A record off the 5-minute grid is dropped; UV comes in hundredths and is cut to whole levels.
		assertEquals(1, CommandHelper.parserSyncData(frame(20, new int[]{t, 1234, 1299, 2}, new int[]{t + 301, 5, 0, 0})).size());
		// The end marker in the second half comes after the first record; in the first half it hides what follows.
		List<ResponseData> parsed = CommandHelper.parserSyncData(frame(20, new int[]{t + 300, 66, 0, 0}));
		assertArrayEquals(new int[]{0, 1}, new int[]{parsed.get(0).getFlag(), parsed.get(1).getFlag()});
		byte[] hidden = frame(20, new int[]{t + 900, 8, 0, 0}, new int[]{t + 1200, 9, 0, 0});
		Arrays.fill(hidden, 0, 4, (byte) 0xFF);
		parsed = CommandHelper.parserSyncData(hidden);
		assertEquals(1, parsed.size());
		assertEquals(1, parsed.get(0).getFlag());
		// Only 20-byte frames are read.
		assertNull(CommandHelper.parserSyncData(frame(19, new int[]{t + 600, 7, 0, 0})));
		assertNull(CommandHelper.parserSyncData(frame(21)));
		assertNull(CommandHelper.parserSyncData(null));
		// What was read is stored, at its Unix time.
		List<ResponseData> kept = records.getDataBetween(t, t + 1200);
		assertEquals(2, kept.size());
		assertArrayEquals(new int[]{t, 1234, 12, 2, t + 300, 66},
				new int[]{kept.get(0).getTimeStamp(), kept.get(0).getStep(), kept.get(0).getUv(), kept.get(0).getSleep(),
						kept.get(1).getTimeStamp(), kept.get(1).getStep()});
	}

	@Test
	public void stepsAndUvFoldIntoHoursDaysWeeksAndMonths() {
		record(at(-1, 10, 0), 40, 1, 0);
		record(at(0, 5, 55), 1, 1, 0); // before the day's 6:00-22:00
		record(at(0, 6, 10), 100, 2, 0);
		record(at(0, 6, 40), 50, 5, 0);
		record(at(0, 12, 5), 300, 9, 0);
		record(at(0, 22, 5), 1, 1, 0); // after it
		TransformData old = new TransformData();
		old.setTimeStamp(at(-3, 0, 0));
		old.setStep(777);
		old.setUv(4);
		TransformDataDao.getInstance().createOrUpdate(old);

		// Hours sum the steps and average the UV (whole levels).
		NormalData[] steps = (NormalData[]) DataManagerHelper.getElementHour(DataManager.TYPE_STEP, 0, 1);
		NormalData[] uv = (NormalData[]) DataManagerHelper.getElementHour(DataManager.TYPE_UV, 0, 1);
		assertEquals(16, steps.length);
		assertEquals(at(0, 6, 0), steps[0].time);
		assertArrayEquals(new int[]{150, 0, 300, 3, 0, 9}, new int[]{steps[0].value, steps[1].value, steps[6].value,
				uv[0].value, uv[1].value, uv[6].value});
		// Days likewise, from 6:00 to 22:00.
		NormalData[] days = (NormalData[]) DataManagerHelper.getElementDay(DataManager.TYPE_STEP, -1, 2);
		NormalData[] uvDays = (NormalData[]) DataManagerHelper.getElementDay(DataManager.TYPE_UV, -1, 2);
		assertArrayEquals(new int[]{40, 450, 1, 5}, new int[]{days[0].value, days[1].value, uvDays[0].value, uvDays[1].value});
		// A week is six stored days and today, a month thirty and today; a day not stored is empty.
		NormalData[] week = (NormalData[]) DataManager.getInstance().getDatas(DataManager.TYPE_STEP, DataManager.TIME_WEEK);
		NormalData[] month = (NormalData[]) DataManager.getInstance().getDatas(DataManager.TYPE_UV, DataManager.TIME_MONTH);
		assertEquals(7, week.length);
		assertEquals(31, month.length);
		assertArrayEquals(new int[]{at(-3, 0, 0), 777, 0, at(0, 0, 0), 450, 4, 5}, new int[]{week[3].time, week[3].value,
				week[4].value, week[6].time, week[6].value, month[27].value, month[30].value});
	}

	@Test
	public void sleepIsCutIntoSegmentsOfTheNightBeforeEachDay() {
		// Waiting (4) is left out, awake (3) counts, 0 ends the night; a day's night runs from 18:00 before it to 12:00.
		int[][] night = {{-1, 22, 0, 4}, {-1, 22, 30, 2}, {-1, 23, 30, 1}, {0, 0, 30, 4}, {0, 1, 30, 2}, {0, 3, 0, 3},
				{0, 3, 30, 0}, {0, 4, 0, 2}};
		for (int[] r : night) {
			record(at(r[0], r[1], r[2]), 0, 0, r[3]);
		}
		// The night before yesterday has no end: it ends at its last record, too soon to count.
		record(at(-2, 23, 0), 0, 0, 2);
		SleepDayData[] segments = (SleepDayData[]) DataManagerHelper.getElementHour(DataManager.TYPE_SLEEP, 0, 1);
		assertEquals(4, segments.length);
		int[] expected = {at(-1, 22, 30), at(-1, 23, 30), 2, at(-1, 23, 30), at(0, 1, 30), 1, at(0, 1, 30), at(0, 3, 0), 2,
				at(0, 3, 0), at(0, 3, 30), 3};
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(Arrays.copyOfRange(expected, i * 3, i * 3 + 3),
					new int[]{segments[i].startTime, segments[i].endTime, segments[i].value});
		}
		assertArrayEquals(new float[]{0.2f, 0.4f, 0.3f, 0.1f}, new float[]{segments[0].percent, segments[1].percent,
				segments[2].percent, segments[3].percent}, 0.001f);
		assertNull(DataManagerHelper.getElementHour(DataManager.TYPE_SLEEP, -1, 1));

		// A day's total, deep and light seconds; the week takes the stored days.
		TransformData stored = new TransformData();
		stored.setTimeStamp(at(-4, 0, 0));
		stored.setSleepTime(25200);
		stored.setDeepTime(10800);
		stored.setLightTime(14400);
		TransformDataDao.getInstance().createOrUpdate(stored);
		SleepWeekMonthData[] week = (SleepWeekMonthData[]) DataManager.getInstance().getDatas(DataManager.TYPE_SLEEP,
				DataManager.TIME_WEEK);
		assertArrayEquals(new int[]{25200, 10800, 14400, 0, 18000, 7200, 9000}, new int[]{week[2].value,
				week[2].deepValue, week[2].lightValue, week[5].value, week[6].value, week[6].deepValue, week[6].lightValue});
	}

	@Test
	public void uvMaximumIsTodays() {
		DataManager uv = DataManager.getInstance();
		ConfigSp.getInstance().setUvTime("2000-01-01");
		ConfigSp.getInstance().setUvMax(11);
		assertEquals(0, uv.getTodayMaxUv());
		uv.setCurrentUv(5);
		uv.setCurrentUv(3);
		assertEquals(3, uv.getCurrentUv());
		assertEquals(5, uv.getTodayMaxUv());
	}

	@Test
	public void caloriesAndKilometresFromStepsHeightAndWeight() {
		User user = new User();
		user.setGuestId(5);
		assertTrue(MyApplication.getInstance().setLoginUser(user));
		// The step is 0.4 of the height, 30 to 80 cm; without a weight, 40 kg; both round up.
		assertEquals(0.3f, DataManagerHelper.getStepLength(), 0);
		user.setHeight(250);
		assertEquals(0.8f, DataManagerHelper.getStepLength(), 0);
		user.setHeight(150);
		float step = DataManagerHelper.getStepLength();
		assertEquals(0.6f, step, 0.0001f);
		assertEquals(0.61f, DataManagerHelper.step2Km(1001, step), 0);
		assertEquals(25f, DataManagerHelper.step2Calories(1001, step), 0);
		user.setWeight(70);
		assertEquals(43f, DataManagerHelper.step2Calories(1001, step), 0);
	}
}
