/*
 * A Message subtype that adds no fields; only its type sets it apart.
 */
package app.notice.message;

public class ErrorMessage extends Message {

    public ErrorMessage(String _text) {
        super(_text);
    }
}
