/*
 * Shows contacts in a RecyclerView list and narrows them by name. Two lists are kept: mItems holds
 * every contact passed to setmValues, and mValues holds the contacts currently shown, which is the
 * only list onBindViewHolder and getItemCount read. The filter searches mItems off the UI thread,
 * and publishResults swaps its result in as mValues, so each search runs against the full set
 * rather than the previous result. Each row shows the name, a formatted number or a last-seen time
 * for kin, a 'Kin' tag and an avatar.
 */
package com.lorvevio.kinfamily.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.contacts.Contact;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.DateUtil;
import com.lorvevio.kinfamily.utils.ImageUtiles;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends RecyclerView.Adapter<ContactsListAdapter.ViewHolder> implements Filterable {

    /**
     * Reused buffer for resolving the theme's selectable background into a resource id.
     */
    private final TypedValue mTypedValue = new TypedValue();
    /**
     * Resource id of the theme's selectableItemBackground, applied to each row for touch feedback.
     */
    private int mBackground;
    private Box<Phone> PhoneBox;
    private DisplayImageOptions options;

    /**
     * Contacts currently displayed; the filter's results replace this reference.
     */
    private List<Contact> mValues = new ArrayList<>();
    /**
     * Full set passed to setmValues; filtering always searches this list.
     */
    private List<Contact> mItems = new ArrayList<>();

    public ContactsListAdapter(Context context) {
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        PhoneBox = ((Application) context.getApplicationContext()).getBoxStore().boxFor(Phone.class);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.user_icon)
                .showImageForEmptyUri(R.drawable.user_icon)
                .showImageOnFail(R.drawable.user_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Empties both lists, fills each with the given contacts and redraws; synchronized so
     * concurrent calls to it cannot interleave the clear and add steps.
     */
    public synchronized void setmValues(List<Contact> mValues) {
        this.mItems.clear();
        this.mValues.clear();
        this.mValues.addAll(mValues);
        this.mItems.addAll(mValues);
        notifyDataSetChanged();
    }
    /**
     * Position indexes the shown list, so after filtering it refers to the filtered contact at
     * that row.
     */
    public Contact getValueAt(int position) {
        return mValues.get(position);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        // Gives every row the theme's selectable background.
        view.setBackgroundResource(mBackground);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            final Contact obj = mValues.get(position);
            if (obj != null) {
                holder.mBoundString = obj.getDisplayName();
                holder.mTextView.setText(obj.getDisplayName());
                if(obj.getPhoneNumbers().size()>0) {
                    // The first phone number decides the second line: the normalized number is
                    // parsed with a '+' prefix and the user's country ISO as the default region,
                    // then shown in international format; if parsing fails, the raw normalized
                    // number is kept.
                    String number =       obj.getPhoneNumbers().get(0).getNormalizedNumber();
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        Phonenumber.PhoneNumber numberProto = phoneUtil.parse("+" + number, Me.getInstance(holder.mImageView.getContext()).getCountryISO());
                        number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    } catch (NumberParseException e) {

                    }
                    // For a kin number, a last-seen time stored under 'last_seen' plus the kin id
                    // (for id 42 the key is 'last_seen42') replaces the number; 0, the default
                    // when nothing is stored, falls back to the number.
                    if(obj.getPhoneNumbers().get(0).getContactType()== Contact.ContactType.CONTACT_KIN) {
                        long lastSeen =  AppPreferences.getInstance(holder.mImageView.getContext()).getLong("last_seen"+obj.getKinId(), 0);
                        if(lastSeen > 0){
                            String date = DateUtil.getLastSeenDateTimeString(lastSeen, holder.mImageView.getContext());
                            holder.mTextView2.setText(date);
                        } else {
                            holder.mTextView2.setText(number);
                        }
                    } else {
                        holder.mTextView2.setText(number);
                    }
                } else {
                    // Cleared because holders are recycled and would otherwise keep the previous
                    // row's text.
                    holder.mTextView2.setText("");
                }
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.getContext();
                    }
                });
                // Reset first for the same recycling reason, so a non-kin row does not keep a
                // 'Kin' tag.
                holder.mTextType.setText("");
                // This checks the contact's own type, while the last-seen branch above checks the
                // type of the first phone number.
                if (obj.getContactType() == Contact.ContactType.CONTACT_KIN || obj.getContactType() == Contact.ContactType.CONTACT_KIN_FAMILY)
                {
                    holder.mTextType.setText("Kin");
                }
                if (obj.getContactType() == Contact.ContactType.CONTACT_KIN || obj.getContactType() == Contact.ContactType.CONTACT_KIN_FAMILY)
                {
                    // Avatar resource chosen from the kin id; it is the placeholder while the
                    // remote image loads and the fallback when the URL is missing or the load
                    // fails.
                    int imageID = ImageUtiles.getBitmapForId(String.valueOf(obj.getKinId()));
                    if (obj.getPhoneNumbers().size() > 0) {
                        String imageUrl = obj.getImageUrl();
                        if (imageUrl != null && imageUrl.length() > 0) {
                            // Options are built for each row because the placeholder differs from
                            // one kin to another.
                            DisplayImageOptions imageDisplaying = new DisplayImageOptions.Builder()
                                    .showImageOnLoading(imageID)
                                    .showImageForEmptyUri(imageID)
                                    .showImageOnFail(imageID)
                                    .cacheInMemory(true)
                                    .cacheOnDisk(true)
                                    .considerExifParams(true)
                                    .bitmapConfig(Bitmap.Config.RGB_565)
                                    .build();
                            ImageLoader.getInstance().displayImage(imageUrl, holder.mImageView, imageDisplaying);
                        } else {
                            holder.mImageView.setImageResource(imageID);
                        }
                    } else {
                        holder.mImageView.setImageResource(imageID);
                    }
                } else{
                    // Contacts that are not kin show the generic user icon.
                    holder.mImageView.setImageResource(R.drawable.user_icon);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so the number of rows follows the current filter.
        return mValues != null ? mValues.size() : 0;
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mValues = (List<Contact>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults oReturn = new FilterResults();

                ArrayList<Contact> results = new ArrayList<>();
                // A null constraint returns mItems itself; an empty non-null constraint goes on to
                // the loop below, where every named contact matches, and that new list replaces
                // mItems as the value.
                if (constraint == null || constraint.toString().length() == 0) {
                    oReturn.values = mItems;
                }

                if (constraint != null) {
                    if (mItems != null && mItems.size() > 0) {
                        for (Contact g : mItems) {
                            if (g.getDisplayName() != null) {
                                if (g.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase()))
                                    results.add(g);
                            }
                        }
                    }
                    oReturn.values = results;
                }
                return oReturn;
            }
        };
    }

    /**
     * Caches a row's views so binding does not look them up again; the two text lines use the
     * platform ids text1 and text2.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CircleImageView mImageView;
        public final TextView mTextView;
        public final TextView mTextView2;
        public final TextView mTextType;
        /**
         * Display name last bound to this row.
         */
        public String mBoundString;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (CircleImageView) view.findViewById(R.id.avatar);
            mTextView = (TextView) view.findViewById(android.R.id.text1);
            mTextView2 = (TextView) view.findViewById(android.R.id.text2);
            mTextType = (TextView) view.findViewById(R.id.txt_type);
        }

        @Override
        public String toString() {
            // Appends the row's name text to the default description.
            return super.toString() + " '" + mTextView.getText();
        }
    }
}
