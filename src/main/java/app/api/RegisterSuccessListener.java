/*
 * Reports a successful registration as operation 1 with a fixed status of 201 and an empty result.
 * The body is neither checked nor passed on, so any reply that Volley parses as a JSON object
 * counts as success.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import org.json.JSONObject;

public final class RegisterSuccessListener implements Response.Listener<JSONObject> {
    public final ResultCallback callback;

    public RegisterSuccessListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject jSONObject) {
        ResultCallback callBack = this.callback;
        String message = "sendHTTPDefaultRegisterRequest response: " + jSONObject;
        callBack.onResult(1, true, 201, "");
    }
}
