/*
 * Shows conversations in a RecyclerView, wrapping each Conversation in a ConversationDao whose
 * display name is filled in as rows are bound, with check marks for selected conversations and
 * filtering by name. setmValues refills both the shown list (mValues) and the unfiltered source
 * (mItems) with the same wrapper objects, and the Filter later swaps mValues for a subset of
 * mItems. A one-to-one row takes its name from the first participant who is not the local user,
 * and its avatar from that contact's member Phone record in the ObjectBox store, loaded through
 * the image loader, with a generated drawable as fallback. Group rows use the
 * ConversationManager's group info and a fixed icon. The context passed in must belong to an
 * Application that exposes a BoxStore.
 */
package com.lorvevio.kinfamily.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.contacts.Contacts;
import com.lorvevio.kinfamily.dao.ConversationDao;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.dao.Phone_;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.utils.ImageUtiles;
import com.lorvevio.kinfamily.utils.Utils;
import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.ConversationType;
import com.jalbeza.kin.pulselib.ParticipantConversationStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ConversationDao}.
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ViewHolder> implements Filterable {

    /**
     * Used only by the constructor, to resolve the theme's selectable background into a resource
     * id.
     */
    private final TypedValue mTypedValue = new TypedValue();
    /**
     * Rows currently shown; publishResults replaces this reference with the filter output, so it
     * can be a different list from mItems.
     */
    private List<ConversationDao> mValues = new ArrayList<>();
    /**
     * Full unfiltered list that every filter pass reads from.
     */
    private List<ConversationDao> mItems = new ArrayList<>();
    /**
     * Conversations that show a check mark; membership is tested with List.contains, so it depends
     * on Conversation's equals.
     */
    private List<Conversation> mSelected = new ArrayList<>();
    private int mBackground;
    private Box<Phone> PhoneBox;
    ConversationManager conversationManager;

    /**
     * Both lists receive the same wrapper instances, so a name set on a shown row during binding
     * is also what the filter matches against later. Every name starts empty and is filled in only
     * when its row is bound.
     */
    public void setmValues(List<Conversation> mValues) {
        if(this.mValues!=null)
            this.mValues.clear();
        if(mItems!=null)
            mItems.clear();
        for (Conversation obj : mValues) {
            ConversationDao lObj = new ConversationDao();
            lObj.setmConversation(obj);
            lObj.setName("");
            this.mValues.add(lObj);
            mItems.add(lObj);
        }

        notifyDataSetChanged();
    }


    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it appear on the next
     * rebind.
     */
    public void setmSelected(List<Conversation> mValues) {
        this.mSelected = mValues;
        notifyDataSetChanged();
    }

    /**
     * Returns null for an empty list or a negative position; any other position goes straight to
     * List.get.
     */
    public Conversation getValueAt(int position){

        if (mValues != null && mValues.size() > 0 && position>=0) {
            return mValues.get(position).getmConversation();
        }else{
            return null;
        }
    }

    /**
     * Resolves the background once so every inflated row reuses the same resource id. The
     * application context is cast to Application to reach the BoxStore.
     */
    public ConversationAdapter(Context context) {
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        PhoneBox = ((Application) context.getApplicationContext()).getBoxStore().boxFor(Phone.class);
        conversationManager = ConversationManager .getInitializedInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_item, parent, false);
        view.setBackgroundResource(mBackground);
        return new ViewHolder(view);
    }

    /**
     * Recycled holders keep their old text and colour, so the title, third line and subtitle
     * colour are reset before either branch writes them.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        Conversation obj = mValues.get(position).getmConversation();
        holder.mTextView.setText("");
        String l_id = "";
        holder.mTextView3.setText("");
        holder.mTextView2.setTextColor(Color.parseColor("#838383"));
        if(obj.getConversationType() == ConversationType.CONVERSATION_TYPE_1_TO_1) {

            Map<String, ParticipantConversationStatus> lParticipantStatusMap = obj.getParticipantStatusMap();

            // The subtitle is worked out from the whole conversation, before the participant loop
            // picks a name.
            String l_str = Utils.getOneToOneSubtitle(holder.mTextView.getContext(), obj);

            // Use the first participant that is not the local user
            for (Map.Entry<String, ParticipantConversationStatus> entry : lParticipantStatusMap.entrySet()) {
                ParticipantConversationStatus status = entry.getValue();
                // Entries belonging to the local user are skipped, so the row shows the other side
                // of the chat.
                if (Me.getInstance(holder.mTextView.getContext()).isMe(entry))
                    continue;
                String l_str_name = Contacts.getNameForPhone(status.getPhoneNumber());

                holder.mTextView.setVisibility(View.VISIBLE);
                holder.mTextMiddle.setVisibility(View.INVISIBLE);
                holder.mTextView.setText(l_str_name);
                holder.mTextMiddle.setText(l_str_name);

                // Stores the shown name in the wrapper; the filter matches against this value.
                mValues.get(position).setName(l_str_name);
                l_id = entry.getKey();

                break;

            }

            // The subtitle is highlighted unless it equals the no_one_live string, compared
            // case-insensitively.
            if(!l_str.equalsIgnoreCase(holder.mImageView.getContext().getString(R.string.no_one_live)))
            {
                holder.mTextView2.setTextColor(Color.parseColor("#0F82FF"));
            }

            holder.mTextView2.setText(l_str);

            //show avatar image
            holder.mImageView.setImageResource(ImageUtiles.getBitmapForId(l_id));

            // Looks up a member Phone record for the participant; its stored image path is
            // relative and gets the service's domain URL prepended.
            Phone l_phone = isKinContact(l_id);

            String uri = null;
            if(l_phone!=null && l_phone.getImageURL()!=null && l_phone.getImageURL().length()>0 )
            {
                uri = ServiceRequest.getInstance(holder.mImageView.getContext()).getDomainURL() + l_phone.getImageURL();
            }

            // The generated drawable for this id is shown when the URI is empty or the download
            // fails.
            int imageID = ImageUtiles.getBitmapForId(l_id);

            if(uri!=null)
            {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(imageID)
                        .showImageOnFail(imageID)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                ImageLoader.getInstance().displayImage(uri, holder.mImageView, options);
            }
            else{
                // a load this recycled row started for an earlier contact must not paint over it
                ImageLoader.getInstance().cancelDisplayTask(holder.mImageView);
                holder.mImageView.setImageResource(imageID);
            }
        }else{
            // Group rows take their subtitle from the conversation together with the
            // ConversationManager.
            String l_str = Utils.getGroupSubtitle(holder.mTextView.getContext(), obj, conversationManager);

            if(!l_str.equalsIgnoreCase(holder.mImageView.getContext().getString(R.string.no_one_live)))
            {
                holder.mTextView2.setTextColor(Color.parseColor("#0F82FF"));
            }

            // These two literal messages are not no_one_live, so the block above has already
            // highlighted them; these checks restore the default colour afterwards, which makes
            // their order relative to that block matter.
            if(l_str.equalsIgnoreCase("You were removed from this group"))
            {
                holder.mTextView2.setTextColor(Color.parseColor("#838383"));
            }

            if(l_str.equalsIgnoreCase("You left the group"))
            {
                holder.mTextView2.setTextColor(Color.parseColor("#838383"));
            }

            holder.mTextView.setVisibility(View.VISIBLE);
            holder.mTextMiddle.setVisibility(View.INVISIBLE);
            // The group name is written to both title views and the wrapper, so the filter can
            // match group rows by name.
            holder.mTextView.setText(conversationManager.getGroupConversationInfo(obj).getName());
            holder.mTextMiddle.setText(conversationManager.getGroupConversationInfo(obj).getName());

            mValues.get(position).setName(conversationManager.getGroupConversationInfo(obj).getName());

            holder.mTextView2.setText(l_str);


            // Cancels any download still pending on this recycled view, so the group icon is not
            // replaced by a contact photo.
            ImageLoader.getInstance().cancelDisplayTask(holder.mImageView);
            holder.mImageView.setImageResource(R.drawable.group_icon);
        }

        holder.mBoundString = "";
        holder.txt_debug.setText("");


        // GONE rather than INVISIBLE, so unselected rows leave no space for the mark.
        if(mSelected.contains(obj)){
            holder.img_check.setVisibility(View.VISIBLE);
        }else{
            holder.img_check.setVisibility(View.GONE);
        }

    }

    /**
     * Queries the Phone box for a record with this contact id and isMember equal to 1, and returns
     * the first match or null. It runs synchronously, once per one-to-one bind.
     */
    public Phone isKinContact(String contactId) {

        QueryBuilder<Phone> builder = PhoneBox.query();
        builder.equal(Phone_.contactId, contactId)
                .equal(Phone_.isMember, 1);
        List<Phone> result = builder.build().find();

        if (result.size() > 0)
            return result.get(0);
        else
            return null;
    }

    private String setDebugMessage(Conversation obj, Context c) {
        return "";
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so after filtering only the matching rows exist for the
        // RecyclerView.
        return mValues.size();
    }

    @Override
    public Filter getFilter() {

        // A new Filter object is built on each call.
        return new Filter() {

            // Android's Filter calls this on the UI thread with the output of performFiltering;
            // the new list is an ArrayList built there, so mItems itself is never replaced.
            @Override
            protected void publishResults(CharSequence contraint, Filter.FilterResults fr) {

                //update result
                mValues = (List<ConversationDao>) fr.values;
                //refresh list
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                // Matching is a case-insensitive substring test on the stored name; for example,
                // the constraint "an" matches both "Dana" and "ANNA", and rows that have never
                // been bound still carry an empty name.
                FilterResults oReturn = new FilterResults();
                ArrayList<ConversationDao> results = new ArrayList<>();

                // An empty constraint first selects a copy of mItems, but since it is not null the
                // block below overwrites that, so an empty string matches every row with a
                // non-null name.
                if(constraint==null || constraint.toString().length()==0)
                {
                    oReturn.values=new ArrayList<>(mItems);
                }

                if (constraint != null) {
                    if (mItems != null && mItems.size() > 0) {
                        for (ConversationDao g : mItems) {
                            if (g.getName()!=null&&g.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                                results.add(g);
                        }
                    }
                    oReturn.values = results;
                }

                return oReturn;
            }
        };
    }



    /**
     * Looks up each child view once per inflated row so binding does no view searches.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CircleImageView mImageView;
        public final ImageView img_check;
        public final TextView mTextView;
        public final TextView mTextMiddle;
        public final TextView mTextView2;
        public final TextView mTextView3;
        public final TextView txt_debug;
        public final RelativeLayout bg_view;
        public String mBoundString;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (CircleImageView) view.findViewById(R.id.avatar);
            mTextView = (TextView) view.findViewById(android.R.id.text1);
            mTextView2 = (TextView) view.findViewById(android.R.id.text2);
            mTextMiddle = (TextView) view.findViewById(R.id.txt_middle);
            txt_debug = (TextView) view.findViewById(R.id.txt_debug);
            bg_view = (RelativeLayout) view.findViewById(R.id.bg_view);
            img_check = (ImageView) view.findViewById(R.id.img_check);
            mTextView3 = (TextView) view.findViewById(R.id.text3);
        }

        @Override
        public String toString() {
            // Adds the current title text to the default holder description.
            return super.toString() + " '" + mTextView.getText();
        }
    }
}
