/*
 * Checks account deletion end to end against the stub API host. A signed-in user with a stored kin
 * member, a one-to-one conversation and a registered push token opens the account screen, confirms
 * deletion, and is sent to RegisterActivity. Afterwards the host marks the user deleted and drops
 * the push registration. On the device, the registration flag is cleared and both the Phone box
 * and the conversation list are empty.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;

import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.PulseManager;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.fcm.FCMIDService;
import com.lorvevio.kinfamily.ui.activity.AccountActivity;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.RegisterActivity;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A16: the account screen shows our number; deleting the account tells the server and the push
 * host, and wipes this device's data.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDeleteTest {

    @Test
    public void deleteAccountWipesEverything() throws Exception {
        Application app = AppHost.start();
        // The okid assigned by the API host becomes the owner's participant id in the library.
        String me = AppHost.signIn(app, "4915100000001", "DE", "Anna").getString("okid");
        AppHost.storeKin(app, 2002, "4915100000002");
        ConversationManager manager = PulseManager.initialize(new Participant(me, "4915100000001"), app)
                .getConversationManager();
        manager.createOneToOneConversation(manager.getOwnerParticipant(), new Participant("2002", "4915100000002"));
        // Until this queued start reaches FCMIDService, no token is sent to the host and the
        // registration count stays at zero.
        AppHost.deliverStarts(app, FCMIDService.class); // the push token, as the app's start registers it
        AppHost.waitFor("push registered", () -> pushRegistrations() == 1);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The title is the stored number in display form: 4915100000001 is shown as +49 1510
        // 0000001.
        assertEquals("+49 1510 0000001", account.getSupportActionBar().getTitle().toString());

        account.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion completes asynchronously, so the next started activity is taken as the sign
        // that it has finished.
        AppHost.waitFor("deleted", () -> shadowOf(account).peekNextStartedActivity() != null);
        AppHost.assertStarted(RegisterActivity.class, shadowOf(account).getNextStartedActivity());
        // Takes the first user in the host's state to be this account.
        JSONObject user = AppHost.state().getJSONArray("users").getJSONObject(0);
        assertTrue(user.getBoolean("deleted"));
        assertFalse(AppPreferences.getInstance(app).getBoolean(Constants.IS_REGISTER, false));
        assertEquals(0, app.getBoxStore().boxFor(Phone.class).query().build().find().size());
        // The manager obtained before the deletion is the one checked here.
        assertTrue(manager.getConversations().isEmpty());
        AppHost.waitFor("push unregistered", () -> pushRegistrations() == 0);
    }

    /**
     * Returns -1 when the state cannot be read or has no pushRegistrations array, so the waits
     * keep polling instead of failing on an exception.
     */
    private static int pushRegistrations() {
        try {
            return AppHost.state().getJSONArray("pushRegistrations").length();
        } catch (Exception e) {
            return -1;
        }
    }
}
