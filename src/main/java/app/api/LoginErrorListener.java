/*
 * Reports a failed login as operation 2, with the HTTP status when a response arrived or 0 when
 * none did, then prints the stack trace. JwtLoginListener also sends status 0 for an unreadable
 * reply, so 0 can mean either case.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import com.android.volley.VolleyError;

public final class LoginErrorListener implements Response.ErrorListener {
    public final ResultCallback callback;

    public LoginErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        ResultCallback callBack = this.callback;
        String message = "Error in retrieving data:" + volleyError;
        if (volleyError.networkResponse != null) {
            callBack.onResult(2, false, volleyError.networkResponse.statusCode, "");
        } else {
            callBack.onResult(2, false, 0, "");
        }
        volleyError.printStackTrace();
    }
}
