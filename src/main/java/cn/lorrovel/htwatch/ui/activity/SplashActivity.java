/*
 * Shows a splash screen for 2 seconds, then opens the main screen if a valid logged-in user
 * exists, or the login screen otherwise. Two private helpers write generated ResponseData samples
 * through ResponseDataDao at 5-minute spacing, using random step, uv and sleep values. One covers
 * whole days over a range; the other covers one night of sleep records.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.ResponseData;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.db.dao.ResponseDataDao;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

public class SplashActivity extends BaseActivity {
    private Handler mHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mHandler = new Handler();
        // The check runs after the delay, so it reads the login state as it is 2 seconds later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //检测是否有用户
                User user = MyApplication.getInstance().getLoginUser();
                if(user != null && user.isValid()){
                    startActivity(new Intent(mContext,MainActivity.class));
                }else{
                    startActivity(new Intent(mContext,LoginActivity.class));
                }
                // Finishes the splash so Back from the next screen does not return to it.
                finish();
            }
        },2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending navigation if the splash is destroyed within the 2 seconds.
        mHandler.removeCallbacksAndMessages(null);
    }

    // ruler: {day offset, number of days, start hour, hours per day}
    private void insertTestAllData(){
        // Per the comment above: start 30 days back, 31 days in total, from hour 0 for 24 hours,
        // which covers today and the 30 days before it.
        int[] ruler = {-30,31,0,24};
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        Date date = calendar.getTime();
        for(int i=0;i<ruler[1];i++){
            calendar.setTime(date);
            // GregorianCalendar is lenient here, so a day below 1 rolls into earlier months. On
            // the 5th, i = 0 gives 5 - 30 = -25, which normalises to a date in the previous month.
            calendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH) + ruler[0] + i);
            calendar.set(Calendar.HOUR_OF_DAY,ruler[2]);
            int startTimestamp = (int) (calendar.getTime().getTime() / 1000);
            // Adding 24 hours rolls over to midnight of the next day, making the range
            // end-exclusive.
            calendar.set(Calendar.HOUR_OF_DAY,calendar.get(Calendar.HOUR_OF_DAY) + ruler[3]);
            int endTimestamp = (int) (calendar.getTime().getTime() / 1000);

            Random random = new Random();
            // Steps of 300 seconds give 24 * 3600 / 300 = 288 samples per day.
            for(int j = startTimestamp;j < endTimestamp;j += 5 * 60){
                ResponseData data = new ResponseData();
                data.setTimeStamp(j);
                data.setStep(random.nextInt(100));
                data.setUv(random.nextInt(10));
                data.setSleep(random.nextInt(4));
                ResponseDataDao.getInstance().createOrUpdate(data);
            }
        }
    }

    private void insertTestSleepData(){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH) - 1);
        calendar.set(Calendar.HOUR_OF_DAY,22);
        calendar.set(Calendar.MINUTE,10);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        // 110 samples from 22:10 the previous day, 5 minutes apart, so the last one is at 07:15.
        // Samples 10, 20, up to 100 get a random sleep value of 1 to 3, and all others get 4. The
        // i == 0 case is needed because 0 % 10 is 0.
        for(int i=0;i<110;i++){
            ResponseData data = new ResponseData();
            if(i == 0){
                data.setSleep(4);
            }else if(i % 10 != 0){
                data.setSleep(4);
            }else{
                data.setSleep(new Random().nextInt(3) + 1);
            }

            Log.e("roamer","data time:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()));

            data.setTimeStamp((int) (calendar.getTime().getTime() / 1000));
            ResponseDataDao.getInstance().createOrUpdate(data);
            // Minute overflow is normalised by the lenient calendar, so 22:55 plus 5 becomes
            // 23:00.
            calendar.set(Calendar.MINUTE,calendar.get(Calendar.MINUTE) + 5);
        }
    }
}
