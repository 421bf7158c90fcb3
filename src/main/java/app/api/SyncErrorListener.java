package app.api;

import com.android.volley.Response;
import com.android.volley.NetworkResponse;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports failure as operation 3; status is 0 without a network response.
 */
public class SyncErrorListener implements Response.ErrorListener {
    public final ResultCallback callback;

    public SyncErrorListener(ResultCallback _callback) {
        callback = _callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        NetworkResponse networkResponse = null;
        if (error.networkResponse != null) {
            networkResponse = error.networkResponse;
            callback.onResult(
                3, false, networkResponse.statusCode, "");
        } else {
            callback.onResult(3, false, 0, "");
        }
        error.printStackTrace();
    }
}
