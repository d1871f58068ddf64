package com.lorvevio.kinfamily.utils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.lorvevio.kinfamily.dao.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Countries and their calling codes, as libphonenumber knows them.
 */
public class Iso2Phone {

    /**
     * Every region with its calling code, sorted by name.
     */
    public static ArrayList<Country> getAllCountry() {
        ArrayList<Country> countries = new ArrayList<>();
        for (String iso : PhoneNumberUtil.getInstance().getSupportedRegions()) {
            countries.add(getCountryFromISO(iso));
        }
        // Names are compared ignoring case, so "bosnia" and "Bosnia" sort together.
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return countries;
    }

    /**
     * The country of an ISO code, in any case; its calling code is 0 when the code is unknown.
     */
    public static Country getCountryFromISO(String iso) {
        // Locale.US keeps the upper-casing independent of the device language, so an "i" always
        // becomes "I".
        String code = iso.toUpperCase(Locale.US);
        // English names give the same sort order on every device. libphonenumber answers 0 for a
        // region it does not know.
        return new Country(new Locale("", code).getDisplayCountry(Locale.ENGLISH), code,
                PhoneNumberUtil.getInstance().getCountryCodeForRegion(code));
    }
}
