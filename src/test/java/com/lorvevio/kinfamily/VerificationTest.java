/*
 * Runs the verification screen against a registration's code. The empty pin entry must show its
 * boxes in the selected colour. A pin that differs from the issued code must raise the
 * failed-verification alert. The right code must then open the profile and store the user's
 * registered flag, password and token as the server holds them.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.ProfileActivity;
import com.lorvevio.kinfamily.ui.activity.VerificationActivity;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;

import me.philio.pinentry.PinEntryView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A5: the code entry shows its boxes; a wrong pin is refused; the right one is validated and
 * leads to the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    @Test
    public void wrongPinAlertsRightPinValidates() throws Exception {
        Application app = AppHost.start();
        // The returned string is the code issued for the number; both pins below are chosen from
        // it.
        String vcode = AppHost.register("12015550123", "US");
        AppPreferences.getInstance(app).putString(Constants.ME_NUMBER, "12015550123");
        // The MNO extra is the stored number without its leading "1".
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class,
                new Intent().putExtra(Constants.MNO, "2015550123"))
                .setup().get();
        // The permission request is taken off the queue, so the later peek only sees what
        // validation starts.
        shadowOf(verification).getNextStartedActivity(); // its request for the SMS permission
        PinEntryView pin = (PinEntryView) verification.findViewById(R.id.pin_entry_border);
        // the empty entry shows the code's boxes
        assertEquals(app.getColor(R.color.index_selected_bg),
                ((ColorDrawable) pin.getChildAt(0).getBackground()).getColor());

        // A wrong pin is chosen so it can never match the code: "2222" when the code is "1111",
        // otherwise "1111".
        pin.setText(vcode.equals("1111") ? "2222" : "1111");
        verification.findViewById(R.id.btn_next).performClick();
        // the server checks the entry and refuses it
        AppHost.waitFor("refusal", () -> {
            // The refusal is looked for in the latest dialog's standard message view.
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return Constants.ALERT_TITLE_VERIFICATION_FAILED.equals(message.getText().toString());
        });

        // The right code is typed into the same screen after the refusal, so a failed attempt must
        // not block a later one.
        pin.setText(vcode);
        verification.findViewById(R.id.btn_next).performClick();
        AppHost.waitFor("validation", () -> shadowOf(verification).peekNextStartedActivity() != null);
        AppHost.assertStarted(ProfileActivity.class, shadowOf(verification).getNextStartedActivity());
        AppPreferences preferences = AppPreferences.getInstance(app);
        assertTrue(preferences.getBoolean(Constants.IS_REGISTER, false));
        JSONObject user = AppHost.state().getJSONArray("users").getJSONObject(0);
        // The stored password must equal the one the server keeps for its first user.
        assertEquals(user.getString("password"), preferences.getString(Constants.ME_PASSWORD, ""));
        // The stored token must equal the first token the server issued to that user.
        assertEquals(user.getJSONArray("tokens").getString(0), preferences.getString(Constants.ME_TOKEN, ""));
    }
}
