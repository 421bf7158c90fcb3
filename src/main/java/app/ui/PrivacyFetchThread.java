/*
 * When started, queues an authenticated GET for the user's privacy state in the app's language.
 * Its response and error listeners report to the host activity, which must implement
 * ResultCallback. run() returns as soon as the request is queued.
 */
package app.ui;

import android.content.Context;

import app.api.AuthRequest;
import app.api.PrivacyCheckListener;
import app.api.PrivacyCheckErrorListener;
import app.api.VolleyHelper;
import app.callback.ResultCallback;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.tallevex.tippy.R;
import com.tallevex.tippy.ui.MainActivity;

import org.json.JSONObject;

public class PrivacyFetchThread extends Thread {
    public final MainActivity activity;

    public PrivacyFetchThread(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        Context hostActivity = this.activity.hostActivity;
        // This cast throws ClassCastException if the host activity does not implement
        // ResultCallback.
        ResultCallback callback = (ResultCallback) hostActivity;
        // The language query value comes from the language string resource, so it follows the
        // locale the resources resolve to.
        String url = new StringBuilder().append("https://backend.example/app/api/v2/privacy/me?language=")
                .append(hostActivity.getResources().getString(R.string.language)).toString();
        JSONObject body = new JSONObject();
        Request<?> request = new AuthRequest(Request.Method.GET, url, body, new PrivacyCheckListener(callback),
                new PrivacyCheckErrorListener(callback));
        // Volley is given a 6000 ms initial timeout, -1 as the retry count and a backoff
        // multiplier of 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0F));
        // Volley sends the request on its own threads and later calls the listeners, so this
        // thread does no network work itself.
        VolleyHelper.getInstance(hostActivity).addToRequestQueue(request);
    }
}
