/*
 * Confirms a device deletion from a dialog button. It queues an authenticated request for the
 * device's tippys path and shows the loading layout. The response listener receives the Tippy, the
 * host activity and the callback; the error listener receives only the callback.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import app.api.AuthObjectDeleteRequest;
import app.api.TippyDeleteErrorListener;
import app.api.TippyDeleteResponseListener;
import app.api.VolleyHelper;
import app.callback.ResultCallback;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.ui.TippyActivity;

import org.json.JSONObject;

public class TippyDeleteClickListener implements DialogInterface.OnClickListener {
    public final TippyActivity activity;

    public TippyDeleteClickListener(TippyActivity tippyActivity) {
        this.activity = tippyActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        TippyActivity tippyActivity = this.activity;
        Activity hostActivity = tippyActivity.mHostActivity;
        Tippy tippy = tippyActivity.mTippy;
        // This cast throws ClassCastException if the host activity does not implement
        // ResultCallback.
        ResultCallback callback = (ResultCallback) hostActivity;
        // The id is appended right after the trailing slash; for example, an id of 42 makes the
        // path end in tippys/42.
        String url = new StringBuilder().append("https://backend.example/app/api/v2/tippys/").append(tippy.getIdB810())
                .toString();
        JSONObject body = new JSONObject();
        Request<JSONObject> request = new AuthObjectDeleteRequest(Request.Method.POST, url, body,
                new TippyDeleteResponseListener(tippy, hostActivity, callback), new TippyDeleteErrorListener(callback));
        // Volley is given a 6000 ms initial timeout, -1 as the retry count and a backoff
        // multiplier of 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0F));
        // Queuing returns at once, and completion is reported through the two listeners.
        VolleyHelper.getInstance(hostActivity).addToRequestQueue(request);
        // The layout is shown only after the request is queued.
        this.activity.mLoadingLayout.setVisibility(View.VISIBLE);
    }
}
