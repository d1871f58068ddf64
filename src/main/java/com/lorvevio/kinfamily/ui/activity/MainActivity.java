package com.lorvevio.kinfamily.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.Participant;
import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.contacts.Contact;
import com.lorvevio.kinfamily.contacts.ContactObserver;
import com.lorvevio.kinfamily.contacts.Contacts;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.interfaces.RecyclerItemClickListener;
import com.lorvevio.kinfamily.ui.adapter.ContactsListAdapter;
import com.lorvevio.kinfamily.ui.fragment.RecentFragment;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.Constants;

/**
 * The main screen: the maps list and the kin list, in two tabs.
 */
public class MainActivity extends ParentActivity implements Contacts.ContactInterface {

    private static final int NEW_GROUP_REQUEST_CODE = 100;

    private Contacts contacts;
    private ContactObserver contactObserver;
    private ContactsListAdapter kinAdapter;
    private RecyclerView kinList;
    private View mapsList;

    /**
     * A finished contact sync marks the new kin: the list is built again.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            contacts.queryContacts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // the maps list reads the conversation manager, so the pulse library comes first
        setupMQTT();
        getLocationPermissions();
        checkPermission();
        scheduleSyncAlarm();
        contactObserver = new ContactObserver(getApplicationContext());
        getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, contactObserver);

        mapsList = findViewById(R.id.container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new RecentFragment()).commit();
        }

        kinList = (RecyclerView) findViewById(R.id.kin_list);
        kinList.setLayoutManager(new LinearLayoutManager(this));
        kinAdapter = new ContactsListAdapter(this);
        kinList.setAdapter(kinAdapter);
        kinList.addOnItemTouchListener(new RecyclerItemClickListener(this, kinList,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        openContact(kinAdapter.getValueAt(position));
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                }));

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText("Maps"));
        tabs.addTab(tabs.newTab().setText("Kin"));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                boolean kin = tab.getPosition() == 1;
                mapsList.setVisibility(kin ? View.GONE : View.VISIBLE);
                kinList.setVisibility(kin ? View.VISIBLE : View.GONE);
                if (kin) {
                    AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_KIN_LIST_OPEN);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        findViewById(R.id.btn_new_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, GroupMemberSelectActivity.class),
                        NEW_GROUP_REQUEST_CODE);
            }
        });

        contacts = new Contacts(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter(Constants.ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        contacts.queryContacts();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(contactObserver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    /**
     * The new group's map, handed back by the member selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NEW_GROUP_REQUEST_CODE && resultCode == RESULT_OK) {
            startActivity(data);
        }
    }

    @Override
    public void contactsUpdated() {
        kinAdapter.setmValues(((Application) getApplicationContext()).getContacts());
    }

    /**
     * A kin contact opens the one-to-one map with them; anyone else can be invited.
     */
    private void openContact(Contact contact) {
        if (contact.getContactType() == Contact.ContactType.CONTACT_KIN
                || contact.getContactType() == Contact.ContactType.CONTACT_KIN_FAMILY) {
            AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_CREATE_1_1_MAP_FROM_KIN_LIST);
            Participant me = new Participant(Me.getInstance(this).getContactId(), Me.getInstance(this).getNumber());
            Participant kin = new Participant(String.valueOf(contact.getKinId()),
                    contact.getPhoneNumbers().get(0).getNormalizedNumber());
            ConversationManager conversationManager = ConversationManager.getInitializedInstance();
            Conversation conversation = conversationManager.createOneToOneConversation(me, kin);
            conversationManager.setConversationActivelyViewed(conversation);
            startActivity(new Intent(this, MapActivity.class));
        } else {
            AnalyticsHelper.logEvent(AnalyticsHelper.EVENT_FROM_KIN_USER_INVITE);
            startActivity(new Intent(this, InviteActivity.class));
        }
    }
}
