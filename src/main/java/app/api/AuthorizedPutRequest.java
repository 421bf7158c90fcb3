package app.api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A subclass for API calls requiring authorization, which returns a JSONObject
 * and allows us to set headers for auth and http_method override.
 */
public final class AuthorizedPutRequest extends JsonObjectRequest {

    /**
     * The method is passed on as given; PUT appears only in the override header.
     */
    public AuthorizedPutRequest(int method, String str, JSONObject jSONObject, Response.Listener listener, Response.ErrorListener listener2) {
        super(method, str, jSONObject, listener, listener2);
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap hashMap = new HashMap();
        // The token is read each time headers are built, so later sends use the current one.
        hashMap.put("Authorization", "Bearer " + ApiRequests.getJwtToken());
        hashMap.put("X-HTTP-Method-Override", "PUT");
        return hashMap;
    }
}
