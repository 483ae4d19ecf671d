/*
 * Static helpers that read raw ResponseData rows over time windows and reduce them to display
 * entries. The public entry points combine a day offset and day count with the type's hour window
 * from DataManager.RULERS. They pass this as lastRuler = {startDay, countDay, startHour,
 * hourCount} to a sleep or a non-sleep builder. Steps are summed and UV is averaged per window.
 * Sleep is cut into runs of equal state between a sleep start and a sleep end, and these runs are
 * summed per night. Every result carries untransform when any contributing row still has flag 0.
 * It also converts steps to distance and calories using the logged-in user's height and weight.
 */
package cn.lorrovel.htwatch.ble;

import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.bean.ResponseData;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.db.dao.ResponseDataDao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DataManagerHelper {
    /**
     * Hourly view for one day at offset startDay. countDay is only validated here; both hourly
     * builders read just the day offset and the hour window.
     */
    public static DisplayData[] getElementHour(@DataManager.DataType int type, int startDay, int countDay) {
        //1.按{startDay,countDay,rule}计算小时数据
        //1.1确定时间段
        int[] ruler = DataManager.RULERS[type];
        if (countDay <= 0 || ruler[1] <= 0)
            throw new IllegalArgumentException("如果没有天数，或者没有小时，计算不出数据");
        // Passing a negative startDay selects an earlier day, for example -1 for yesterday.
        int[] lastRuler = new int[]{startDay, countDay, ruler[0], ruler[1]};
        if (type == DataManager.TYPE_SLEEP)
            return getElementHourSleep(type, lastRuler);
        return getElementHourOther(type, lastRuler);
    }

    public static DisplayData[] getElementDay(@DataManager.DataType int type, int startDay, int countDay) {
        //1.按{startDay,countDay,rule}计算天数据
        //1.1确定时间段
        int[] ruler = DataManager.RULERS[type];
        if (countDay <= 0 || ruler[1] <= 0)
            throw new IllegalArgumentException("如果没有天数，或者没有小时，计算不出数据");
        int[] lastRuler = new int[]{startDay, countDay, ruler[0], ruler[1]};
        if (type == DataManager.TYPE_SLEEP)
            return getElementDaySleep(type, lastRuler);
        return getElementDayOther(type, lastRuler);
    }

    /**
     * Copies the sleep segments into an array, returning null rather than an empty array when
     * there are none.
     */
    private static DisplayData[] getElementHourSleep(@DataManager.DataType int type, int[] lastRuler) {
        DisplayData[] result = null;
        List<SleepDayData> results = getElementHourSleepInner(type, lastRuler);
        if (results != null && results.size() > 0) {
            result = new SleepDayData[results.size()];
            for (int i = 0; i < results.size(); i++) {
                ((SleepDayData[]) result)[i] = results.get(i);
            }
        }
        return result;
    }

    /**
     * Example for offset 0: HOUR_OF_DAY -6 on today's midnight gives yesterday 18:00. Adding 18
     * gives hour 36, which rolls to today 12:00. Within that window it takes the first sleep start
     * and the last sleep end after it, returning null when no start exists or the span is under 5
     * minutes.
     */
    private static List<SleepDayData> getElementHourSleepInner(@DataManager.DataType int type, int[] lastRuler) {
        //1.1计算开始时间和结束时间
        //1.2组成时间戳
        GregorianCalendar cal = getTodayStartCalendar();
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) + lastRuler[0]);
        cal.set(Calendar.HOUR_OF_DAY, lastRuler[2]);
        int startTime = (int) (cal.getTime().getTime() / 1000);
        cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + lastRuler[3]);
        int endTime = (int) (cal.getTime().getTime() / 1000);
        //1.2找到时间段内第一个开始睡觉时间戳
        ResponseData sleepStartData = ResponseDataDao.getInstance().getSleepStart(startTime, endTime);

        if (sleepStartData == null)
            return null;
        //1.3找到开始睡觉时间到endTime之间最后一个结束睡觉时间戳
        ResponseData sleepEndData = ResponseDataDao.getInstance().getSleepEnd(sleepStartData.getTimeStamp(), endTime);
        //1.4如果开始时间与结束时间不足五分钟，则不返回值
        if (sleepEndData.getTimeStamp() - sleepStartData.getTimeStamp() < 60 * 5)
            return null;

        //1.5计算开始时间到结束时间的所有数据，并且计算去除等待位的总结果，计算去除等待位的总时间，记录所有时间以结束时间为结束标志
        List<ResponseData> tempData = ResponseDataDao.getInstance().getDataBetween(sleepStartData.getTimeStamp(), sleepEndData.getTimeStamp());
        if (tempData == null || tempData.size() <= 0)
            return null;

        //增加终结点
        if (tempData.get(tempData.size() - 1).getSleep() != DataManager.SLEEP_STATUS_INVALID)
            tempData.add(sleepEndData);

        //将连贯的睡觉时间合并为一个
        List<SleepDayData> results = new ArrayList<SleepDayData>();
        // Float, so each segment's percent is a real fraction of the whole span.
        float totalTime = tempData.get(tempData.size() - 1).getTimeStamp() - tempData.get(0).getTimeStamp();
        SleepDayData temp = null;
        boolean transform = false;
        // WAIT rows are skipped, and so are INVALID rows unless last. A segment closes at the
        // first kept row with a different state, and that row opens the next one. The last row
        // only closes. Example: DEEP@0, DEEP@600, LIGHT@1200, INVALID@1800 gives DEEP 0–1200
        // (0.667) and LIGHT 1200–1800 (0.333).
        for (int i = 0; i < tempData.size(); i++) {
            ResponseData responseData = tempData.get(i);
            //去除无效睡眠状态
            if (responseData.getSleep() == DataManager.SLEEP_STATUS_WAIT ||
                    //如果非最后一个无效睡眠状态我们也去除
                    (responseData.getSleep() == DataManager.SLEEP_STATUS_INVALID && i != tempData.size() - 1))
                continue;
            // The closing row's flag is counted for the segment it closes, and again for the
            // segment it opens.
            if (temp != null) {
                transform |= (responseData.getFlag() == 0);
                if (temp.value != responseData.getSleep()) {
                    temp.endTime = responseData.getTimeStamp();
                    temp.percent = (temp.endTime - temp.startTime) / totalTime;
                    temp.untransform = transform;
                    results.add(temp);
                    temp = null;
                    transform = false;
                }
            }
            // A segment still open when the last row has the same state is not added to the
            // results.
            if (temp == null && i != tempData.size() - 1) {
                transform |= (responseData.getFlag() == 0);
                temp = new SleepDayData();
                temp.startTime = responseData.getTimeStamp();
                temp.value = responseData.getSleep();
            }
        }
        return results;
    }

    /**
     * One entry per hour of the window, each starting at its hour. An hour without rows keeps
     * value 0 and untransform false.
     */
    private static DisplayData[] getElementHourOther(@DataManager.DataType int type, int[] lastRuler) {
        NormalData[] results = new NormalData[lastRuler[3]];
        //1.2按lastRuler开始从数据库中获取数据
        GregorianCalendar cal = getTodayStartCalendar();
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) + lastRuler[0]);
        cal.set(Calendar.HOUR_OF_DAY, lastRuler[2]);
        int startTime, endTime;
        for (int i = 0; i < lastRuler[3]; i++) {
            startTime = (int) (cal.getTime().getTime() / 1000);
            cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 1);
            endTime = (int) (cal.getTime().getTime() / 1000);
            List<ResponseData> datas = ResponseDataDao.getInstance().getDataBetween(startTime, endTime);
            NormalData hourData = new NormalData();
            hourData.time = startTime;
            if (datas != null && datas.size() > 0) {
                int result = 0;
                boolean transform = false;
                if (type == DataManager.TYPE_STEP) {
                    for (ResponseData data : datas) {
                        result += data.getStep();
                        transform |= (data.getFlag() == 0);
                    }
                } else {
                    for (ResponseData data : datas) {
                        result += data.getUv();
                        transform |= (data.getFlag() == 0);
                    }
                    // Integer average, truncated: UV readings 3, 4, 4 give 11 / 3 = 3.
                    result /= datas.size();
                }
                hourData.untransform = transform;
                hourData.value = result;
            }
            results[i] = hourData;
        }
        return results;
    }

    /**
     * One entry per night. Each night reruns the segment search with a single-day ruler at offset
     * startDay + i.
     */
    private static DisplayData[] getElementDaySleep(@DataManager.DataType int type, int[] lastRuler) {
        SleepWeekMonthData[] results = new SleepWeekMonthData[lastRuler[1]];
        //1.2按lastRuler开始从数据库中获取数据
        GregorianCalendar cal = getTodayStartCalendar();
        Date startDate = cal.getTime();
        for (int i = 0; i < lastRuler[1]; i++) {
            cal.setTime(startDate);
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) + lastRuler[0] + i);
            cal.set(Calendar.HOUR_OF_DAY, lastRuler[2]);
            int startTime = (int) (cal.getTime().getTime() / 1000);
            cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + lastRuler[3]);
            int endTime = (int) (cal.getTime().getTime() / 1000);
            SleepWeekMonthData hourData = new SleepWeekMonthData();
            // A window that starts the previous evening is labelled with its end, 12:00 of day i,
            // so the night belongs to the morning's date.
            if (lastRuler[2] < 0)
                hourData.time = endTime;
            else
                hourData.time = startTime;
            int[] tempRuler = new int[]{lastRuler[0] + i, 1, lastRuler[2], lastRuler[3]};
            List<SleepDayData> dayDatas = getElementHourSleepInner(type, tempRuler);
            if (dayDatas != null && dayDatas.size() > 0) {
                int totalTime = 0;
                int totalDeep = 0;
                int totalLight = 0;
                boolean transform = false;
                for (int j = 0; j < dayDatas.size(); j++) {
                    SleepDayData temp = dayDatas.get(j);
                    int singleTime = temp.endTime - temp.startTime;
                    totalTime += singleTime;
                    // Only deep and light time get their own totals; other states such as SOBER
                    // count toward the total alone.
                    if (temp.value == DataManager.SLEEP_STATUS_DEEP)
                        totalDeep += singleTime;
                    else if (temp.value == DataManager.SLEEP_STATUS_LIGHT)
                        totalLight += singleTime;
                    transform |= temp.untransform;
                }
                hourData.value = totalTime;
                hourData.deepValue = totalDeep;
                hourData.lightValue = totalLight;
                hourData.untransform = transform;
            }
            results[i] = hourData;
        }
        return results;
    }

    /**
     * One aggregate per day over the whole hour window, for example 06:00–22:00 for steps. UV is
     * averaged over every row in that window.
     */
    private static DisplayData[] getElementDayOther(@DataManager.DataType int type, int[] lastRuler) {
        NormalData[] results = new NormalData[lastRuler[1]];
        //1.2按lastRuler开始从数据库中获取数据
        GregorianCalendar cal = new GregorianCalendar();
        // The hour is left at its current value because each iteration sets HOUR_OF_DAY explicitly
        // below.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date startDate = cal.getTime();
        for (int i = 0; i < lastRuler[1]; i++) {
            cal.setTime(startDate);
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) + lastRuler[0] + i);
            cal.set(Calendar.HOUR_OF_DAY, lastRuler[2]);
            int startTime = (int) (cal.getTime().getTime() / 1000);
            cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + lastRuler[3]);
            int endTime = (int) (cal.getTime().getTime() / 1000);
            List<ResponseData> datas = ResponseDataDao.getInstance().getDataBetween(startTime, endTime);
            NormalData dayData = new NormalData();
            // Labelled with the window start (06:00), which DataManager resets to midnight before
            // storing or showing.
            dayData.time = startTime;
            if (datas != null && datas.size() > 0) {
                int result = 0;
                boolean transform = false;
                if (type == DataManager.TYPE_STEP) {
                    for (ResponseData data : datas) {
                        result += data.getStep();
                        transform |= (data.getFlag() == 0);
                    }
                } else {
                    for (ResponseData data : datas) {
                        result += data.getUv();
                        transform |= (data.getFlag() == 0);
                    }
                    result /= datas.size();
                }
                dayData.untransform = transform;
                dayData.value = result;
            }
            results[i] = dayData;
        }
        return results;
    }

    /**
     * Returns a new calendar at local midnight today, so callers may shift it freely.
     */
    public static GregorianCalendar getTodayStartCalendar() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Height times 0.4, clamped to 30–80, then divided by 100. For example, 170 gives 68 and then
     * 0.68, while no user or height 0 gives 0.3.
     */
    public static float getStepLength() {
        User user = MyApplication.getInstance().getLoginUser();
        int height = 0;
        if (user != null)
            height = user.getHeight();
        float result = height * 0.4F;
        if (result < 30)
            result = 30;
        if (result > 80)
            result = 80;
        return result / 100;
    }

    /**
     * Distance times weight, rounded up to a whole number. Weight falls back to 40 when there is
     * no user or the weight is 0.
     */
    public static float step2Calories(int step, float stepLength) {
        User user = MyApplication.getInstance().getLoginUser();
        int kg = 0;
        if (user != null)
            kg = user.getWeight();
        if (kg == 0)
            kg = 40;
        float value = step2Km(step, stepLength) * kg;
        return (float) round(value, 0, BigDecimal.ROUND_UP);
    }

    /**
     * Example: 10000 steps at 0.68 give 6.8, and rounding up at two places keeps 6.80.
     */
    public static float step2Km(int step, float stepLength) {
        float value = (float) step * stepLength / 1000;
        return (float) round(value, 2, BigDecimal.ROUND_UP);
    }

    public static double round(double value, int scale, int roundingMode) {
        // Building the BigDecimal from Float.toString lets 6.8f round up to 6.80. Built from its
        // binary value, 6.8000001907…, it would round up to 6.81.
        BigDecimal bd = new BigDecimal(Float.toString((float) value));
        bd = bd.setScale(scale, roundingMode);
        return bd.doubleValue();
    }
}
