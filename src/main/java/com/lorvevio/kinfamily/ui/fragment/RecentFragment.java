/*
 * Shows the user's conversations as a vertical list. A tap opens the map screen, and a long press
 * starts a multi-select action mode whose delete action removes the chosen conversations after a
 * confirmation dialog. The shared list field is cleared and refilled from the conversation manager
 * by refreshConversations, which runs on start, on resume, on contact or sync callbacks and on
 * several event-bus events delivered on the main thread. An empty list swaps the list for a
 * placeholder whose button label, set from whether any Phone records are stored, decides which
 * screen the button opens. The options menu adds a search view that filters the adapter and a
 * hidden debug toggle kept in preferences.
 */
package com.lorvevio.kinfamily.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.contacts.Contacts;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.interfaces.RecyclerItemClickListener;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.GroupMemberSelectActivity;
import com.lorvevio.kinfamily.ui.activity.InviteActivity;
import com.lorvevio.kinfamily.ui.activity.MainActivity;
import com.lorvevio.kinfamily.ui.activity.MapActivity;
import com.lorvevio.kinfamily.ui.activity.ParentActivity;
import com.lorvevio.kinfamily.ui.activity.UpdateProfileActivity;
import com.lorvevio.kinfamily.ui.adapter.ConversationAdapter;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Utils;
import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.ConversationType;
import com.jalbeza.kin.pulselib.ParticipantConversationStatus;
import com.jalbeza.kin.pulselib.PulseManager;
import com.jalbeza.kin.pulselib.events.ConversationsLoadedFromDbEvent;
import com.jalbeza.kin.pulselib.events.GroupInfoUpdatedEvent;
import com.jalbeza.kin.pulselib.events.LocationSharingEvent;
import com.jalbeza.kin.pulselib.events.NewIncomingConversationEvent;
import com.jalbeza.kin.pulselib.events.PresenceChangeEvent;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentFragment extends BaseFragment implements Contacts.ContactInterface{

    private static final String TAG = RecentFragment.class.getSimpleName();
    /**
     * Obtained in onCreateView; refreshConversations and the tap and delete handlers dereference
     * it, so they rely on a view having been created first.
     */
    private ConversationManager conversationManager;
    RecyclerView rv;
    /**
     * Non-null exactly while the multi-select action mode is on screen; multi_select_pos does
     * nothing while it is null.
     */
    ActionMode mActionMode;
    Menu context_menu;
    MenuItem debug_menu;
    /**
     * Switches a tap from opening a map to toggling selection; reset to false in
     * onDestroyActionMode.
     */
    boolean isMultiSelect = false;
    /**
     * Kept across onCreateView calls so the earlier view can be detached, although each call still
     * inflates a fresh one.
     */
    View view;

    ConversationAdapter adapter;
    LinearLayout no_data_layout;
    Button btn_share;
    TextView message;
    /**
     * Replaced with a new list, not cleared, both when a selection starts and when the action mode
     * ends.
     */
    List<Conversation> multi_select = new ArrayList<>();
    /**
     * Backing list for the adapter; it is only cleared and refilled, never reassigned.
     */
    ArrayList<Conversation> list = new ArrayList<>();
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the contacts request.
     */
    private static final int READ_CONTACT_PERMISSION_REQUEST_CODE = 76;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Detach the previously created view from its old parent
        if(view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.recent_fragment_list, container, false);
        rv = (RecyclerView) view.findViewById(R.id.recyclerview);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        // One listener serves both taps and long presses; position is the row in the adapter's
        // current, possibly filtered, contents.
        rv.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), rv ,new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (isMultiSelect){
                            multi_select_pos(position);
                        } else {
                            Conversation obj = adapter.getValueAt(position);
                            if(obj != null) {
                                // The intent carries no extras, so the chosen conversation reaches
                                // MapActivity only through setConversationActivelyViewed, which
                                // must be called before the launch.
                                if (obj.getConversationType() == ConversationType.CONVERSATION_TYPE_1_TO_1) {
                                    Context context = getContext();
                                    conversationManager.setConversationActivelyViewed(obj);
                                    Intent intent = new Intent(context, MapActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    // A group map opens only if we neither left it nor were
                                    // removed from it; otherwise the tap is silently ignored.
                                    if(!conversationManager.getGroupSelfMembershipStatus(obj).didWeLeaveGroup() && !conversationManager.getGroupSelfMembershipStatus(obj).isRemovedFromGroup()){
                                        Context context = getContext();
                                        conversationManager.setConversationActivelyViewed(obj);
                                        Intent intent = new Intent(context, MapActivity.class);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // The first long press starts a fresh selection and the action mode;
                        // because mActionMode is set before multi_select_pos runs, the pressed
                        // item becomes the first selected one, while later long presses just
                        // toggle like taps.
                        if (!isMultiSelect){
                            multi_select = new ArrayList<Conversation>();
                            isMultiSelect = true;

                            if (mActionMode == null) {
                                mActionMode = getActivity().startActionMode(mActionModeCallback);
                            }
                        }

                        multi_select_pos(position);
                    }
                })
        );

        no_data_layout = (LinearLayout)view.findViewById(R.id.no_data_layout);
        btn_share = (Button)view.findViewById(R.id.btn_share);

        message = (TextView)view.findViewById(R.id.message);

        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's action is keyed on its own label, which setButtonStatus writes, so
                // the two strings must stay identical. Example: with one stored Phone the label is
                // "Create My Family Map", so a tap sets the isFromMap preference and opens member
                // selection with isFamily true.
                if(btn_share.getText().toString().equalsIgnoreCase("Create My Family Map")){
                    AnalyticsHelper.logEvent("Create Family Map from Empty Maps Tab");

                    AppPreferences.getInstance(getContext()).putBoolean("isFromMap", true);
                    Intent intent = new Intent(getActivity(), GroupMemberSelectActivity.class);
                    intent.putExtra("isFamily", true);
                    getActivity().startActivity(intent);
                }
                else {
                    AnalyticsHelper.logEvent("From Recent Invite User");
                    Intent intent = new Intent(getActivity(), InviteActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });
        // EventBus refuses to register the same subscriber twice, and onCreateView can run again
        // for this fragment.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        conversationManager = ConversationManager.getInitializedInstance();
        adapter=new ConversationAdapter(getActivity());
        // The same list instance is refilled in place rather than replaced, because the adapter is
        // given this instance.
        list.clear();
        list.addAll(conversationManager.getConversations());
        adapter.setmValues(list);
        rv.setAdapter(adapter);
        setHasOptionsMenu(true);
        // Runs on every view creation, but only prompts while the contacts permission is still
        // missing.
        checkPermission();
        return view;

    }

    /**
     * Picks the placeholder text and button label from whether the Phone box holds any rows: zero
     * rows gives the invite wording, one or more gives the family-map wording.
     */
    private void setButtonStatus(){
        Box<Phone> PhoneBox = ((Application) getActivity().getApplicationContext()).getBoxStore().boxFor(Phone.class);
        QueryBuilder<Phone> builder = PhoneBox.query();
        List<Phone> l_phones = builder.build().find();
        if(l_phones.size() > 0){
            message.setText(getString(R.string.recent_message));
            btn_share.setText("Create My Family Map");
        }
        else{
            message.setText(getString(R.string.no_kin_recent_message));
            btn_share.setText("Tell Your Friends About Kin");
        }
    }
    /**
     * Example: selecting two rows sets the title to "2"; deselecting one shows "1"; deselecting
     * the last clears the title and finishes the mode, which resets the selection state in
     * onDestroyActionMode.
     */
    public void multi_select_pos(int position) {
        if (mActionMode != null) {
            // Tapping an item toggles it: selected items are removed, others added. Position
            // indexes the rows the adapter shows, which a search filters.
            Conversation obj = adapter.getValueAt(position);
            if (multi_select.contains(obj))
                multi_select.remove(obj);
            else
                multi_select.add(obj);

            if (multi_select.size() > 0)
                mActionMode.setTitle("" + multi_select.size());
            else {
                mActionMode.setTitle("");
                mActionMode.finish();
            }

            // Pushes both the list and the selection so the adapter can mark the chosen rows.
            refreshAdapter();

        }
    }

    /**
     * Does not reload from the conversation manager; it only hands the current list and selection
     * back to the adapter.
     */
    public void refreshAdapter()
    {
        adapter.setmValues(list);
        adapter.setmSelected(multi_select);
    }
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_multi_select, menu);
            // Kept so the action-mode menu remains reachable after creation.
            context_menu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // Deletion happens only on the positive button; the negative handler does
                    // nothing, leaving the action mode and selection in place.
                    Utils.showAlertDialogOkCancel(getContext(), "You or your friends are still sharing location", "Sharing will stop if you delete the maps?", "Yes", "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each selected conversation is deleted from the database, and
                            // launchSyncService runs once for every family-type one among them.
                            for (Conversation obj : multi_select) {
                                conversationManager.deleteConversationFromDb(obj);
                                if(obj.getConversationType() == ConversationType.CONVERSATION_TYPE_FAMILY){
                                    launchSyncService();
                                }
                            }
                            // Reloads after the deletions so the removed rows disappear, then
                            // finishing the mode clears the selection.
                            refreshConversations();
                            AnalyticsHelper.logEvent("Map Delete");
                            mActionMode.finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    // Reports the click as handled at once, while the dialog's answer is still
                    // pending.
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Called both after finish() and when the user dismisses the mode, so every exit
            // returns taps to opening maps.
            mActionMode = null;
            isMultiSelect = false;
            multi_select = new ArrayList<Conversation>();
            refreshAdapter();
        }
    };

    private void checkPermission(){
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Below Android M the permission is granted at install, so a runtime request is made
            // only on M and later.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = new String[]{
                        Manifest.permission.READ_CONTACTS};
                requestPermissions(
                        permissions,
                        READ_CONTACT_PERMISSION_REQUEST_CODE);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            // A grant is only logged; denial has no effect here, and other request codes go to the
            // superclass.
            case READ_CONTACT_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AnalyticsHelper.logEvent("Contacts read permission granted");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_recents_search, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        debug_menu = menu.findItem(R.id.action_debug);

        // The cast requires the hosting activity to be a MainActivity; any other host throws
        // ClassCastException. The action bar's themed context gives the search view matching
        // styling.
        SearchView sv = new SearchView(((MainActivity) getActivity()).getSupportActionBar().getThemedContext());
        ((EditText)sv.findViewById(R.id.search_src_text)).setTextColor(Color.WHITE);
        ((EditText)sv.findViewById(R.id.search_src_text)).setHintTextColor(Color.WHITE);
        // Collapsing the action view lets the search field shrink back into the icon when closed.
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM |
                MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(item, sv);

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                System.out.println("search query submit");

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering changes the rows the adapter shows, so click positions refer to
                // filtered rows; an empty list is left unfiltered.
                if(list!=null && list.size()>0)
                    adapter.getFilter().filter(s);
                return false;
            }
        });

        // The title names the state a tap would switch to: with debug off (the default) it reads
        // "Debug(ON)".
        Boolean current_debug_status = AppPreferences.getInstance(getContext()).getBoolean("debug_status", false);
        if(!current_debug_status){
            debug_menu.setTitle("Debug(ON)");
        }else {
            debug_menu.setTitle("Debug(OFF)");
        }
        // Hidden, so the debug toggle cannot be chosen from this menu as it stands.
        debug_menu.setVisible(false);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePresenceChangeEvent(PresenceChangeEvent event) {
        refreshConversations();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for every item handled here; unknown items take the superclass's answer.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_account:
                ((ParentActivity) getActivity()).showAccountScreen();
                break;
            case R.id.action_notifications:
                ((ParentActivity) getActivity()).showNotificationScreen();
                break;
            case R.id.action_about:
                ((ParentActivity) getActivity()).showAboutScreen();
                break;
            case R.id.action_debug: {
                Boolean current_debug_status = AppPreferences.getInstance(getContext()).getBoolean("debug_status", false);
                // Flips the stored flag, saves it, applies it to PulseManager, then relabels.
                // Example: stored false becomes true and the title becomes "Debug(OFF)".
                current_debug_status = !current_debug_status;
                AppPreferences.getInstance(getContext()).putBoolean("debug_status", current_debug_status);
                PulseManager.setDebugNotificationsEnabled(current_debug_status);
                if(!current_debug_status){
                    debug_menu.setTitle("Debug(ON)");
                }else {
                    debug_menu.setTitle("Debug(OFF)");
                }

                break;
            }
            case R.id.action_profile: {
                Intent lIntent = new Intent(getActivity(), UpdateProfileActivity.class);
                startActivity(lIntent);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;

    }
    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on resume picks up contact and conversation changes made while other screens
        // were in front.
        setButtonStatus();
        refreshConversations();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleNewIncomingConversationEvent(NewIncomingConversationEvent event) {
        refreshConversations();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLocationSharingEvent(LocationSharingEvent event) {
        // The list is refreshed first; then the participant's last-seen time is stored under
        // "last_seen" plus the participant id, so each participant keeps its own preference key.
        refreshConversations();
        ParticipantConversationStatus status = event.getStatus();
        Log.d("Last Seen", event.getParticipant().getId() + ":" + status.getLastSeenTimeStamp());
        AppPreferences.getInstance(getContext()).putLong("last_seen" + event.getParticipant().getId(), status.getLastSeenTimeStamp());
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void handleGroupInfoUpdatedEvent(GroupInfoUpdatedEvent event) {
        refreshConversations();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onResume both refresh, so returning to the fragment reloads the list twice.
        refreshConversations();
    }

    @Override
    public void onDestroyView() {
        // registered again by the next onCreateView
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void contactsUpdated() {
        setButtonStatus();
        refreshConversations();
    }

    /**
     * Synchronized on the fragment; it refills the shared list in place, hands it to the adapter
     * and switches between the list and the placeholder. Callers include lifecycle methods,
     * contact and sync callbacks and main-thread event handlers.
     */
    private synchronized void refreshConversations() {
        list.clear();
        list.addAll(conversationManager.getConversations());
        adapter.setmValues(list);
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleConversationsLoadedFromDbEvent(ConversationsLoadedFromDbEvent event) {
        refreshConversations();
    }

    @Override
    public void syncCompleted(int value) {
        try {
            setButtonStatus();
            refreshConversations();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Decides from the full list, not the filtered rows, so a search with no matches still shows
     * the list. INVISIBLE keeps each view's space in the layout.
     */
    private void updateUI(){
        if (list.size()==0) {
            no_data_layout.setVisibility(View.VISIBLE);
            rv.setVisibility(View.INVISIBLE);
        }else{

            no_data_layout.setVisibility(View.INVISIBLE);
            rv.setVisibility(View.VISIBLE);
        }
    }
}
