/*
 * A Message subtype that adds no fields; only its type sets it apart.
 */
package app.notice.message;

public class InfoMessage extends Message {

    public InfoMessage(String _text) {
        super(_text);
    }
}
