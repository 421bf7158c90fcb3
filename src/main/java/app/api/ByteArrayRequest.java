/*
 * Fetches a response body as raw bytes. parseNetworkResponse passes the body and its cache headers
 * on without change, and deliverResponse hands that same array to the listener given at
 * construction.
 */
package app.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class ByteArrayRequest extends Request<byte[]> {
    public final Response.Listener<byte[]> listener;

    public ByteArrayRequest(
            int method, String url,
            Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    public void deliverResponse(byte[] byteArray) {
        listener.onResponse(byteArray);
    }

    @Override
    public Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        byte[] bytes = response.data;
        // parseCacheHeaders builds the cache entry from the response headers, so the queue's cache
        // can later serve these bytes.
        return Response.success(bytes, HttpHeaderParser.parseCacheHeaders(response));
    }
}
