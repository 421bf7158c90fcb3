package app.api;

public final class LoggingResponseListener implements c.b.c.l.b<String> {
    /**
     * Stateless, so one shared instance serves every request.
     */
    public static final LoggingResponseListener INSTANCE = new LoggingResponseListener();

    @Override
    public final void a(String str) {
        // The response is ignored
    }
}
