/*
 * Nordic DFU service subclass; tapping its notification opens NotificationActivity, and all update
 * work is inherited from DfuBaseService.
 */
package cn.lorrovel.htwatch.ui.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Activity opened from the DFU notification
        return NotificationActivity.class;
    }
}
