/*
 * A started service that posts the contact id, phone number and current push token to the push
 * registration endpoint when preferences mark the user as registered. It logs the outcome through
 * Volley callbacks and stops itself right away either way.
 */
package com.lorvevio.kinfamily.fcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorvevio.kinfamily.api.ApiConstants;
import com.lorvevio.kinfamily.api.ResponseListener;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this install's push token with the push host once the user is registered.
 */
public class FCMIDService extends Service {

    private static final String TAG = "FCMIDService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An unregistered user sends nothing, and the service still stops below.
        if (AppPreferences.getInstance(this).getBoolean(Constants.IS_REGISTER, false)) {
            try {
                JSONObject input = new JSONObject();
                input.put("contactId", Me.getInstance(this).getContactId());
                input.put("mno", Me.getInstance(this).getNumber());
                // If no token has been issued yet, getToken gives null, and a null value removes
                // the deviceToken key from the JSON instead of sending null.
                input.put("deviceToken", FirebaseInstanceId.getInstance().getToken());
                ServiceRequest.getInstance(this).pushRegisterApi(ApiConstants.API_URL_PUSH_REGISTER,
                        input, new ResponseListener() {
                            @Override
                            public void requestSuccess(JSONObject response) {
                                Log.i(TAG, "Push token registered: " + response);
                            }

                            @Override
                            public void requestFail(VolleyError error) {
                                Log.e(TAG, "Push token not registered: " + error);
                            }
                        });
            } catch (JSONException e) {
                // When building the JSON fails, the stack trace is printed and no request is sent.
                e.printStackTrace();
            }
        }
        // Stops at once, while the request may still be pending; stopSelf with this start id
        // leaves the service running if a newer start has arrived since.
        stopSelf(startId);
        // Not restarted if the process is killed after this start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
