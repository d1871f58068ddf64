/*
 * Builds a RecyclerView list of IndexRow items for editing a group, where each row's getType value
 * selects one of three layouts. getItemViewType maps the type to a RowType constant,
 * onCreateViewHolder inflates the matching layout and holder class, and onBindViewHolder fills in
 * kin rows and wires the button on leave rows. A kin row's avatar comes from a member Phone record
 * in the ObjectBox store and is loaded through the image loader with options shared by every row.
 * If that record has no image path, or the download fails, the row falls back to a generated
 * drawable for the row's id. The adapter owns its row list and refills it only through setmValues.
 */
package com.lorvevio.kinfamily.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.contacts.Contacts;
import com.lorvevio.kinfamily.dao.IndexRow;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.dao.Phone_;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.utils.ImageUtiles;
import com.lorvevio.kinfamily.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link IndexRow}.
 */
public class EditGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final TypedValue mTypedValue = new TypedValue();
    /**
     * The adapter's own list; setmValues copies rows into it, so later changes to the caller's
     * list do not reach it.
     */
    private List<IndexRow> mValues = new ArrayList<>();
    private int mBackground;
    private Box<Phone> PhoneBox;
    /**
     * Built once in the constructor and shared by every kin row's image load.
     */
    private DisplayImageOptions options;

    /**
     * Clears and then adds everything in place, keeping the same list object, before asking for a
     * full redraw.
     */
    public void setmValues(List<IndexRow> mValues) {
        this.mValues.clear();
        this.mValues.addAll(mValues);
        notifyDataSetChanged();
    }

    /**
     * Returns the row at that position with no range check; getItemAtPosition behaves the same.
     */
    public IndexRow getValueAt(int position) {
        return mValues.get(position);
    }

    public EditGroupAdapter(Context context) {
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        PhoneBox = ((Application) context.getApplicationContext()).getBoxStore().boxFor(Phone.class);

        // The user icon is shown while loading, for an empty URI and on failure, until a kin row's
        // listener swaps the failure image for a generated one.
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
     * Any type other than 0 or 1 is drawn with the leave layout, so only three view types ever
     * reach onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        IndexRow obj = mValues.get(position);
        int row_type;
        if (obj.getType() == RowType.CREAT_ROW_TYPE) {

            row_type = RowType.CREAT_ROW_TYPE;
        } else if (obj.getType() == RowType.KIN_ROW_TYPE) {
            row_type = RowType.KIN_ROW_TYPE;
        } else {
            row_type = RowType.LEAVE_ROW_TYPE;
        }
        return row_type;
    }


    /**
     * The values of IndexRow.getType() that the rows are drawn by.
     */
    public interface RowType {
        public int CREAT_ROW_TYPE = 0;
        public int KIN_ROW_TYPE = 1;
        public int LEAVE_ROW_TYPE = 2;
    }

    /**
     * Holds a header and a text string; implementing RowType only brings the three type constants
     * into scope.
     */
    public class TextRowType implements RowType {
        public TextRowType(String header, String text) {
            this.header = header;
            this.text = text;
        }

        private String header;
        private String text;

        public String getHeader() {
            return header;
        }

        public String getText() {
            return text;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // Starts as null, but since getItemViewType returns only the three constants, one of the
        // branches below always assigns it.
        RecyclerView.ViewHolder l_holder = null;


        if (viewType == RowType.CREAT_ROW_TYPE) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_member_list_item, parent, false);
            view.setBackgroundResource(mBackground);
            l_holder = new CreateViewHolder(view);
        } else if (viewType == RowType.KIN_ROW_TYPE) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.kin_list_item, parent, false);
            view.setBackgroundResource(mBackground);
            l_holder = new KinViewHolder(view);
        } else if (viewType == RowType.LEAVE_ROW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.leave_list_item, parent, false);
            view.setBackgroundResource(mBackground);
            l_holder = new LeaveViewHolder(view);
        }
        return l_holder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder l_holder, int position) {
        // Create rows are not touched here and keep whatever their inflated layout shows.
        final IndexRow obj = mValues.get(position);
        if (obj.getType() == RowType.KIN_ROW_TYPE) {
            final KinViewHolder holder = (KinViewHolder) l_holder;
            // The bound string holds the row's title, while the visible name is looked up from the
            // row's phone number.
            holder.mBoundString = obj.getTitle();
            String l_str = Contacts.getFullNameForPhoneNumber(obj.getNumber());
            holder.mTextView.setText(l_str);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Every kin row shows the literal type label "home".
            holder.mTextType.setText("home");

            // The row id is used as the contact id for the member lookup.
            Phone l_phone = isKinContact(obj.getId());

            if (l_phone != null && l_phone.getImageURL() != null && l_phone.getImageURL().length() > 0) {


                String uri = ServiceRequest.getInstance(holder.mImageView.getContext()).getDomainURL() + l_phone.getImageURL();

                // The listener replaces the options' failure icon with the row's generated avatar;
                // it writes through the captured holder rather than the view argument.
                ImageLoader.getInstance().displayImage(uri, holder.mImageView, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {


                        holder.mImageView.setImageResource(ImageUtiles.getBitmapForId(obj.getId()));

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }
                });


            } else {

                // With no stored image path, the generated avatar is set directly and no download
                // is started.
                holder.mImageView.setImageResource(ImageUtiles.getBitmapForId(obj.getId()));
            }

        } else if (obj.getType() == RowType.LEAVE_ROW_TYPE) {

            final LeaveViewHolder holder = (LeaveViewHolder) l_holder;

            holder.mBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                    Utils.showToast(holder.mBtn.getContext(), "Yet not implemented");
                }
            });
        }

    }

    /**
     * Returns the first Phone whose contact id matches and whose isMember equals 1, or null; the
     * query runs synchronously during each kin bind.
     */
    private Phone isKinContact(String contactId) {

        QueryBuilder<Phone> builder = PhoneBox.query();
        builder.equal(Phone_.contactId, contactId)
                .equal(Phone_.isMember, 1);
        List<Phone> result = builder.build().find();

        if (result.size() > 0)
            return result.get(0);
        else
            return null;
    }


    @Override
    public int getItemCount() {
        // The count follows the internal list as it was last filled by setmValues.
        return mValues.size();
    }

    /**
     * Looks up the same view ids as KinViewHolder, but holds the add-member layout.
     */
    public static class CreateViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CircleImageView mImageView;
        public final TextView mTextView;
        public final TextView mTextView2;
        public final TextView mTextType;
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


    public static class KinViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CircleImageView mImageView;
        public final TextView mTextView;
        public final TextView mTextView2;
        public final TextView mTextType;
        public String mBoundString;

        public KinViewHolder(View view) {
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
     * Holds only the btn_delete button from the leave layout.
     */
    public static class LeaveViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final Button mBtn;
        public String mBoundString;

        public LeaveViewHolder(View view) {
            super(view);
            mView = view;
            mBtn = (Button) view.findViewById(R.id.btn_delete);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }


    public IndexRow getItemAtPosition(int mCurrentItemPosition) {
        return mValues.get(mCurrentItemPosition);
    }
}
