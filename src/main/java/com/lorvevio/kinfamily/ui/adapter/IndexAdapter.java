/*
 * Shows IndexRow entries as cards with an avatar, a name, a presence badge and a status line, and
 * renders the current user's own row differently from other contacts. Rows are changed in place by
 * setRowStatus, which keeps one selection, and by updateStatus and isWatchingEventSet, and each of
 * these then notifies the RecyclerView. Binding queries the ObjectBox Phone box for a member
 * record with an image, and reads the active conversation's participant map for last-seen times.
 * The current user's live or invisible state and last-seen time come from IndexRow and from app
 * preferences.
 */
package com.lorvevio.kinfamily.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.contacts.Contacts;
import com.lorvevio.kinfamily.dao.IndexRow;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.dao.Phone_;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.DateUtil;
import com.lorvevio.kinfamily.utils.ImageUtiles;
import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ParticipantConversationStatus;
import com.jalbeza.kin.pulselib.ParticipantPresenceStatus;
import com.jalbeza.kin.pulselib.events.PresenceChangeEvent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexAdapter extends RecyclerView.Adapter<IndexAdapter.ViewHolder> {
    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    private List<IndexRow> mValues = new ArrayList<>();
    /**
     * ObjectBox box of Phone entities taken from the Application's BoxStore. isKinContact queries
     * it on every bind.
     */
    private Box<Phone> PhoneBox;
    /**
     * getLastStatusTime reads this without a null check, so binding a row for another contact
     * needs a non-null conversation.
     */
    private Conversation activeConversation;
    public void setmValues(List<IndexRow> items) {
        mValues.clear();
        mValues.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Keeps at most one row selected: the row at pos gets status and every other row is cleared.
     * For example, pos 2 with true selects row 2 only, and a pos outside the list clears all rows.
     */
    public void setRowStatus(int pos, boolean status) {
        for (int i = 0; i < mValues.size(); i++) {
            IndexRow mObj = mValues.get(i);
            if (i == pos) {
                mObj.setSelected(status);
            } else {
                mObj.setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Ids are matched case-insensitively. Only the first matching row gets the new subtitle and
     * only that item is redrawn.
     */
    public void updateStatus(String pContactId, String pSubTitle) {
        for (int i = 0; i < mValues.size(); i++) {
            IndexRow mObj = mValues.get(i);
            if (mObj.getId().equalsIgnoreCase(pContactId)) {
                    mObj.setSubTitle(pSubTitle);
                    notifyItemChanged(i);
                break;
            }
        }
    }

    public IndexRow getValueAt(int position) {
        return mValues.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.index_list_item, parent, false);
        view.setBackgroundResource(mBackground);
        return new ViewHolder(view);
    }

    public IndexAdapter(Context context, Conversation activeConversation) {
        // Use a conventional method to retrieve the theme's selectable item background.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        // The application context must be the app's Application class for this cast to succeed.
        PhoneBox = ((Application) context.getApplicationContext()).getBoxStore().boxFor(Phone.class);
        this.activeConversation=activeConversation;
    }

    // Returns -1 when the contact has no status in the active conversation.
    private long getLastStatusTime(String pContactId) {
        long lastSeenTimeStamp = -1;
        // Keys are compared case-insensitively, so a plain map get cannot be used. The first
        // matching entry decides the timestamp.
        Map<String, ParticipantConversationStatus> targetsMap = activeConversation.getParticipantStatusMap();
        for (Map.Entry<String, ParticipantConversationStatus> entry : targetsMap.entrySet()) {
            ParticipantConversationStatus convStatus = entry.getValue();

            if (entry.getKey().equalsIgnoreCase(pContactId)) {
                lastSeenTimeStamp = convStatus.getLastSeenTimeStamp();
                break;
            }
        }
        return lastSeenTimeStamp;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final IndexRow obj = mValues.get(position);
        holder.mBoundString = obj.getTitle();
        // The subtitle colour is reset to grey on each bind because later steps turn it blue only
        // in some cases, and recycled views would otherwise keep the blue.
        holder.mTextView2.setTextColor(Color.parseColor("#838383"));
        String nameStr = "";
        // A row is the current user's own row when its id is non-empty and equals Me's contact id,
        // ignoring case. That row shows the raw title.
        if (obj.getId().length() > 0 && obj.getId().equalsIgnoreCase(Me.getInstance(holder.mImageView.getContext()).getContactId())) {
            holder.mTextView.setText(obj.getTitle());

        } else {
            // Other contacts get a short contact name. nameStr is reused in the "looking at map"
            // subtitle and stays empty for the user's own row.
            nameStr = Contacts.getShortNameForPhone(obj.getTitle());
            holder.mTextView.setText(nameStr);

        }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The ghost badge marks a row whose status is off. The branches below set the badge again
        // for each row kind.
        if (!obj.isStatus()) {
            holder.mTextType.setImageResource(R.drawable.ghost);
            holder.mTextType.setVisibility(View.VISIBLE);
        } else {
            holder.mTextType.setVisibility(View.GONE);
        }
        // Selected rows get the index_selected_bg card colour and all others white, so recycled
        // cards never keep a highlight.
        if (!obj.getSelected()) {
            holder.cardView.setCardBackgroundColor(Color.WHITE);
        } else {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(holder.mView.getContext(), R.color.index_selected_bg));
        }
        // Returns a Phone only for a member contact, so the avatar URL is built only for members
        // that have an image path.
        Phone mPhone = isKinContact(obj.getId());
        String url = null;
        if (mPhone != null && mPhone.getImageURL() != null && mPhone.getImageURL().length() > 0) {
            url = ServiceRequest.getInstance(holder.mImageView.getContext()).getDomainURL() + mPhone.getImageURL();
        }


        // The user's own row always shows user_icon_1, even when a URL was built.
        if (obj.getId().length() > 0 && obj.getId().equalsIgnoreCase(Me.getInstance(holder.mImageView.getContext()).getContactId())) {
            holder.mImageView.setImageResource(R.drawable.user_icon_1);
            if (!obj.isStatus()) {
                holder.mTextType.setImageResource(R.drawable.ghost);
                holder.mTextType.setVisibility(View.VISIBLE);
            } else {
                holder.mTextType.setVisibility(View.GONE);
            }
        } else {

            // For other contacts the badge shows eyes when status is on and the presence code is
            // WATCHING, a ghost when status is off, and is hidden otherwise.
            holder.mTextType.setVisibility(View.VISIBLE);
            // WATCHING: the participant is looking at the map
            if (obj.isStatus() && obj.getIsWatching() == ParticipantPresenceStatus.WATCHING.getStatusCode()) {
                holder.mTextType.setImageResource(R.drawable.eyes);
            } else if (!obj.isStatus()) {
                holder.mTextType.setImageResource(R.drawable.ghost);
            } else {
                holder.mTextType.setVisibility(View.GONE);
            }

            // Per-contact fallback drawable, used both directly and as every image-loader
            // placeholder.
            int imageID = ImageUtiles.getBitmapForId(obj.getId());

            if (url != null) {

                // Options are built on each bind so that the loading, empty and failure images
                // match this contact's own drawable.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(imageID) // resource or drawable
                        .showImageForEmptyUri(imageID) // resource or drawable
                        .showImageOnFail(imageID) // resource or drawable
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                ImageLoader.getInstance().displayImage(url, holder.mImageView, options);
            } else {
                holder.mImageView.setImageResource(imageID);

            }

        }

        // This subtitle applies to non-empty ids other than the user's. Rows with an empty id fall
        // through to the own-status text in the else branch.
        if (obj.getId().length() > 0 && !obj.getId().equalsIgnoreCase(Me.getInstance(holder.mImageView.getContext()).getContactId())) {
            if (obj.isStatus() && obj.getIsWatching() == ParticipantPresenceStatus.WATCHING.getStatusCode()) {
                holder.mTextView2.setText(nameStr + " " + holder.mImageView.getContext().getString(R.string.looking_at_map));
            } else {
                // getLastStatusTime passes -1 when the conversation has no status for this
                // contact, and DateUtil receives that value as it is.
                String mStr = DateUtil.getSharingRelativeDateTimeString(obj.getId(), obj.isStatus(), getLastStatusTime(obj.getId()), holder.mImageView.getContext()).toString();
                holder.mTextView2.setText(mStr);
            }
            // A contact who is sharing gets blue text over the grey default.
            if (obj.isStatus()) {
                holder.mTextView2.setTextColor(Color.parseColor("#0F82FF"));
            }
        } else {
            String mStr;
            if (obj.isStatus()) {
                mStr = holder.mImageView.getContext().getString(R.string.currentaly_live);
            } else {
                mStr = holder.mImageView.getContext().getString(R.string.currentaly_invisible);
            }
            // A last-seen value of 0, the default when nothing is stored, counts as never
            // recorded. Only a positive time gives the "went invisible" text, which is joined to
            // the time-ago string with no space.
            long mLastSeen = AppPreferences.getInstance(holder.mImageView.getContext()).getLong(
                    "me_last_seen", 0L);
            if (!obj.isStatus() && mLastSeen > 0) {
                String mStr2 = "went invisible" + DateUtil.getSeenTimeAgo(mLastSeen, false, holder.mImageView.getContext()).toString();
                holder.mTextView2.setText(mStr2);
            } else {
                holder.mTextView2.setText(mStr);
                holder.mTextView2.setTextColor(Color.parseColor("#0F82FF"));
            }
        }

    }


    /**
     * Finds a Phone whose contactId equals the id and whose isMember is 1, and returns the first
     * result or null when none matches.
     */
    public Phone isKinContact(String pContactId) {
        QueryBuilder<Phone> builder = PhoneBox.query();
        builder.equal(Phone_.contactId, pContactId).equal(Phone_.isMember, 1L);
        List<Phone> mPhoneList = builder.build().find();
        Phone mPhone = null;
        if (mPhoneList.size() > 0) {
            mPhone = mPhoneList.get(0);
        }
        return mPhone;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Returns the first selected row, or null when no row is selected. With setRowStatus at most
     * one row is selected.
     */
    public IndexRow getLocakedIndexRow() {
        for (int i = 0; i < mValues.size(); i++) {
            IndexRow mObj = mValues.get(i);
            if (mObj.getSelected()) {
                return mObj;
            }
        }
        return null;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CardView cardView;
        public final CircleImageView mImageView;
        public final TextView mTextView;
        public final ImageView mTextType;
        public final TextView mTextView2;
        public String mBoundString;

        public ViewHolder(View view) {
            super(view);

            mView = view;
            mImageView = (CircleImageView) view.findViewById(R.id.avatar);
            mTextView = (TextView) view.findViewById(android.R.id.text1);
            mTextView2 = (TextView) view.findViewById(android.R.id.text2);
            // mTextType is an ImageView that shows the ghost or eyes badge.
            mTextType = (ImageView) view.findViewById(R.id.txt_type);
            cardView = (CardView) view.findViewById(R.id.cardView);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView.getText();
        }
    }

    /**
     * The exception is swallowed, so a position outside the list returns null instead of throwing.
     */
    public IndexRow getItemAtPosition(int pPosition) {
        IndexRow mObj = null;
        try {
            mObj = mValues.get(pPosition);
        } catch (Exception e) {

        }
        return mObj;
    }


    /**
     * Finds the row whose id matches the event's target participant, ignoring case, and stores its
     * presence code. Redrawing only that row lets the bind show the eyes badge and the "looking at
     * map" text.
     */
    public void isWatchingEventSet(PresenceChangeEvent pEvent) {
        for (int i = 0; i < mValues.size(); i++) {
            IndexRow mObj = mValues.get(i);
            if (pEvent.getTargetParticipant().getId().equalsIgnoreCase(mObj.getId())) {
                mObj.setIsWatching(pEvent.getPresenceStatus().getStatusCode());
                notifyItemChanged(i);
                break;
            }
        }
    }
}
