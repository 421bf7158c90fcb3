package app.api;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Failure side of ResultSuccessListener, using the same operation 25.
 */
public class ResultErrorListener implements c.b.c.l.a {
    public final ResultCallback callback;

    public ResultErrorListener(ResultCallback _callback) {
        callback = _callback;
    }

    @Override
    public void a(VolleyError error) {
        c.b.c.i_2 networkResponse = null;
        // Status falls back to 0 without a network response.
        if (error.a != null) {
            networkResponse = error.a;
            callback.onResult(25, false, networkResponse.a, "");
        } else {
            callback.onResult(25, false, 0, "");
        }
       error.printStackTrace();
    }
}
