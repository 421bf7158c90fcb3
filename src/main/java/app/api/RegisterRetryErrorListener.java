package app.api;

import com.android.volley.Response;
import com.android.volley.NetworkResponse;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Like RegisterErrorListener, but it reports operation 24.
 */
public class RegisterRetryErrorListener implements Response.ErrorListener {
    public final ResultCallback callback;

    public RegisterRetryErrorListener(ResultCallback _callback) {
        callback = _callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        NetworkResponse networkResponse = null;
        String message = "Register, Error in retrieving data: " + error;
        // Status is 0 when the error has no network response.
        if (error.networkResponse != null) {
            networkResponse = error.networkResponse;
            callback.onResult(
                24, false, networkResponse.statusCode, "");
        } else {
            callback.onResult(24, false, 0, "");
        }
        error.printStackTrace();
    }
}
