/*
 * Checks that starting the app as an already signed-in user goes straight to the main screen. It
 * also checks that the login replaces the token, that the replacement is kept the same in
 * preferences and on Me, and that a push topic is subscribed for the user's number.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.MainActivity;
import com.lorvevio.kinfamily.ui.activity.SplashActivity;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A2: a registered user's start logs in again, subscribes to pushes and opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashRegisteredTest {

    @Test
    public void loginRefreshesTokenAndOpensMain() throws Exception {
        Application app = AppHost.start();
        // The token from sign-in is kept so the test can prove the login swapped it.
        String oldToken = AppHost.signIn(app, "4915112345678", "DE", "Anna").getString("token");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The main screen is asserted right after setup, before the login has finished.
        AppHost.assertStarted(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        // The login is finished once a topic named after the user's number is subscribed.
        AppHost.waitFor("login", () -> FirebaseMessaging.getInstance().getTopics().contains("4915112345678"));
        String token = AppPreferences.getInstance(app).getString(Constants.ME_TOKEN, "");
        assertEquals(token, Me.getInstance(app).getToken());
        org.junit.Assert.assertNotEquals(oldToken, token);
    }
}
