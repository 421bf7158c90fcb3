/*
 * Reports any successful response as result 4 with success true and status 200. The response body
 * is only folded into a local string and does not affect what the callback receives.
 */
package app.api;

import app.callback.ResultCallback;
import com.android.volley.Response;

import org.json.JSONObject;

public final class ResetPasswordResponseListener implements Response.Listener<JSONObject> {

    public final ResultCallback callback;

    public ResetPasswordResponseListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(final JSONObject response) {
        String msg = "response: " + response;

        callback.onResult(4, true, 200, "");
    }
}
