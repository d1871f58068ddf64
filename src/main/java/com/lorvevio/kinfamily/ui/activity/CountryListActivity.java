/*
 * Lets the user pick their country from Iso2Phone's list, filtered from the toolbar search box.
 * Tapping a row stores that country's ISO code on Me and goes back. FCMMessagingService later uses
 * that ISO as the default region when it parses phone numbers. mList is both what the adapter
 * shows and what tap positions index into, so every filter rebuilds it and hands it to the adapter
 * again.
 */
package com.lorvevio.kinfamily.ui.activity;

import android.os.Bundle;
import android.support.v4.widget.SearchViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.dao.Country;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.interfaces.RecyclerItemClickListener;
import com.lorvevio.kinfamily.ui.adapter.CountryAdapter;
import com.lorvevio.kinfamily.utils.Iso2Phone;

import java.util.ArrayList;

/**
 * Both interfaces declare the same two query methods, so one pair of methods serves both.
 */
public class CountryListActivity extends ParentActivity implements SearchViewCompat.OnQueryTextListener, SearchView.OnQueryTextListener {

    private RecyclerView countryView;
    private ArrayList<Country> mList = new ArrayList<>();
    CountryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);
        initUI();
    }

    private void initUI() {

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Your Country");
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

        }
        countryView = (RecyclerView) findViewById(R.id.country_view);
        countryView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(CountryListActivity.this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        countryView.setLayoutManager(llm);
        mList = Iso2Phone.getAllCountry();
        adapter = new CountryAdapter(CountryListActivity.this);
        adapter.setmValues(mList);
        countryView.setAdapter(adapter);
        countryView.addOnItemTouchListener(new RecyclerItemClickListener(CountryListActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes mList, which matches the rows on screen because each filter
                // passes mList to the adapter.
                Country country = mList.get(position);
                Me.getInstance(CountryListActivity.this).setCountryISO(country.getIso());
                onBackPressed();
            }
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The match is a case-insensitive substring test on the country name or on the country
        // code as text. For example, "ind" matches India and Indonesia, and "44" matches any code
        // containing 44.
        if (query.length() > 0) {
            mList.clear();

            ArrayList<Country> allCountry = Iso2Phone.getAllCountry();
            for (Country country : allCountry) {
                String countrCode = "" + country.getCountryCode();
                if (country.getName().toLowerCase().contains(query.toLowerCase()) || countrCode.toLowerCase().contains(query.toLowerCase())) {

                    mList.add(country);
                }
            }
            adapter.setmValues(mList);

        } else {
            // An empty query restores the full list.
            mList = Iso2Phone.getAllCountry();
            adapter.setmValues(mList);
        }
        // Returning false leaves the submit to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Runs the same filter as a submit on every keystroke. Each pass starts from the full
        // country list, so deleting characters widens the results again.
        if (query.length() > 0) {
            mList.clear();
            ArrayList<Country> allCountry = Iso2Phone.getAllCountry();
            for (Country country : allCountry) {
                String countrCode = "" + country.getCountryCode();
                if (country.getName().toLowerCase().contains(query.toLowerCase()) || countrCode.toLowerCase().contains(query.toLowerCase())) {
                    mList.add(country);
                }
            }
            adapter.setmValues(mList);

        } else {
            mList = Iso2Phone.getAllCountry();
            adapter.setmValues(mList);
        }
        // Returning false lets SearchView apply its default handling as well.
        return false;
    }
}
