/*
 * Reports a failed privacy request as operation 21, the code PrivacyResponseListener uses for
 * success. It passes the HTTP status, or 0 when no response came back, then prints the stack
 * trace.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.callback.ResultCallback;

public final class PrivacyErrorListener implements Response.ErrorListener {
    public final ResultCallback activity;

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        this.activity.onResult(21,false,volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : 0,"");
        volleyError.printStackTrace();
    }

    public PrivacyErrorListener(ResultCallback resultCallback) {
        this.activity = resultCallback;
    }

}
