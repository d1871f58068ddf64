/*
 * Collects a name for a new group or family map and shows the contacts picked on an earlier
 * screen, then creates the conversation when the floating button is tapped. The selected ids
 * arrive as text in the intent. queryContacts starts LongOperation, which loads every stored Phone
 * record into list off the main thread and then keeps the matching ones in listTemp for the
 * adapter. The button handler builds participants from listTemp and creates the conversation. It
 * marks that conversation as actively viewed before callGroupCreatePushApi, which reads it back to
 * send invite pushes, then logs analytics and returns RESULT_OK.
 */
package com.lorvevio.kinfamily.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.api.ApiConstants;
import com.lorvevio.kinfamily.api.ResponseListener;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.contacts.Contacts;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.ui.adapter.GroupMemberAdapter;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.Utils;
import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.ParticipantConversationStatus;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupActivity extends ParentActivity implements Contacts.ContactInterface {

    EditText txt_name;
    ImageView group_image;
    private RecyclerView userView;
    GroupMemberAdapter adapter;
    /**
     * Every Phone record from the box store, refilled on the background thread by doInBackground
     * and read afterwards by onPostExecute.
     */
    List<Phone> list = new ArrayList<>();
    /**
     * Ids of the selected contacts as text, taken from the "selected_list" extra and matched
     * against Phone ids converted to text.
     */
    List<String> idList = new ArrayList<>();
    /**
     * Phone records whose id appears in idList. These are both what the list shows and what
     * becomes the new conversation's participants.
     */
    List<Phone> listTemp = new ArrayList<>();
    private ConversationManager conversationManager;
    Contacts lContacts;
    /**
     * Read from the "isFamily" extra, defaulting to false. It chooses the toolbar title, the kind
     * of conversation, whether location sharing starts, and the analytics event name.
     */
    boolean isFamilyMap = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        initUI();
    }
    private void initUI(){

        conversationManager = ConversationManager.getInitializedInstance();
        idList = new ArrayList<>();
        lContacts = new Contacts(this);
        Intent i = getIntent();
        idList = i.getStringArrayListExtra("selected_list");
        isFamilyMap = i.getBooleanExtra("isFamily",false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            if (isFamilyMap) {
                getSupportActionBar().setTitle("New family map");
            } else {
                getSupportActionBar().setTitle("New group");
            }
            getSupportActionBar().setSubtitle("Add subject");
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        txt_name = (EditText) findViewById(R.id.txt_name);
        group_image = (ImageView) findViewById(R.id.group_image);
        userView = (RecyclerView) findViewById(R.id.country_view);
        userView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        userView.setLayoutManager(llm);
        adapter = new GroupMemberAdapter(this);
        userView.setAdapter(adapter);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    // Both a non-blank name and at least one resolved member are required. A name
                    // of "   " trims to length 0, so the tap does nothing and no message is shown.
                    if (txt_name.getText().toString().trim().length() > 0 && listTemp.size() > 0) {
                    ArrayList<Participant> participant_list = new ArrayList<>();
                    ArrayList<String> participant_ids = new ArrayList<>();
                    // Only contacts already resolved into listTemp become participants, so a tap
                    // before the contact query finishes does nothing.
                    for (Phone mPhone : listTemp) {
                        participant_ids.add(String.valueOf(mPhone.getId()));
                        // The Phone id, as text, is the participant id and the normalized number
                        // is its phone number. The owner below is built the same way from the
                        // current user's contact id and number.
                        participant_list.add(new Participant("" + mPhone.getId(), mPhone.getNormalizedNumber()));
                    }

                    Participant owner = new Participant("" + Me.getInstance(CreateGroupActivity.this).getContactId(), Me.getInstance(CreateGroupActivity.this).getNumber());

                    if (isFamilyMap) {
                        Conversation conversation = conversationManager.createFamilyGroupConversation(txt_name.getText().toString(), owner, participant_list);
                        // Marking the new conversation as actively viewed must happen before
                        // callGroupCreatePushApi, which finds the conversation only through
                        // getActivelyViewedConversation.
                        conversationManager.setConversationActivelyViewed(conversation);
                        // Family maps start location sharing right away, with no end. Plain
                        // groups do not share location on creation.
                        conversationManager.startLocationSharingInConversation(conversation, ConversationManager.INDEFINITE_SHARING_DURATION);
                        launchSyncService();
                    } else {
                        Conversation conversation = conversationManager.createGroupConversation(txt_name.getText().toString(), owner, participant_list);
                        // Same ordering rule as the family branch: the push step reads this
                        // actively viewed conversation.
                        conversationManager.setConversationActivelyViewed(conversation);
                    }

                    callGroupCreatePushApi();
                    HashMap parameters = new HashMap();
                    // For three members the event gets "Kin Count" 3 and "Users" as the list's
                    // text form, for example "[4, 7, 9]".
                    parameters.put("Kin Count", participant_list.size());
                    parameters.put("Users", participant_ids.toString());

                    if (isFamilyMap) {
                        AnalyticsHelper.logEvent("create family map done", parameters);
                    } else {
                        AnalyticsHelper.logEvent("create group map done", parameters);
                    }

                    Intent pulseConversationIntent = new Intent(CreateGroupActivity.this, MapActivity.class);
                    // The caller only receives RESULT_OK; this activity then closes itself.
                    setResult(Activity.RESULT_OK, pulseConversationIntent);
                    finish();

                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToast(CreateGroupActivity.this, "Something went wrong, please try again");
            }
        }
        });
        checkPermission();
    }

    /**
     * Builds one JSON map of participant id to phone number for everyone except the current user.
     * While doing so, it sends each of them a separate invite push. It then sends a single
     * combined push to all of them.
     */
    private void callGroupCreatePushApi(){
        Conversation conversation = conversationManager.getActivelyViewedConversation();
        JSONObject input = new JSONObject();
        boolean isParticipantPresent = false;
        Map<String, ParticipantConversationStatus> targetsMap = conversation.getParticipantStatusMap();
        for (Map.Entry<String, ParticipantConversationStatus> entry : targetsMap.entrySet()) {
            ParticipantConversationStatus status = entry.getValue();
            if (Me.getInstance(CreateGroupActivity.this).isMe(entry)) {
                continue;
            }
            try {
                // Every "+" is stripped, so "+15551234" becomes "15551234". If this put throws,
                // that entry gets no invite and does not count toward isParticipantPresent.
                input.put(entry.getKey(), status.getPhoneNumber().replace("+", ""));
                JSONObject inviteNumber=new JSONObject();
                inviteNumber.put(entry.getKey(), status.getPhoneNumber().replace("+", ""));
                sendInvitePushMessage(Contacts.getNameForPhone(status.getPhoneNumber()),inviteNumber);
                isParticipantPresent=true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        String body="unknown address";
        String subTitle_message = "You are added to \""+txt_name.getText().toString()+"\" group map";
        String title_message = Me.getInstance(CreateGroupActivity.this).getFirstName()+" : "+Me.getInstance(CreateGroupActivity.this).getNumber();
        JSONObject extra=new JSONObject();

        // No combined push is sent when the conversation holds only the current user.
        if(isParticipantPresent){
            ServiceRequest.getInstance(CreateGroupActivity.this).pushMessageApi(ApiConstants.API_URL_PUSH_MESSAGE, body, title_message, subTitle_message, extra, input, new ResponseListener() {
                @Override
                public void requestSuccess(JSONObject response) {
                    Log.i("Group Create push api", response.toString());
                }

                @Override
                public void requestFail(VolleyError error) {
                    Log.e("VOLLEY", error.toString());
                }
            });
        }
    }

    /**
     * Sends one push to the single id-to-number entry in toNumber. The title is the group name and
     * the subtitle reads "<my first name> added <name> to group map". Success and failure are only
     * logged.
     */
    private void sendInvitePushMessage(String toUserName,JSONObject toNumber){

        String body = "unknown address";
        String subTitle_message = Me.getInstance(CreateGroupActivity.this).getFirstName()+ " added "+toUserName+" to group map";
        String title_message =  txt_name.getText().toString();
        JSONObject extra = new JSONObject();

        ServiceRequest.getInstance(CreateGroupActivity.this).pushMessageApi(ApiConstants.API_URL_PUSH_MESSAGE, body, title_message, subTitle_message, extra,toNumber, new ResponseListener() {
            @Override
            public void requestSuccess(JSONObject response) {
                Log.i("Group invite push api", response.toString());
            }

            @Override
            public void requestFail(VolleyError error) {
                Log.e("VOLLEY", error.toString());
            }
        });
    }

    @Override
    public void queryContacts() {
        // The "" argument is ignored by doInBackground.
        new LongOperation().execute("");
    }

    private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The query has no conditions, so every Phone in the application's box store is
            // loaded. Filtering happens later in onPostExecute.
            Box<Phone> PhoneBox = ((Application)getApplicationContext()).getBoxStore().boxFor(Phone.class);
            QueryBuilder<Phone> builder = PhoneBox.query();
            List<Phone> phones = builder.build().find();
            list.clear();
            list.addAll(phones);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            listTemp.clear();
            // The outer loop runs over idList, so listTemp follows the selection order. With
            // idList ["7","3"] and stored ids 3, 5 and 7, listTemp becomes [7, 3]. Ids are
            // compared as text, ignoring case.
            for(String mPhoneId:idList){
                for(Phone mPhone:list){
                    String id=""+mPhone.getId();
                    if(id.equalsIgnoreCase(mPhoneId)){
                        listTemp.add(mPhone);
                    }
                }
            }
            // The adapter is handed listTemp itself, which the button handler reads later.
            adapter.setmValues(listTemp);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }
    @Override
    public void contactsUpdated() {
        checkPermission();
    }
}
