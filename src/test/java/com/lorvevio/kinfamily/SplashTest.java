/*
 * Runs the first-start screen through its terms step: the terms label must mention the policies,
 * tapping it opens the web view on the terms URL, and the next button goes to registration while
 * closing the splash.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lorvevio.kinfamily.ui.activity.RegisterActivity;
import com.lorvevio.kinfamily.ui.activity.SplashActivity;
import com.lorvevio.kinfamily.ui.activity.WebViewActivity;
import com.lorvevio.kinfamily.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A1: the first start shows the terms; the link opens them, accepting goes on to registration.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void termsShownThenAccepted() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The label is looked up by id and checked by its text, so the test follows the wording,
        // not the id.
        TextView terms = (TextView) splash.findViewById(R.id.label_b);
        assertTrue(terms.getText().toString().contains("Terms of Service and Privacy Policy"));

        terms.performClick();
        Intent web = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The web view gets the page to load through the WEB_URL extra.
        assertEquals(Constants.T_AND_C_URL, web.getStringExtra(Constants.WEB_URL));

        splash.findViewById(R.id.btn_next).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash is closed as registration starts, so it does not stay below it.
        assertTrue(splash.isFinishing());
    }
}
