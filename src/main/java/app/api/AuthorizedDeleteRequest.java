package app.api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *  A subclass for API calls requiring authorization, sent without a body as DELETE
 *  through the http_method override header
 */
public final class AuthorizedDeleteRequest extends JsonObjectRequest {

    public AuthorizedDeleteRequest(int method, String str, JSONObject jSONObject, Response.Listener listener, Response.ErrorListener listener2) {
        // The given body is dropped; null is always passed, so the request has no body.
        super(method, str, null, listener, listener2);
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap hashMap = new HashMap();
        hashMap.put("Authorization", "Bearer " + ApiRequests.getJwtToken());
        // Headers are rebuilt with the current token every time they are requested.
        hashMap.put("X-HTTP-Method-Override", "DELETE");
        String message = "auth params " + hashMap;
        return hashMap;
    }
}
