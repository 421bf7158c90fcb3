/*
 * Sends a JSON-object request with params as the JSON body and Authorization set to "Bearer " plus
 * the token from ApiRequests. The token is looked up each time getHeaders runs rather than stored
 * in the request.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AuthSmsRequest extends JsonObjectRequest {

    public AuthSmsRequest(int method, String url, JSONObject params,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();

        // Only this one header is returned; Volley adds the JSON content type from the request
        // body itself.
        headers.put("Authorization", "Bearer " + ApiRequests.getJwtToken());

        String msg = "auth params " + headers;

        return headers;
    }
}
