package com.tallevex.tippy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.orm.SugarContext;
import com.orm.SugarRecord;
import com.tallevex.tippy.model.DataManager;
import com.tallevex.tippy.model.Tippy_Dao;
import com.tallevex.tippy.model.User;
import com.tallevex.tippy.ui.auth.AuthActivity;

import fota.FotaManager;

/**
 * The application: opens the Sugar database and holds the app-wide preferences ("USER_PREFERENCES",
 * where the sign-in listeners store the JWT).
 */
public class MyApplication extends Application {

    public static int logLevel;

    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SugarContext.init(this);
        FotaManager.instance = new FotaManager(this);
    }

    public static SharedPreferences getApplicationSharedPreferences() {
        return instance.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * Forgets the stored JWT, user and devices (with the time of their last download), then leaves for the sign-in
     * screen as the splash does for "NOT_SET".
     */
    public static void logout(Activity activity) {
        getApplicationSharedPreferences().edit().remove("JWT_TOKEN_STRING_PREFERENCES").remove("SP_LAST_DATA_DOWNLOAD_EPOCH").apply();
        DataManager.getinstance().setJWT_Token(null);
        DataManager.getinstance().setCurrentUser(null);
        SugarRecord.deleteAll(User.class);
        Tippy_Dao.removeAllTippy();

        Intent intent = new Intent(activity, AuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
