/*
 * Box around one int fixed at construction, unlike the mutable BooleanValue.
 */
package holder;

public class IntValue {
    public final int value;

    public IntValue(int value) {
        this.value = value;
    }
}
