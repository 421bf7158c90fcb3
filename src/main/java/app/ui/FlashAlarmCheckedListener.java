/*
 * Saves the flash-alarm switch state to the app's shared preferences under
 * UPREF_ALARM_FLASH_ENABLE each time the switch changes. apply() writes it in the background, and
 * the one stateless INSTANCE can serve every switch.
 */
package app.ui;

import android.widget.CompoundButton;

import com.tallevex.tippy.MyApplication;

public final class FlashAlarmCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public static final FlashAlarmCheckedListener INSTANCE = new FlashAlarmCheckedListener();

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            MyApplication.getApplicationSharedPreferences().edit().putBoolean("UPREF_ALARM_FLASH_ENABLE", true).apply();
        } else {
            MyApplication.getApplicationSharedPreferences().edit().putBoolean("UPREF_ALARM_FLASH_ENABLE", false).apply();
        }
    }
}
