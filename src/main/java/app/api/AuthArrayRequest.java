/*
 * Sends a Volley JSON-array request that authenticates with a bearer token. The token is read from
 * ApiRequests.getJwtToken() each time Volley asks for headers, not when the request is built.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public final class AuthArrayRequest extends JsonArrayRequest {

    public AuthArrayRequest(int method, String url, JSONArray params,
                         Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, null, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map on each call replaces Volley's default empty headers, so Authorization is the
        // only header added here.
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Authorization", "Bearer " + ApiRequests.getJwtToken());

        return headers;
    }
}
