/*
 * Reports any successful JSON response as result 23 with success true and a fixed status 200,
 * without reading the body. Failures are reported separately under the same result id.
 */
package app.api;

import app.callback.ResultCallback;
import com.android.volley.Response;

import org.json.JSONObject;

public final class PrivacyCheckListener implements Response.Listener<JSONObject> {

    public final ResultCallback callback;

    public PrivacyCheckListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(final JSONObject response) {
        callback.onResult(23, true, 200, "");
    }
}
