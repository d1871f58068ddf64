package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.CountryListActivity;
import com.lorvevio.kinfamily.ui.activity.RegisterActivity;
import com.lorvevio.kinfamily.utils.Iso2Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A3: the country list comes from Iso2Phone, search filters it, a tap sets our country.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryPickTest {

    @Test
    public void searchAndPickCountry() throws Exception {
        Application app = AppHost.start();
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        register.get().findViewById(R.id.layout_country).performClick();
        CountryListActivity countries = Robolectric.buildActivity(CountryListActivity.class,
                shadowOf(register.get()).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) countries.findViewById(R.id.country_view);
        assertEquals(Iso2Phone.getAllCountry().size(), list.getAdapter().getItemCount());

        SearchView search = (SearchView) ((Toolbar) countries.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        search.setQuery("47", false);
        assertEquals(3, list.getAdapter().getItemCount()); // +47 Norway, Svalbard; +247 Ascension
        search.setQuery("norw", false);
        assertEquals(1, list.getAdapter().getItemCount());
        AppHost.tapRow(list, 0);
        assertEquals("NO", Me.getInstance(app).getCountryISO());
        assertTrue(countries.isFinishing());

        register.pause().stop().restart().resume();
        assertEquals("Norway (+47)",
                ((TextView) register.get().findViewById(R.id.label_country_code)).getText().toString());
    }
}
