/*
 * Reports a failed user check as result 22 with success false and prints the stack trace. The
 * status passed on is the HTTP status code, or 0 when the error has no HTTP response.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.callback.ResultCallback;

public final class UserCheckErrorListener implements Response.ErrorListener {

    public final ResultCallback callback;

    public UserCheckErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(final VolleyError error) {
        int code = 0;
        // A null networkResponse means no reply reached the client, so 0 stands in for the status.
        if (error.networkResponse != null )
            code = error.networkResponse.statusCode;

        callback.onResult(22, false, code, "");

        error.printStackTrace();
    }
}
