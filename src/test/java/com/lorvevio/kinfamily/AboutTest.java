/*
 * Checks that each of the About screen's FAQ, terms and privacy buttons starts WebViewActivity
 * with the matching address in the WEB_URL extra. It also checks that the web screen built from
 * that intent loads the same address. The button and URL arrays are paired by index, so their
 * orders must match.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lorvevio.kinfamily.ui.activity.AboutActivity;
import com.lorvevio.kinfamily.ui.activity.WebViewActivity;
import com.lorvevio.kinfamily.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A18: FAQ, terms and privacy each open their page.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void eachLinkOpensItsPage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        int[] buttons = {R.id.btn_faq, R.id.btn_terms, R.id.btn_privacy};
        String[] urls = {Constants.FAQ_URL, Constants.TS_URL, Constants.PP_URL};
        for (int i = 0; i < buttons.length; i++) {
            about.findViewById(buttons[i]).performClick();
            // Each click's intent is taken off the queue here, so the next round sees only its own
            // start.
            Intent page = shadowOf(about).getNextStartedActivity();
            AppHost.assertStarted(WebViewActivity.class, page);
            assertEquals(urls[i], page.getStringExtra(Constants.WEB_URL));
            // Builds the web screen from the captured intent, so the address it loads is checked
            // as well as the extra.
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }
}
