/*
 * Runs the profile editor with a picked photo and a changed name and checks both reach the server.
 * The current name is shown first. Tapping the picture opens a chooser dialog; its existing-photo
 * option starts a gallery request, which is answered with a small PNG written to the cache. The
 * name is then edited, and leaving via the toolbar closes the screen and saves.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.UpdateProfileActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A15: a new photo and a changed name reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateProfileTest {

    @Test
    public void photoAndNameAreSaved() throws Exception {
        Application app = AppHost.start();
        AppHost.signIn(app, "4915100000001", "DE", "Anna");
        // The chosen photo is read from storage, so this permission is granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        UpdateProfileActivity update = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        EditText name = (EditText) update.findViewById(R.id.txt_name);
        // trim allows for trailing space in the shown name.
        assertEquals("Anna", name.getText().toString().trim());

        update.findViewById(R.id.img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_existing_photo).performClick();
        // The gallery request is captured so its intent can be answered with the matching result
        // below.
        Intent gallery = shadowOf(update).getNextStartedActivityForResult().intent;
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 PNG is enough to give the editor a real image to decode and upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(update).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // every word after the first is the last name
        name.setText("Anna Maria Lind");
        // Leaving through the toolbar's up button is what saves; the editor is already finishing
        // right after.
        AppHost.tapUp((Toolbar) update.findViewById(R.id.toolbar));
        assertTrue(update.isFinishing());
        AppHost.waitFor("saved", () -> {
            try {
                JSONObject user = AppHost.state().getJSONArray("users").getJSONObject(0);
                // The user counts as saved only when the last name is "Maria Lind" and the image
                // id is positive.
                return "Maria Lind".equals(user.optString("lastname")) && user.getInt("image") > 0;
            } catch (Exception e) {
                // Missing fields throw until the save lands, and returning false lets the wait try
                // again.
                return false;
            }
        });
    }
}
