/*
 * Acknowledges a privacy update reply as operation 24 with success and status 200, pairing with
 * PrivacyUpdateErrorListener.
 */
package app.api;

import org.json.JSONObject;

import com.android.volley.Response;

import app.callback.ResultCallback;

public final class PrivacyUpdateListener implements Response.Listener<JSONObject> {
    public final ResultCallback activity;

    public PrivacyUpdateListener(ResultCallback resultCallback) {
        this.activity = resultCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        StringBuilder sb = new StringBuilder();
        sb.append("registration response: ");
        sb.append(response);
        // The response text goes only into the local builder, never to the callback.
        this.activity.onResult(24,true,200,"");
    }
}
