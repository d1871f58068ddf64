/*
 * Walks the country picker from the registration screen. A click on the country row starts the
 * list activity, whose search view filters an adapter; a row tap writes the country into the Me
 * profile and closes the list, and a restart of the registration screen shows the choice. The
 * number is then submitted through the confirm dialog until the verification screen starts, and
 * dropping the cached profile shows the country read back from storage.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.ui.activity.CountryListActivity;
import com.lorvevio.kinfamily.ui.activity.RegisterActivity;
import com.lorvevio.kinfamily.ui.activity.VerificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A3: search filters the country list by name or code, a tap sets our country, and the country
 * of the registered number is kept after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryPickTest {

    @Test
    public void searchAndPickCountry() throws Exception {
        Application app = AppHost.start();
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        assertEquals("US", Me.getInstance(app).getCountryISO()); // the device's own country
        register.get().findViewById(R.id.layout_country).performClick();
        // The list is built from the intent that the click recorded, so it receives whatever
        // extras the registration screen put in.
        CountryListActivity countries = Robolectric.buildActivity(CountryListActivity.class,
                shadowOf(register.get()).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) countries.findViewById(R.id.country_view);

        SearchView search = (SearchView) ((Toolbar) countries.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Passing false changes the query text without submitting it, so the list only narrows if
        // the filtering reacts to query-text changes.
        search.setQuery("47", false);
        assertEquals(3, list.getAdapter().getItemCount()); // +47 Norway, Svalbard; +247 Ascension
        // A lower-case part of a name still leaves exactly one match, so the name filter matches
        // part of a name regardless of case.
        search.setQuery("germ", false);
        assertEquals(1, list.getAdapter().getItemCount());
        AppHost.tapRow(list, 0);
        assertEquals("DE", Me.getInstance(app).getCountryISO());
        assertTrue(countries.isFinishing());

        // The pause-to-resume cycle lets the registration screen show the country chosen in the
        // other activity.
        register.pause().stop().restart().resume();
        assertEquals("Germany (+49)",
                ((TextView) register.get().findViewById(R.id.label_country_code)).getText().toString());
        ((EditText) register.get().findViewById(R.id.txt_number)).setText("15112345678");
        register.get().findViewById(R.id.btn_next).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The verification start may arrive later, so it is only peeked here; the next line then
        // takes it off the queue.
        AppHost.waitFor("verification", () -> shadowOf(register.get()).peekNextStartedActivity() != null);
        AppHost.assertStarted(VerificationActivity.class, shadowOf(register.get()).getNextStartedActivity());

        Me.getInstance(app).deleteMe(); // a restart: the profile is read again from what is stored
        assertEquals("DE", Me.getInstance(app).getCountryISO());
    }
}
