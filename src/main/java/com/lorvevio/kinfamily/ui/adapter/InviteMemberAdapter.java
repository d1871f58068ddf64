package com.lorvevio.kinfamily.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.contacts.Contact;
import com.lorvevio.kinfamily.contacts.PhoneNumber;
import com.lorvevio.kinfamily.utils.ImageUtiles;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts to invite; tapping a row selects or unselects it.
 */
public class InviteMemberAdapter extends RecyclerView.Adapter<InviteMemberAdapter.ViewHolder> {
    private final List<Contact> mValues = new ArrayList<>();
    private final ArrayList<Contact> mSelectedValues = new ArrayList<>();

    public InviteMemberAdapter(Context context) {
    }

    public void setmValues(List<Contact> items) {
        List<Contact> copy = new ArrayList<>(items);
        mValues.clear();
        mValues.addAll(copy);
        notifyDataSetChanged();
    }

    public ArrayList<Contact> getmSelectedValues() {
        return mSelectedValues;
    }

    public ArrayList<String> getmSelectedIDs() {
        ArrayList<String> ids = new ArrayList<>();
        for (Contact contact : mSelectedValues) {
            ids.add(contact.getContactId() + "");
        }
        return ids;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_member_selection_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Contact contact = mValues.get(position);
        holder.name.setText(contact.getDisplayName());
        List<PhoneNumber> numbers = contact.getPhoneNumbers();
        holder.number.setText(numbers.isEmpty() ? "" : numbers.get(0).getNumber());
        holder.type.setText("");
        holder.avatar.setImageResource(ImageUtiles.getBitmapForId(contact.getContactId() + ""));
        holder.check.setVisibility(mSelectedValues.contains(contact) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSelectedValues.remove(contact)) {
                    mSelectedValues.add(contact);
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final ImageView check;
        final TextView name;
        final TextView number;
        final TextView type;

        ViewHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            check = (ImageView) view.findViewById(R.id.img_check);
            name = (TextView) view.findViewById(android.R.id.text1);
            number = (TextView) view.findViewById(android.R.id.text2);
            type = (TextView) view.findViewById(R.id.txt_type);
        }
    }
}
