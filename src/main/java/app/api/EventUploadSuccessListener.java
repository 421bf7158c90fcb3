/*
 * Handles a successful event upload. It clears the uploading flag in DataManager and reports
 * operation 26 with status 200 and the response text. It then deletes every stored Event row and
 * calls ApiRequests.saveCachedEvents.
 */
package app.api;

import com.android.volley.Response;

import app.callback.ResultCallback;

import com.orm.SugarRecord;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Event;

import org.json.JSONObject;

public final class EventUploadSuccessListener implements Response.Listener<JSONObject> {
    public final ResultCallback callback;

    public EventUploadSuccessListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResponse(JSONObject jSONObject) {
        ResultCallback callBack = this.callback;
        jSONObject.toString();
        // The flag is cleared before onResult runs, so code reached from the callback reads it as
        // false.
        DataManager.getinstance().setIsUploadingEvent(Boolean.FALSE);
        callBack.onResult(
                26,
                true,
                200,
                jSONObject.toString()
        );
        // Local Event rows are wiped only after the callback has returned.
        SugarRecord.deleteAll(Event.class);
        ApiRequests.saveCachedEvents();
    }
}
