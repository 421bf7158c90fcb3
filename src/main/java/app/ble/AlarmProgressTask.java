/*
 * Timer task that adds one to the shared DataManager alarm progress counter on each run; the
 * constructor ignores its service argument.
 */
package app.ble;

import com.tallevex.tippy.ble.AppForegroundService;
import com.tallevex.tippy.model.DataManager;

import java.util.TimerTask;

public class AlarmProgressTask extends TimerTask {
    public AlarmProgressTask(AppForegroundService service) {
        super();
    }

    @Override
    public void run() {
        DataManager.getinstance().increaseAlarmProgressBarCounter();
    }
}
