/*
 * When started, queues an authenticated GET for the user's device list. TippySyncResponseListener
 * and TippySyncErrorListener report to the host activity as a ResultCallback, and run() returns
 * once the request is queued.
 */
package app.ui;

import android.app.Activity;

import app.api.AuthArrayRequest;
import app.api.TippySyncErrorListener;
import app.api.TippySyncResponseListener;
import app.api.VolleyHelper;
import app.callback.ResultCallback;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.tallevex.tippy.ui.MainActivity;

public class TippysFetchThread extends Thread {
    public final MainActivity activity;

    public TippysFetchThread(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        Activity hostActivity = this.activity.hostActivity;
        // This cast throws ClassCastException if the host activity does not implement
        // ResultCallback.
        ResultCallback callback = (ResultCallback) hostActivity;
        // A null body means the array request sends no JSON with this GET.
        Request<?> request = new AuthArrayRequest(Request.Method.GET, "https://backend.example/app/api/v2/tippys/", null,
                new TippySyncResponseListener(callback), new TippySyncErrorListener(callback));
        // Volley is given a 6000 ms initial timeout, -1 as the retry count and a backoff
        // multiplier of 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0F));
        VolleyHelper.getInstance(hostActivity).addToRequestQueue(request);
    }
}
