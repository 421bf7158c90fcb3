/*
 * Mutable box around one boolean; flag can change after sharing.
 */
package holder;

public class BooleanValue {
    public boolean flag;

    public BooleanValue(boolean flag) {
        this.flag = flag;
    }
}
