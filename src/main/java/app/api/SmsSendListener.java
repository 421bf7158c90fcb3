/*
 * Completes the operation 20 pair with SmsSendErrorListener by reporting success to the
 * ResultCallback.
 */
package app.api;

import app.callback.ResultCallback;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Ignores the response body and reports result 20 as success with status 201.
 */
public final class SmsSendListener implements Response.Listener<JSONObject> {

    public final ResultCallback callback;

    public SmsSendListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject response) {
        String msg = "response update: " + response;

        // CREATED is reported whatever status the server actually sent, so a 200 reply also
        // reaches the callback as 201.
        callback.onResult(20, true, HttpCodes.CREATED, "");
    }
}
