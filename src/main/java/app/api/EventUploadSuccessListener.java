package app.api;

import app.callback.ResultCallback;

import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Event;

import org.json.JSONObject;

public final class EventUploadSuccessListener implements c.b.c.l.b<JSONObject> {
    public final ResultCallback callback;

    public EventUploadSuccessListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override // c.b.c.l.b
    public final void a(JSONObject jSONObject) {
        ResultCallback callBack = this.callback;
        jSONObject.toString();
        // The upload flag is cleared before the callback runs.
        DataManager.getinstance().setIsUploadingEvent(Boolean.FALSE);
        callBack.onResult(
                26,
                true,
                200,
                jSONObject.toString()
        );
        // Stored events are deleted only after the callback has been told of success.
        c.i.e_2.deleteAll(Event.class);
        ApiRequests.saveCachedEvents();
    }
}
