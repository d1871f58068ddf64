package com.lorvevio.kinfamily.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvevio.kinfamily.dao.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists countries with their calling codes.
 */
public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.ViewHolder> {
    private final List<Country> mValues = new ArrayList<>();

    public CountryAdapter(Context context) {
    }

    public void setmValues(List<Country> items) {
        List<Country> copy = new ArrayList<>(items);
        mValues.clear();
        mValues.addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Country country = mValues.get(position);
        holder.name.setText(country.getName());
        holder.code.setText("+" + country.getCountryCode());
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView code;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(android.R.id.text1);
            code = (TextView) view.findViewById(android.R.id.text2);
        }
    }
}
