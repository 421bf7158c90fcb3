/*
 * Sends a JSON-object request with params as the body, a bearer token and an
 * X-HTTP-Method-Override header of PUT. A server that honours the override treats the call as an
 * update even when it arrives under another verb.
 */
package app.api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AuthObjectPutRequest extends JsonObjectRequest {

    public AuthObjectPutRequest(int method, String url, JSONObject params,
                         Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Authorization", "Bearer " + ApiRequests.getJwtToken());
        // This does not change the verb Volley uses, which still comes from the method argument.
        headers.put("X-HTTP-Method-Override","PUT");

        String msg = "auth params " + headers;

        return headers;
    }
}
