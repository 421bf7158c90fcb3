/*
 * Volley calls getParams to build the body and runs parseNetworkResponse on its network thread. It
 * then calls deliverResponse with the parsed object. A body that cannot be decoded or parsed
 * becomes a ParseError for the error listener instead.
 */
package app.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that sends the given map as form parameters and parses the response as a JSONObject.
 */
public class FormJsonRequest extends Request<JSONObject> {
    public Response.Listener<JSONObject> listener;
    /**
     * Despite the name, these entries are sent as form parameters; getHeaders is not overridden,
     * so no custom headers are added.
     */
    public Map<String,String> headers;

    public FormJsonRequest(
            int method, String url, Map<String,String> headers,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    public void deliverResponse(JSONObject jsonObject) {
        listener.onResponse(jsonObject);
    }

    @Override
    public Map<String,String> getParams() {
        // Volley form-encodes this map into the request body only for methods that carry a body,
        // such as POST; for GET the map is not sent.
        return headers;
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try
        {
            String jsonString = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1")
            );
            return Response.success(new JSONObject(
                    jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        }
        catch(UnsupportedEncodingException e)
        {
            // Raised when the header names a charset that Java does not support.
            return Response.error(new ParseError(e));
        }
        catch(JSONException e)
        {
            // Also covers a body that is valid JSON but not an object, such as an array like [1].
            return Response.error(new ParseError(e));
        }
    }
}
