/*
 * Lets the user pick contacts, either for a new group or family map or, in edit mode, to add to an
 * existing group conversation. initUI reads the mode flags from the intent and builds the toolbar,
 * list and adapter. In edit mode it loads the active conversation before checkPermission is
 * called. The contact list arrives through the ContactInterface callbacks: queryContacts runs
 * LongOperation, which reads all stored Phone entities, filters them, and hands the result to the
 * adapter on the UI thread. The button either adds each selected contact to the conversation and
 * sends a push notice, or passes the selected IDs to CreateGroupActivity and relays its result in
 * onActivityResult.
 */
package com.lorvevio.kinfamily.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.android.volley.VolleyError;
import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.api.ApiConstants;
import com.lorvevio.kinfamily.api.ResponseListener;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.contacts.Contacts;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.interfaces.RecyclerItemClickListener;
import com.lorvevio.kinfamily.ui.adapter.GroupMemberAdapter;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.ConversationType;
import com.jalbeza.kin.pulselib.GroupConversation;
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

public class GroupMemberSelectActivity extends ParentActivity implements Contacts.ContactInterface {
    Contacts lContacts;
    GroupMemberAdapter adapter;
    /**
     * Rows currently shown; LongOperation replaces it in onPostExecute, and item taps index into
     * it by adapter position, so it has to stay the same list the adapter was given.
     */
    List<Phone> list = new ArrayList<>();
    private RecyclerView userView;
    /**
     * Set only in edit mode by EditModeDataSet; sendPushMessage and the background member
     * filtering read it, so it must be assigned before either runs.
     */
    private GroupConversation activeConversation;
    private ConversationManager conversationManager = ConversationManager.getInitializedInstance();
    /**
     * Both flags come from the intent extras "isEditMode" and "isFamily"; each defaults to false
     * when the extra is absent.
     */
    boolean isEditMode = false;
    boolean isFamilyMap = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_selection_list);
        initUI();
    }

    private void initUI() {
        Intent i = getIntent();
        isEditMode = i.getBooleanExtra("isEditMode", false);
        isFamilyMap = i.getBooleanExtra("isFamily", false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The family flag chooses the title and default subtitle; the same default subtitle
            // comes back when the selection becomes empty again.
            if (isFamilyMap) {
                getSupportActionBar().setSubtitle("Add family members");
                getSupportActionBar().setTitle("New family map");
            } else {
                getSupportActionBar().setSubtitle("Add participants");
                getSupportActionBar().setTitle("New group");
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        lContacts = new Contacts(this);
        userView = (RecyclerView) findViewById(R.id.country_view);
        userView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        userView.setLayoutManager(llm);

        adapter = new GroupMemberAdapter(this);
        userView.setAdapter(adapter);
        userView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // The tapped Phone goes to the adapter's selection; the subtitle then shows the
                // count against all rows, e.g. 2 picks out of 15 rows gives "2 of 15 selected".
                adapter.updateSelectedData(list.get(position));
                if (adapter.getmSelectedValues().size() > 0) {
                    getSupportActionBar().setSubtitle(adapter.getmSelectedValues().size() + " of " + list.size() + " selected");
                } else {
                    if (isFamilyMap) {
                        getSupportActionBar().setSubtitle("Add family members");
                    } else {
                        getSupportActionBar().setSubtitle("Add participants");
                    }
                }
                if (isEditMode) {
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button does nothing while no IDs are selected.
                if (adapter.getmSelectedIDs().size() > 0) {


                    if (isEditMode) {
                        try {
                            // Each selected phone is added in its own call with a one-element list
                            // and gets its own push, so three picks give three add calls and three
                            // notices. An exception stops the remaining picks, but onBackPressed
                            // still runs.
                            for (Phone lPhone : adapter.getmSelectedValues()) {

                                Participant lParticipant = new Participant(lPhone.getContactId(), lPhone.getNormalizedNumber());
                                ArrayList<Participant> lParticipants = new ArrayList<>();
                                lParticipants.add(lParticipant);
                                conversationManager.addParticipantsToGroupConversation(activeConversation, lParticipants);

                                sendPushMessage(Me.getInstance(GroupMemberSelectActivity.this).getFirstName()+" added "+Contacts.getShortNameForPhone(lPhone.getNormalizedNumber())+" to group map");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        onBackPressed();
                    } else {
                        HashMap<String, String> parameters = new HashMap<>();
                        if (isFamilyMap) {
                            AnalyticsHelper.logEvent("Select members to create family map done", parameters);
                        } else {
                            AnalyticsHelper.logEvent("Select members to create group map done", parameters);
                        }
                        // Request code 100 is the one onActivityResult checks for.
                        Intent intent = new Intent(GroupMemberSelectActivity.this, CreateGroupActivity.class);
                        intent.putStringArrayListExtra("selected_list", adapter.getmSelectedIDs());
                        intent.putExtra("isFamily", isFamilyMap);
                        startActivityForResult(intent, 100);
                    }
                }
            }
        });
        // The contact list gets filled through the ContactInterface callbacks. EditModeDataSet
        // runs first, so the load already has the conversation whose members it leaves out.
        if (isEditMode) {
            EditModeDataSet();
        }
        checkPermission();
    }

    private void sendPushMessage(String message) {
        //create push message json and check any need to send message
        final JSONObject input = new JSONObject();
        boolean isParticipantPresent = false;
        // Push targets are all participants except the user, keyed by the map key, with the "+"
        // stripped from each number, so "+123" is sent as "123".
        Map<String, ParticipantConversationStatus> targetsMap = activeConversation.getParticipantStatusMap();
        for (Map.Entry<String, ParticipantConversationStatus> entry : targetsMap.entrySet()) {
            ParticipantConversationStatus status = entry.getValue();

            if (!Me.getInstance(this).isMe(entry)) {
                try {
                    input.put(entry.getKey(), status.getPhoneNumber().replace("+", ""));
                    isParticipantPresent = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // No request is sent when the user is the only participant.
        if (isParticipantPresent) {
            String body = "unknown address";
            //title
            String title_message = conversationManager.getGroupConversationInfo(activeConversation).getName();
            JSONObject extra = new JSONObject();
            ServiceRequest.getInstance(this).pushMessageApi(ApiConstants.API_URL_PUSH_MESSAGE, body, title_message, message, extra, input, new ResponseListener() {
                @Override
                public void requestSuccess(JSONObject response) {
                    Log.i("Group Leave push api", response.toString());

                }

                @Override
                public void requestFail(VolleyError error) {
                    Log.e("VOLLEY", error.toString());

                }
            });
        }
    }

    private void EditModeDataSet() {
        // The conversation is held by the Application and is cast to GroupConversation here.
        activeConversation = (GroupConversation) ((Application) getApplicationContext()).getConversation();
        // The toolbar title is replaced by the group name unless the conversation is one-to-one.
        if (activeConversation.getConversationType() != ConversationType.CONVERSATION_TYPE_1_TO_1) {
            String groupName = conversationManager.getGroupConversationInfo(activeConversation).getName();
            getSupportActionBar().setTitle(groupName);
        }
        adapter.setActiveConversation(activeConversation);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only an OK result for request 100 is handled. For a family map opened with the
        // "isFromMap" preference set, the returned intent is started; otherwise it is passed back
        // to the caller. Either way this screen finishes, and other results leave it open.
        if (resultCode == RESULT_OK && requestCode == 100) {
            Boolean isFromMap = AppPreferences.getInstance(this).getBoolean("isFromMap", false);
            if (isFamilyMap && isFromMap) {
                startActivity(data);
            } else {
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

    @Override
    public void queryContacts() {
        // Each callback starts a new load, so repeated callbacks run several tasks, and the last
        // one to finish sets the list.
        new LongOperation().execute("");
    }

    @Override
    public void contactsUpdated() {
        // A contact change goes back through checkPermission instead of starting a load directly.
        checkPermission();
    }

    private class LongOperation extends AsyncTask<String, Void, String> {
        // Built here off the UI thread; it becomes the activity's list in onPostExecute.
        private final List<Phone> list = new ArrayList<>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {


            // Reads every stored Phone with no query conditions; all filtering happens in memory
            // afterwards.
            Box<Phone> PhoneBox = ((Application) getApplicationContext()).getBoxStore().boxFor(Phone.class);
            QueryBuilder<Phone> builder = PhoneBox.query();
            List<Phone> phones = builder.build().find();

            list.addAll(phones);
            // Filtering runs on the background thread and relies on activeConversation having been
            // set by EditModeDataSet before the task started.
            removeSelfUserAndAlreadySelectedUsers();
            return null;
        }

        // Drops the own user and, in edit mode, everyone already in the group
        public boolean removeSelfUserAndAlreadySelectedUsers() {
            for (int i = 0; i < list.size(); i++) {
                Phone obj = list.get(i);
                // The numeric entity ID is turned into a string and compared with the user's
                // contact ID, ignoring case.
                String id = obj.getId() + "";
                if (id.equalsIgnoreCase(Me.getInstance(GroupMemberSelectActivity.this).getContactId())) {
                    list.remove(i);
                }
            }
            // In edit mode, every non-self participant's phone number is removed from the list, so
            // current members cannot be picked again.
            if (isEditMode) {
                Map<String, ParticipantConversationStatus> targetsMap = activeConversation.getParticipantStatusMap();
                for (Map.Entry<String, ParticipantConversationStatus> entry : targetsMap.entrySet()) {
                    ParticipantConversationStatus status = entry.getValue();
                    if (!Me.getInstance(GroupMemberSelectActivity.this).isMe(entry)) {
                        removePhoneIfPresentInGroup(status.getPhoneNumber());
                    }
                }
            }
            return true;
        }


        private boolean removePhoneIfPresentInGroup(String phoneNumber) {
            for (int i = 0; i < list.size(); i++) {
                Phone obj = list.get(i);

                // Matches the normalized number against the participant's number ignoring case.
                // Only the first match is removed, which returns true; the method returns false
                // when nothing matches.
                if (obj.getNormalizedNumber().equalsIgnoreCase(phoneNumber)) {
                    list.remove(obj);
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(String result) {

            // Swapping the field on the UI thread keeps the activity's list and the adapter's
            // values the same list for position lookups.
            GroupMemberSelectActivity.this.list = list;
            adapter.setmValues(list);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
