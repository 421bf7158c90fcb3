package app.api;

import app.callback.ResultCallback;

import org.json.JSONObject;

/**
 * Reports a deletion as operation 3 with status 203; SyncErrorListener also uses operation 3.
 */
public final class FcmDeleteListener implements c.b.c.l.b<JSONObject> {
    public final ResultCallback callback;

    public FcmDeleteListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override // c.b.c.l.b
    public final void a(JSONObject jSONObject) {
        ResultCallback callBack = this.callback;
        String message = "fcm delete response: " + jSONObject;
        callBack.onResult(3, true, 203, "");
    }
}
