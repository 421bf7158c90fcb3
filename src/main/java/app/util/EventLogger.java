package app.util;

import android.content.Context;

import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Event;

import shared.util.time.TimeUtils;

/**
 * Stores an Event row for later upload (ApiRequests.uploadEvents). With useCache set, an event
 * logged while an upload is under way waits in DataManager's cache, which the upload listeners
 * save once the upload has ended.
 */
public final class EventLogger {

    private EventLogger() {
    }

    public static void log(Context context, int code, String serial, String geolocation, long duration, String info, boolean useCache) {
        Event event = new Event(serial, code, TimeUtils.currentTimestamp(), info, geolocation, duration,
                NetworkUtils.getOs(), NetworkUtils.getDevice());
        if (useCache && DataManager.getinstance().getIsUploadingEvent()) {
            DataManager.getinstance().getCacheEventDataSet().add(event);
        } else {
            event.save();
        }
    }

    public static void logEvent(Context context, int code, String serial, String geolocation, long duration, String info, boolean useCache) {
        log(context, code, serial, geolocation, duration, info, useCache);
    }
}
