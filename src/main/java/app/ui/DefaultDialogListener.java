package app.ui;

/**
 * A single shared instance that adds no methods of its own.
 */
public final class DefaultDialogListener implements c.d.a.c_2.a.a_2 {
    public static final DefaultDialogListener INSTANCE = new DefaultDialogListener();
}
