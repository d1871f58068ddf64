/*
 * Drives the verification screen through two ways of finishing registration that skip typing the
 * code by hand. In the first, a registration's code arrives in an SMS broadcast, and the screen
 * must move on to the profile by itself. In the second, a fresh registration's screen is left
 * until its timer label offers a new code, the label is tapped, and the code typed after the
 * resend must still be accepted. The helper deliverPdu builds the raw GSM message bytes that the
 * broadcast carries.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.TextView;

import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.ProfileActivity;
import com.lorvevio.kinfamily.ui.activity.VerificationActivity;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;

import me.philio.pinentry.PinEntryView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A5's other ways: the SMS with the code validates by itself, and after the timer the code can be
 * requested again.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsVerificationTest {

    @Test
    public void smsValidatesAndResentCodeValidates() throws Exception {
        Application app = AppHost.start();
        // The returned string is the code the server issued for this number; it is what the SMS
        // text and the later checks rely on.
        String vcode = AppHost.register("12015550123", "US");
        AppPreferences.getInstance(app).putString(Constants.ME_NUMBER, "12015550123");
        // The extra is the stored number without its leading "1".
        Intent extras = new Intent().putExtra(Constants.MNO, "2015550123");
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, extras)
                .setup().get();
        // The permission request is taken off the started-activity queue here, so the peek below
        // only sees what the validation starts.
        shadowOf(verification).getNextStartedActivity(); // its request for the SMS permission

        // The extras follow the platform's SMS-received layout, one PDU per message plus its
        // format, which is what a receiver decodes the text from.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {deliverPdu("15550000", "Your Kin code is " + vcode)})
                .putExtra("format", "3gpp"));
        AppHost.waitFor("validation", () -> shadowOf(verification).peekNextStartedActivity() != null);
        AppHost.assertStarted(ProfileActivity.class, shadowOf(verification).getNextStartedActivity());
        assertTrue(AppPreferences.getInstance(app).getBoolean(Constants.IS_REGISTER, false));

        // a new registration: after the timer the pending code is sent again, and it still validates
        String pending = AppHost.register("12015550123", "US");
        VerificationActivity again = Robolectric.buildActivity(VerificationActivity.class,
                new Intent().putExtra(Constants.MNO, "2015550123")).setup().get();
        shadowOf(again).getNextStartedActivity();
        // This advances the main looper's clock so that tasks posted with delays within that span
        // run; the label check below relies on that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(302));
        TextView timer = (TextView) again.findViewById(R.id.label_timer);
        assertEquals("Request Verification Code", timer.getText().toString());
        // Tapping the label asks for the pending code again; the label's text then switches to the
        // resend prompt checked below.
        timer.performClick();
        AppHost.waitFor("code resent", () -> timer.getText().toString().startsWith("Didn't get SMS?"));
        ((PinEntryView) again.findViewById(R.id.pin_entry_border)).setText(pending);
        // Submitting the typed pin starts the same validation whose result the profile start
        // shows.
        again.findViewById(R.id.btn_next).performClick();
        AppHost.waitFor("validation after resend", () -> shadowOf(again).peekNextStartedActivity() != null);
        AppHost.assertStarted(ProfileActivity.class, shadowOf(again).getNextStartedActivity());
    }

    /**
     * A GSM SMS-DELIVER PDU: 7-bit text from an international number.
     */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes, so "15550000" gives 8; written as one byte,
        // only its low 8 bits are kept.
        pdu.write(from.length());
        pdu.write(0x91); // international
        // Digits are packed two per byte, with the first in the low nibble: "15550000" gives 0x51
        // 0x55 0x00 0x00, and an odd count pads the last high nibble with 0xF, as "123" gives 0x21
        // 0xF3.
        for (int i = 0; i < from.length(); i += 2) {
            int low = from.charAt(i) - '0';
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // GSM 7-bit
        pdu.write(new byte[] {0x62, 0x21, 0x21, 0x71, 0x00, 0x00, 0x00}, 0, 7); // time stamp
        // The user data length counts characters (septets), not the packed bytes that follow.
        pdu.write(text.length());
        int bits = 0;
        int buffer = 0;
        for (char c : text.toCharArray()) {
            // Each character's low 7 bits are shifted in at the current bit offset and whole bytes
            // are emitted from the bottom: "hi" gives 0xE8, and the leftover 6 bits go out as 0x34
            // after the loop.
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xFF);
                buffer >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(buffer & 0xFF);
        }
        return pdu.toByteArray();
    }
}
