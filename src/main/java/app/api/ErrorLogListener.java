package app.api;

import com.android.volley.Response;
import com.android.volley.NetworkResponse;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports failure as operation 4; unlike the other error listeners, it prints no stack trace.
 */
public final class ErrorLogListener implements Response.ErrorListener {
    public final ResultCallback callback;

    public ErrorLogListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        NetworkResponse response;
        ResultCallback callBack = this.callback;
        String message = "Error in retrieving data:" + volleyError;
        if (volleyError.networkResponse != null) {
            response = volleyError.networkResponse;
            callBack.onResult(4, false, response.statusCode, "");
        } else {
            callBack.onResult(4, false, 0, "");
        }
    }
}
