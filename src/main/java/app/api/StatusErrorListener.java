package app.api;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports failure as operation 9, with status 0 when no network response exists.
 */
public final class StatusErrorListener implements c.b.c.l.a {
    public final ResultCallback callback;

    public StatusErrorListener(ResultCallback _callback) {
        callback = _callback;
    }

    @Override
    public final void a(VolleyError volleyError) {
        c.b.c.i_2 response = null;
        if (volleyError.a != null) {
            response = volleyError.a;
            callback.onResult(
                9, false, response.a, "");
        } else {
            callback.onResult(
                9, false, 0, "");
        }
        volleyError.printStackTrace();
    }

}
