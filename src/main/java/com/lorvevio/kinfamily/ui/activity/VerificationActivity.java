/*
 * Confirms the user's phone number with a code sent by SMS. onCreate builds the screen and starts
 * a five-minute countdown. On Android 6.0 and later it asks for permission to read SMS before
 * showing a 21-second waiting dialog, and an SMS picked up by SmsReceiver during that time is sent
 * straight to validation. Otherwise the user types the code and taps Next, and both paths end in
 * callApi, which on success records the registration and opens ProfileActivity. When a countdown
 * ends, the timer label becomes a link: first to resend the code, which starts a 30-minute
 * countdown, then to email support.
 */
package com.lorvevio.kinfamily.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.api.ApiConstants;
import com.lorvevio.kinfamily.api.ResponseListener;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.sms.SmsReceiver;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;
import com.lorvevio.kinfamily.utils.Utils;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import me.philio.pinentry.PinEntryView;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends ParentActivity {
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the READ_SMS
     * prompt.
     */
    private static final int READ_SMS_PERMISSION_REQUEST_CODE = 0x56;
    /**
     * Code last taken from the pin field or from an incoming SMS; callApi reads it from here, so
     * it must be set before each call.
     */
    String vcode = "";
    Button btn_next;
    TextView lbl_title;
    private PinEntryView pinEntryView;
    TextView label_timer;
    /**
     * Holds only the most recently started countdown, which is the one onDestroy cancels.
     */
    CountDownTimer countDownTimer;
    /**
     * Counts finished countdowns plus one: it is 2 after the first ends (resend link) and 3 after
     * the second ends (support link).
     */
    int timerCount =1;
    /**
     * True while SMS text may be used as the code; the waiting dialog's timer sets it to false
     * when the dialog closes.
     */
    boolean isIncomingSMSCheck =true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        setUI();
        // Below Android 6.0 permissions are granted at install, so the waiting window opens at
        // once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getSMSPermissions();
        } else {
            ShowWaitingDialog();
        }

    }
    // Waits a short while for the incoming SMS; afterwards automatic verification is disabled
    private void ShowWaitingDialog() {
        Utils.showProgressDialog(this, "Please wait", "", false);
        // Runs 21000 ms with a 1000 ms tick; only onFinish does any work, closing the window after
        // 21 seconds.
        new CountDownTimer(21000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                 isIncomingSMSCheck =false;
                Utils.dismissProgressDialog();
            }
        }.start();
    }

    private void getSMSPermissions() {
        // If permission is already granted, the prompt is skipped and the waiting window opens
        // directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            ShowWaitingDialog();
        }else  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_SMS}, READ_SMS_PERMISSION_REQUEST_CODE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_SMS_PERMISSION_REQUEST_CODE: {
                // An empty result array means the request was interrupted; any outcome other than
                // granted shows no dialog and leaves the user to type the code, with
                // isIncomingSMSCheck still true.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ShowWaitingDialog();
                }
                return;
            }
            default:
                // Other request codes go to the parent class's handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setUI() {
        Intent intent = getIntent();
        pinEntryView = (PinEntryView) findViewById(R.id.pin_entry_border);
        Toolbar toolbarTop = (Toolbar)findViewById(R.id.toolbar);
        lbl_title =(TextView) toolbarTop.findViewById(R.id.toolbar_title);
        label_timer = (TextView) findViewById(R.id.label_timer);
        // First countdown: 300 seconds, which is five minutes before a new code can be requested.
        reverseTimer(300, label_timer);
        btn_next =(Button) toolbarTop.findViewById(R.id.btn_next);
        // The toolbar title shows the number being verified as '+<country code> <number>', taking
        // the number from the Constants.MNO intent extra; getExtras() must not be null here.
        lbl_title.setText("+"+Me.getInstance(VerificationActivity.this).myCountry().getCountryCode()+" "+intent.getExtras().getString(Constants.MNO));
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server checks the entered code.
                vcode = pinEntryView.getText().toString();
                if(isValidCode(vcode)) {
                    callApi();
                } else {
                    Utils.showAlertDialog(VerificationActivity.this, "Error", Constants.ALERT_TITLE_VERIFICATION_FAILED);
                }
            }
        });
        // Incoming SMS arrive through this static hook, and the whole message body is taken as the
        // code.
        SmsReceiver.bindListener(new SmsReceiver.SmsListener() {
            @Override
            public void messageReceived(String messageText) {

                // Any SMS closes the waiting dialog, but only one that arrives within the
                // 21-second window triggers validation.
                Utils.dismissProgressDialog();
                if(isIncomingSMSCheck) {
                    vcode = messageText;
                    callApi();
                }
            }
        });


    }

    private boolean isValidCode(String code) {
        // Accepts one or more digits and nothing else, so an empty field or '12a4' is rejected
        // before any request is made.
        return code.matches("\\d+");
    }

    public void reverseTimer(int Seconds,final TextView tv){
        // no new code is asked for while a countdown runs
        tv.setOnClickListener(null);

        // One extra second is added to the duration, so 300 gives a 301000 ms timer that ticks
        // every second; reassigning the field here means onDestroy cancels only the latest
        // countdown.
        countDownTimer =  new CountDownTimer( (Seconds* 1000)+1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into minutes and seconds: 125400 ms gives 125 s, which
                // is shown as 02:05.
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;

                tv.setText("Didn't get SMS? Request a new code in\n" + String.format("%02d", minutes)
                        + ":" + String.format("%02d", seconds));
            }

            public void onFinish() {
                // The new count picks the link: after the first countdown it goes from 1 to 2, and
                // after the countdown started by a resend it becomes 3.
                timerCount = timerCount +1;
                String text = "";
                if(timerCount ==3){
                    text = "<font color='#0F82FF'>Contact Support</font>";
                } else {
                    text = "<font color='#0F82FF'>Request Verification Code</font>";
                }
                tv.setText(Html.fromHtml(text));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // timerCount is read when the label is tapped; 2 means a resend is still
                        // offered, and any other value opens the support email.
                        if (timerCount==2) {
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            // Logs the length, in seconds, of the countdown that just ended.
                            params.put("duration", Seconds);
                            AnalyticsHelper.logEvent("SMS Resend", params);
                            callResentCodeApi();
                        } else  {
                            AnalyticsHelper.logEvent("Support");
                            // Builds a mail intent of type message/rfc822 and offers it through a
                            // chooser; if no app can handle it, a toast says so.
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("message/rfc822");
                            i.putExtra(Intent.EXTRA_EMAIL  , new String[]{Constants.SUPPORT_MAIL_ID});
                            i.putExtra(Intent.EXTRA_SUBJECT, "Help me get my verification code");
                            i.putExtra(Intent.EXTRA_TEXT   , "Hey Kin, I haven't received a verification code for my phone number "+Me.getInstance(VerificationActivity.this).getNumber()+". Please help.");
                            try {
                                startActivity(Intent.createChooser(i, "Send mail..."));
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(VerificationActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Stops the latest countdown so its callbacks don't update a destroyed screen, and binds
        // null in place of the SMS listener set in setUI.
        countDownTimer.cancel();
        SmsReceiver.bindListener(null);
        super.onDestroy();
    }

    private void callApi () {
        try {
            // Closes the timed 'SMS Time' analytics event before the validation request is sent.
            AnalyticsHelper.endTimedEvent("SMS Time");
            AnalyticsHelper.logEvent("Verification");
            Utils.showProgressDialog(VerificationActivity.this, "Validating", "", false);
        JSONObject input = new JSONObject();
        // The code goes out as a JSON integer, so a typed '0042' is sent as 42.
        input.put(Constants.VCODE, Integer.parseInt(vcode));
        ServiceRequest.getInstance(VerificationActivity.this).callApi(ApiConstants.API_URL_VALIDATE, input, new ResponseListener() {
            @Override
            public void requestSuccess(JSONObject response) {
                Utils.dismissProgressDialog();
                try {
                    // Only a status equal to API_SUCCESS, ignoring case, counts as verified; any
                    // other status shows the failure alert and keeps the user on this screen.
                    if (response.getString(ApiConstants.API_STATUS).equalsIgnoreCase(ApiConstants.API_SUCCESS)) {
                         // Subscribes to a messaging topic named after the user's number, then
                         // stores the response data on Me and sets the registered flag before
                         // leaving.
                         FirebaseMessaging.getInstance().subscribeToTopic(Me.getInstance(VerificationActivity.this).getNumber());
                         Me.getInstance(VerificationActivity.this).setMetaData(VerificationActivity.this,response);
                        AppPreferences.getInstance(VerificationActivity.this).putBoolean(Constants.IS_REGISTER, true);

                        Intent mainIntent = new Intent(VerificationActivity.this,ProfileActivity.class);


                        startActivity(mainIntent);
                        // finish removes this screen so that Back from the profile does not return
                        // to verification.
                        finish();
                    } else {
                        Utils.showAlertDialog(VerificationActivity.this, "Error", Constants.ALERT_TITLE_VERIFICATION_FAILED);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestFail(VolleyError error) {
                Utils.dismissProgressDialog();
                // Network or server errors only show a toast, and the screen stays as it is so the
                // user can try again.
                Utils.showToast(VerificationActivity.this, error.getLocalizedMessage());
            }
        });
        } catch (JSONException e) {
            e.printStackTrace();
        }    }

    private void callResentCodeApi () {
        Utils.showProgressDialog(VerificationActivity.this, "Resending code", "", false);

        // The resend request carries an empty JSON body.
        JSONObject input = new JSONObject();
        ServiceRequest.getInstance(VerificationActivity.this).callApi(ApiConstants.API_URL_RESEND_CODE, input, new ResponseListener() {
            @Override
            public void requestSuccess(JSONObject response) {
                Utils.dismissProgressDialog();
                try {
                    if(response.getString(ApiConstants.API_STATUS).equalsIgnoreCase(ApiConstants.API_SUCCESS)) {
                        // A successful resend starts a 30-minute countdown; when it ends,
                        // timerCount reaches 3 and the label offers support instead.
                        reverseTimer(1800,label_timer);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestFail(VolleyError error) {
                // On failure the label keeps its resend link and timerCount stays 2, so tapping it
                // tries the resend again.
                Utils.dismissProgressDialog();
            }
        });
    }
}
