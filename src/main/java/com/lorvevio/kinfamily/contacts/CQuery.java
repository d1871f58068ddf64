/*
 * Builds and runs a query against the contacts Data table. include picks fields whose columns are
 * read and whose MIME types limit which rows come back, while conditions and nested or-queries
 * combine into one WHERE clause with positional arguments. find groups rows by contact id in
 * display-name order, and addData copies each included field onto its contact. Per-contact fields
 * come from every row, but MIME-typed fields come only from rows of their own type. Arguments are
 * added in the same order as their ? markers: MIME types first, then conditions depth-first.
 */
package com.lorvevio.kinfamily.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A query on the device's contacts data: the fields to read, the conditions, and other queries
 * any of which may match instead. find gives the contacts with their numbers.
 */
public class CQuery {

    private final Context context;
    /**
     * Insertion-ordered, so columns and addData visit fields in the order include was called, and
     * a field passed twice is kept once.
     */
    private final Set<Contact.Field> include = new LinkedHashSet<>();
    private final List<String> conditions = new ArrayList<>();
    /**
     * Holds one value per ? in conditions, in the same order; hasPhoneNumber adds a condition
     * without a value.
     */
    private final List<String> args = new ArrayList<>();
    private final List<CQuery> orQueries = new ArrayList<>();

    CQuery(Context context) {
        this.context = context;
    }

    public CQuery include(Contact.Field... fields) {
        include.addAll(Arrays.asList(fields));
        return this;
    }

    public CQuery hasPhoneNumber() {
        conditions.add(ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1");
        return this;
    }

    /**
     * The value goes through String.valueOf, so 5L becomes "5" before the provider compares it.
     */
    public CQuery greaterThan(Contact.Field field, Object value) {
        conditions.add(field.getColumn() + " > ?");
        args.add(String.valueOf(value));
        return this;
    }

    /**
     * Only the nested queries' conditions and or-queries are read; their include sets are ignored.
     */
    public CQuery or(List<CQuery> queries) {
        orQueries.addAll(queries);
        return this;
    }

    public List<Contact> find() {
        Set<String> columns = new LinkedHashSet<>();
        // Contact id and MIME type are always read, because find groups rows by the one and
        // addData matches fields on the other.
        columns.add(Contact.InternalField.ContactId.getColumn());
        columns.add(Contact.InternalField.MimeType.getColumn());
        Set<String> mimeTypes = new LinkedHashSet<>();
        for (Contact.Field field : include) {
            columns.add(field.getColumn());
            if (field.getMimeType() != null) {
                mimeTypes.add(field.getMimeType());
            }
        }
        List<String> selectionArgs = new ArrayList<>();
        StringBuilder selection = new StringBuilder();
        // If no included field has a MIME type there is no type filter, and rows of every MIME
        // type come back.
        if (!mimeTypes.isEmpty()) {
            selection.append(Contact.InternalField.MimeType.getColumn()).append(" IN (");
            for (String mimeType : mimeTypes) {
                // selectionArgs is still empty here, so its emptiness marks the first marker; e.g.
                // two types give mimetype IN (?, ?) with their args in set order.
                selection.append(selectionArgs.isEmpty() ? "?" : ", ?");
                selectionArgs.add(mimeType);
            }
            selection.append(")");
        }
        // getWhere appends its args after the MIME types, which matches the left-to-right order of
        // the markers.
        String where = getWhere(selectionArgs);
        if (where != null) {
            selection.append(selection.length() > 0 ? " AND " : "").append(where);
        }

        Map<Long, Contact> contacts = new LinkedHashMap<>();
        // When neither a type filter nor a condition was added, the selection is null and every
        // Data row is returned.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                columns.toArray(new String[0]), selection.length() > 0 ? selection.toString() : null,
                selectionArgs.toArray(new String[0]), ContactsContract.Contacts.DISPLAY_NAME);
        // A null cursor gives an empty list instead of an error.
        if (cursor == null) {
            return new ArrayList<>();
        }
        try {
            while (cursor.moveToNext()) {
                CursorHelper helper = new CursorHelper(cursor);
                // Gives one Contact per id in first-seen order, and sorting by display name makes
                // that order alphabetical.
                Long contactId = helper.getContactId();
                Contact contact = contacts.get(contactId);
                if (contact == null) {
                    contact = new Contact().addContactId(contactId);
                    contacts.put(contactId, contact);
                }
                addData(contact, helper);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        return new ArrayList<>(contacts.values());
    }

    /**
     * This query's conditions, all of which must hold, or any of the other queries'.
     */
    private String getWhere(List<String> selectionArgs) {
        // For example, conditions A and B plus an or-query holding C give ((A AND B) OR (C)). Each
        // clause adds its args as it is built, so they line up with the text.
        List<String> alternatives = new ArrayList<>();
        if (!conditions.isEmpty()) {
            alternatives.add("(" + android.text.TextUtils.join(" AND ", conditions) + ")");
            selectionArgs.addAll(args);
        }
        for (CQuery query : orQueries) {
            String where = query.getWhere(selectionArgs);
            if (where != null) {
                alternatives.add(where);
            }
        }
        // Null when neither this query nor any nested one has a condition, and then find adds no
        // clause.
        return alternatives.isEmpty() ? null : "(" + android.text.TextUtils.join(" OR ", alternatives) + ")";
    }

    private void addData(Contact contact, CursorHelper helper) {
        String mimeType = helper.getMimeType();
        for (Contact.Field field : include) {
            // These four fields ignore the row's MIME type, so their add methods are called for
            // every row of the contact.
            if (field == Contact.Field.DisplayName) {
                contact.addDisplayName(helper.getDisplayName());
            } else if (field == Contact.Field.PhotoUri) {
                contact.addPhotoUri(helper.getPhotoUri());
            } else if (field == Contact.Field.LAST_UPADETED) {
                contact.addLastUpdateTime(helper.getLastUpdateTime());
            } else if (field == Contact.Field.VERSION) {
                contact.addVersion(helper.getVersion());
            } else if (field.getMimeType() != null && field.getMimeType().equals(mimeType)) {
                if (field == Contact.Field.PhoneNumber) {
                    PhoneNumber phoneNumber = helper.getPhoneNumber(context);
                    // A row for which the helper gives no PhoneNumber adds nothing.
                    if (phoneNumber != null) {
                        contact.addPhoneNumber(phoneNumber);
                    }
                } else if (field == Contact.Field.GivenName) {
                    contact.addGivenName(helper.getGivenName());
                } else if (field == Contact.Field.FamilyName) {
                    contact.addFamilyName(helper.getFamilyName());
                }
            }
        }
    }
}
