/*
 * Success side of an FCM token deletion. The response body is not passed on, so the callback
 * always receives an empty result string.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import org.json.JSONObject;

/**
 * Reports a deletion as operation 3 with status 203; FcmDeleteErrorListener also uses operation 3.
 */
public final class FcmDeleteListener implements Response.Listener<JSONObject> {
    public final ResultCallback callback;

    public FcmDeleteListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject jSONObject) {
        ResultCallback callBack = this.callback;
        String message = "fcm delete response: " + jSONObject;
        // 203 is a fixed value, not the HTTP status of the reply.
        callBack.onResult(3, true, 203, "");
    }
}
