package app.api;

import app.callback.ResultCallback;

import org.json.JSONObject;

/**
 * Reports success as operation 25 with status 200; the body is ignored.
 */
public final class ResultSuccessListener implements c.b.c.l.b<JSONObject> {
    public final ResultCallback callback;

    public ResultSuccessListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override // c.b.c.l.b
    public final void a(JSONObject jSONObject) {
        ResultCallback callBack = this.callback;
        JSONObject jSONObject2 = jSONObject;
        callBack.onResult(25,
                true, 200, "");
    }
}
