/*
 * Singleton that turns raw device records into daily summaries, syncs those summaries with a
 * server, and builds the arrays the charts show. transformData runs transformDataInner either on
 * the caller's thread or on a new thread. That method deletes records older than 30 days and rolls
 * the previous 30 days into one TransformData per day through DataManagerHelper. It then uploads
 * unsent summaries and downloads the server's copy. Each request is asynchronous, so the worker
 * blocks on mTransformCondition until signal() from a response callback stores the outcome in
 * mUpDownSuccess. getDatas reads stored days plus a live summary for today, and the UV methods
 * keep today's peak reading in ConfigSp.
 */
package cn.lorrovel.htwatch.ble;

import cn.lorrovel.fastvolley.FastVolley;
import cn.lorrovel.fastvolley.FvErrorListener;
import cn.lorrovel.fastvolley.custom.FvGenericArrayRequest;
import cn.lorrovel.fastvolley.custom.FvGenericObjectRequest;
import cn.lorrovel.fastvolley.custom.GenericArrayResult;
import cn.lorrovel.fastvolley.custom.GenericObjectResult;
import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.bean.TransformData;
import cn.lorrovel.htwatch.db.dao.ResponseDataDao;
import cn.lorrovel.htwatch.db.dao.TransformDataDao;
import cn.lorrovel.htwatch.utils.ConfigSp;
import cn.lorrovel.htwatch.utils.Utils;
import cn.lorrovel.htwatch.utils.VolleyUtil;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();

    /**
     * Source-retention marker for parameters that take one of the TIME_* values; it is not kept in
     * class files.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DataTime {
    }

    public static final int TIME_DAY = 0;
    public static final int TIME_WEEK = 1;
    public static final int TIME_MONTH = 2;

    /**
     * Maps a tab or list position to a period: 0 gives TIME_DAY, 1 gives TIME_WEEK, and any other
     * value, negatives included, gives TIME_MONTH.
     */
    public static int positionToTime(int position) {
        if (position == 0)
            return TIME_DAY;
        if (position == 1)
            return TIME_WEEK;
        return TIME_MONTH;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface DataType {
    }

    public static final int TYPE_STEP = 0;
    public static final int TYPE_UV = 1;
    public static final int TYPE_SLEEP = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface DataCount {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface DataSleepStatus {
    }

    public static final int SLEEP_STATUS_INVALID = 0;
    public static final int SLEEP_STATUS_DEEP = 1;
    public static final int SLEEP_STATUS_LIGHT = 2;
    public static final int SLEEP_STATUS_SOBER = 3;
    public static final int SLEEP_STATUS_WAIT = 4;
    private static final int COUNT_DAY = 1;
    private static final int COUNT_WEEK = 7;
    private static final int COUNT_MONTH = 31;
    /**
     * Per data type, {first hour of the day window, number of hours}. Steps and UV cover 06:00 for
     * 16 hours, ending at 22:00. Sleep starts at -6, which the lenient calendar rolls back to
     * 18:00 of the previous day, and runs 18 hours to 12:00. Each row is indexed by a TYPE_*
     * value, so a new type needs a row here.
     */
    public static final int[][] RULERS = new int[3][];

    static {
        RULERS[TYPE_STEP] = new int[]{6, 16};
        RULERS[TYPE_UV] = new int[]{6, 16};
        RULERS[TYPE_SLEEP] = new int[]{-6, 18};
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final DataManager sInstance = new DataManager();

    public static DataManager getInstance() {
        return sInstance;
    }

    /**
     * Latest UV reading pushed in through setCurrentUv; it is not persisted.
     */
    private int mUltraviolet;

    private DataManager() {
    }

    /**
     * Result of the last upload or download, written by signal() under mTransformLock. It is reset
     * to false before each request so that a timed-out wait reads as failure.
     */
    private boolean mUpDownSuccess = false;

    /**
     * With sync true the work runs on the caller's thread and listeners are not notified.
     * Otherwise a new thread runs it and notifies listeners if anything changed. forceUpdate makes
     * the server download happen even when nothing was uploaded.
     */
    public void transformData(final boolean sync, final boolean forceUpdate) {
        if (sync) {
            transformDataInner(false, forceUpdate);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    transformDataInner(true, forceUpdate);
                }
            }).start();
        }
    }

    /**
     * Steps run in order: purge records older than 30 days, summarise each of the last 30 days,
     * flag raw rows, upload unsent summaries, then download. The download runs only after a
     * successful upload or when forced. Each network step waits at most 10 seconds.
     */
    private void transformDataInner(boolean notify, boolean forceUpdate) {
        boolean dataChanged = false;
        boolean serverChanged = false;
        GregorianCalendar cal = DataManagerHelper.getTodayStartCalendar();
        Date d = cal.getTime();

        //30天以前数据直接清除
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 30);
        // Midnight 30 days ago in epoch seconds; the DAOs store int second timestamps.
        int time = (int) (cal.getTime().getTime() / 1000);
        ResponseDataDao.getInstance().clearExpireData(time);
        TransformDataDao.getInstance().clearExpireData(time);

        //转移30天内数据库数据
        cal.setTime(d);
        time = (int) (cal.getTime().getTime() / 1000);
        // Counts raw rows older than today's midnight. Today's rows are never summarised here, so
        // today is always computed live in getWeekMonthData.
        long transformCount = ResponseDataDao.getInstance().getCountBeforeTime(time);
        if (transformCount > 0) {
            // Each call returns 30 entries, for day offsets -30 through -1, in the same order, so
            // index i refers to the same day in all three arrays.
            NormalData[] stepDatas = (NormalData[]) DataManagerHelper.getElementDay(DataManager.TYPE_STEP,
                    -30, 30);
            NormalData[] uvDatas = (NormalData[]) DataManagerHelper.getElementDay(TYPE_UV,
                    -30, 30);
            SleepWeekMonthData[] sleepDatas = (SleepWeekMonthData[]) DataManagerHelper.getElementDay(TYPE_SLEEP,
                    -30, 30);

            GregorianCalendar temp = new GregorianCalendar();
            TransformData hourData;
            for (int i = 0; i < stepDatas.length; i++) {
                hourData = null;
                boolean transform = false;
                NormalData stepData = stepDatas[i];
                // A type contributes only when its value is non-zero, and only contributing types
                // can mark the day as changed through untransform.
                if (stepData.value != 0) {
                    hourData = new TransformData();
                    hourData.setStep(stepData.value);
                    transform |= stepData.untransform;
                }
                NormalData uvData = uvDatas[i];
                if (uvData.value != 0) {
                    if (hourData == null)
                        hourData = new TransformData();
                    hourData.setUv(uvData.value);
                    transform |= uvData.untransform;
                }
                SleepWeekMonthData sleepData = sleepDatas[i];
                if (sleepData.value != 0) {
                    if (hourData == null)
                        hourData = new TransformData();
                    hourData.setSleepTime(sleepData.value);
                    hourData.setDeepTime(sleepData.deepValue);
                    hourData.setLightTime(sleepData.lightValue);
                    transform |= sleepData.untransform;
                }
                // A day is written only when it has data and at least one contributing raw row
                // still had flag 0, so unchanged days are not rewritten.
                if (hourData != null && transform) {
                    int timeStamp = stepData.time;
                    // stepData.time is the start of the step window (06:00) for that day.
                    // Resetting it to midnight matches the key that getWeekMonthData looks up with
                    // getDataByTime.
                    temp.setTimeInMillis((long) timeStamp * 1000);
                    temp.set(Calendar.HOUR_OF_DAY, 0);
                    temp.set(Calendar.MINUTE, 0);
                    temp.set(Calendar.SECOND, 0);
                    temp.set(Calendar.MILLISECOND, 0);
                    hourData.setTimeStamp((int) (temp.getTimeInMillis() / 1000));
                    TransformDataDao.getInstance().createOrUpdate(hourData);
                    dataChanged = true;
                }
            }
            //将上传标志设置为已上传，防止下次重复上传
            ResponseDataDao.getInstance().setDataFlag(time, 1);
            //现在本地计数数据库中有未上传的转换数据时上传服务器
            List<TransformData> upTransformDatas = TransformDataDao.getInstance().getUnUploadData();
            if (upTransformDatas != null && upTransformDatas.size() > 0) {
                // The lock is taken before the request is sent and is released only inside await.
                // signal() needs the same lock, so even an immediate response cannot signal before
                // the wait begins.
                mTransformLock.lock();
                try {
                    mUpDownSuccess = false;
                    uploadData(upTransformDatas);
                    // The return value is ignored; on timeout mUpDownSuccess keeps the false set
                    // above. Any exception, interruption included, is printed and treated as no
                    // change.
                    mTransformCondition.await(10, TimeUnit.SECONDS);
                    serverChanged = mUpDownSuccess;
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    mTransformLock.unlock();
                }

            }
        }
        //下载服务器数据
        if (serverChanged || forceUpdate) {
            // Reached after a successful upload or when forced, even if no raw rows needed
            // summarising. The same lock-then-await handshake as the upload applies.
            mTransformLock.lock();
            try {
                mUpDownSuccess = false;
                downloadData();
                mTransformCondition.await(10, TimeUnit.SECONDS);
                // Counts as a data change only when the server returned a non-empty list.
                dataChanged |= mUpDownSuccess;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                mTransformLock.unlock();
            }
        }
        //如果有上面两种情况之一，且notify为true则提示数据改变
        if (dataChanged && notify) {
            // Iterates over a snapshot, so listeners may add or remove themselves inside
            // onDataChanged.
            for (OnDataChangedListener listener : mListeners) {
                listener.onDataChanged();
            }
        }
    }

    /**
     * Copy-on-write list, so registration from other threads is safe to mix with the notifying
     * worker thread.
     */
    private List<OnDataChangedListener> mListeners = new CopyOnWriteArrayList<OnDataChangedListener>();

    public interface OnDataChangedListener {
        void onDataChanged();
    }

    public void addOnDataChangedListener(OnDataChangedListener listener) {
        if (listener != null)
            mListeners.add(listener);
    }

    public void removeOnDataChangedListener(OnDataChangedListener listener) {
        if (listener != null)
            mListeners.remove(listener);
    }

    /**
     * Pairs the worker waiting in transformDataInner with signal() called from network callbacks;
     * the condition belongs to this lock.
     */
    private ReentrantLock mTransformLock = new ReentrantLock();
    private Condition mTransformCondition = mTransformLock.newCondition();

    /**
     * Sends the user's guest id and the summaries serialised to JSON with fastjson as GET
     * parameters. Both the error and the response paths call signal, so the waiting worker is
     * woken in either case.
     */
    private void uploadData(final List<TransformData> datas) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("guestId", String.valueOf(MyApplication.getInstance().getLoginUser().getGuestId()));
        params.put("energyInfo", JSON.toJSONString(datas));
        FvGenericObjectRequest<Void> request = new FvGenericObjectRequest<Void>(Request.Method.GET,
                "http://dl.vendor.example/open/updateEnergy.action",
                new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DataManager.this.signal(false);
                    }
                },
                new FvGenericObjectRequest.FvListener<Void>() {
                    @Override
                    public void onResponse(GenericObjectResult<Void> result) {
                        // Success is whatever VolleyUtil.parserResult decides for the server's
                        // result object.
                        boolean success = VolleyUtil.parserResult(result, null);
                        DataManager.this.signal(success);
                    }
                }, Void.class, params);
        FastVolley.getInstance().shortRequest(request);
    }

    /**
     * Fetches the user's stored daily summaries, saves them locally and reports the outcome
     * through signal.
     */
    private void downloadData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("guestId", String.valueOf(MyApplication.getInstance().getLoginUser().getGuestId()));
        FvGenericArrayRequest<TransformData> request = new FvGenericArrayRequest<TransformData>(Request.Method.GET,
                "http://dl.vendor.example/open/getEnergy.action",
                new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DataManager.this.signal(false);
                    }
                },
                new FvGenericArrayRequest.FvListener<TransformData>() {
                    @Override
                    public void onResponse(GenericArrayResult<TransformData> result) {
                        boolean success = VolleyUtil.parserResult(result, null);
                        // Rows are saved before the success check, using whatever list the result
                        // holds.
                        TransformDataDao.getInstance().createOrUpdate(result.getData());
                        // An empty or missing list reports false, so a download that returns
                        // nothing is not a data change.
                        DataManager.this.signal(success && result.getData() != null && result.getData().size() > 0);
                    }
                }, TransformData.class, params);
        FastVolley.getInstance().shortRequest(request);
    }

    /**
     * Stores the outcome and wakes one waiter. Taking the lock makes the write visible to the
     * worker once await returns.
     */
    private void signal(boolean success) {
        mTransformLock.lock();
        try {
            mUpDownSuccess = success;
            mTransformCondition.signal();
        } finally {
            mTransformLock.unlock();
        }
    }

    /**
     * Day view returns hourly entries for today. Week and month views return one entry per day,
     * oldest first, ending with today. For the day view the sleep type can yield null when no
     * sleep was found.
     */
    public DisplayData[] getDatas(@DataType int type, @DataTime int time) {
        DisplayData[] results = null;
        if (time == TIME_DAY) {
            // Steps and UV yield 16 hourly NormalData entries from 06:00; sleep yields
            // SleepDayData segments instead.
            results = DataManagerHelper.getElementHour(type, 0, 1);
        } else {
            // Week gives 7 entries (6 stored days plus today) and month gives 31 (30 plus today).
            List<TransformData> datas = getWeekMonthData(time == TIME_WEEK);
            if (type == TYPE_STEP) {
                results = new NormalData[datas.size()];
                for (int i = 0; i < datas.size(); i++) {
                    ((NormalData[]) results)[i] = new NormalData();
                    ((NormalData[]) results)[i].time = datas.get(i).getTimeStamp();
                    ((NormalData[]) results)[i].value = datas.get(i).getStep();
                }
            } else if (type == TYPE_UV) {
                results = new NormalData[datas.size()];
                for (int i = 0; i < datas.size(); i++) {
                    ((NormalData[]) results)[i] = new NormalData();
                    ((NormalData[]) results)[i].time = datas.get(i).getTimeStamp();
                    ((NormalData[]) results)[i].value = datas.get(i).getUv();
                }
            } else {
                // Any type other than TYPE_STEP or TYPE_UV is treated as sleep here.
                results = new SleepWeekMonthData[datas.size()];
                for (int i = 0; i < datas.size(); i++) {
                    ((SleepWeekMonthData[]) results)[i] = new SleepWeekMonthData();
                    ((SleepWeekMonthData[]) results)[i].time = datas.get(i).getTimeStamp();
                    ((SleepWeekMonthData[]) results)[i].value = datas.get(i).getSleepTime();
                    ((SleepWeekMonthData[]) results)[i].deepValue = datas.get(i).getDeepTime();
                    ((SleepWeekMonthData[]) results)[i].lightValue = datas.get(i).getLightTime();
                }
            }
        }
        return results;
    }

    /**
     * Week reads offsets -6 to -1 and month reads -30 to -1; today is appended last.
     */
    private List<TransformData> getWeekMonthData(boolean week) {
        int[] ruler;
        if (week)
            ruler = new int[]{-6, 6};
        else
            ruler = new int[]{-30, 30};
        List<TransformData> datas = new ArrayList<TransformData>();
        GregorianCalendar cal = DataManagerHelper.getTodayStartCalendar();
        Date startDate = cal.getTime();
        int time;
        //读取之前每天的转换数据，没有的补空数据
        for (int i = 0; i < ruler[1]; i++) {
            cal.setTime(startDate);
            // Day arithmetic relies on the lenient calendar, so for example subtracting 6 days on
            // the 3rd rolls into the previous month.
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) + (ruler[0] + i));
            time = (int) (cal.getTimeInMillis() / 1000);
            // Days with no stored summary get an empty record carrying only the midnight
            // timestamp, which keeps the list free of gaps.
            TransformData data = TransformDataDao.getInstance().getDataByTime(time);
            if (data == null) {
                data = new TransformData();
                data.setTimeStamp(time);
            }
            datas.add(data);
        }
        // Today is summarised live from raw rows, since the transform only stores days before
        // today's midnight.
        NormalData[] stepDatas = (NormalData[]) DataManagerHelper.getElementDay(TYPE_STEP,
                0, 1);
        NormalData[] uvDatas = (NormalData[]) DataManagerHelper.getElementDay(TYPE_UV,
                0, 1);
        SleepWeekMonthData[] sleepDatas = (SleepWeekMonthData[]) DataManagerHelper.getElementDay(TYPE_SLEEP,
                0, 1);

        TransformData todayData;
        todayData = new TransformData();
        todayData.setStep(stepDatas[0].value);
        todayData.setUv(uvDatas[0].value);
        todayData.setSleepTime(sleepDatas[0].value);
        todayData.setDeepTime(sleepDatas[0].deepValue);
        todayData.setLightTime(sleepDatas[0].lightValue);
        int timeStamp = stepDatas[0].time;
        cal.setTimeInMillis((long) timeStamp * 1000);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Normalised to midnight like the stored days, so today's entry lines up with the others.
        todayData.setTimeStamp((int) (cal.getTimeInMillis() / 1000));
        datas.add(todayData);
        return datas;
    }

    /**
     * A reading above today's cached peak replaces the peak and stamps it with today's date
     * string.
     */
    void setCurrentUv(int currentUv) {
        mUltraviolet = currentUv;
        int maxUv = getTodayMaxUv();
        if (mUltraviolet > maxUv) {
            //更新今日紫外线最大值缓存
            ConfigSp.getInstance().setUvTime(Utils.getTodayDateStr());
            ConfigSp.getInstance().setUvMax(mUltraviolet);
        }
    }

    public int getCurrentUv() {
        return mUltraviolet;
    }

    /**
     * A cache from another date counts as 0. For example, with yesterday's peak 8 and a first
     * reading of 3 today, 3 > 0, so the cache becomes today with a peak of 3. A reading of 0 does
     * not replace it.
     */
    public int getTodayMaxUv() {
        String currentTime = Utils.getTodayDateStr();
        String cacheTime = ConfigSp.getInstance().getUvTime();
        if (!currentTime.equals(cacheTime))
            return 0;
        return ConfigSp.getInstance().getUvMax();
    }

}
