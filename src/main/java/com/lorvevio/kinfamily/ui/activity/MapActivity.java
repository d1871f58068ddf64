package com.lorvevio.kinfamily.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.ConversationType;
import com.jalbeza.kin.pulselib.LocationInfo;
import com.jalbeza.kin.pulselib.ParticipantConversationStatus;
import com.jalbeza.kin.pulselib.PulseManager;
import com.jalbeza.kin.pulselib.events.LocationSharingEvent;
import com.jalbeza.kin.pulselib.events.LocationUpdateEvent;
import com.jalbeza.kin.pulselib.events.PresenceChangeEvent;
import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.contacts.Contacts;
import com.lorvevio.kinfamily.dao.IndexRow;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.interfaces.RecyclerItemClickListener;
import com.lorvevio.kinfamily.ui.adapter.IndexAdapter;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The actively viewed conversation: its participants, the one the map follows and its last
 * location, and our own sharing. The map itself is drawn by a renderer this build does not have.
 */
public class MapActivity extends ParentActivity {

    /**
     * How long a one-to-one map shares our location; family maps share without end.
     */
    private static final long SHARING_DURATION_SECONDS = 60 * 60;

    private ConversationManager conversationManager;
    private Conversation conversation;
    private IndexAdapter adapter;
    private TextView locationText;
    private Button shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        conversationManager = ConversationManager.getInitializedInstance();
        conversation = conversationManager.getActivelyViewedConversation();

        setupBackToolbar();

        locationText = (TextView) findViewById(R.id.txt_location);
        shareButton = (Button) findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSharing();
            }
        });

        RecyclerView participants = (RecyclerView) findViewById(R.id.recyclerview);
        participants.setLayoutManager(new LinearLayoutManager(this));
        adapter = new IndexAdapter(this, conversation);
        participants.setAdapter(adapter);
        participants.addOnItemTouchListener(new RecyclerItemClickListener(this, participants,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        adapter.setRowStatus(position, true);
                        showFollowedLocation();
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                }));
        updateRows();
        EventBus.getDefault().register(this);
    }

    /**
     * Back from another screen, such as the group's editing: its name may have changed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        updateRows();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        conversationManager.resetActivelyViewedConversation();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (conversation.getConversationType() != ConversationType.CONVERSATION_TYPE_1_TO_1) {
            getMenuInflater().inflate(R.menu.menu_map, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_group) {
            ((Application) getApplicationContext()).setConversation(conversation);
            startActivity(new Intent(this, EditGroupActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleSharing() {
        if (conversation.areWeSharingLocation()) {
            conversationManager.stopLocationSharingInConversation(conversation);
            AppPreferences.getInstance(this).putLong("me_last_seen", System.currentTimeMillis());
            AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_SHARE_LOCATION_STOP);
        } else if (!PulseManager.isLocationServiceAvailable()) {
            // without the location permission the updater is not running: ask for it first
            getLocationPermissions();
        } else {
            conversationManager.startLocationSharingInConversation(conversation, SHARING_DURATION_SECONDS);
            AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_SHARE_LOCATION_START);
        }
        updateRows();
    }

    /**
     * Us first, then the other participants, as the group screen lists them; the followed row
     * stays followed.
     */
    private void updateRows() {
        IndexRow followed = adapter.getLocakedIndexRow();
        List<IndexRow> rows = new ArrayList<>();
        IndexRow me = new IndexRow();
        me.setTitle("Me");
        me.setSubTitle("");
        me.setId(Me.getInstance(this).getContactId());
        me.setNumber(Me.getInstance(this).getNumber());
        me.setSelected(false);
        me.setStatus(conversation.areWeSharingLocation());
        me.setTime(0L);
        me.setType(0);
        rows.add(me);
        for (Map.Entry<String, ParticipantConversationStatus> entry
                : conversation.getParticipantStatusMap().entrySet()) {
            if (Me.getInstance(this).isMe(entry)) {
                continue;
            }
            ParticipantConversationStatus status = entry.getValue();
            IndexRow row = new IndexRow();
            row.setTitle(status.getPhoneNumber());
            row.setSubTitle("");
            row.setId(entry.getKey());
            row.setNumber(status.getPhoneNumber());
            row.setSelected(followed != null && entry.getKey().equals(followed.getId()));
            row.setStatus(status.isSharingLocation());
            row.setTime(status.getLastSeenTimeStamp());
            row.setType(1);
            row.setIsWatching(status.getPresenceStatus().getStatusCode());
            rows.add(row);
        }
        adapter.setmValues(rows);
        getSupportActionBar().setTitle(conversation.getConversationType() == ConversationType.CONVERSATION_TYPE_1_TO_1
                ? Contacts.getShortNameForPhone(rows.size() > 1 ? rows.get(1).getNumber() : "")
                : conversationManager.getGroupConversationInfo(conversation).getName());
        shareButton.setText(conversation.areWeSharingLocation() ? "Stop sharing" : "Share my location");
        showFollowedLocation();
    }

    /**
     * The last location of the participant the map follows.
     */
    private void showFollowedLocation() {
        IndexRow followed = adapter.getLocakedIndexRow();
        ParticipantConversationStatus status = followed == null ? null
                : conversation.getParticipantStatusMap().get(followed.getId());
        LocationInfo location = status == null ? null : status.getLocationInfo();
        locationText.setText(location == null ? ""
                : location.getLatitude() + ", " + location.getLongitude());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLocationUpdateEvent(LocationUpdateEvent event) {
        if (event.getConversation() == conversation) {
            updateRows();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLocationSharingEvent(LocationSharingEvent event) {
        if (event.getConversation() == conversation) {
            updateRows();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePresenceChangeEvent(PresenceChangeEvent event) {
        if (event.getConversation() == conversation) {
            adapter.isWatchingEventSet(event);
        }
    }
}
