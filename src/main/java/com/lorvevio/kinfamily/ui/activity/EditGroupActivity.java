/*
 * Lets the user view and manage the members of an existing group conversation, which it takes from
 * the Application object. updateIndexPanel rebuilds the rows from the conversation's participant
 * map. An admin gets a leading "Me" row that opens GroupMemberSelectActivity in edit mode. Each
 * other participant gets a row that an admin can tap to remove them, and a final row lets the user
 * leave. Member changes and leaving send a push to the other participants through sendPushMessage.
 * The floating button saves a changed name before going back. activeConversation is assigned
 * during toolbar setup, which runs before the first updateIndexPanel call in initUI.
 */
package com.lorvevio.kinfamily.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.lorvevio.kinfamily.dao.IndexRow;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.interfaces.RecyclerItemClickListener;
import com.lorvevio.kinfamily.ui.adapter.EditGroupAdapter;
import com.lorvevio.kinfamily.utils.Utils;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.ConversationType;
import com.jalbeza.kin.pulselib.GroupConversation;
import com.jalbeza.kin.pulselib.GroupInfo;
import com.jalbeza.kin.pulselib.Participant;
import com.jalbeza.kin.pulselib.ParticipantConversationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditGroupActivity extends ParentActivity implements Contacts.ContactInterface {

    EditText txt_name;
    ImageView group_image;
    private RecyclerView userView;
    EditGroupAdapter adapter;
    /**
     * Rows shown by the adapter. It is cleared and rebuilt by each updateIndexPanel call, so
     * repeated calls from initUI and onStart never duplicate rows.
     */
    List<IndexRow> list = new ArrayList<>();
    /**
     * Read from the Application object and cast to GroupConversation. Every handler and
     * updateIndexPanel work on this object.
     */
    private GroupConversation activeConversation;
    private ConversationManager conversationManager = ConversationManager.getInitializedInstance();
    Contacts lContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);
        initUI();
    }
    private void initUI() {
        conversationManager = ConversationManager.getInitializedInstance();
        txt_name = (EditText) findViewById(R.id.txt_name);
        group_image = (ImageView) findViewById(R.id.group_image);
        userView = (RecyclerView) findViewById(R.id.country_view);
        userView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        userView.setLayoutManager(llm);
        adapter = new EditGroupAdapter(this);
        userView.setAdapter(adapter);
        userView.addOnItemTouchListener(new RecyclerItemClickListener(EditGroupActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // Dispatch goes by row type. The create row exists only for admins, the leave row
                // is always last, and any other row is a member row that reacts only when the
                // current user is a group admin.
                final IndexRow obj = adapter.getItemAtPosition(position);
                if (obj.getType() == EditGroupAdapter.RowType.CREAT_ROW_TYPE) {
                    ((Application) getApplicationContext()).setConversation(activeConversation);
                    Intent lIntent = new Intent(EditGroupActivity.this, GroupMemberSelectActivity.class);
                    lIntent.putExtra("isEditMode", true);
                    startActivity(lIntent);
                } else if (obj.getType() == EditGroupAdapter.RowType.LEAVE_ROW_TYPE) {
                    Utils.showAlertDialogOkCancel(EditGroupActivity.this, "", "Do you want to leave group?", "Yes", "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The notice is sent before leaveGroupConversation, while the
                            // conversation's participants and name are still read from it.
                            String message = Me.getInstance(EditGroupActivity.this).myName() +" left group map";
                            sendPushMessage(message);
                            conversationManager.leaveGroupConversation(activeConversation);
                            onBackPressed();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else if(conversationManager.getGroupSelfMembershipStatus(activeConversation).isGroupAdmin()){
                    Utils.showAlertDialogOkCancel(EditGroupActivity.this, "", "Do you want to remove this member from group?", "Yes", "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Phone lPhone = getPhoneForNumber(obj.getNumber());
                            try {
                                JSONObject inviteNumber=new JSONObject();
                               inviteNumber.put(lPhone.getContactId(), lPhone.getNormalizedNumber().replace("+", ""));
                                String message =Contacts.getNameForPhone(lPhone.getNormalizedNumber()) +"  were removed from this group";
                                // The notice goes to every participant except the current user,
                                // including the member being removed, because the removal happens
                                // only afterwards.
                                sendPushMessage(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The member is removed as a one-element list, and the rows are
                            // rebuilt right away so the list reflects the new membership.
                            Participant lParticipant = new Participant(lPhone.getContactId(), lPhone.getNormalizedNumber());
                            ArrayList<Participant> lParticipants = new ArrayList<>();
                            lParticipants.add(lParticipant);
                            conversationManager.removeParticipantsFromGroupConversation(activeConversation, lParticipants);
                            updateIndexPanel();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            activeConversation = (GroupConversation) ((Application) getApplicationContext()).getConversation();
            // One-to-one conversations skip this step. For groups, the stored name fills both the
            // toolbar title and the edit field.
            if (activeConversation.getConversationType() != ConversationType.CONVERSATION_TYPE_1_TO_1) {
                String groupName = conversationManager.getGroupConversationInfo(activeConversation).getName();
                getSupportActionBar().setTitle(groupName);
                txt_name.setText(groupName);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onBackPressed();
                }
            });
        }
        lContacts = new Contacts(this);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank name is ignored and the screen stays open. Names are compared ignoring
                // case, so changing only the case, such as "Family" to "family", is not saved. A
                // saved name is also written as the headline.
                if (txt_name.getText().toString().trim().length() > 0) {
                    String groupName = conversationManager.getGroupConversationInfo(activeConversation).getName();
                    if (!txt_name.getText().toString().equalsIgnoreCase(groupName)) {
                        GroupInfo groupInfo = conversationManager.getGroupConversationInfo(activeConversation);
                        groupInfo.setName(txt_name.getText().toString());
                        groupInfo.setHeadline(txt_name.getText().toString());
                        conversationManager.setGroupConversationInfo(activeConversation, groupInfo);
                    }
                    onBackPressed();
                }


            }
        });
        // First build of the rows. onStart rebuilds them again, which also refreshes the list
        // after returning from the member selection screen.
        updateIndexPanel();
        checkPermission();
    }

    /**
     * Maps every participant except the current user from id to number with "+" removed, and sends
     * one push titled with the group name, using message as its subtitle. Nothing is sent when no
     * one else is in the conversation.
     */
    private void sendPushMessage(String message) {
        JSONObject input = new JSONObject();
      boolean isParticipantPresent = false;
        Map<String, ParticipantConversationStatus> targetsMap = activeConversation.getParticipantStatusMap();
        for (Map.Entry<String, ParticipantConversationStatus> entry : targetsMap.entrySet()) {
            ParticipantConversationStatus status = entry.getValue();
            if (Me.getInstance(EditGroupActivity.this).isMe(entry)) {
                continue;
            }
            try {
                input.put(entry.getKey(), status.getPhoneNumber().replace("+", ""));
                isParticipantPresent =true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(isParticipantPresent) {
            String body = "unknown address";
            String title_message = conversationManager.getGroupConversationInfo(activeConversation).getName();
            JSONObject extra = new JSONObject();
            ServiceRequest.getInstance(EditGroupActivity.this).pushMessageApi(ApiConstants.API_URL_PUSH_MESSAGE, body, title_message, message, extra, input, new ResponseListener() {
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

    @Override
    protected void onStart() {
        super.onStart();
        updateIndexPanel();
    }

    /**
     * For an admin with two other members, the rows are Me (create), member A, member B and Me
     * (leave), four in all. A non-admin sees only the three rows without the first one.
     */
    private void updateIndexPanel() {
        list.clear();
        Map<String, ParticipantConversationStatus> targetsMap = activeConversation.getParticipantStatusMap();
        if(conversationManager.getGroupSelfMembershipStatus(activeConversation).isGroupAdmin()) {
            IndexRow lIndexRow = new IndexRow();
            lIndexRow.setTitle("Me");
            lIndexRow.setSubTitle("");
            lIndexRow.setId(Me.getInstance(EditGroupActivity.this).getContactId());
            lIndexRow.setNumber(Me.getInstance(EditGroupActivity.this).getNumber());
            lIndexRow.setSelected(false);
            // The admin row shows whether the current user is sharing location in this
            // conversation.
            lIndexRow.setStatus(activeConversation.areWeSharingLocation());
            lIndexRow.setTime(0L);
            lIndexRow.setType(EditGroupAdapter.RowType.CREAT_ROW_TYPE);
            list.add(lIndexRow);
        }

        for (Map.Entry<String, ParticipantConversationStatus> entry : targetsMap.entrySet()) {
            ParticipantConversationStatus status = entry.getValue();
            if (Me.getInstance(EditGroupActivity.this).isMe(entry)) {
                continue;
            }
            IndexRow lIndexRow = new IndexRow();
            // Member rows use the raw phone number as the title, and record sharing state and
            // last-seen time from the participant status.
            lIndexRow.setTitle(status.getPhoneNumber());
            lIndexRow.setSubTitle("");
            lIndexRow.setId(entry.getKey());
            lIndexRow.setNumber(status.getPhoneNumber());
            lIndexRow.setSelected(false);
            lIndexRow.setStatus(status.isSharingLocation());
            lIndexRow.setTime(status.getLastSeenTimeStamp());
            lIndexRow.setType(EditGroupAdapter.RowType.KIN_ROW_TYPE);
            list.add(lIndexRow);
            // The title is set inside the loop. For a one-to-one conversation it becomes the other
            // person's short name. If there are no other participants, the title is left as it
            // was.
            if(activeConversation.getConversationType()==ConversationType.CONVERSATION_TYPE_1_TO_1){
                getSupportActionBar().setTitle(Contacts.getShortNameForPhone(status.getPhoneNumber()));
            }else{
                getSupportActionBar().setTitle(conversationManager.getGroupConversationInfo(activeConversation).getName());
            }

        }
        IndexRow lIndexRow = new IndexRow();
        lIndexRow.setTitle("Me");
        lIndexRow.setSubTitle("");
        // The leave row has an empty id. Only its type matters to the click handler.
        lIndexRow.setId("");
        lIndexRow.setNumber(Me.getInstance(EditGroupActivity.this).getNumber());
        lIndexRow.setSelected(false);
        lIndexRow.setStatus(false);
        lIndexRow.setTime(0L);
        lIndexRow.setType(EditGroupAdapter.RowType.LEAVE_ROW_TYPE);
        list.add(lIndexRow);
        // The same list instance is passed to the adapter on every rebuild.
        adapter.setmValues(list);

    }

    @Override
    public void queryContacts() {

    }

    @Override
    public void contactsUpdated() {

    }
}
