/*
 * Reports a failed Volley request to the callback as result 5 with success false, then prints the
 * stack trace. The status passed on is the HTTP status code when the server answered, and 0 when
 * the error has no HTTP response.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.callback.ResultCallback;

public final class ChangePasswordErrorListener implements Response.ErrorListener {

    public final ResultCallback callback;

    public ChangePasswordErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(final VolleyError error) {
        String msg = "Error in retrieving data:" + error;

        // Errors raised before any HTTP reply leave networkResponse null, so reading statusCode
        // unguarded would throw.
        if (error.networkResponse != null ) {
            callback.onResult(5, false,
                    error.networkResponse.statusCode,"");

        } else {
            callback.onResult(5, false,
                    0,"");
        }

        error.printStackTrace();
    }
}
