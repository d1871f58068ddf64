/*
 * Shows the account screen, titled with the user's formatted number. Its delete button asks for
 * confirmation and then runs a chain of server calls that ends in a local wipe. The soft-delete
 * API is called first. Only a success status moves on to push unregistration. Whether
 * unregistration succeeds or fails, removeLocalData deletes every stored Phone, clears the
 * preferences, deletes every conversation and restarts at RegisterActivity with the task cleared.
 * A failed soft-delete only dismisses the progress dialog and leaves everything else in place.
 */
package com.lorvevio.kinfamily.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.api.ApiConstants;
import com.lorvevio.kinfamily.api.ResponseListener;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;
import com.lorvevio.kinfamily.utils.Utils;
import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends ParentActivity {

    Button btn_delete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setUI();
    }

    private void setUI() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(Me.getInstance(AccountActivity.this).myFormattedNumber());
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

        }

        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm listener acts; the cancel listener is empty, so cancelling
                // leaves the account untouched.
                Utils.showAlertDialogOkCancel(AccountActivity.this, "", Constants.ALERT_TITLE_ACCOUNT_DELETE, "Confirm", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.logEvent("Account Delete");
                        callAccountDeleteApi();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        });

    }

    private void callAccountDeleteApi() {
        try {
            Utils.showProgressDialog(AccountActivity.this, "Please wait...", "", false);
            // Sends an empty JSON object as the request body.
            JSONObject input = new JSONObject();
            ServiceRequest.getInstance(AccountActivity.this).callApi(ApiConstants.API_URL_SOFT_DELETE_ACCOUNT, input, new ResponseListener() {
                @Override
                public void requestSuccess(JSONObject response) {
                    // The dialog is dismissed before parsing, so it closes even if the status
                    // check below throws.
                    Utils.dismissProgressDialog();
                    try {
                        // Only a success status, compared case-insensitively, continues to
                        // unregistration. Any other status stops the chain with the account and
                        // local data intact. A missing status key throws JSONException, which is
                        // printed and swallowed.
                        if (response.getString(ApiConstants.API_STATUS).equalsIgnoreCase(ApiConstants.API_SUCCESS)) {
                            pushUnRegisterApi(Me.getInstance(AccountActivity.this).getContactId(), Me.getInstance(AccountActivity.this).getNumber());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void requestFail(VolleyError error) {
                    // A failed request ends the chain with no retry and no local wipe.
                    Utils.dismissProgressDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a "delete_push" message to every stored contact and then unregisters.
     * FCMMessagingService on each receiving device handles that key by removing the Phone row
     * whose id matches the ContactId sent here.
     */
    private void sendSyncPushMessage() {
        try {
            Utils.showProgressDialog(AccountActivity.this, "Please wait...", "", false);
            JSONObject input = new JSONObject();
            Box<Phone> PhoneBox = ((Application) getApplicationContext()).getBoxStore().boxFor(Phone.class);
            QueryBuilder<Phone> builder = PhoneBox.query();
            List<Phone> phones = builder.build().find();
            for (Phone entry : phones) {
                // Recipients are keyed by contact id with the plus removed from each number; two
                // rows with the same contact id leave only the later number.
                input.put(entry.getContactId(), entry.getNumber().replace("+", ""));
            }
            String body = "kin";
            String title = Constants.APP_DELETE_MESSAGE;
            String subTitle = Constants.APP_DELETE_SUB_MESSAGE;

            JSONObject extra = new JSONObject();
            extra.put("ContactId", Me.getInstance(AccountActivity.this).getContactId());
            extra.put("Number", Me.getInstance(AccountActivity.this).getNumber());
            extra.put("delete_push", "delete_push");

            // Unregistration follows on both success and failure, so a failed push never blocks
            // the account deletion.
            ServiceRequest.getInstance(AccountActivity.this).pushMessageApi(ApiConstants.API_URL_PUSH_MESSAGE, body, title, subTitle, extra, input, new ResponseListener() {
                @Override
                public void requestSuccess(JSONObject response) {
                    Utils.dismissProgressDialog();
                    Log.i("Message push api", response.toString());
                    pushUnRegisterApi(Me.getInstance(AccountActivity.this).getContactId(), Me.getInstance(AccountActivity.this).getNumber());
                }

                @Override
                public void requestFail(VolleyError error) {
                    Utils.dismissProgressDialog();
                    Log.e("VOLLEY", error.toString());
                    pushUnRegisterApi(Me.getInstance(AccountActivity.this).getContactId(), Me.getInstance(AccountActivity.this).getNumber());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each step in the chain shows its own progress dialog. Both callbacks wipe local data, so the
     * device is cleared even when the server call fails.
     */
    private void pushUnRegisterApi(String contactId, String mno) {
        Utils.showProgressDialog(AccountActivity.this, "Please wait...", "", false);
        ServiceRequest.getInstance(AccountActivity.this).pushUnRegisterApi(ApiConstants.API_URL_PUSH_UNREGISTER, contactId, mno, new ResponseListener() {
            @Override
            public void requestSuccess(JSONObject response) {
                Utils.dismissProgressDialog();
                Log.i("Push Un Register api", response.toString());
                removeLocalData();
            }

            @Override
            public void requestFail(VolleyError error) {
                Utils.dismissProgressDialog();
                Log.e("VOLLEY", error.toString());
                removeLocalData();
            }
        });
    }

    public void removeLocalData() {
        Box<Phone> PhoneBox = ((Application) getApplication()).getBoxStore().boxFor(Phone.class);
        PhoneBox.removeAll();
        AppPreferences.getInstance(this).deletAllPreferences();
        List<Conversation> list = ConversationManager.getInitializedInstance().getConversations();
        // Iterating over a copy avoids a ConcurrentModificationException if deleting a
        // conversation changes the manager's own list.
        List<Conversation> listCopy = new ArrayList<Conversation>(list);
        for (Conversation conversation : listCopy) {
            ConversationManager.getInitializedInstance().deleteConversationFromDb(conversation);

        }
        gotoLoginActivity();
    }

    public void gotoLoginActivity() {
        Intent newIntent = new Intent(this, RegisterActivity.class);
        // NEW_TASK with finishAffinity closes every activity of this task, so Back cannot return
        // to screens of the deleted account.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
        finishAffinity();
    }

}
