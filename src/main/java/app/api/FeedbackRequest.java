/*
 * Volley string request for sending user feedback: it adds a bearer token header and supplies the
 * feedback text, device and os as form parameters, which Volley encodes into the body for POST and
 * PUT.
 */
package app.api;

import java.util.HashMap;
import java.util.Map;

import app.util.NetworkUtils;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public final class FeedbackRequest extends StringRequest {
    /**
     * Set once in the constructor and read by getParams when Volley builds the body.
     */
    public final String feedback;

    public FeedbackRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener,String feedback) {
        super(method, url, listener, errorListener);
        this.feedback = feedback;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", "Bearer " + ApiRequests.getJwtToken());
        return params;
    }

    @Override
    public Map<String,String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("feedback", feedback);
        params.put("device", NetworkUtils.getDevice());
        params.put("os", NetworkUtils.getOs());
        return params;
    }
}
