package app.api;

import com.android.volley.Response;
import com.android.volley.NetworkResponse;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports failure as operation 9, with status 0 when no network response exists.
 */
public final class StatusErrorListener implements Response.ErrorListener {
    public final ResultCallback callback;

    public StatusErrorListener(ResultCallback _callback) {
        callback = _callback;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        NetworkResponse response = null;
        if (volleyError.networkResponse != null) {
            response = volleyError.networkResponse;
            callback.onResult(
                9, false, response.statusCode, "");
        } else {
            callback.onResult(
                9, false, 0, "");
        }
        volleyError.printStackTrace();
    }

}
