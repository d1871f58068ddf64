/*
 * Keeps a static map from phone number to display name, saved as JSON in SharedPreferences and
 * used to put names on numbers across the app. initialize must run first: it sets the context, the
 * phone number parser, the prefs editor, the saved map and the Phone box. queryContacts reads the
 * device contacts on a background thread. It builds one Contact per accepted phone number, marks
 * numbers that have a stored Phone record as kin, and sorts and publishes the list. It then swaps
 * in and saves a new name map, deletes stored Phones missing from the scan, and notifies the
 * listener on the main thread.
 */
package com.lorvevio.kinfamily.contacts;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.ConversationManager;
import com.jalbeza.kin.pulselib.ConversationType;
import com.jalbeza.kin.pulselib.GroupInfo;
import com.jalbeza.kin.pulselib.ParticipantConversationStatus;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Contacts {

    private static final String TAG = Contacts.class.getSimpleName();
    /**
     * Keys are numbers without "+" and spaces, and values are display names, or the number itself
     * for unnamed contacts. Each scan replaces the whole map.
     */
    public static HashMap<String, String> nameHash = new HashMap<>();

    private static Context context;
    static PhoneNumberUtil phoneUtil ;
    /**
     * Writes to the same prefs file that initialize reads, under the key "nameHashStore".
     */
    static SharedPreferences.Editor nameHashStore;
    /**
     * Listener told when a scan ends. It may be null, and then nothing is notified.
     */
    private ContactInterface lInterface;
    private static Box<Phone> PhoneBox;

    public Contacts(ContactInterface mInterface)
    {
        lInterface = mInterface;
    }

    public static void initialize(Context context){
        // Keeps the application context, so no Activity is held by the static field.
        Contacts.context = context.getApplicationContext();
        phoneUtil = PhoneNumberUtil.getInstance();
        SharedPreferences prefs = context.getSharedPreferences("SharedPreferences_UserNames", 0);
        nameHashStore = prefs.edit();

        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String,String>>(){}.getType();
        String json = prefs.getString("nameHashStore", "");
        // A missing preference yields "", and Gson parses an empty string to null, which the next
        // check replaces with an empty map.
        nameHash = gson.fromJson(json, type);

        if(nameHash == null)
            nameHash = new HashMap<>();

        // Casts the application context to the app's Application class to get the ObjectBox store.
        // Any other context type throws ClassCastException.
        PhoneBox = ((Application) context.getApplicationContext()).getBoxStore().boxFor(Phone.class);

    }

    public void queryContacts()
    {
        // Without READ_CONTACTS nothing runs, and the listener is never called.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            // Uses the thread pool executor, so this scan can run in parallel with other
            // AsyncTasks.
            new LongOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    public static String getNameForPhone(String number)
    {
        String name = getNameForPhoneNumber(number);

        // getNameForPhoneNumber returns "" rather than null for unknown numbers, so a length check
        // is enough here.
        if(name.length() <= 0)
        {
            name = getFormatedNumber(number);
        }
        return name;
    }


    public static String getFormatedNumber(String number) {
        try {
            // Parses with the user's country ISO as the default region, so national numbers get
            // that country's code. For example, with region GB, "020 7946 0000" becomes "+44 20
            // 7946 0000".
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, Me.getInstance(context).getCountryISO());
            number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        // When parsing fails, the input comes back unchanged.
        return number;
    }

    /**
     * Unlike getFormatedNumber, returns "" when parsing fails. In the GB example the result is
     * "+442079460000".
     */
    public static String getE164FormatedNumber(String number) {

        String formatted_number = "";
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, Me.getInstance(context).getCountryISO());
            formatted_number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return formatted_number;
    }

    public static String getFullNameForPhoneNumber(String number)
    {
        String name =  getNameForPhoneNumber(number);
        if(name == null || name.length() <= 0)
        {
            name = getFormatedNumber(number);
        }

        return name;
    }


    /**
     * Builds the same key form the scan stores. For example, "+44 20 7946 0000" becomes
     * "442079460000". Returns "" when the key is missing. The number must not be null.
     */
    public static String getNameForPhoneNumber(String number)
    {
        String withoutPlus = number.replace("+","");
        String key = withoutPlus.replace(" ","");
        String name = "";

        if(nameHash.containsKey(key))
            name = nameHash.get(key);


        return name;
    }


    /**
     * Returns the first word of the name. For example, "first second third" gives "first". If the
     * raw number has no name, it retries with the E.164 form, which finds names stored under a
     * full international key when the input was national.
     */
    public static String getShortNameForPhone(String number)
    {
        String name = getNameForPhoneNumber(number);

        if(name != null && name.length() > 0)
        {
            String[] arr = name.split(" ", 2);
            return arr[0];
        }
        else
        {
            String e164_name = getE164FormatedNumber(number);
            if(e164_name != null && e164_name.length() > 0)
            {
                String formated_name = getNameForPhoneNumber(e164_name);
                if(formated_name != null && formated_name.length() > 0)
                {
                    String[] arr = formated_name.split(" ", 2);
                    return arr[0];
                }
                else
                {
                    // The number in international form: a number without its "+" gets one.
                    return number.startsWith("+") ? number : "+" + number;
                }
            }
            else {
                // Reached only when the E.164 parse failed. The same parse fails again, so the
                // number comes back as given.
                return getFormatedNumber(number);
            }
        }

    }

    /**
     * Throws until initialize has set the context, which guards every query against a missing
     * context.
     */
    public static CQuery getQuery() {
        if (context != null) {
            return new CQuery(context);
        } else {
            throw new IllegalStateException("Contacts library not initialized");
        }
    }



    /**
     * Non-static inner class, so it can reach the owning instance's listener.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                Box<Phone> PhoneBox = ((Application) context.getApplicationContext()).getBoxStore().boxFor(Phone.class);
                QueryBuilder<Phone> builder = PhoneBox.query();
                List<Phone> l_phones = builder.build().find();


                // Keyed by each stored record's normalized number. It covers all stored Phones,
                // members or not.
                HashMap<String, Phone> kinHash = new HashMap<>();
                for (Phone l_obj : l_phones) {
                    kinHash.put(l_obj.getNormalizedNumber(), l_obj);
                }



                Date startDate = new Date();
                CQuery q = Contacts.getQuery();
                // q names the fields to fetch and is combined through or with a query holding the
                // has-phone-number condition.
                q.include(Contact.Field.DisplayName,
                        Contact.Field.PhoneNumber,
                        Contact.Field.PhoneType,
                        Contact.Field.PhoneLabel,
                        Contact.Field.PhoneNormalizedNumber);

                CQuery q1 = Contacts.getQuery();
                q1.hasPhoneNumber();
                List<CQuery> queries = new ArrayList<>();
                queries.add(q1);

                q.or(queries);

                ArrayList<Contact> lContacts = (ArrayList<Contact>) q.find();

                ArrayList<Contact> new_contacts = new ArrayList<>();
                HashMap<String, String> contactsHash = new HashMap<>();


                for (int i = 0; i < lContacts.size(); i++) {
                    Contact obj = lContacts.get(i);

                    // A contact with 50 or more numbers is skipped whole.
                    if (obj.getPhoneNumbers() != null && obj.getPhoneNumbers().size() < 50) {
                        for (int j = 0; j < obj.getPhoneNumbers().size(); j++) {
                            PhoneNumber phoneNumber = obj.getPhoneNumbers().get(j);

                            String numberStr = "";
                            // Prefers the provider's normalized number. The raw number is used
                            // only when none is stored.
                            if (phoneNumber.getNormalizedNumber() == null) {
                                numberStr = phoneNumber.getNumber();
                            } else {
                                numberStr = phoneNumber.getNormalizedNumber();
                            }


                            // Numbers of six characters or fewer are skipped.
                            if (numberStr != null && numberStr.length() > 6) {
                                if (contactsHash.containsKey(numberStr)) {

                                } else if (numberStr.equalsIgnoreCase(Me.getInstance(context).getNumber())) {
                                    //own number
                                } else {
                                    Contact new_obj = new Contact();

                                    new_obj.setContactId(obj.getContactId());

                                    // Every number starts as a non-member entry, and the type is
                                    // written both to the new contact and to the shared
                                    // PhoneNumber object.
                                    new_obj.setContactType(Contact.ContactType.CONTACT_NON);
                                    phoneNumber.setContactType(Contact.ContactType.CONTACT_NON);

                                    if (kinHash.containsKey(numberStr)) {
                                        Phone m_obj = kinHash.get(numberStr);
                                        // A stored contact id that is not numeric throws
                                        // NumberFormatException. That ends the whole scan in the
                                        // catch below, before the list is published or the map
                                        // replaced.
                                        new_obj.setKinId(Long.parseLong(m_obj.getContactId()));
                                        phoneNumber.setContactType(Contact.ContactType.CONTACT_KIN);
                                        new_obj.setContactType(Contact.ContactType.CONTACT_KIN);

                                        if(m_obj.getImageURL() != null && m_obj.getImageURL().length() > 0)
                                            new_obj.setImageUrl(ServiceRequest.getInstance(context).getDomainURL() + m_obj.getImageURL());
                                        else
                                        {
                                            new_obj.setImageUrl("");
                                        }


                                    }


                                    // The getter capitalises the name and also lower-cases the
                                    // source contact's stored name.
                                    new_obj.setDisplayName(obj.getDisplayName());

                                    // Adds the same PhoneNumber instance the source contact holds,
                                    // not a copy.
                                    new_obj.addPhoneNumber(phoneNumber);

                                    // Numbers without a display name map to themselves so later
                                    // lookups still find them. Keyed without "+" and spaces, as
                                    // lookups strip them.
                                    String key = numberStr.replace("+", "").replace(" ", "");
                                    if (obj.getDisplayName() != null && obj.getDisplayName().length() > 0)
                                        contactsHash.put(key, obj.getDisplayName());
                                    else {
                                        new_obj.setDisplayName(numberStr);
                                        contactsHash.put(key, numberStr);
                                    }

                                    new_contacts.add(new_obj);

                                }
                            }

                        }

                    }
                }


                // Collections.sort is stable, so kin entries come first and each type keeps scan
                // order.
                Collections.sort(new_contacts);
                ((Application) context.getApplicationContext()).setContacts(new_contacts);

                Gson gson = new Gson();
                // Replaces the static map in one assignment, so lookups see either the old map or
                // the new one.
                nameHash = contactsHash;
                String  hashMapString = gson.toJson(nameHash);
                nameHashStore.putString("nameHashStore", hashMapString);
                // apply writes to disk asynchronously, while the in-memory map is already current.
                nameHashStore.apply();

                // Must follow the map swap, because it reads the new nameHash to decide what to
                // delete.
                removeUnknownUsers();

                Date endDate = new Date();
                long diffInMs = endDate.getTime() - startDate.getTime();
                // Logs the elapsed milliseconds and the count at error level.
                Log.e(TAG, "Fetch Time for : " + new_contacts.size() + " is " + diffInMs);

            }
            catch (Exception ex)
            {
                // Any failure is reported and swallowed, and onPostExecute still notifies the
                // listener.
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }

            return null;
        }

        private void removeUnknownUsers()
        {
            Box<Phone> PhoneBox = ((Application) context.getApplicationContext()).getBoxStore().boxFor(Phone.class);
            QueryBuilder<Phone> builder = PhoneBox.query();
            List<Phone> l_phones = builder.build().find();


            for(Phone l_obj:l_phones)
            {
                // Deletes any stored phone whose number did not appear in this scan. The name
                // map's keys are the scanned numbers without "+" and spaces, as stored phones
                // hold them.
                if(!nameHash.containsKey(l_obj.getNormalizedNumber()))
                {
                    // Removes records one by one while iterating a list already fetched, not the
                    // live box.
                    PhoneBox.remove(l_obj);
                }
            }

        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the main thread after doInBackground returns.
            if(lInterface != null)
            {
                lInterface.contactsUpdated();
            }
        }


        @Override
        protected void onPreExecute() {
        }


        @Override
        protected void onProgressUpdate(Void... values) {

        }


    }

    public interface ContactInterface
    {
        void contactsUpdated();
    }





    /**
     * Null until initialize runs. isKinContact reads it, so setPhoneBox changes which store that
     * check uses.
     */
    public static Box<Phone> getPhoneBox() {
        return PhoneBox;
    }

    public static void setPhoneBox(Box<Phone> phoneBox) {
        PhoneBox = phoneBox;
    }

    /**
     * True only when _contactId, compared ignoring case, is a participant key in a family
     * conversation whose group admin is the current user. With no conversation manager or no
     * conversations it returns false.
     */
    public static boolean isFamilyConversationContact(String _contactId)
    {
        ConversationManager conversationManager = ConversationManager.getInitializedInstance();

        if( conversationManager != null && conversationManager.getConversations() != null)
        {
            if(conversationManager.getConversations().size() > 0)
            {
                for( Conversation con  : conversationManager.getConversations() )
                {
                    if(con.getConversationType() == ConversationType.CONVERSATION_TYPE_FAMILY)
                    {
                        GroupInfo groupInfo = conversationManager.getGroupConversationInfo(con);
                        // Only family groups that the current user administers count.
                        if( groupInfo.getGroupAdmin().getId().equalsIgnoreCase(Me.getInstance(context).getContactId()))
                        {
                            Map<String, ParticipantConversationStatus> targetsMap = con.getParticipantStatusMap();

                            if (targetsMap != null) {
                                for (Map.Entry<String, ParticipantConversationStatus> entry : targetsMap.entrySet()) {

                                    if (entry.getKey().equalsIgnoreCase(_contactId)) {


                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }






}
