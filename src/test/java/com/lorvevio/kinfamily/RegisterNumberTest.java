/*
 * Checks the number screen's validation alerts and the registration that follows a valid,
 * confirmed number. Each bad input is typed and submitted, must show an alert with the expected
 * message, and is then dismissed. A valid number is confirmed in the dialog, and the test waits
 * for the verification screen. It then reads the last user in the server state to check the stored
 * number and its four-digit code, which must not travel in the intent.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.RegisterActivity;
import com.lorvevio.kinfamily.ui.activity.VerificationActivity;
import com.lorvevio.kinfamily.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A4: bad numbers get their alerts; a valid one, confirmed, is registered and goes to
 * verification with its code.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterNumberTest {

    @Test
    public void numberChecksThenRegistration() throws Exception {
        Application app = AppHost.start();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText number = (EditText) register.findViewById(R.id.txt_number);

        // Each message ends with the default country: three digits are too short, sixteen are too
        // long, and a number with a plus prefix is refused as not valid for that country.
        assertAlert(register, number, "123", Constants.ALERT_MESSAGE_TOO_SHORT + "United States");
        assertAlert(register, number, "1234567890123456", Constants.ALERT_MESSAGE_TOO_LONG + "United States");
        assertAlert(register, number, "+4791234567", Constants.ALERT_MESSAGE_VALID_NUMBER_FOR_COUNTRY + "United States");

        number.setText("2015550123");
        register.findViewById(R.id.btn_next).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("verification", () -> shadowOf(register).peekNextStartedActivity() != null);
        Intent verification = shadowOf(register).getNextStartedActivity();
        AppHost.assertStarted(VerificationActivity.class, verification);
        JSONArray users = AppHost.state().getJSONArray("users");
        // The last user is taken because registration appends to the list of users.
        JSONObject user = users.getJSONObject(users.length() - 1);
        // The ten typed digits are stored with a leading 1 added.
        assertEquals("12015550123", user.getString("number"));
        // the code went to the number by SMS; the app is not handed it
        assertTrue(user.getString("vcode").matches("\\d{4}"));
        assertFalse(verification.hasExtra(Constants.VCODE));
    }

    /**
     * Types the number, submits it, and asserts that the latest dialog is showing with the given
     * message; dismissing the dialog keeps it from being read by the next check.
     */
    private static void assertAlert(RegisterActivity register, EditText number, String typed, String message) {
        number.setText(typed);
        register.findViewById(R.id.btn_next).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(message, ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();
    }
}
