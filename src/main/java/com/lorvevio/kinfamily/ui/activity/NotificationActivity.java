package com.lorvevio.kinfamily.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.android.volley.VolleyError;
import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.api.ApiConstants;
import com.lorvevio.kinfamily.api.ResponseListener;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns push notifications on or off, here and on the server.
 */
public class NotificationActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setupBackToolbar();
        getSupportActionBar().setTitle("Notifications");
        SwitchCompat notificationSwitch = (SwitchCompat) findViewById(R.id.switch_notification);
        notificationSwitch.setChecked(AppPreferences.getInstance(this).getBoolean(Constants.NOTIFICATION_SWITCH, true));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance(NotificationActivity.this).putBoolean(Constants.NOTIFICATION_SWITCH, isChecked);
                try {
                    JSONObject input = new JSONObject();
                    input.put("notificationFlag", isChecked ? "on" : "off");
                    ServiceRequest.getInstance(NotificationActivity.this).callApi(
                            ApiConstants.API_URL_NOTIFICATION_STATUS_SET, input, new ResponseListener() {
                                @Override
                                public void requestSuccess(JSONObject response) {
                                }

                                @Override
                                public void requestFail(VolleyError error) {
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
