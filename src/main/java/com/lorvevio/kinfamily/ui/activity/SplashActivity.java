/*
 * Shows the terms screen, with a link to the terms page and an accept button that moves on to
 * RegisterActivity. A user already marked as registered skips this screen. onCreate first clears
 * the sync-in-progress flag, then checks Google Play services and stays on this screen if they are
 * missing. For a registered user it may reset the last contacts sync time once, sends a login
 * request in the background, opens MainActivity and finishes. For an unregistered user it turns
 * off the one-time reset.
 */
package com.lorvevio.kinfamily.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends ParentActivity {

    private final int SPLASH_DISPLAY_LENGTH = 1000;
    Button btn_next;
    TextView label_b;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        btn_next = (Button) findViewById(R.id.btn_next);
        label_b = (TextView) findViewById(R.id.label_b);

        // "&amp;" is used because Html.fromHtml decodes it to a plain "&".
        String termText1 = "Tap \"Accept &amp; Continue\" to accept Kin ";
        String termText2 = "<font color='#0F82FF'>Terms of Service and Privacy Policy</font>";
        label_b.setText(Html.fromHtml(termText1 + termText2));


        label_b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AnalyticsHelper.logEvent("Terms of Service");
                Intent mainIntent = new Intent(SplashActivity.this, WebViewActivity.class);
                mainIntent.putExtra(Constants.WEB_URL, Constants.T_AND_C_URL);
                startActivity(mainIntent);
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent("Accept & Continue");
                Intent mainIntent = new Intent(SplashActivity.this, RegisterActivity.class);
                startActivity(mainIntent);
                finish();
            }
        });

        // Cleared on every launch, so a sync flag left set by an earlier run does not carry over.
        AppPreferences.getInstance(SplashActivity.this).putBoolean(Constants.IS_SYNC_IN_PROGRESS, false);
        boolean isGooglePlay = isGooglePlayServicesAvailable();
        if (isGooglePlay) {

            Boolean isRegister = AppPreferences.getInstance(SplashActivity.this).getBoolean(Constants.IS_REGISTER, false);

            if (isRegister) {
                long time = AppPreferences.getInstance(SplashActivity.this)
                        .getLong(Constants.LAST_CONTACTS_SYNC_TIME, 0);

                // "cleansync" defaults to true when it was never written. A registered user with a
                // stored sync time above 0 therefore has that time reset to 0 once, after which
                // the flag is false and the reset never repeats.
                if (time > 0 && AppPreferences.getInstance(SplashActivity.this).getBoolean("cleansync", true)) {
                    AppPreferences.getInstance(SplashActivity.this).putBoolean("cleansync", false);

                    AppPreferences.getInstance(SplashActivity.this).putLong(Constants.LAST_CONTACTS_SYNC_TIME, 0);
                }

                // The returned instance is discarded, so this call is made only for whatever
                // getInstance sets up.
                Me.getInstance(SplashActivity.this);
                // The login reply is not awaited: MainActivity starts and this activity finishes
                // right after the request is queued.
                callLoginApi();
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(mainIntent);
                finish();
            }else {

                // Setting the flag here means a user who registers later never gets the sync-time
                // reset above.
                AppPreferences.getInstance(SplashActivity.this).putBoolean("cleansync", false);

            }

        }

    }

    /**
     * On a success status with a token in the result, subscribes Firebase messaging to a topic
     * named by the user's stored number. Failures are ignored, and the response also has no effect
     * on navigation.
     */
    private void callLoginApi() {
        ServiceRequest.getInstance(SplashActivity.this).callLoginApi(
                new ResponseListener() {

                    @Override
                    public void requestSuccess(JSONObject response) {
                        try {
                            if (response.getString(ApiConstants.API_STATUS).equalsIgnoreCase(
                                    ApiConstants.API_SUCCESS)) {
                                // getJSONObject throws JSONException if the result object is
                                // missing, which is caught below.
                                if (response.getJSONObject(ApiConstants.API_RESULT).has(
                                        Constants.TOKEN)) {
                                    FirebaseMessaging.getInstance().subscribeToTopic(
                                            Me.getInstance(SplashActivity.this).getNumber());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void requestFail(VolleyError error) {

                    }
                });
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Otherwise it shows the library's error
     * dialog when one is available, and the caller skips all routing.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        Integer status = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS) {
            Dialog errorDialog = googleApiAvailability.getErrorDialog(this, status, 0);

            if (errorDialog != null) {
                errorDialog.show();
            }

            return false;
        }

        return true;
    }
}
