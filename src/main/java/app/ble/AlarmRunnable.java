/*
 * Decides, after a 5 s grace period, whether a tippy that lost its connection should raise the
 * alarm on the phone. It acts only if the tippy is still disconnected, the service does not mark
 * Bluetooth as disabled, the tippy is active and no firmware update is running for its address.
 * The service's status map then chooses between alarm mode (status 1) and disconnected mode. The
 * first alarm starts sound, flashlight and vibration, plus three service timers when telephone
 * numbers exist. Every path ends by setting the tippy status to -1.
 */
package app.ble;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import app.util.EventLogger;
import app.location.LocationHelper;
import app.notice.message.Message;

import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.ble.AppForegroundService;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy;

import shared.util.time.TimeUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public final class AlarmRunnable implements Runnable {
    public final Tippy tippy;
    public final AppForegroundService.GattCallback gattCallback;

    @Override
    public final void run() {
        try {
            // Blocks the running thread for 5 s so a short drop has time to reconnect first; an
            // interrupt only prints the trace, and the checks below still run.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (tippy.isDisconnected() && !gattCallback.service.bluetoothDisabled) {
            if (tippy.active) {
                String macAddress = tippy.getMac_address();
                AppForegroundService service = gattCallback.service;
                Message firmwareUpdateStart = service.firmwareUpdateStart;

                boolean updatingThisTippy;
                // The text of the service's firmwareUpdateStart message holds the MAC address of
                // the tippy being updated, so a disconnect caused by that update raises nothing.
                if (firmwareUpdateStart != null && firmwareUpdateStart.text.equals(macAddress)) {
                    updatingThisTippy = true;
                } else {
                    updatingThisTippy = false;
                }

                if (!updatingThisTippy) {
                    // An address missing from statusByAddress counts as -1, so only an explicit
                    // status of 1 leads to alarm mode; any other value gives the disconnected-mode
                    // broadcast.
                    int status = gattCallback.service.statusByAddress.containsKey(tippy.getMac_address())
                            ? gattCallback.service.statusByAddress.get(tippy.getMac_address()).intValue() : -1;
                    if (status == 1) {
                        AppForegroundService alarmService = gattCallback.service;
                        Tippy alarmTippy = alarmService.findTippyByAddress(tippy.getMac_address());

                        if (null != alarmTippy) {
                            // alarmActive is shared on the service, so only the first alarming
                            // tippy sets up sound and timers; later ones only broadcast the
                            // no-dialog action.
                            if (!alarmService.alarmActive) {
                                Timer smsTimer;
                                alarmService.alarmActive = true;
                                SharedPreferences prefs = MyApplication.getApplicationSharedPreferences();
                                // Asset name of the alarm sound, which is house_alarm.mp3 when the
                                // preference is unset.
                                String alarmSound = prefs.getString("UPREF_ALARM_SOUND", "house_alarm.mp3");
                                alarmService.setAlarmVolume(Boolean.TRUE);
                                AssetFileDescriptor alarmFile = null;
                                // An IOException from opening or preparing the sound is swallowed,
                                // so flashlight, vibration, timers and broadcasts still go ahead
                                // without audio.
                                try {
                                    if (alarmSound != null) {
                                        alarmFile = alarmService.getAssets().openFd(alarmSound);
                                    }

                                    alarmService.alarmPlayer = new MediaPlayer();
                                    if (alarmFile != null) {
                                        MediaPlayer player = alarmService.alarmPlayer;
                                        FileDescriptor fileDescriptor = alarmFile.getFileDescriptor();
                                        long startOffset = alarmFile.getStartOffset();
                                        long length = alarmFile.getLength();
                                        player.setDataSource(fileDescriptor, startOffset, length);
                                        // Closed once setDataSource has been given its descriptor,
                                        // offset and length.
                                        alarmFile.close();
                                    }

                                    alarmService.alarmPlayer.setLooping(true);
                                    alarmService.alarmPlayer.prepare();
                                    alarmService.alarmPlayer.start();
                                } catch (IOException e) {
                                }

                                alarmService.setFlashlight(true);
                                alarmService.setVibration(true);
                                // Without telephone numbers there is no one to send an SMS to, so
                                // no timers start and notification 2 is shown at once.
                                if (null == alarmTippy.getTelephone_numbers()) {
                                    smsTimer = null;
                                    alarmService.updateForegroundNotification(2);
                                } else {
                                    // The earlier search timer is cancelled before the field is
                                    // replaced; LocationStartTask then first runs after 1 s and
                                    // repeats every LocationHelper.TIMEOUT_MILLIS.
                                    alarmService.cancelSearchTimer();
                                    alarmService.searchTimer = new Timer();
                                    Timer searchTimer = alarmService.searchTimer;
                                    TimerTask timerTask = new LocationStartTask(alarmService);
                                    searchTimer.schedule(timerTask, 1000L, LocationHelper.TIMEOUT_MILLIS);
                                    alarmService.updateForegroundNotification(1);
                                    alarmService.alarmTimer = new Timer();
                                    Timer alarmTimer = alarmService.alarmTimer;
                                    TimerTask timeoutTask = new AlarmTimeoutTask(alarmService, alarmTippy);
                                    // AlarmTimeoutTask fires once after 40 s to send the SMS,
                                    // switch to notification 2 and stop the progress timer.
                                    alarmTimer.schedule(timeoutTask, 40000L);
                                    DataManager.getinstance().setAlarmStartTime(TimeUtils.currentTimestamp());
                                    DataManager.getinstance().setAlarmProgressBarCounter(0);
                                    alarmService.alarmSmsTimer = new Timer();
                                    smsTimer = alarmService.alarmSmsTimer;
                                    TimerTask progressTask = new AlarmProgressTask(alarmService);
                                    // The progress counter, reset to 0 above, rises by one each
                                    // second, so it reaches about 40 when the timeout task sets it
                                    // back to 0.
                                    smsTimer.schedule(progressTask, 1000L, 1000L);
                                }

                                alarmService.broadcastTippyAction("ACTION_START_ALARM_MODE", alarmTippy.getMac_address());
                                EventLogger.logEvent(alarmService.serviceContext, 2, alarmTippy.getSerial_number(),
                                        alarmService.getLocationString(), 0L, "", true);
                            } else {
                                alarmService.broadcastTippyAction("ACTION_START_ALARM_MODE_NO_DIALOG", alarmTippy.getMac_address());
                            }
                        }

                        // The tippy is marked alarmed whenever status is 1, even if
                        // findTippyByAddress returned null.
                        tippy.setAllarmed(true);
                        NotificationManager notificationManager =
                                (NotificationManager) gattCallback.service.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (null != notificationManager) {
                            // Removes every notification this app has posted.
                            notificationManager.cancelAll();
                        }
                    } else {
                        gattCallback.service.broadcastTippyAction("ACTION_START_DISCONNECTED_MODE", tippy.getMac_address());
                    }
                }
            }
        }

        // Runs on every path, including when the tippy was not disconnected at all.
        tippy.setStatus(-1);
    }

    public AlarmRunnable(AppForegroundService.GattCallback gattCallback, Tippy tippy) {
        this.gattCallback = gattCallback;
        this.tippy = tippy;
    }
}
