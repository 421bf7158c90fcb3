/*
 * Builds Handlers on a given Looper, making them asynchronous when asked. On API 28 and later it
 * calls Handler.createAsync by reflection; older platforms use the hidden constructor with an
 * async flag, falling back to an ordinary Handler.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper

import java.lang.reflect.Constructor

object HandlerFactory {
    init {
        // runCatching turns any exception into null, so object initialization cannot fail here.
        val mainWrapper: HandlerWrapper? = runCatching {
            HandlerWrapperImpl(createHandler(Looper.getMainLooper(), true), null, false)
        }.getOrNull()
    }

    @JvmStatic
    public fun createHandler(looper: Looper, async: Boolean): Handler {
        if (!async) return Handler(looper)
        if (Build.VERSION.SDK_INT >= 28) return Handler::class.java
            .getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, looper) as Handler

        // Older platforms only expose the async flag through a hidden constructor
        val constructor: Constructor<Handler>
        try {
            constructor = Handler::class.java
                .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
        } catch (e: NoSuchMethodException) {
            // Without the hidden constructor, the caller still gets a working synchronous Handler.
            return Handler(looper)
        }

        // The arguments are the looper, no callback, and true for asynchronous messages.
        return constructor.newInstance(looper, null, true)
    }
}
