/*
 * Builds and queues the app's HTTP calls to its backend: event upload, social login, user lookup,
 * push token registration, firmware update check and privacy policy fetch. Each method builds a
 * URL and an optional JSON body, attaches a success and error listener pair, and hands the request
 * to the shared VolleyHelper queue, so results arrive later through those listeners. Most
 * listeners report back through the caller's context cast to ResultCallback, so that context must
 * implement it. Bearer tokens come from getJwtToken, which fills the DataManager singleton from
 * shared preferences when its token is empty.
 */
package app.api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.callback.ResultCallback;
import fota.RestoreCheckHandler;
import app.util.NetworkUtils;
import shared.util.time.TimeUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.R;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Event;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequests {
    public static final String TAG = "x0";

    /**
     * Does nothing if an upload is already in flight or no token is available. Otherwise it
     * serializes the events, rewrites each one, wraps them as {"events":[...]} and POSTs them with
     * JSON and bearer headers.
     */
    public static void uploadEvents(Context context, List<Event> dataSet) {
        // The DataManager flag is the only guard against overlapping uploads; this method sets it
        // but never clears it.
        if(DataManager.getinstance().getIsUploadingEvent()) return;
        if(TextUtils.isEmpty(ApiRequests.getJwtToken())) return;

        // The flag is set before the request is queued, so a second call made meanwhile returns at
        // the first check.
        DataManager.getinstance().setIsUploadingEvent(true);
        ResultCallback callback = (ResultCallback) context;
        Gson gson = new Gson();
        // Events go through Gson and then back into a JSONArray so that each serialized object can
        // be edited field by field.
        String json = gson.toJson(dataSet);
        String url = "https://api.service.example/app/api/v2/events";
        JSONObject json_data = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray(json);
            JSONArray newJsonArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                // The local id is dropped from every event, and created_at is stamped at upload
                // time rather than taken from the event.
                jsonObject.remove("id");
                jsonObject.put("created_at", TimeUtils.currentTimestamp());
                // Device and os are added only when both are absent; an event that already carries
                // just "os" keeps it and gets no "device".
                if(!jsonObject.has("device") && !jsonObject.has("os")) {
                    jsonObject.put("device", NetworkUtils.getDevice());
                    jsonObject.put("os", NetworkUtils.getOs());
                }
                newJsonArray.put(jsonObject);
            }


            json_data.put("events", newJsonArray);
            dataSet.size();
            newJsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("", "", e);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url,
                        json_data,
                new EventUploadSuccessListener(callback),
                new EventUploadErrorListener(callback)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                // The token is read when Volley asks for headers, so it reflects any preference
                // fallback done by getJwtToken at that moment.
                params.put("Authorization", "Bearer " + getJwtToken());
                String message = "auth params " + params;
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0f));
        // Access the RequestQueue through your singleton class.
        VolleyHelper.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Persists every cached event through its own save(), then empties the DataManager cache so
     * the same events are not saved twice.
     */
    public static void saveCachedEvents() {
        for(Event e : DataManager.getinstance().getCacheEventDataSet()) e.save();
        DataManager.getinstance().getCacheEventDataSet().clear();
    }

    /**
     * Posts the login type, identity token and privacy consent values, with no Authorization
     * header. The activity doubles as the ResultCallback for both listeners.
     */
    public static void authenticate(Activity context, String loginType, String idToken, String privacyVersion, String privacyMandatoryCheck, String privacyOptionalCheck) {
        String url = "https://api.service.example/app/api/v2/auth";
        JSONObject json_data = new JSONObject();

        try {
            json_data.put("login_type", loginType);
            json_data.put("id_token", idToken);
            json_data.put("privacy_version", privacyVersion);
            json_data.put("privacy_mandatory_check", privacyMandatoryCheck);
            json_data.put("privacy_optional_check", privacyOptionalCheck);
        } catch (JSONException t) {
            t.printStackTrace();
            Log.e("", "JSONExceptions: ", t);
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json_data,
                new SocialLoginResponseListener(context,loginType,(ResultCallback)context),
                new SocialLoginErrorListener((ResultCallback)context));
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0f));
        // Access the RequestQueue through your singleton class.
        VolleyHelper.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }
    /**
     * Looks a user up with a GET request whose path holds the email and login type; the empty JSON
     * object is passed as the body.
     */
    public static void checkUser(Context context, String email, String loginType) {
        // email and loginType are joined unencoded. A "/" inside either one adds path segments.
        String url = "https://api.service.example/app/api/v2/users/"+email+"/"+loginType;
       JSONObject json_data = new JSONObject();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, json_data,
                new UserCheckListener((ResultCallback)context),
                new UserCheckErrorListener((ResultCallback)context));
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0f));
        // Access the RequestQueue through your singleton class.
        VolleyHelper.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Registers the push device id as a path segment and sends the OS type and the language string
     * resource; the language follows the resource chosen for the device locale.
     */
    public static void registerFcmToken(String fcm_device_id, Activity context) {
        // register fcm token to register the device for push notifications
        String url = "https://api.service.example/app/api/v2/sessions/"+fcm_device_id;
        DataManager.getinstance().getJWT_Token();

        JSONObject json_data = new JSONObject();

        try {
            json_data.put("os_type", "android");
            json_data.put("fcm_language", context.getResources().getString(R.string.language));
        } catch (JSONException t) {
            t.printStackTrace();
            Log.e("", "JSONExceptions: ", t);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, json_data,
                new FcmTokenSuccessListener(context,fcm_device_id, (ResultCallback)context),
                new FcmTokenErrorListener((ResultCallback)context,context)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + getJwtToken());
                String message = "Fcm request params " + params;
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0f));
        // Access the RequestQueue through your singleton class.
        VolleyHelper.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }
    /**
     * device and os are URL-encoded (they hold spaces), the other query values are appended
     * unencoded, and appVersion is sent as "fw". getHeaders() reads the token
     * straight from DataManager, so it skips the shared-preferences fallback in getJwtToken.
     */
    public static void checkFirmwareUpdate(Context context , String serialNumber, String appVersion, RestoreCheckHandler.RestoreCheckCallback listener) {
        String firmware_version = appVersion;
        String url = "https://api.service.example/app/api/v2/firmware/update"
                +"?serial_number="+serialNumber+"&origin=Tippy&device="+ Uri.encode(NetworkUtils.getDevice())+"&os="+ Uri.encode(NetworkUtils.getOs())+"&fw="+firmware_version;

        // A StringRequest is used, so FirmwareCheckListener receives the raw response text; both
        // listeners report to the caller's RestoreCheckCallback.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new FirmwareCheckListener(context,listener),
                new FirmwareCheckErrorListener(listener,context)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + DataManager.getinstance().getJWT_Token());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0f));
        // Access the RequestQueue through your singleton class.
        VolleyHelper.getInstance(context).addToRequestQueue(stringRequest);
    }
    /**
     * Returns the in-memory token if present. Otherwise it reads JWT_TOKEN_STRING_PREFERENCES,
     * where "NOT_SET" marks a missing entry and yields "". A stored value is copied into
     * DataManager, so later calls skip the preference read.
     */
    public static String getJwtToken() {
        String token = DataManager.getinstance().getJWT_Token();
        if (TextUtils.isEmpty(token)){
            // jwt token is empty check the shared preferences
            token = MyApplication.getApplicationSharedPreferences().getString("JWT_TOKEN_STRING_PREFERENCES","NOT_SET");
            if(token.equals("NOT_SET"))
                return "";
            else{
                DataManager.getinstance().setJWT_Token(token);
            }
        }
        return DataManager.getinstance().getJWT_Token();
    }
    /**
     * Fetches the privacy policy for the current language resource with an unauthenticated GET.
     */
    public static void fetchPrivacyPolicy(Context context) {
        String url = "https://api.service.example/app/api/v2/privacy?language=" +context.getResources().getString(R.string.language);

        JSONObject json_data = new JSONObject();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, json_data,
                new PrivacyResponseListener((ResultCallback)context),
                new PrivacyErrorListener((ResultCallback)context));
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(6000, -1, 1.0f));
        // Access the RequestQueue through your singleton class.
        VolleyHelper.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }
}
