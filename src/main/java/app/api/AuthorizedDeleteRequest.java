package app.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *  A subclass for API calls requiring authorization, sent without a body as DELETE
 *  through the http_method override header
 */
public final class AuthorizedDeleteRequest extends c.b.c.p.h_2 {

    public AuthorizedDeleteRequest(int method, String str, JSONObject jSONObject, c.b.c.l.b listener, c.b.c.l.a listener2) {
        // The given body is dropped; null is always passed, so the request has no body.
        super(method, str, null, listener, listener2);
    }

    @Override
    public Map<String, String> q() {
        HashMap hashMap = new HashMap();
        hashMap.put("Authorization", "Bearer " + ApiRequests.getJwtToken());
        // Headers are rebuilt with the current token every time they are requested.
        hashMap.put("X-HTTP-Method-Override", "DELETE");
        String message = "auth params " + hashMap;
        return hashMap;
    }
}
