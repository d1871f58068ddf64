/*
 * Keeps one process-wide profile of the current user, loaded lazily from AppPreferences on the
 * first getInstance call and then shared through a static reference. Most setters change memory
 * only; setImage and setMetaData also write back to preferences, the latter only for a successful
 * server response. Display helpers capitalise names and format the stored number with
 * libphonenumber, falling back to the raw digits on failure. deleteMe drops the shared instance so
 * the next getInstance rebuilds it from whatever preferences then hold.
 */
package com.lorvevio.kinfamily.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorvevio.kinfamily.api.ApiConstants;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;
import com.lorvevio.kinfamily.utils.ImageUtiles;
import com.lorvevio.kinfamily.utils.Iso2Phone;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalbeza.kin.pulselib.ParticipantConversationStatus;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Me {
    private static final String TAG = "Me";
    /**
     * Last Context handed to getInstance, replaced on every call; setImage uses it to reach
     * preferences.
     */
    static Context context;
    private static Me me;

    private String contactId;

    private int countryCode;

    private String firstName;

    private String lastName;

    private String password;

    private String countryISO;

    private String token;

    private String number;

    private String image;


    /**
     * Builds and fills the instance only when none exists, so later calls ignore preference
     * changes until deleteMe runs. Missing keys fall back to defaults: the device locale's country
     * for the ISO code, 0 for the country code, "0" for the contact id and "Unknown" for the first
     * name.
     */
    public static Me getInstance(Context pContext) {
        if (me == null) {
            me = new Me();
            me.setCountryISO(AppPreferences.getInstance(pContext).getString(Constants.ME_COUNTRY_ISO, Locale.getDefault().getCountry()));
            me.setCountryCode(AppPreferences.getInstance(pContext).getInt(Constants.ME_COUNTRY, 0));
            me.setContactId(AppPreferences.getInstance(pContext).getString(Constants.ME_CONTACT_ID, "0"));
            me.setFirstName(AppPreferences.getInstance(pContext).getString(Constants.ME_FIRST_NAME, "Unknown"));
            me.setLastName(AppPreferences.getInstance(pContext).getString(Constants.ME_LAST_NAME, ""));
            me.setPassword(AppPreferences.getInstance(pContext).getString(Constants.ME_PASSWORD, ""));
            me.setToken(AppPreferences.getInstance(pContext).getString(Constants.ME_TOKEN, ""));
            me.setNumber(AppPreferences.getInstance(pContext).getString(Constants.ME_NUMBER, ""));
            me.setImage(AppPreferences.getInstance(pContext).getString(Constants.ME_IMAGE, ""));
        }
        // Runs on every call, even when the instance already exists, so the shared context always
        // follows the most recent caller.
        context = pContext;
        return me;
    }


    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public String getFirstName() {
        // Upper-cases only the first character and leaves the rest as stored, so "john" reads as
        // "John"; null and empty names come back unchanged.
        return (firstName != null && firstName.length() > 0) ? firstName.substring(0, 1).toUpperCase() + firstName.substring(1) : firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCountryISO() {
        return countryISO;
    }

    public void setCountryISO(String countryISO) {
        this.countryISO = countryISO;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Only clears the static reference; objects already handed out keep their values, and the next
     * getInstance reloads from preferences.
     */
    public void deleteMe() {
        me = null;
    }

    public Country myCountry() {
        return Iso2Phone.getCountryFromISO(countryISO);
    }

    /**
     * Any exception while parsing, formatting or looking up the country makes this return the raw
     * stored number instead.
     */
    public String myFormattedNumber() {
        String result = "";
        try {
            Phonenumber.PhoneNumber phoneNumber;
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // Reads through the static instance rather than this object; the number is stored
            // E.164 without its plus.
            phoneNumber = phoneNumberUtil.parse("+" + me.getNumber(), me.myCountry().getIso());
            Log.e("", phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
            result = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception ex) {
            ex.printStackTrace();
            result = me.getNumber();
        }
        return result;
    }

    public String myNormalizedNumber() {
        // Removes spaces only, so other separators stay: "+1 415-555-0123" would become
        // "+1415-555-0123".
        return myFormattedNumber().replace(" ", "");
    }

    /**
     * Capitalises both stored names in place, so calling this changes the fields it reads.
     */
    public String myName() {
        firstName = (firstName != null && firstName.length() > 0) ? firstName.substring(0, 1).toUpperCase() + firstName.substring(1) : firstName;
        lastName = (lastName != null && lastName.length() > 0) ? lastName.substring(0, 1).toUpperCase() + lastName.substring(1) : lastName;

        // Because the last name defaults to "" rather than null, a user with only a first name
        // gets a trailing space, as in "John "; "Unknown" appears only when both fields are null.
        return (firstName != null && lastName != null) ? firstName + " " + lastName : (firstName != null && lastName == null) ? firstName : (firstName == null && lastName != null) ? lastName : "Unknown";
    }

    /**
     * Acts on the shared instance fetched with pContext rather than on this object, and only when
     * the status equals the success value ignoring case. Each of the four keys present in the
     * result is applied and persisted on its own; absent keys leave their values alone. A missing
     * status or result object raises JSONException, which is printed and swallowed, keeping fields
     * already updated.
     */
    public void setMetaData(Context pContext, JSONObject response) {
        try {
            if (response.getString(ApiConstants.API_STATUS).equalsIgnoreCase(ApiConstants.API_SUCCESS)) {
                if (response.getJSONObject(ApiConstants.API_RESULT).has(Constants.TOKEN)) {
                    Me.getInstance(pContext).setToken(response.getJSONObject(ApiConstants.API_RESULT).getString(Constants.TOKEN));
                    AppPreferences.getInstance(pContext).putString(Constants.ME_TOKEN, Me.getInstance(pContext).getToken());
                }
                if (response.getJSONObject(ApiConstants.API_RESULT).has(Constants.PASSWORD_KEY)) {
                    Me.getInstance(pContext).setPassword(response.getJSONObject(ApiConstants.API_RESULT).getString(Constants.PASSWORD_KEY));
                    AppPreferences.getInstance(pContext).putString(Constants.ME_PASSWORD, Me.getInstance(pContext).getPassword());
                }
                if (response.getJSONObject(ApiConstants.API_RESULT).has(Constants.FIRST_NAME)) {
                    Me.getInstance(pContext).setFirstName(response.getJSONObject(ApiConstants.API_RESULT).getString(Constants.FIRST_NAME));
                    // Persists the capitalised form, since the value is read back through
                    // getFirstName.
                    AppPreferences.getInstance(pContext).putString(Constants.ME_FIRST_NAME, Me.getInstance(pContext).getFirstName());
                }
                if (response.getJSONObject(ApiConstants.API_RESULT).has(Constants.LAST_NAME)) {
                    Me.getInstance(pContext).setLastName(response.getJSONObject(ApiConstants.API_RESULT).getString(Constants.LAST_NAME));
                    AppPreferences.getInstance(pContext).putString(Constants.ME_LAST_NAME, Me.getInstance(pContext).getLastName());
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public boolean isMe(Map.Entry<String, ParticipantConversationStatus> participantConversationStatus) {
        return participantConversationStatus.getKey().equalsIgnoreCase(getContactId());
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
        // Unlike the other setters this writes straight through to preferences, using the static
        // context from the latest getInstance call.
        AppPreferences.getInstance(context).putString(Constants.ME_IMAGE, image);
    }

    public Bitmap getBitmapImage() {
        // Decodes the stored image string on every call with no caching; returns null when no
        // image is stored.
        return (image != null && image.length() > 0) ? ImageUtiles.convert(image) : null;
    }

}
