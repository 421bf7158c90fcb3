/*
 * Follows the app's start from the splash screen and checks where it leads: to sign-in without a
 * saved token, and to the main screen with a token the backend issued for a known user.
 */
package com.tallevex.tippy.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tallevex.tippy.AppStart;
import com.tallevex.tippy.Host;
import com.tallevex.tippy.MyApplication;
import com.tallevex.tippy.ui.auth.AuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void start() throws Exception {
        // Runs before each test; the second test calls Host.start() again to reach the backend,
        // add a user and get a token for them.
        Host.start();
    }

    @Test
    public void withoutTokenTheSplashLeadsToSignIn() throws Exception {
        // Only the first two of the screens returned are checked: the splash and where it leads.
        List<Activity> screens = AppStart.follow(3, false);
        assertEquals(SplashActivity.class, screens.get(0).getClass());
        assertEquals(AuthActivity.class, screens.get(1).getClass());
    }

    @Test
    public void withTokenTheSplashLeadsToTheMainScreen() throws Exception {
        Host.start().addUser("parent@example.com", "secret123");
        String token = Host.start().tokenFor("parent@example.com");
        // commit() writes the token synchronously, so the splash finds it as soon as it starts.
        MyApplication.getApplicationSharedPreferences().edit().putString("JWT_TOKEN_STRING_PREFERENCES", token).commit();
        List<Activity> screens = AppStart.follow(3, false);
        assertEquals(MainActivity.class, screens.get(1).getClass());
    }
}
