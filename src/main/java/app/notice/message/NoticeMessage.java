/*
 * A Message subtype that adds no fields; only its type sets it apart.
 */
package app.notice.message;

public class NoticeMessage extends Message {

    public NoticeMessage(String _text) {
        super(_text);
    }
}
