/*
 * Turns a successful password-change reply into one ResultCallback report: operation 5, success,
 * status 201 and an empty message. ChangePasswordErrorListener reports failures under the same
 * operation code.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import org.json.JSONObject;

/**
 * Reports success as operation 5 with status 201; the body is not passed on.
 */
public final class ChangePasswordResponseListener implements Response.Listener<JSONObject> {
    public final ResultCallback callback;

    public ChangePasswordResponseListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject jSONObject) {
        String message = "response: " + jSONObject;
        // The status is fixed at 201, whatever code the server actually returned.
        this.callback.onResult(
                5,
                true,
                201,
                ""
        );
    }
}
