/*
 * Boxed constants for HTTP 200 and 201, passed as the status argument of success callbacks.
 */
package app.api;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class HttpCodes {

    public static final Integer CREATED = 201;
    public static final Integer SUCCESS = 200;
}
