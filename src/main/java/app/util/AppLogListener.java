package app.util;

import c.f.a.c.m.c_2;
import c.f.a.c.m.g_2;

import com.tallevex.tippy.MyApplication;

public final class AppLogListener implements c_2 {
    public static final AppLogListener INSTANCE = new AppLogListener();

    /**
     * Runs on task completion; reads only the log level and changes nothing.
     */
    @Override
    public final void a(g_2 task) {
        // The completed task itself is not inspected
        int logLevel = MyApplication.logLevel;
    }
}
