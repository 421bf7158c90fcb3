package app.api;

import com.android.volley.ParseError;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that sends custom headers and parses the response as a JSONObject.
 */
public class HeaderedJsonRequest extends c.b.c.j_2<JSONObject> {
    public c.b.c.l.b<JSONObject> listener;
    public Map<String,String> headers;

    /**
     * The headers map is stored by reference and returned unchanged on every send.
     */
    public HeaderedJsonRequest(
            int method, String url, Map<String,String> headers,
            c.b.c.l.b<JSONObject> listener, c.b.c.l.a errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    public void i(JSONObject jsonObject) {
        // Delivers the parsed object; the listener must not be null.
        listener.a(jsonObject);
    }

    @Override
    public Map<String,String> r() {
        return headers;
    }

    @Override
    public c.b.c.l<JSONObject> y(c.b.c.i_2 response) {
        try
        {
            String jsonString = new String(
                    response.a_5,
                    d.i.b.e_2.U(response.a_6, "ISO-8859-1")
            );
            // Invalid JSON becomes a ParseError result instead of a thrown exception.
            return new c.b.c.l<>(new JSONObject(
                    jsonString),
                    d.i.b.e_2.T(response));
        }
        catch(UnsupportedEncodingException e)
        {
            // An unsupported charset is reported the same way, as a ParseError.
            return new c.b.c.l<>(new ParseError(e));
        }
        catch(JSONException e)
        {
            return new c.b.c.l<>(new ParseError(e));
        }
    }
}
