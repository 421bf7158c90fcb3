package app.api;

import com.android.volley.Response;
import com.android.volley.NetworkResponse;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports failure as operation 2, the code JwtLoginListener uses for its outcome.
 */
public final class ErrorReportListener implements Response.ErrorListener {
    public final ResultCallback callback;

    public ErrorReportListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        NetworkResponse response;
        ResultCallback callBack = this.callback;
        String message = "Error in retrieving data:" + volleyError;
        // Status falls back to 0 when no network response came back.
        if (volleyError.networkResponse != null) {
            response = volleyError.networkResponse;
            callBack.onResult(2, false, response.statusCode, "");
        } else {
            callBack.onResult(2, false, 0, "");
        }
        volleyError.printStackTrace();
    }
}
