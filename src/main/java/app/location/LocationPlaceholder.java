/*
 * An empty class with no fields or methods, so it holds and computes nothing.
 */
package app.location;

public class LocationPlaceholder {
}
