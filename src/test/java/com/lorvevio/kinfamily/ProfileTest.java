/*
 * Walks the profile screen after verification. An empty name is refused with a toast, a photo is
 * picked through the chooser dialog and the gallery result, and a full name is submitted. The test
 * waits for the main screen to start, then reads the first user in the server state to confirm
 * that the name was split and an image was stored. It also checks that local preferences keep the
 * same contact id and last name.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.MainActivity;
import com.lorvevio.kinfamily.ui.activity.ProfileActivity;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A6: a name is required; a picked photo is uploaded; the profile is set and the main screen
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void createProfileWithPhoto() throws Exception {
        Application app = AppHost.start();
        AppHost.verify(app, "4915112345678", "DE");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        // Submitting before a name is typed must show the toast.
        profile.findViewById(R.id.btn_next).performClick();
        assertEquals("Please enter name", ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.img).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.dialog_choose_existing_photo).performClick();
        // The gallery request is captured so that a result can be returned to it directly.
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        // A 40 by 30 pixel PNG is written to the cache dir and returned as a file URI, in the form
        // a gallery pick returns it.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ((EditText) profile.findViewById(R.id.txt_name)).setText("Anna Berg");
        profile.findViewById(R.id.btn_next).performClick();
        // Upload and profile update finish in the background, so the wait lasts until the next
        // activity is queued.
        AppHost.waitFor("profile", () -> shadowOf(profile).peekNextStartedActivity() != null);
        AppHost.assertStarted(MainActivity.class, shadowOf(profile).getNextStartedActivity());
        JSONObject user = AppHost.state().getJSONArray("users").getJSONObject(0);
        // The two-word name is split at the space into first name and last name.
        assertEquals("Anna", user.getString("firstname"));
        assertEquals("Berg", user.getString("lastname"));
        // A positive image id shows that the photo was uploaded and linked to the user.
        assertTrue(user.getInt("image") > 0);
        AppPreferences preferences = AppPreferences.getInstance(app);
        assertEquals(String.valueOf(user.getInt("contactId")), preferences.getString(Constants.ME_CONTACT_ID, ""));
        assertEquals("Berg", preferences.getString(Constants.ME_LAST_NAME, ""));
    }
}
