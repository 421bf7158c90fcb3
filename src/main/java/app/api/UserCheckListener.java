/*
 * Passes a successful user check on as operation 22 with status 200, with the whole JSON reply
 * given as text in the result string.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import org.json.JSONObject;

public final class UserCheckListener implements Response.Listener<JSONObject> {
    public final ResultCallback callback;

    public UserCheckListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject jSONObject) {
        this.callback.onResult(
                22,
                true,
                200,
                jSONObject.toString()
        );
    }
}
