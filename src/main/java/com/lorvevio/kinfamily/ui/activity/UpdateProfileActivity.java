/*
 * Lets the user edit their own display name and profile photo, keeping the shared Me object and
 * AppPreferences in step with the server. Leaving by the toolbar's up arrow sends a changed name
 * to the profile API, split into first and last name. Only a success reply that carries an id
 * writes the names and contact id locally. Tapping the photo opens a dialog whose choices pass a
 * permission check and then start the gallery or camera activity; the result returns through
 * onActivityResult, is decoded, scaled, shown at once and uploaded, and a failed upload puts back
 * the photo Me holds. The fields userChoosenTask, scaledBitmap and mCurrentPhotoPath carry state
 * between these asynchronous callbacks.
 */
package com.lorvevio.kinfamily.ui.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.api.ApiConstants;
import com.lorvevio.kinfamily.api.ResponseListener;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;
import com.lorvevio.kinfamily.utils.ImageUtiles;
import com.lorvevio.kinfamily.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileActivity extends ParentActivity {

    EditText txt_name;
    CircleImageView btn_image;
    /**
     * Holds the exact text "Take Photo" or "Choose from Library", which onRequestPermissionsResult
     * compares to resume the pending action after a grant; a delete sets it back to empty.
     */
    String userChoosenTask = "";
    /**
     * The photo now shown; null hides the delete button in the picker dialog. A failed upload
     * resets it from Me.
     */
    Bitmap scaledBitmap = null;
    /**
     * Set by createImageFile before the camera starts and read by setPic after it returns, so it
     * must keep its value between the two calls.
     */
    String mCurrentPhotoPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);

        setUI();
    }

    /**
     * txt_name is looked up after the navigation listener is created but before it can be clicked,
     * so the listener always finds it set.
     */
    private void setUI() {

        Toolbar toolbarTop = (Toolbar) findViewById(R.id.toolbar);
        if (toolbarTop != null) {
            setSupportActionBar(toolbarTop);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Edit Profile");

            toolbarTop.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A name of only spaces is refused with a toast and the screen stays open.
                    if (txt_name.getText().toString().trim().length() > 0) {

                        // The API is only called when the name differs, capitalisation included.
                        if (!txt_name.getText().toString().equals(Me.getInstance(UpdateProfileActivity.this).myName())) {
                            // The untrimmed text is compared, so "Ann " against "Ann" also counts
                            // as a change and is sent; callApi trims it before splitting.
                            callApi(txt_name.getText().toString());
                        }

                        hodeKeyboard();
                        // The request runs asynchronously, so the screen closes before the reply
                        // arrives; the callbacks still use this activity as their context.
                        onBackPressed();
                    } else {
                        Utils.showToast(UpdateProfileActivity.this, "Please enter name");
                    }
                }
            });

        }

        txt_name = (EditText) findViewById(R.id.txt_name);
        btn_image = (CircleImageView) findViewById(R.id.img);
        btn_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Image_Picker_Dialog();
            }
        });
        showDefaultData();


    }

    /**
     * Seeds the screen from Me; copying its bitmap into scaledBitmap makes the delete option
     * appear in the picker.
     */
    private void showDefaultData() {
        txt_name.setText(Me.getInstance(this).myName());
        if (Me.getInstance(this).getBitmapImage() != null) {
            scaledBitmap = Me.getInstance(this).getBitmapImage();
            btn_image.setImageBitmap(scaledBitmap);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    //Sends the edited first and last name to the server
    private void callApi(final String name) {
        try {
            // The first word is the first name and the rest the last name: "Ann Marie Berg" sends
            // first "Ann" and last "Marie Berg", and "Ann  Berg" sends last "Berg".
            final String[] mArray = name.trim().split("\\s+", 2);
            String firstname = "";
            String lastname = "";
            if (mArray == null || mArray.length == 0) {

            } else {
                if (mArray.length >= 2) {
                    firstname = mArray[0];
                    lastname = mArray[1];
                } else if (mArray.length == 1) {
                    firstname = mArray[0];

                }

            }

            if (mArray.length > 0) {
                // Both keys are sent; a one-word name sends an empty last name and, on success,
                // stores that empty last name locally.
                JSONObject input = new JSONObject();
                input.put(Constants.FIRST_NAME, firstname);
                input.put(Constants.LAST_NAME, lastname);
                final String finalFirstname = firstname;
                final String finalLastname = lastname;
                ServiceRequest.getInstance(UpdateProfileActivity.this).callApi(ApiConstants.API_URL_SET_PROFILE, input, new ResponseListener() {
                    @Override
                    public void requestSuccess(JSONObject response) {
                        try {

                            // Local data changes only when the status matches API_SUCCESS,
                            // ignoring case, and the result carries an id; that id becomes the
                            // contact id in both AppPreferences and Me.
                            if (response.getString(ApiConstants.API_STATUS).equalsIgnoreCase(ApiConstants.API_SUCCESS) && response.getJSONObject(ApiConstants.API_RESULT).has(Constants.OK_ID)) {
                                AppPreferences.getInstance(UpdateProfileActivity.this).putString(Constants.ME_CONTACT_ID, response.getJSONObject(ApiConstants.API_RESULT).getString(Constants.OK_ID));

                                //Set Value in me object
                                Me.getInstance(UpdateProfileActivity.this).setContactId(response.getJSONObject(ApiConstants.API_RESULT).getString(Constants.OK_ID));
                                AppPreferences.getInstance(UpdateProfileActivity.this).putString(Constants.ME_FIRST_NAME, finalFirstname);
                                Me.getInstance(UpdateProfileActivity.this).setFirstName(finalFirstname);
                                AppPreferences.getInstance(UpdateProfileActivity.this).putString(Constants.ME_LAST_NAME, finalLastname);
                                Me.getInstance(UpdateProfileActivity.this).setLastName(finalLastname);
                                // Analytics receives the whole untrimmed name as typed, not the
                                // split parts.
                                AnalyticsHelper.registerUser(Me.getInstance(UpdateProfileActivity.this).getContactId(), Me.getInstance(UpdateProfileActivity.this).getNumber(), name);
                            }

                            // Runs for every parsed reply, success or not, unless a JSONException
                            // was thrown earlier in the block.
                            Me.getInstance(UpdateProfileActivity.this).setMetaData(UpdateProfileActivity.this, response);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void requestFail(VolleyError error) {
                        // A failure only dismisses the progress dialog; nothing local was changed,
                        // so the old name stays stored.
                        Utils.dismissProgressDialog();

                    }
                });
            } else {
                Utils.showToast(UpdateProfileActivity.this, "Please enter Name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the four-button photo dialog; each choice dismisses it, and camera and gallery pass
     * through CheckPermission first.
     */
    private void Image_Picker_Dialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_view);
        Button dialogButton_ChooseExistingPhoto = (Button) dialog.findViewById(R.id.dialog_choose_existing_photo);
        Button dialogButton_TakePhoto = (Button) dialog.findViewById(R.id.dialog_take_photo);
        Button dialogButton_DeletePhoto = (Button) dialog.findViewById(R.id.dialog_delete_photo);
        Button dialogButton_CancelPhoto = (Button) dialog.findViewById(R.id.dialog_cancel_photo);
        if (scaledBitmap == null) {
            dialogButton_DeletePhoto.setVisibility(View.GONE);
        } else {
            dialogButton_DeletePhoto.setVisibility(View.VISIBLE);
        }

        // Delete Image
        dialogButton_DeletePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removal shows the default icon at once, then uploads an empty string as the
                // image; if that upload fails, requestFail restores the photo Me still holds.
                userChoosenTask = "";
                scaledBitmap = null;
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.user_icon);
                btn_image.setImageBitmap(bm);
                dialog.dismiss();
                profilePicUploadApi("");


            }
        });

        // Gallery
        dialogButton_ChooseExistingPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Gallery asks for read-storage permission under request code 600. If it is not
                // yet granted, CheckPermission returns false and the picker opens later from
                // onRequestPermissionsResult.
                boolean result = CheckPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, 600);
                // Set before any permission result can arrive, since that callback reads it to
                // decide what to start.
                userChoosenTask = "Choose from Library";
                if (result)
                    galleryIntent();
                dialog.dismiss();


            }
        });

        // Camera
        dialogButton_TakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Camera uses request code 700; exceptions here are only logged and the dialog
                    // is still dismissed.
                    boolean result = CheckPermission(android.Manifest.permission.CAMERA, 700);
                    userChoosenTask = "Take Photo";
                    if (result)
                        cameraIntent();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("test", "Error on OpenCamera method - " + e.toString());
                }
                dialog.dismiss();

            }
        });

        // Cancel
        dialogButton_CancelPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();


            }
        });


        dialog.show();
    }

    /**
     * Starts the camera only if some app can handle image capture. The photo is written to a new
     * file through a FileProvider content URI whose authority must match the provider declared for
     * the app, and the result arrives as request code 100.
     */
    private void cameraIntent() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                // Create the File where the photo should go
                File photoFile = createImageFile();

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.lorvevio.kinfamily.provider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, 100);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The result arrives as request code 200 with the picked content URI in the returned Intent's
     * data.
     */
    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 200);
    }

    /**
     * createTempFile inserts a generated part between prefix and suffix, so two photos taken in
     * the same second still get separate files in the app-specific external Pictures directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so setPic() can decode the captured photo
        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second uses them to pick
     * a sample size so the full-size photo is never held in memory.
     */
    private void setPic() {
        // Read the bounds of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        // Decode the image file, reduced to about the 400 px it is scaled to, into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        // The longer side divided by 400, at least 1: a 4000x3000 photo gives 10, while a 300x200
        // one gives 0 and so 1, leaving small images undecimated.
        bmOptions.inSampleSize = Math.max(1, Math.max(bmOptions.outWidth, bmOptions.outHeight) / 400);
        bmOptions.inPurgeable = true;

        // The decode returns null if the camera wrote nothing, and Image_Selecting_Task
        // ignores null.
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        Image_Selecting_Task(bitmap);
    }

    /**
     * Gallery results are used only when OK; camera results reach onCaptureImageResult whatever
     * the result code, and the decode of the file then decides whether anything is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 200) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == 100) {
                onCaptureImageResult(data);
            }
        } else if (requestCode == 100) {
            onCaptureImageResult(data);
        }
    }

    /**
     * Any exception from decoding is printed and the current photo stays on screen.
     */
    private void onCaptureImageResult(Intent data) {
        try {
            setPic();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the full image from the content resolver, then passes it to ImageUtiles.scaleDown with
     * 400; an IOException yields null, which Image_Selecting_Task ignores.
     */
    public Bitmap scaleDownBitmap(Context ctx, Uri photoUri) throws FileNotFoundException, IOException {
        Bitmap decodeBitmap = null;
        try {
            decodeBitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), photoUri);
            decodeBitmap = ImageUtiles.scaleDown(decodeBitmap, 400, false);
        } catch (IOException e) {
            e.printStackTrace();
            decodeBitmap = null;
        }
        return decodeBitmap;

    }

    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {
        // Null data means no URI came back, and nothing changes.
        if (data != null) {
            try {
                Image_Selecting_Task(scaleDownBitmap(UpdateProfileActivity.this, data.getData()));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shared last step for camera and gallery: a non-null bitmap is passed through scaleDown with
     * 400 again, shown at once and uploaded as the string ImageUtiles.convert returns.
     */
    public void Image_Selecting_Task(Bitmap image) {
        if (image != null) {
            scaledBitmap = ImageUtiles.scaleDown(image, 400, false);
            btn_image.setImageBitmap(scaledBitmap);

            // The upload starts immediately; the stored image is set once the server has it.
            profilePicUploadApi(ImageUtiles.convert(scaledBitmap));
        }
    }

    //upload Api of Profile Pic

    private void profilePicUploadApi(final String image) {
        // The image string is captured by the callback so that the same value is stored in Me only
        // after a success reply.
        JSONObject input = new JSONObject();
        try {
            // The stored image changes only once the server has the new one.
            input.put(Constants.IMAGE, image);
            ServiceRequest.getInstance(this).callApi(ApiConstants.API_URL_SET_PHOTO, input, new ResponseListener() {
                @Override
                public void requestSuccess(JSONObject response) {
                    try {
                        if (response.getString(ApiConstants.API_STATUS).equalsIgnoreCase(ApiConstants.API_SUCCESS)) {
                            Me.getInstance(UpdateProfileActivity.this).setImage(image);
                            if (response.getJSONObject(ApiConstants.API_RESULT).has(Constants.TOKEN)) {

                            }
                            // The return skips the fallback below; a non-success status or a JSON
                            // error falls through to requestFail(null), so a bad reply is handled
                            // like a network failure.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    requestFail(null);
                }

                @Override
                public void requestFail(VolleyError error) {
                    // The screen shows the stored photo again, which the server still has.
                    scaledBitmap = Me.getInstance(UpdateProfileActivity.this).getBitmapImage();
                    if (scaledBitmap != null) {
                        btn_image.setImageBitmap(scaledBitmap);
                    } else {
                        // With no stored photo, the default icon is shown instead.
                        btn_image.setImageResource(R.drawable.user_icon);
                    }
                    Utils.showToast(UpdateProfileActivity.this, "Photo not saved, please try again");
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    //permission
    public boolean CheckPermission(final String permisssion, final int resultcode) {
        // Below Android 6.0 permissions are granted at install, so true is returned at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permisssion)
                    != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale should be shown, the request waits until the
                // user confirms the dialog; cancelling it requests nothing.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permisssion)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(UpdateProfileActivity.this, new String[]{permisssion}, resultcode);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();

                } else {

                    ActivityCompat.requestPermissions(this, new String[]{permisssion}, resultcode);
                }
                // false means the action is not started now; it resumes from
                // onRequestPermissionsResult if granted.
                return false;
            } else {
                return true;
            }

        } else {
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] permissions, int[] pGrantResults) {
        super.onRequestPermissionsResult(pRequestCode, permissions, pGrantResults);

        // Both codes dispatch on userChoosenTask rather than the code, so the action started is
        // the one last chosen in the dialog. A denial, or an empty result array, does nothing.
        switch (pRequestCode) {
            case 600: {
                if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission Granted!
                    if (userChoosenTask.equals("Take Photo"))
                        cameraIntent();
                    else if (userChoosenTask.equals("Choose from Library"))
                        galleryIntent();
                }
                break;
            }
            case 700: {
                if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission Granted!
                    if (userChoosenTask.equals("Take Photo"))
                        cameraIntent();
                    else if (userChoosenTask.equals("Choose from Library"))
                        galleryIntent();
                }
                break;
            }

        }
    }
}
