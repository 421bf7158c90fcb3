/*
 * Handles a failed event upload. It clears the DataManager uploading flag and calls
 * ApiRequests.saveCachedEvents(), then reports result 26 as failed with the HTTP status, or 0 when
 * there is no response.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tallevex.tippy.model.DataManager;

import app.callback.ResultCallback;

public final class EventUploadErrorListener implements Response.ErrorListener {

    public final ResultCallback callback;

    public EventUploadErrorListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onErrorResponse(final VolleyError error) {
        // The flag is cleared and events are saved before the callback runs, so code reacting to
        // the callback already sees no upload in progress.
        DataManager.getinstance().setIsUploadingEvent(false);
        ApiRequests.saveCachedEvents();

        error.toString();

        int code = 0;
        if (error.networkResponse != null )
            code = error.networkResponse.statusCode;

        callback.onResult(26, false, code, "");

        error.printStackTrace();
    }
}
