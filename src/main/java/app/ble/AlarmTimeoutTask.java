/*
 * Runs once when its timer fires, 40 s after alarm mode starts when scheduled from AlarmRunnable.
 * It sends the SMS with "latitude,longitude" from the service's lastLocation, or with "nolocation"
 * when no fix exists. It then switches to notification 2, cancels the per-second progress timer,
 * zeroes the counter and turns the flashlight off. Sound and vibration are left running.
 */
package app.ble;

import com.tallevex.tippy.ble.AppForegroundService;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer task that sends the alarm SMS with the last known location and stops the alarm progress.
 */
public class AlarmTimeoutTask extends TimerTask {

    public final AppForegroundService service;
    public final Tippy tippy;

    public AlarmTimeoutTask(AppForegroundService service, Tippy tippy){
        super();
        this.service = service;
        this.tippy = tippy;
    }

    @Override
    public void run() {
        if(service.lastLocation != null){
            String latLon = service.lastLocation.getLatitude() + "," + service.lastLocation.getLongitude();
            AppForegroundService.sendAlarmSms(service, tippy, latLon);
        } else{
            AppForegroundService.sendAlarmSms(service, tippy, "nolocation");
        }
        service.updateForegroundNotification(2);
        Timer alarmSmsTimer = service.alarmSmsTimer;
        if (alarmSmsTimer != null) {
            alarmSmsTimer.cancel();
        }
        DataManager.getinstance().setAlarmProgressBarCounter(0);
        service.setFlashlight(false);
    }
}
