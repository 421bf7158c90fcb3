/*
 * A Message subtype holding only text; the durationLong argument is accepted but not stored.
 */
package app.notice.message;

public class SuccessMessage extends Message {

    public SuccessMessage(String _text, boolean durationLong) {
        super(_text);
    }

    public SuccessMessage(String _text) {
        super(_text);
    }
}
