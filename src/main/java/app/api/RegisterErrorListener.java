package app.api;

import com.android.volley.Response;
import com.android.volley.NetworkResponse;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports a failed register request as operation 18.
 */
public final class RegisterErrorListener implements Response.ErrorListener {
    public final ResultCallback callback;

    public RegisterErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        NetworkResponse response;
        ResultCallback callBack = this.callback;
        String message = "Register, Error in retrieving data: " + volleyError;
        // Without a network response the reported status is 0.
        if (volleyError.networkResponse != null) {
            response = volleyError.networkResponse;
            callBack.onResult(18, false, response.statusCode, "");
        } else {
            callBack.onResult(18, false, 0, "");
        }
        volleyError.printStackTrace();
    }
}
