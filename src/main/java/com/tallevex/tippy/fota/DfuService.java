/*
 * Nordic DFU service that runs the firmware transfer; its progress notification opens
 * NotificationActivity, and the library's debug logging is turned on.
 */
package com.tallevex.tippy.fota;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    public Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }

    @Override
    public boolean isDebug() {
        return true;
    }

}
