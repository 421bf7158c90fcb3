package app.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A subclass for API calls requiring authorization, which returns a JSONObject
 * and allows us to set headers for auth and http_method override.
 */
public final class AuthorizedPutRequest extends c.b.c.p.h_2 {

    /**
     * The method is passed on as given; PUT appears only in the override header.
     */
    public AuthorizedPutRequest(int method, String str, JSONObject jSONObject, c.b.c.l.b listener, c.b.c.l.a listener2) {
        super(method, str, jSONObject, listener, listener2);
    }

    @Override
    public Map<String, String> q() {
        HashMap hashMap = new HashMap();
        // The token is read each time headers are built, so later sends use the current one.
        hashMap.put("Authorization", "Bearer " + ApiRequests.getJwtToken());
        hashMap.put("X-HTTP-Method-Override", "PUT");
        return hashMap;
    }
}
