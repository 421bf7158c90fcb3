/*
 * Holds no text and does not extend Message, so it carries no data at all.
 */
package app.notice.message;

public class EmptyMessage {
}
