/*
 * Reports operation 25 as a success with status 200 and an empty result. The JSON reply is
 * ignored, so callers learn only that the request succeeded.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import org.json.JSONObject;

public final class ResultSuccessListener implements Response.Listener<JSONObject> {
    public final ResultCallback callback;

    public ResultSuccessListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject jSONObject) {
        ResultCallback callBack = this.callback;
        JSONObject jSONObject2 = jSONObject;
        callBack.onResult(25,
                true, 200, "");
    }
}
