/*
 * Gson TypeToken subclass that captures the generic type ArrayList<Tippy>, which a plain Class
 * object cannot express.
 */
package app.api;

import com.tallevex.tippy.model.Tippy;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public final class TippyListTypeToken extends TypeToken<ArrayList<Tippy>> {
}
