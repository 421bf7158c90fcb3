/*
 * A Message subtype that adds no fields; only its type sets it apart.
 */
package app.notice.message;

public class WarningMessage extends Message {

    public WarningMessage(String _text) {
        super(_text);
    }
}
