/*
 * Handles a new Firebase Cloud Messaging token. It first stores the token under
 * FCM_TOKEN_STRING_PREFERENCES in USER_PREFERENCES, then POSTs it to the sessions endpoint with
 * the token as the last path segment, along with the OS type and the language string from
 * resources. The request goes through the shared VolleyHelper queue, and its response listener
 * receives the same token and application context.
 */
package com.tallevex.tippy.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import app.api.VolleyHelper;
import fcm.FcmTokenErrorListener;
import fcm.FcmTokenRequest;
import fcm.FcmTokenResponseListener;

import com.tallevex.tippy.R;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

/**
 * Essa classe é responsavel por pegar o Token, que depois será enviado para o servidor.
 */
public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    public static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onNewToken(String tokenStr) {

        String fcmNewTokenStr = tokenStr;
        SharedPreferences.Editor editor = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).edit();
        editor.putString("FCM_TOKEN_STRING_PREFERENCES", fcmNewTokenStr);
        // The token is saved before the network call, so it stays stored even if the registration
        // request fails.
        editor.apply();
        Context contextLocal = getApplicationContext();
        String requestUrl = "https://api.service.example/app/api/v2/sessions/" + fcmNewTokenStr;
        // Sent as form fields, like the JSON body of ApiRequests.registerFcmToken.
        Map<String, String> params = new HashMap<>();
        params.put("os_type","android");
        params.put("fcm_language", contextLocal.getResources().getString(R.string.language));

        FcmTokenRequest request = new FcmTokenRequest(Request.Method.POST, requestUrl,
                params, new FcmTokenResponseListener(fcmNewTokenStr, contextLocal),
                new FcmTokenErrorListener(contextLocal));

        // Each attempt has 6000 ms. Volley retries only while its retry count stays at or below
        // the maximum, so with -1 the first failure is final.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(
                6000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(defaultRetryPolicy);
        VolleyHelper.getInstance(contextLocal).addToRequestQueue(request);
    }
}
