package com.lorvevio.kinfamily.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import com.lorvevio.kinfamily.dao.Me;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Reads typed values from whatever row the wrapped contacts cursor is on. It never moves or closes
 * the cursor, so positioning and closing stay with the caller.
 */
@SuppressWarnings("deprecation")
public class CursorHelper {

    private final Cursor cursor;

    CursorHelper(Cursor cursor) {
        this.cursor = cursor;
    }

    Long getContactId() {
        return getLong(cursor, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
    }

    String getMimeType() {
        return getString(cursor, ContactsContract.CommonDataKinds.Phone.MIMETYPE);
    }

    String getDisplayName() {
        return getString(cursor, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
    }

    String getGivenName() {
        // DATA2 and DATA3 are generic data columns whose meaning depends on the row's MIME type.
        // They hold the given and family name on structured-name rows.
        return getString(cursor, ContactsContract.CommonDataKinds.Phone.DATA2);
    }

    String getFamilyName() {
        return getString(cursor, ContactsContract.CommonDataKinds.Phone.DATA3);
    }

    String getVersion() {
        return getString(cursor, "version");
    }

    String getLastUpdateTime() {
        return getString(cursor, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP);
    }

    private boolean isValidMobile(String phone) {
		return !TextUtils.isEmpty(phone)
				&& Patterns.PHONE.matcher(phone).matches();
	}
    
    /**
     * Returns null when the row has no NUMBER or when the final normalized string does not match
     * Patterns.PHONE. With country "US", "(202) 555-0123" is stored with the normalized form
     * "12025550123".
     */
    PhoneNumber getPhoneNumber(Context context) {
        PhoneNumber phoneNumber = null;
        String number = getString(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
        if (number != null) {
            String normalizedNumber = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                normalizedNumber = getString(cursor, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
            }
            if (normalizedNumber == null) {
                // no normalized form stored: the number itself is normalized below
                normalizedNumber = number;
            }
            Integer typeValue = getInt(cursor, ContactsContract.CommonDataKinds.Phone.TYPE);

            final PhoneNumber.Type type;

            if (typeValue == null) {
                type = PhoneNumber.Type.UNKNOWN;
            } else {
                type = PhoneNumber.Type.fromValue(typeValue);
            }
            // A parse failure is only logged. The unreformatted number is kept and is still
            // checked below.
            try {
                if (normalizedNumber != null) {
                    // Reformat to E.164 without the leading plus
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(normalizedNumber, Me.getInstance(context).getCountryISO());
                    String E164PhoneNumber = PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                    E164PhoneNumber = E164PhoneNumber.replace("+", "");
                    normalizedNumber = E164PhoneNumber;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            if (isValidMobile(normalizedNumber)){
                // Only CUSTOM rows carry the LABEL text; every other type gets a null label.
                if (type.equals(PhoneNumber.Type.CUSTOM)) {
                    String label = getString(cursor, ContactsContract.CommonDataKinds.Phone.LABEL);
                    phoneNumber = new PhoneNumber(number, label, normalizedNumber);
                } else {
                    phoneNumber = new PhoneNumber(number, type, normalizedNumber);
                }
            }
        }
        return phoneNumber;
    }

    String getPhotoUri() {
        return getString(cursor, ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
    }

    /**
     * These readers return null when the column is absent from the cursor's projection, so -1 is
     * never passed to the cursor.
     */
    private String getString(Cursor cursor, String columnName) {
        String result = null;
        int i = cursor.getColumnIndex(columnName);
        if (i!=-1) {
            result = cursor.getString(i);
        }
        return result;
    }

    /**
     * Null here only means the column is absent. A column that is present is always read through
     * Cursor.getInt.
     */
    private Integer getInt(Cursor cursor, String columnName) {
        Integer result = null;
        int i = cursor.getColumnIndex(columnName);
        if (i!=-1) {
            result = cursor.getInt(i);
        }
        return result;
    }

    private Long getLong(Cursor cursor, String columnName) {
        Long result = null;
        int i = cursor.getColumnIndex(columnName);
        if (i!=-1) {
            result = cursor.getLong(i);
        }
        return result;
    }

}
