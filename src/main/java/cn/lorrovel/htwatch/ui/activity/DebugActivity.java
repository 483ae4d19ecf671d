package cn.lorrovel.htwatch.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.utils.DebugSp;

/**
 * Debug options, reachable while debug mode is on. Option 1 keeps the data on the watch after a
 * sync (HtDeviceManager), option 2 lets VersionActivity pick the firmware file by hand.
 */
public class DebugActivity extends ToolbarActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        SwitchCompat keepDataSwitch = (SwitchCompat) findViewById(R.id.debug_keep_data_switch);
        SwitchCompat pickFirmwareSwitch = (SwitchCompat) findViewById(R.id.debug_pick_firmware_switch);
        // Set before the listener, so showing the stored values writes nothing.
        keepDataSwitch.setChecked(DebugSp.getInstance().getOption(1));
        pickFirmwareSwitch.setChecked(DebugSp.getInstance().getOption(2));
        keepDataSwitch.setOnCheckedChangeListener(this);
        pickFirmwareSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public int toolbarTitle() {
        return R.string.debug_title;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.debug_keep_data_switch:
                DebugSp.getInstance().setOption(1, isChecked);
                break;
            case R.id.debug_pick_firmware_switch:
                DebugSp.getInstance().setOption(2, isChecked);
                break;
        }
    }
}
