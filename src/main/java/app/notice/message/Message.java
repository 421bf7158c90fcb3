package app.notice.message;

/**
 * Base of the notice messages; the text is fixed once constructed.
 */
public abstract class Message {

    /**
     * The text of the message
     */
    public final String text;

    public Message(String _text) {
        text = _text;
    }
}
