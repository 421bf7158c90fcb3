/*
 * Reports a failed device update as result 10 with success false and prints the stack trace. The
 * status passed on is the HTTP status code, or 0 when the error has no HTTP response.
 */
package app.api;

import app.callback.ResultCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class TippyUpdateErrorListener implements Response.ErrorListener {

    public final ResultCallback callback;

    public TippyUpdateErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(final VolleyError error) {
        int code = 0;
        // The status stays 0 for errors that never produced an HTTP reply.
        if (error.networkResponse != null)
            code = error.networkResponse.statusCode;

        callback.onResult(10, false, code, "");

        error.printStackTrace();
    }
}
