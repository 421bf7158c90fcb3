/*
 * Dialog button handler on the settings screen. When the device is online, it clears the local
 * archive, logs an event, queues a request built from the current FCM token, and uploads every
 * stored Event. Offline, it only shows a short no-internet toast. The request's outcome reaches
 * the activity, cast to ResultCallback, through FcmDeleteListener or FcmDeleteErrorListener.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import app.api.ApiRequests;
import app.api.AuthorizedDeleteRequest;
import app.api.FcmDeleteListener;
import app.api.FcmDeleteErrorListener;
import app.api.VolleyHelper;
import app.callback.ResultCallback;
import app.util.EventLogger;
import app.util.NetworkUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.orm.SugarRecord;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Event;
import com.tallevex.tippy.ui.SettingsActivity;

public final class SyncSessionsClickListener implements DialogInterface.OnClickListener {

    public final SettingsActivity activity;

    public SyncSessionsClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (NetworkUtils.isConnected(activity.activity)) {
            // Dialog clicks arrive on the UI thread, where runOnUiThread runs the runnable at
            // once, so the archive is already deleted before anything below runs.
            activity.runOnUiThread(new ClearCacheRunnable(activity));
            EventLogger.logEvent(activity.activity, 9, "" , "", 0L,"", false);
            Activity context = activity.activity;
            // Throws ClassCastException unless activity.activity implements ResultCallback.
            ResultCallback callback = (ResultCallback) context;
            String url = new StringBuilder("https://api.example/app/api/v2/sessions/")
                    .append(DataManager.getinstance().getFCM_Token()).toString();
            Request request = new AuthorizedDeleteRequest(Request.Method.POST, url, null, new FcmDeleteListener(callback), new FcmDeleteErrorListener(callback));
            // The initial timeout is 6000 ms. With a retry maximum below zero Volley makes no
            // retry, so the request gets a single attempt.
            request.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0F));
            VolleyHelper.getInstance(context).addToRequestQueue(request);
            // listAll reads every Event row at this point; an empty list is still passed on.
            ApiRequests.uploadEvents(activity.activity, SugarRecord.listAll(Event.class));
        } else {
            Toast.makeText(activity.activity,activity.getResources().getString(R.string.internet_not_available),Toast.LENGTH_SHORT).show();
        }
    }
}
