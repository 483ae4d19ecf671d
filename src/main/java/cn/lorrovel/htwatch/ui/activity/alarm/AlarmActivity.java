/*
 * Lets the user view and edit the watch's daily alarm. On start it registers a device callback
 * and, one second later, asks the connected device for its alarm configuration; onGetClockConfig
 * passes the result to updateUI, which sets the on/off switch, the repeat label and the hour and
 * minute wheels. The weekday choice lives in the shared mRepeat byte array, which the repeat
 * dialog edits in place and updateDaysTv summarises. The Save menu item builds a new Alarm from
 * the switch, mRepeat and the wheels, with the time in seconds, and sends it; the result comes
 * back through onSetClockConfig.
 */
package cn.lorrovel.htwatch.ui.activity.alarm;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.Alarm;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.ble.SimpleCallback;
import cn.lorrovel.htwatch.ui.activity.ToolbarActivity;
import cn.lorrovel.wheelview.WheelView;
import cn.lorrovel.wheelview.adapters.NumericWheelAdapter;

import java.util.Arrays;

/**
 * 闹钟设置界面
 */
public class AlarmActivity extends ToolbarActivity {

    private WheelView mHourWheelView;
    private WheelView mMinuteWheelView;
    private SwitchCompat mOpenSwitch;
    private SwitchCompat mSmartSwitch;
    private TextView mRepeatTv;

    /**
     * Full day names for the dialog and short names for the label, both indexed 0 to 6 in the same
     * order as the day bytes of mRepeat.
     */
    CharSequence[] mDayValues = null;
    CharSequence[] mDayValuesSimple = null;

    private PromptDialog mPromptDialog;
    /**
     * Bytes 0 to 6 hold one day each (1 means repeat on that day); byte 7 is set to 1 by
     * updateDaysTv only when all seven days are on. Stays null until the device answers, or until
     * the dialog or save creates an 8-byte zero array.
     */
    private byte[] mRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        initView();

        // Registered before the delayed read so that the reply reaches onGetClockConfig; onDestroy
        // removes it again.
        HtDeviceManager.getInstance().addOnDeviceCallBack(mSimpleCallback);
        // 延时1s后读取闹钟配置
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check runs inside the delayed task, so a connection made during the
                // one-second wait still counts.
                if (!HtDeviceManager.getInstance().isReady()) {
                    mPromptDialog.showInfo(R.string.device_not_connected);
                } else {
                    HtDeviceManager.getInstance().getClockConfig();
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HtDeviceManager.getInstance().removeOnDeviceCallBack(mSimpleCallback);
    }

    private SimpleCallback mSimpleCallback = new SimpleCallback() {

        @Override
        public void onSetClockConfig(boolean isSuccess) {
            if (isSuccess) {
                mPromptDialog.showSuccess(R.string.set_clock_success);
            } else {
                mPromptDialog.showFailed(R.string.set_clock_failed);
            }
        }

        @Override
        public void onGetClockConfig(boolean isSuccess, Alarm alarm) {
            // On failure or a null alarm the controls keep their initial state and only the
            // failure prompt is shown.
            if (isSuccess && alarm != null) {
                Log.e("roamer", "alarm:" + Arrays.toString(alarm.getRepeat()));
                updateUI(alarm);
            } else {
                mPromptDialog.showFailed(R.string.get_clock_failed);
            }
        }
    };

    private void updateUI(Alarm alarm) {
        mOpenSwitch.setChecked(alarm.isOpen());

        // The device's array is kept and later edited in place; a null one becomes 8 zero bytes so
        // updateDaysTv and the dialog can index it.
        mRepeat = alarm.getRepeat();
        if (mRepeat == null) {
            mRepeat = new byte[8];
        }
        updateDaysTv();

        // The time is in seconds: 27000 gives 450 minutes, which is 7:30. Negative values clamp to
        // 0 and anything above 1440 clamps to 1440, which is 24:00 and is shown as 23:59 because
        // the hour wheel ends at 23.
        int minutes = alarm.getTime() / 60;

        //容错
        if (minutes < 0) {
            minutes = 0;
        }

        if (minutes > 60 * 24) {
            minutes = 60 * 24;
        }

        int hour = minutes / 60;
        int minute = minutes % 60;

        Log.e("roamer", minutes + "----->" + hour + " : " + minute);

        if (hour == 24 && minute == 0) {
            mHourWheelView.setCurrentItem(23);
            mMinuteWheelView.setCurrentItem(59);
        } else {
            mHourWheelView.setCurrentItem(hour);
            mMinuteWheelView.setCurrentItem(minute);
        }

    }

    private void initView() {

        mDayValues = new CharSequence[]{getString(R.string.repeat_00), getString(R.string.repeat_01), getString(R.string.repeat_02),
                getString(R.string.repeat_03), getString(R.string.repeat_04), getString(R.string.repeat_05), getString(R.string.repeat_06)};
        mDayValuesSimple = new CharSequence[]{getString(R.string.repeat_00_simple), getString(R.string.repeat_01_simple), getString(R.string.repeat_02_simple),
                getString(R.string.repeat_03_simple), getString(R.string.repeat_04_simple), getString(R.string.repeat_05_simple), getString(R.string.repeat_06_simple)};

        mPromptDialog = new PromptDialog(this);

        mHourWheelView = (WheelView) findViewById(R.id.hour_wheel_view);
        mMinuteWheelView = (WheelView) findViewById(R.id.minute_wheel_view);
        mOpenSwitch = (SwitchCompat) findViewById(R.id.open_switch);
        mSmartSwitch = (SwitchCompat) findViewById(R.id.smart_switch);
        mRepeatTv = (TextView) findViewById(R.id.repeat_tv);

        findViewById(R.id.repeat_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatDialog();
            }
        });

        // Both adapters start at 0, so a wheel's item index equals its value, and
        // setCurrentItem(hour) and getCurrentItem() need no offset; "%02d" shows 7 as 07.
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
        NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
        mHourWheelView.setVisibleItems(7);
        mHourWheelView.setWheelBackground(R.color.white);
        mHourWheelView.setViewAdapter(hourAdapter);

        mMinuteWheelView.setVisibleItems(7);
        mMinuteWheelView.setWheelBackground(R.color.white);
        mMinuteWheelView.setViewAdapter(minuteAdapter);
    }

    private void showRepeatDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        boolean[] checks = new boolean[mDayValues.length];

        if (mRepeat == null) {
            mRepeat = new byte[8];
        }

        // When the all-days flag at index 7 is 1, every day is shown checked whatever the single
        // day bytes say.
        for (int i = 0; i < checks.length; i++) {
            if (mRepeat[7] == 1) {
                checks[i] = true;
            } else {
                checks[i] = mRepeat[i] == 1;
            }
        }

        builder.setMultiChoiceItems(mDayValues, checks, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Each tick writes straight into mRepeat, so there is no undo. The dialog cannot
                // be cancelled, and confirming only refreshes the label and the index-7 flag.
                mRepeat[which] = (byte) (isChecked ? 1 : 0);
            }
        });

        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateDaysTv();
            }
        });

        builder.create().show();
    }

    private void updateDaysTv() {
        //是否工作日
        boolean isWorkingdays = (mRepeat[5] == 0) && (mRepeat[6] == 0);
        //重复天数
        int dayNum = 0;

        String repeatStr = "";

        for (int i = 0; i < 7; i++) {
            if (mRepeat[i] == 1) {

                dayNum++;
                repeatStr += mDayValuesSimple[i] + " ";
            }
        }

        if (dayNum == 7) {
            mRepeatTv.setText(R.string.every_day);
        } else if (dayNum == 0) {
            mRepeatTv.setText(R.string.never);
        } else if (dayNum == 5 && isWorkingdays) {
            mRepeatTv.setText(R.string.working_days);
        } else {
            mRepeatTv.setText(repeatStr);
        }

        // The flag is recomputed on every refresh, so clearing any day in the dialog resets it to
        // 0 on confirm.
        mRepeat[7] = (byte) (dayNum == 7 ? 1 : 0);
    }

    @Override
    public int toolbarTitle() {
        return R.string.daily_alarm_clock;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_one_text, menu);
        menu.findItem(R.id.menu_text1).setTitle(R.string.save);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_text1) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // When not connected, nothing is built or sent and the edits stay on screen.
        if (!HtDeviceManager.getInstance().isReady()) {
            mPromptDialog.showInfo(R.string.device_not_connected);
            return;
        }
        //保存闹钟
        Alarm alarm = new Alarm();
        alarm.setOpen(mOpenSwitch.isChecked());
        if (mRepeat == null) {
            mRepeat = new byte[8];
        }
        alarm.setRepeat(mRepeat);

        int hour = mHourWheelView.getCurrentItem();
        int minute = mMinuteWheelView.getCurrentItem();
        // The inverse of updateUI: 7:30 becomes (7 * 60 + 30) * 60 = 27000 seconds.
        int time = (hour * 60 + minute) * 60;
        Log.e("roamer", "time:" + time);

        alarm.setTime(time);

        HtDeviceManager.getInstance().setClockConfig(alarm);
    }


}
