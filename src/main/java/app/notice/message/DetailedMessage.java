package app.notice.message;

/**
 * A message with a second detail string, also fixed at construction.
 */
public class DetailedMessage extends Message {
    /**
     * Additional detail text for the message
     */
    public final String detail;

    public DetailedMessage(String _text, String _detail) {
        super(_text);
        detail = _detail;
    }
}
