/*
 * Profile-creation screen: the user enters a name and may set a photo, and tapping Next sends the
 * name to the set-profile API. A successful reply stores the returned contact id and names in
 * AppPreferences and Me, marks the user as registered and replaces this screen with MainActivity.
 * On creation it runs the inherited contacts check, and its queryContacts override turns a
 * contacts grant into the location request; the first time, it also schedules three reminder
 * notifications. The photo flow runs from the picker dialog through a storage or camera permission
 * check to the gallery or camera, then onActivityResult, which scales and uploads the image.
 * userChoosenTask, mCurrentPhotoPath and scaledBitmap carry state between these steps.
 */
package com.lorvevio.kinfamily.ui.activity;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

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
import android.support.annotation.NonNull;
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
import android.widget.TextView;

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

public class ProfileActivity extends ParentActivity {
    TextView lbl_title, label_a;
    Button btn_next, btn_fb;
    CircleImageView btn_image;
    EditText txt_name;
    /**
     * Records which picker option was tapped. If the permission was not yet held,
     * onRequestPermissionsResult reads this to open the right source once it is granted. Reset to
     * empty by Delete.
     */
    String userChoosenTask = "";
    /**
     * The photo currently shown on this screen, or null. Null hides Delete in the picker. A failed
     * upload resets it to the photo Me holds.
     */
    Bitmap scaledBitmap = null;
    /**
     * Set by createImageFile before the camera starts, and read by setPic when the camera returns.
     */
    String mCurrentPhotoPath = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setUI, because setUI looks up its views.
        setContentView(R.layout.activity_profile);
        setUI();

    }
    private void setUI() {
        Intent i = getIntent();
        Toolbar toolbarTop = (Toolbar) findViewById(R.id.toolbar);
        lbl_title = (TextView) toolbarTop.findViewById(R.id.toolbar_title);
        btn_next = (Button) toolbarTop.findViewById(R.id.btn_next);
        btn_fb = (Button) findViewById(R.id.btn_fb);
        btn_fb.setVisibility(View.GONE);
        txt_name = (EditText) findViewById(R.id.txt_name);
        label_a = (TextView) findViewById(R.id.label_a);
        btn_image = (CircleImageView) findViewById(R.id.img);
        btn_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Image_Picker_Dialog();
            }
        });
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Names that are blank or only spaces are refused here. The raw text is passed on,
                // and callApi trims it.
                if (txt_name.getText().toString().trim().length() > 0) {

                    callApi(txt_name.getText().toString());

                } else {
                    Utils.showToast(ProfileActivity.this, "Please enter name");
                }
            }
        });
        btn_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showToast(ProfileActivity.this, "Yet not implemented");
            }
        });
        showDefaultData();
    }

    private void showDefaultData() {
        lbl_title.setText("Create Profile");
        label_a.setText("Create Profile");
        // Runs the contacts check from ParentActivity. With this class's queryContacts override, a
        // grant leads on to the location request rather than starting SyncService.
        checkPermission();
        btn_next.setVisibility(View.VISIBLE);
        // The flag defaults to true and is cleared right after scheduling, so the three reminders
        // are set only while it is still unset.
        Boolean isPrompShow = AppPreferences.getInstance(this).getBoolean("isPrompShow", true);
        if (isPrompShow) {
            String mess = getResources().getString(R.string.promp_message);

            // Delays in milliseconds: 48 h = 172,800,000; 14 days = 1,209,600,000; 28 days =
            // 2,419,200,000, which is past an int's range, so it is computed as a long.
            Utils.scheduleNotification(this, mess, 48 * 60 * 60 * 1000);
            Utils.scheduleNotification(this, mess, 14 * 24 * 60 * 60 * 1000);
            Utils.scheduleNotification(this, mess, 28L * 24 * 60 * 60 * 1000);
            AppPreferences.getInstance(this).putBoolean("isPrompShow", false);
        }

    }
    @Override
    public void queryContacts(){

        getLocationPermissions();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    private void callApi(String name) {

        // Everything sits in one try: a JSONException while building the request lands in the
        // outer catch and nothing is sent.
        try {

            // The first word is the first name and the rest the last name: "Ann Marie Lee" gives
            // first "Ann", last "Marie Lee"; "Ann  Lee" gives last "Lee".
            String[] mArray = name.trim().split("\\s+", 2);
            String firstname = "";
            String lastname = "";
            if (mArray != null || mArray.length != 0) {
                if (mArray.length >= 2) {
                    firstname = mArray[0];
                    lastname = mArray[1];
                } else if (mArray.length == 1) {
                    firstname = mArray[0];
                }
            }
            if (mArray.length > 0) {
                AnalyticsHelper.logEvent("Register Profile Set");
                Utils.showProgressDialog(ProfileActivity.this, "Updating", "", false);
                JSONObject input = new JSONObject();
                input.put(Constants.FIRST_NAME, firstname);
                input.put(Constants.LAST_NAME, lastname);

                // Copies are needed because firstname and lastname are reassigned above and so
                // cannot be captured by the anonymous listener.
                String finalFirstname = firstname;
                String finalLastname = lastname;
                ServiceRequest.getInstance(ProfileActivity.this).callApi(ApiConstants.API_URL_SET_PROFILE, input, new ResponseListener() {
                    @Override
                    public void requestSuccess(JSONObject response) {
                        try {
                            // Success needs both a success status and an id in the result. Any
                            // other reply takes the else branch.
                            if (response.getString(ApiConstants.API_STATUS).equalsIgnoreCase(ApiConstants.API_SUCCESS)
                                    && response.getJSONObject(ApiConstants.API_RESULT).has(Constants.OK_ID)) {
                                AppPreferences.getInstance(ProfileActivity.this).putString(Constants.ME_CONTACT_ID, response.getJSONObject(ApiConstants.API_RESULT).getString(Constants.OK_ID));
                                Me.getInstance(ProfileActivity.this).setContactId(response.getJSONObject(ApiConstants.API_RESULT).getString(Constants.OK_ID));
                                AppPreferences.getInstance(ProfileActivity.this).putString(Constants.ME_FIRST_NAME, finalFirstname);
                                Me.getInstance(ProfileActivity.this).setFirstName(finalFirstname);
                                AppPreferences.getInstance(ProfileActivity.this).putString(Constants.ME_LAST_NAME, finalLastname);
                                Me.getInstance(ProfileActivity.this).setLastName(finalLastname);

                                AnalyticsHelper.registerUser(Me.getInstance(ProfileActivity.this).getContactId(),Me.getInstance(ProfileActivity.this).getNumber(),name);
                            } else {
                                // Without a stored contact id the user stays here and can retry.
                                Utils.dismissProgressDialog();
                                Utils.showToast(ProfileActivity.this, "Something went wrong, please try again");
                                return;
                            }
                            // The order matters: the metadata and the IS_REGISTER flag are saved
                            // before MainActivity starts. finish then removes this screen, so Back
                            // does not return to it.
                            Utils.dismissProgressDialog();
                            Me.getInstance(ProfileActivity.this).setMetaData(ProfileActivity.this, response);
                            AppPreferences.getInstance(ProfileActivity.this).putBoolean(Constants.IS_REGISTER, true);
                            Intent mainIntent = new Intent(ProfileActivity.this, MainActivity.class);
                            startActivity(mainIntent);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void requestFail(VolleyError error) {
                        Utils.dismissProgressDialog();
                    }
                });
            } else {
                Utils.showToast(ProfileActivity.this, "Please enter Name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds a dialog with four buttons (choose, take, delete, cancel), and each of them dismisses
     * it.
     */
    private void Image_Picker_Dialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_view);
        Button dialogButton_ChooseExistingPhoto = (Button) dialog.findViewById(R.id.dialog_choose_existing_photo);
        Button dialogButton_TakePhoto = (Button) dialog.findViewById(R.id.dialog_take_photo);
        Button dialogButton_DeletePhoto = (Button) dialog.findViewById(R.id.dialog_delete_photo);
        Button dialogButton_CancelPhoto = (Button) dialog.findViewById(R.id.dialog_cancel_photo);
        if (scaledBitmap == null){
            dialogButton_DeletePhoto.setVisibility(View.GONE);
        }

        else{
            dialogButton_DeletePhoto.setVisibility(View.VISIBLE);
        }
        dialogButton_DeletePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userChoosenTask = "";
                scaledBitmap =null;
                // Delete shows the bundled default icon and uploads an empty image string.
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.user_icon);
                btn_image.setImageBitmap(bm);
                dialog.dismiss();
                profilePicUploadApi("");
            }
        });

        dialogButton_ChooseExistingPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // CheckPermission returns true only when access is already held. Otherwise it has
                // started a request, and the gallery opens later from onRequestPermissionsResult
                // through userChoosenTask.
                boolean result =     CheckPermission(READ_EXTERNAL_STORAGE, 600);
                userChoosenTask = "Choose from Library";
                if (result)
                    galleryIntent();

                dialog.dismiss();
            }
        });

        dialogButton_TakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    // Same pattern for the camera, with request code 700. The try keeps a failing
                    // camera launch from skipping the dismiss below.
                    boolean result =     CheckPermission(CAMERA, 700);
                    userChoosenTask = "Take Photo";
                    if (result)
                        cameraIntent();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.e("test", "Error on OpenCamera method - " + e.toString());
                }

                dialog.dismiss();
            }
        });

        dialogButton_CancelPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }
    private void cameraIntent()
    {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // If no camera app can handle the intent, nothing happens.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = createImageFile();
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority must match a FileProvider declared in the manifest; otherwise
                    // getUriForFile throws, and the outer catch only prints the error.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.lorvevio.kinfamily.provider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // Request code 100 sends the result to onCaptureImageResult. The camera writes
                    // into the given file instead of returning the picture in the intent.
                    startActivityForResult(takePictureIntent, 100);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    private void galleryIntent()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // Request code 200 sends the result to onSelectFromGalleryResult.
        startActivityForResult(Intent.createChooser(intent, "Select File"), 200);




    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a random part between prefix and suffix, so two photos taken in the
        // same second still get separate files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so setPic can read the captured photo
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * The first decode reads only bounds into bmOptions; the second decodes the photo reduced
     * to about the 400 px it is scaled to, not at full size.
     */
    private void setPic() {
        AnalyticsHelper.logEvent("Register Image Upload");

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        // Example: a 4000x3000 photo gives 4000 / 400 = 10, which the decoder may round down to a
        // power of two (8, giving 500x375). A photo whose longer side is under 400 px gives 0,
        // which the max raises to 1. If the bounds decode fails, outWidth is -1 and the value is
        // also 1.
        bmOptions.inSampleSize = Math.max(1, Math.max(bmOptions.outWidth, bmOptions.outHeight) / 400);

        bmOptions.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        Image_Selecting_Task(bitmap);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery results count only with RESULT_OK. Camera results go to onCaptureImageResult
        // whatever the result code, so setPic then decodes whatever is at mCurrentPhotoPath.
        if (resultCode == RESULT_OK) {
            if (requestCode == 200) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == 100) {

                onCaptureImageResult(data);
            }

        }
        else{
            if (requestCode == 100) {

                onCaptureImageResult(data);
            }
        }

    }

    private void onCaptureImageResult(Intent data) {
        // Any exception thrown by setPic or the calls it makes is caught and printed here.
        try {
            setPic();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bitmap unscaled; scaling happens in Image_Selecting_Task.
     */
    public static Bitmap loadBitmap(Context ctx, Uri uri) throws FileNotFoundException, IOException {

        // Reads through the content resolver, so content URIs from other apps can be opened. A
        // source that cannot be opened throws FileNotFoundException.
        return MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), uri);
    }
    private void onSelectFromGalleryResult(Intent data) {
        // A null intent is ignored, and the current picture stays.
        if (data != null) {
            try {
                Uri selectedImageUri = data.getData();
                Bitmap bitmap = loadBitmap(this, selectedImageUri);
                Image_Selecting_Task(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public  void Image_Selecting_Task(Bitmap image) {

        // The scaled copy is both shown and uploaded. It is also kept in scaledBitmap, so the
        // picker offers Delete next time.
        scaledBitmap = ImageUtiles.scaleDown(image, 400.0F, false);
        btn_image.setImageBitmap(scaledBitmap);

        profilePicUploadApi(ImageUtiles.convert(scaledBitmap));
    }

    /**
     * An empty string, as sent by Delete, goes through the same call.
     */
    private void profilePicUploadApi(final String image){
        JSONObject input = new JSONObject();
        try {

            // The stored image changes only once the server has the new one.
            input.put(Constants.IMAGE, image);
            ServiceRequest.getInstance(this).callApi(ApiConstants.API_URL_SET_PHOTO, input, new ResponseListener() {
                @Override
                public void requestSuccess(JSONObject response) {
                    try {
                        // Only a success status stores the image in Me. A JSONException or any
                        // other status falls through to requestFail(null), so errors reported by
                        // the server and network errors are handled alike.
                        if (response.getString(ApiConstants.API_STATUS).equalsIgnoreCase(ApiConstants.API_SUCCESS)) {
                            Me.getInstance(ProfileActivity.this).setImage(image);
                            response.getJSONObject(ApiConstants.API_RESULT).has(Constants.TOKEN);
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
                    scaledBitmap = Me.getInstance(ProfileActivity.this).getBitmapImage();
                    if (scaledBitmap != null) {
                        btn_image.setImageBitmap(scaledBitmap);
                    } else {
                        btn_image.setImageResource(R.drawable.user_icon);
                    }
                    Utils.showToast(ProfileActivity.this, "Photo not saved, please try again");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true when the permission is already held or the device is below Android M. Otherwise
     * it starts the request, after a rationale dialog if Android says one should be shown, and
     * returns false so the caller waits for onRequestPermissionsResult with resultcode. Closing
     * the cancelable rationale dialog without tapping Yes sends no request.
     */
    public boolean CheckPermission(String permisssion, final int resultcode) {
        boolean flag = false;
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, permisssion)
                    != PackageManager.PERMISSION_GRANTED){

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permisssion)) {
                    final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{ permisssion  }, resultcode);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();

                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{permisssion },
                            resultcode);


                }
                flag = false;
            } else {
                flag = true;
            }

        } else {
            flag = true;
        }
        return flag;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // super handles ParentActivity's contacts and location codes. Codes 600 and 700 reach its
        // default branch, go to the framework and are then handled in the switch below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {


            // Both codes act on userChoosenTask rather than on which permission came back, so the
            // source the user tapped is the one opened. A denial does nothing.
            case 600:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (userChoosenTask.equals("Take Photo"))
                        cameraIntent();
                    else if (userChoosenTask.equals("Choose from Library"))
                        galleryIntent();
                }
                break;
            case 700:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (userChoosenTask.equals("Take Photo"))
                        cameraIntent();
                    else if (userChoosenTask.equals("Choose from Library"))
                        galleryIntent();
                }
                break;


        }

    }
}
