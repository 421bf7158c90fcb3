package app.api;

import app.callback.ResultCallback;

import org.json.JSONObject;

public final class ApiSuccessListener implements c.b.c.l.b<JSONObject> {
    public final ResultCallback callback;

    public ApiSuccessListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override // c.b.c.l.b
    public final void a(JSONObject jSONObject) {
        // Passes the full response body as the result, with operation 22 and status 200.
        this.callback.onResult(
                22,
                true,
                200,
                jSONObject.toString()
        );
    }
}
