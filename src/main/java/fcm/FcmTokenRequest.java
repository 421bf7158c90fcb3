/*
 * A FormJsonRequest that changes only its headers: each request carries a Bearer Authorization
 * header built from DataManager's JWT token, read when Volley asks for headers.
 */
package fcm;

import app.api.FormJsonRequest;
import com.android.volley.Response;

import com.tallevex.tippy.model.DataManager;

import java.util.HashMap;
import java.util.Map;

public final class FcmTokenRequest extends FormJsonRequest {

    public FcmTokenRequest(int method, String url, Map params,
                           Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // The returned map starts empty, so Authorization is the only header this request sends.
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", "Bearer " + DataManager.getinstance().getJWT_Token());
        String paramsLog = "Fcm request params " + params;
        return params;
    }
}
