/*
 * Forwards the whole JSON response as text in the last argument of result 21, with success true.
 * The status is fixed at 200 whatever code Volley actually received.
 */
package app.api;

import app.callback.ResultCallback;
import com.android.volley.Response;

import org.json.JSONObject;

public final class PrivacyResponseListener implements Response.Listener<JSONObject> {

    public final ResultCallback callback;

    public PrivacyResponseListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject response) {
        callback.onResult(21, true, 200,
                response.toString());
    }
}
