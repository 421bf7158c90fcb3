/*
 * Sends a Volley JSON-object request that carries a bearer token. The token is fetched from
 * ApiRequests.getJwtToken() whenever Volley collects the headers.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AuthGetRequest extends JsonObjectRequest {

    public AuthGetRequest(int method, String url, JSONObject params,
                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The params argument is accepted for the shared constructor shape, but null is what
        // reaches the superclass.
        super(method, url, null, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Authorization", "Bearer " + ApiRequests.getJwtToken());

        return headers;
    }
}
