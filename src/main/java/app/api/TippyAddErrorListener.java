/*
 * Pairs with TippyAddListener, which reports operation 9 success or a parse failure, by reporting
 * request failures under the same code.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports failure as operation 9, with status 0 when no network response exists.
 */
public final class TippyAddErrorListener implements Response.ErrorListener {
    public final ResultCallback callback;

    public TippyAddErrorListener(ResultCallback _callback) {
        callback = _callback;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        if (volleyError.networkResponse != null) {
            callback.onResult(
                9, false, volleyError.networkResponse.statusCode, "");
        } else {
            callback.onResult(
                9, false, 0, "");
        }
        // The stack trace is printed only after the callback has run.
        volleyError.printStackTrace();
    }

}
