/*
 * Lists phone contacts in a RecyclerView so the user can pick group members, and shows a check
 * image on each picked contact. setmValues replaces the rows. updateSelectedData toggles a contact
 * in the selection list, which is matched by getId, and redraws every row. Each bind then reads
 * the selection to show or hide the check. Avatars are fetched with Universal Image Loader from
 * the service domain plus the contact's image path, and a per-contact drawable is used when there
 * is no path or the load fails. The active group conversation is stored for callers and for
 * counting group members.
 */
package com.lorvevio.kinfamily.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.utils.ImageUtiles;
import com.jalbeza.kin.pulselib.GroupConversation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final TypedValue mTypedValue = new TypedValue();
    private DisplayImageOptions options;
    /**
     * Drawable resource id of the theme's selectableItemBackground, resolved once in the
     * constructor and applied to every inflated row so rows give touch feedback.
     */
    private int mBackground;
    private List<Phone> mValues = new ArrayList<>();
    /**
     * Current selection, matched by Phone id rather than by position, so it still applies after
     * setmValues replaces the rows.
     */
    private ArrayList<Phone> mSelectedValues = new ArrayList<>();
    private GroupConversation activeConversation;

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * alter the rows until this is called again.
     */
    public void setmValues(List<Phone> items) {
        mValues.clear();
        mValues.addAll(items);
        notifyDataSetChanged();
    }

    public Phone getValueAt(int position) {
        return mValues.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports KIN_ROW_TYPE, so onCreateViewHolder inflates the member-selection
        // layout with a KinViewHolder for each row.
        return RowType.KIN_ROW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        if (viewType == RowType.CREAT_ROW_TYPE) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.create_group_list_item, parent, false);
            v.setBackgroundResource(mBackground);
            return new CreateViewHolder(v);
        } else if (viewType == RowType.KIN_ROW_TYPE) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_member_selection_list_item, parent, false);
            v.setBackgroundResource(mBackground);
            return new KinViewHolder(v);
        }
        return null;
    }

    public GroupMemberAdapter(Context context) {
        // Use a conventional method to retrieve the theme's selectable item background.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        // resolveAttribute was asked to follow references, so resourceId holds the drawable
        // resource itself and can be passed to setBackgroundResource.
        mBackground = mTypedValue.resourceId;

        // The loading, empty-URI and failure placeholders are all user_icon, and RGB_565 stores 2
        // bytes per pixel instead of 4 for ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.user_icon) // resource or drawable
                .showImageForEmptyUri(R.drawable.user_icon) // resource or drawable
                .showImageOnFail(R.drawable.user_icon) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof KinViewHolder) {
            final KinViewHolder holder = (KinViewHolder) viewHolder;
            final Phone mPhone = mValues.get(position);
            holder.mBoundString = mPhone.getNormalizedNumber();

            // The displayed name comes from a contacts lookup by normalized number, not from the
            // Phone object.
            holder.mTextView.setText(Contacts.getNameForPhone(mPhone.getNormalizedNumber()));

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Visibility is set in both cases on every bind because holders are recycled, and a
            // reused row would otherwise keep the check mark of the contact it showed before.
            if (isSelectedData(mPhone)) {
                holder.img_check.setVisibility(View.VISIBLE);
            } else {
                holder.img_check.setVisibility(View.GONE);
            }

            holder.mTextType.setText("home");
            if (mPhone != null && mPhone.getImageURL() != null && mPhone.getImageURL().length() > 0) {

                // The image path is appended directly to the domain URL with no separator added,
                // so the path must fit the domain's format.
                String url = ServiceRequest.getInstance(holder.mImageView.getContext()).getDomainURL() + mPhone.getImageURL();

                ImageLoader.getInstance().displayImage(url, holder.mImageView, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // When loading fails, the user_icon failure placeholder is replaced with
                        // the drawable chosen from this contact's id.
                        holder.mImageView.setImageResource(ImageUtiles.getBitmapForId(mPhone.getContactId()));
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }
                });
            } else {
                // With no image path, the avatar is the drawable that ImageUtiles picks for the
                // contact id.
                holder.mImageView.setImageResource(ImageUtiles.getBitmapForId(mPhone.getContactId()));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public ArrayList<Phone> getmSelectedValues() {
        return mSelectedValues;
    }

    /**
     * Ids are turned into strings by concatenation, e.g. id 42 becomes "42", in the order the
     * contacts were selected.
     */
    public ArrayList<String> getmSelectedIDs() {
        ArrayList<String> ids = new ArrayList<>();
        for (Phone mPhone : mSelectedValues) {
            ids.add(mPhone.getId() + "");
        }
        return ids;
    }

    /**
     * Keeps the caller's list object itself, so later toggles through updateSelectedData also
     * change the caller's list.
     */
    public void setmSelectedValues(ArrayList<Phone> mSelectedValues) {
        this.mSelectedValues = mSelectedValues;
    }

    /**
     * Toggles the contact and returns true if it was selected before the call, meaning remove was
     * called, or false if it was added. The full redraw refreshes every check mark.
     */
    public boolean updateSelectedData(Phone pPhone) {

        boolean isFind = isSelectedData(pPhone);

        if (isFind) {
            mSelectedValues.remove(pPhone);
        } else {
            mSelectedValues.add(pPhone);
        }
        notifyDataSetChanged();
        return isFind;
    }

    /**
     * Linear scan that compares ids with equals. It runs once per bound row, so the cost grows
     * with the selection size.
     */
    public boolean isSelectedData(Phone pPhone) {
        boolean isFind = false;
        for (Phone mPhone : mSelectedValues) {
            if (mPhone.getId().equals(pPhone.getId())) {
                isFind = true;
                break;
            }
        }
        return isFind;
    }

    public GroupConversation getActiveConversation() {
        return activeConversation;
    }

    public void setActiveConversation(GroupConversation activeConversation) {
        this.activeConversation = activeConversation;
    }

    /**
     * Constants chosen by getItemViewType and tested in onCreateViewHolder to pick the row layout
     * and holder class.
     */
    public interface RowType {
        int KIN_ROW_TYPE = 1;
        int CREAT_ROW_TYPE = 0;
    }

    /**
     * Pairs a header with a text and inherits the row-type constants from RowType.
     */
    public class TextRowType implements RowType {
        private String header;
        private String text;

        public TextRowType(String pHeader, String pText) {
            this.header = pHeader;
            this.text = pText;
        }

        public String getHeader() {
            return header;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Looks up the row's views once so that binding does not repeat findViewById.
     */
    public static class KinViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final CircleImageView mImageView;
        public final ImageView img_check;

        public final TextView mTextView;
        public final TextView mTextType;
        public final TextView mTextView2;

        public String mBoundString;

        public KinViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (CircleImageView) view.findViewById(R.id.avatar);
            img_check = (ImageView) view.findViewById(R.id.img_check);
            mTextView = (TextView) view.findViewById(android.R.id.text1);
            mTextView2 = (TextView) view.findViewById(android.R.id.text2);
            mTextType = (TextView) view.findViewById(R.id.txt_type);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView.getText();
        }
    }

    /**
     * Counts the existing participants plus the newly selected contacts, e.g. 4 participants and 2
     * selected give 6. With no conversation or an empty participant map, only the selected count
     * is returned.
     */
    private int getTotalGroupMembers() {
        if (activeConversation != null && activeConversation.getParticipantStatusMap().size() > 0) {
            return activeConversation.getParticipantStatusMap().size() + mSelectedValues.size();
        } else {
            return mSelectedValues.size();
        }
    }

    public static class CreateViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final CircleImageView mImageView;

        public final TextView mTextView;
        public final TextView mTextType;
        public final TextView mTextView2;

        public String mBoundString;

        public CreateViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (CircleImageView) view.findViewById(R.id.avatar);
            mTextView = (TextView) view.findViewById(android.R.id.text1);
            mTextView2 = (TextView) view.findViewById(android.R.id.text2);
            mTextType = (TextView) view.findViewById(R.id.txt_type);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView.getText();
        }
    }

    /**
     * Same lookup as getValueAt, and it throws for a position outside the list.
     */
    public Phone getItemAtPosition(int position) {
        return mValues.get(position);
    }
}
