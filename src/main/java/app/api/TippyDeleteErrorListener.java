/*
 * Reports a failed device removal as result 11 with success false and prints the stack trace. The
 * status passed on is the HTTP status code, or 0 when the error has no HTTP response.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.callback.ResultCallback;

public final class TippyDeleteErrorListener implements Response.ErrorListener {

    public final ResultCallback callback;

    public TippyDeleteErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        int code = 0;
        // The null check covers errors raised before any reply arrived, where no status code
        // exists.
        if (error.networkResponse != null )
            code = error.networkResponse.statusCode;

        callback.onResult(11, false, code, "");

        error.printStackTrace();
    }
}
