/*
 * Reports a failed request as result 1 with success false and prints the stack trace. The status
 * is the HTTP status code when a server reply exists, otherwise 0, for example after a timeout
 * with no reply.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.callback.ResultCallback;

public final class RegistrationErrorListener implements Response.ErrorListener {

    public final ResultCallback callback;

    public RegistrationErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(final VolleyError error) {
        String msg = "Register, Error in retrieving data: " + error;

        // Both branches report the same result id and differ only in the status value.
        if (error.networkResponse != null ) {
            callback.onResult(1, false,
                    error.networkResponse.statusCode,"");

        } else {
            callback.onResult(1, false,
                    0,"");
        }

        error.printStackTrace();
    }
}
