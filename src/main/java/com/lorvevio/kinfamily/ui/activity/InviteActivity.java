/*
 * Lets the user pick contacts and invite them by SMS. initUI builds the toolbar and list, asks
 * Contacts to query, and also starts a LongOperation right away; queryContacts and contactsUpdated
 * each start another one. The task keeps only the Application's contacts of the two invitable
 * types and gives them to the adapter, and an adapter observer keeps the selection count in the
 * subtitle. The button formats the first number of each selected contact, logs an analytics event,
 * and opens an SMS view addressed to all of them with the invite text.
 */
package com.lorvevio.kinfamily.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.contacts.Contact;
import com.lorvevio.kinfamily.contacts.Contacts;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.ui.adapter.InviteMemberAdapter;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;

public class InviteActivity extends ParentActivity implements Contacts.ContactInterface {
    Contacts lContacts;
    InviteMemberAdapter adapter;
    /**
     * The task replaces this list; it serves only as the total in the subtitle count.
     */
    ArrayList<Contact> list = new ArrayList<>();
    private RecyclerView userView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_selection_list);
        initUI();
    }

    private void initUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Select Contacts");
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
        adapter = new InviteMemberAdapter(this);
        userView.setAdapter(adapter);
        // The subtitle follows the selection, which the adapter changes when its row is tapped.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // With 3 of 40 contacts picked the subtitle reads "3 of 40 selected"; it is
                // cleared when nothing is picked.
                if (adapter.getmSelectedValues().size() > 0) {
                    getSupportActionBar().setSubtitle(adapter.getmSelectedValues().size() + " of " + list.size() + " selected");
                } else {
                    getSupportActionBar().setSubtitle("");
                }
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens while the selection is empty.
                if (adapter.getmSelectedIDs().size() > 0) {
                    // Holds formatted number strings, not contacts, and hides the field of the
                    // same name inside this handler.
                    final ArrayList<String> list = new ArrayList<>();
                    for (Contact obj : adapter.getmSelectedValues()) {
                        // Contacts without numbers are skipped, and only the first number of each
                        // contact is used.
                        if (obj.getPhoneNumbers().size() > 0) {
                            String numberStr = obj.getPhoneNumbers().get(0).getNormalizedNumber();
                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                            try {
                                // The number, E.164 without its plus, is parsed and reformatted
                                // internationally. Numbers that fail to parse are dropped without
                                // any message.
                                Phonenumber.PhoneNumber numberProto = phoneUtil.parse("+" + numberStr, Me.getInstance(InviteActivity.this).getCountryISO());
                                numberStr = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                                list.add(numberStr);
                            } catch (NumberParseException e) {
                            }
                        }
                    }
                    HashMap<String, String> parameters = new HashMap<>();
                    // The analytics "Users" value is the same comma-joined list used for the SMS
                    // recipients.
                    parameters.put("Users",TextUtils.join( "," , list ));
                    AnalyticsHelper.logEvent("Invite User Sent", parameters);
                    String msg = getString(R.string.invite_message);
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    // The sms: URI lists all recipients separated by commas, and the "sms_body"
                    // extra carries the invite text; if every number failed to parse, the
                    // recipient part is empty.
                    sendIntent.setData(Uri.parse("sms:" + TextUtils.join( "," , list )));
                    sendIntent.putExtra("sms_body", msg);
                    startActivity(sendIntent);
                }

            }
        });
        // Two loads can start here: whatever the query triggers through the callbacks, plus the
        // task started right after it.
        lContacts.queryContacts();
        new LongOperation().execute("");
    }

    @Override
    public void queryContacts() {
        new LongOperation().execute("");
    }

    @Override
    public void contactsUpdated() {
        new LongOperation().execute("");
    }

    private class LongOperation extends AsyncTask<String, Void, String> {
        // Built here off the UI thread; it becomes the activity's list in onPostExecute.
        private final ArrayList<Contact> list = new ArrayList<>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {


            // Builds the task's own list from the Application's contacts.
            try {
                // The Application's contact list is read again on every pass. Any exception is
                // printed, and the task's list keeps the contacts added up to that point.
                for (int i = 0; i < ((Application) getApplicationContext()).getContacts().size(); i++) {
                    Contact obj = ((Application) getApplicationContext()).getContacts().get(i);

                    // Only CONTACT_NON and CONTACT_NORMAL contacts can be invited; the other types
                    // are left out.
                    if (obj.getContactType() == Contact.ContactType.CONTACT_NON || obj.getContactType()== Contact.ContactType.CONTACT_NORMAL) {
                        list.add(obj);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // The swap happens on the UI thread, so the subtitle count and the adapter use the
            // same list.
            InviteActivity.this.list = list;
            adapter.setmValues(list);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
