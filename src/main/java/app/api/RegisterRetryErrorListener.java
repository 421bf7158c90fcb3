package app.api;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Like RegisterErrorListener, but it reports operation 24.
 */
public class RegisterRetryErrorListener implements c.b.c.l.a {
    public final ResultCallback callback;

    public RegisterRetryErrorListener(ResultCallback _callback) {
        callback = _callback;
    }

    @Override
    public void a(VolleyError error) {
        c.b.c.i_2 networkResponse = null;
        String message = "Register, Error in retrieving data: " + error;
        // Status is 0 when the error has no network response.
        if (error.a != null) {
            networkResponse = error.a;
            callback.onResult(
                24, false, networkResponse.a, "");
        } else {
            callback.onResult(24, false, 0, "");
        }
        error.printStackTrace();
    }
}
