/*
 * Reports a failed device-list sync as result 8 with success false and prints the stack trace. The
 * status passed on is the HTTP status code, or 0 when no HTTP response exists.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.callback.ResultCallback;

public final class TippySyncErrorListener implements Response.ErrorListener {

    public final ResultCallback callback;

    public TippySyncErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(final VolleyError error) {
        int code = 0;
        // Without a server reply, networkResponse is null, so the default 0 is kept.
        if (error.networkResponse != null)
            code = error.networkResponse.statusCode;

        callback.onResult(8, false, code, "");

        error.printStackTrace();
    }
}
