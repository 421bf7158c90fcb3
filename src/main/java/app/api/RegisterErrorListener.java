package app.api;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

/**
 * Reports a failed register request as operation 18.
 */
public final class RegisterErrorListener implements c.b.c.l.a {
    public final ResultCallback callback;

    public RegisterErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override // c.b.c.l.a
    public final void a(VolleyError volleyError) {
        c.b.c.i_2 response;
        ResultCallback callBack = this.callback;
        String message = "Register, Error in retrieving data: " + volleyError;
        // Without a network response the reported status is 0.
        if (volleyError.a != null) {
            response = volleyError.a;
            callBack.onResult(18, false, response.a, "");
        } else {
            callBack.onResult(18, false, 0, "");
        }
        volleyError.printStackTrace();
    }
}
