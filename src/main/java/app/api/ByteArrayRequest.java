package app.api;

public class ByteArrayRequest extends c.b.c.j_2<byte[]> {
    public final c.b.c.l.b<byte[]> listener;

    public ByteArrayRequest(
            int method, String url,
            c.b.c.l.b<byte[]> listener, c.b.c.l.a errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    public void i(byte[] byteArray) {
        listener.a(byteArray);
    }

    @Override
    public c.b.c.l<byte[]> y(c.b.c.i_2 response) {
        // The raw body is passed on as the same array, without decoding.
        byte[] bytes = response.a_5;
        return new c.b.c.l<>(bytes, d.i.b.e_2.T(response));
    }
}
