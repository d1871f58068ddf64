package com.lorvevio.kinfamily.contacts;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.lorvevio.kinfamily.api.ApiConstants;
import com.lorvevio.kinfamily.api.ResponseListener;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.api.response.SyncResponse;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.dao.Phone_;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;
import com.google.gson.Gson;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the phone numbers of changed contacts in batches and mirrors the server's member lists
 * into the local Phone box. The persisted IS_SYNC_IN_PROGRESS flag keeps runs from overlapping. It
 * is cleared on completion, on missing permission, on request failure and on JSON errors.
 */
public class SyncService extends IntentService {

    private static final String TAG = SyncService.class.getSimpleName();
    private ArrayList<Contact> contacts;

    /**
     * Contacts sent per request: 250 contacts go out as 100, then 100, then 50.
     */
    private int BATCH_SYNC_SIZE = 100;
    private Date startDate;
    private Box<Phone> PhoneBox;

    public String API_URL_CONTACT_SYNC = "contact/contactsync";

    public SyncService(){
        super("SyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PhoneBox = ((Application)getApplication()).getBoxStore().boxFor(Phone.class);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // A second intent that arrives while the flag is set is dropped, not queued.
        if(!AppPreferences.getInstance(this).getBoolean(Constants.IS_SYNC_IN_PROGRESS, false)) {
            AppPreferences.getInstance(this).putBoolean(Constants.IS_SYNC_IN_PROGRESS, true);
            queryContacts();
        }
    }

    private void queryContacts(){
        // From API 23, READ_CONTACTS is granted at runtime. Without it the flag is cleared, so a
        // later intent can start a sync.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                // The work continues on this task and in the network callbacks after
                // onHandleIntent returns.
                LongOperation opt = new LongOperation();
                opt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                AppPreferences.getInstance(this).putBoolean(Constants.IS_SYNC_IN_PROGRESS, false);
            }
        }else {
            LongOperation opt = new LongOperation();
            opt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // Taken before the query and later saved as the last sync time, so contacts edited
            // while the sync runs are picked up again on the next run.
            startDate = new Date();
            CQuery q = Contacts.getQuery();
            q.include(Contact.Field.LAST_UPADETED, Contact.Field.PhoneNumber, Contact.Field.PhoneNormalizedNumber);

            CQuery q1 = Contacts.getQuery();
            q1.hasPhoneNumber();

            Log.e(TAG, "LAST_SYNC_TIME : " + AppPreferences.getInstance(SyncService.this).getLong(Constants.LAST_CONTACTS_SYNC_TIME, 0));
            // Contacts updated since the last sync, or any contact with a phone number
            q.greaterThan(Contact.Field.LAST_UPADETED,
                    AppPreferences.getInstance(SyncService.this).getLong(Constants.LAST_CONTACTS_SYNC_TIME, 0));

            List<CQuery> queries=new ArrayList<CQuery>();
            queries.add(q1);
            q.or(queries);
            // A mutable copy, because finished batches are cut off its front.
            contacts = new ArrayList<Contact>(q.find());

            Date endDate = new Date();
            long diffInMs = endDate.getTime() - startDate.getTime();
            Log.e(TAG, "Sync Fetch Time for : "+contacts.size()+" is "+diffInMs);

            Log.e(TAG, "Sync Started");

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, which also builds and sends the first batch.
            sync();
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    private void sync(){
        // The list shrinks by one batch per response. With exactly 200 contacts, the third call
        // gets an empty list; that request carries no numbers, and its response ends the sync. An
        // empty contact list likewise sends one empty request.
        if(contacts.size() < BATCH_SYNC_SIZE) {
            Log.e(TAG, "Taking last " + contacts.size() + " contacts to Sync");
            doBatchSync(contacts);
        }else {
            ArrayList<Contact> newContacts = new ArrayList<>(contacts.subList(0, BATCH_SYNC_SIZE));
            Log.e(TAG, "Taking "+ newContacts.size() +"/"+ contacts.size()  +" contacts to Sync");
            doBatchSync(newContacts);
        }
    }


    /**
     * Sends {ADD_CONTACTS: [[contactId, number], ...], DELETED_CONTACTS: []}; the deleted array is
     * always empty here. The callback decides whether to finish by the size of contacts, so list
     * must be the front of contacts.
     */
    private void doBatchSync(final ArrayList<Contact> list){
        try {
            JSONArray inputDeletedPhones = new JSONArray();

            JSONArray inputAddedPhones = new JSONArray();
            String normalizedNumber = "";
            for (Contact obj : list) {
                List<PhoneNumber> phones = obj.getPhoneNumbers();
                // A contact with 50 or more numbers is left out entirely.
                if(phones!=null && phones.size()<50){
                    for (PhoneNumber l_phone: phones) {

                        if(l_phone.getNormalizedNumber() == null){
                            normalizedNumber = l_phone.getNumber();
                        }else{
                            normalizedNumber = l_phone.getNormalizedNumber();
                        }

                        try {
                            // Numbers of six characters or fewer are not sent: "12345" is dropped
                            // and "1234567" is kept.
                            if (normalizedNumber!= null && normalizedNumber.length()>6) {
                                JSONArray inputPhone = new JSONArray();
                                inputPhone.put(0,obj.getContactId()+"");
                                inputPhone.put(1,normalizedNumber);

                                inputAddedPhones.put(inputPhone);
                            }
                        }catch (Exception e){
                            Log.e("Sync ignoring number: ", normalizedNumber+ " : "+ e.toString());
                        }
                    }
                }
            }


            JSONObject input = new JSONObject();
            input.put(Constants.ADD_CONTACTS, inputAddedPhones);
            input.put(Constants.DELETED_CONTACTS, inputDeletedPhones);

            ServiceRequest.getInstance(this).callApi(API_URL_CONTACT_SYNC, input, new ResponseListener() {
                @Override
                public void requestSuccess(JSONObject response) {
                    try {
                        // A non-success status skips the local update but still falls through to
                        // the batch step below, so the next batch is still sent.
                        if (response.getString(ApiConstants.API_STATUS).equalsIgnoreCase(ApiConstants.API_SUCCESS)) {
                            SyncResponse sync;
                            Gson gson = new Gson();
                            sync = gson.fromJson(response.toString(), SyncResponse.class);

                            Log.e(TAG, "SyncResponse : "+sync.getlResult().getlOKMembers().size());

                            List<Phone> result;
                            Phone lPhone;
                            ArrayList<Phone> okmembers = new ArrayList<>();

                            // All three member lists get the same handling. The Phone whose id
                            // equals the server contact_id is updated, or created with that id,
                            // and then marked as a member.
                            for (SyncResponse.OKMembers obj : sync.getlResult().getlOKMembers()) {
                                QueryBuilder<Phone> builder = PhoneBox.query();
                                builder.equal(Phone_.id, obj.getContact_id());
                                result = builder.build().find();

                                if(result.size()>0){
                                    lPhone = result.get(0);
                                }else {
                                    lPhone = new Phone();
                                    lPhone.setId(obj.getContact_id());
                                }
                                lPhone.setContactId(obj.getContact_id() + "");
                                lPhone.setMemberName(obj.getName());
                                lPhone.setNumber(obj.getInput_mno());
                                lPhone.setCountyCode(""+obj.getCountrycode());
                                lPhone.setImageURL(obj.getImageurl());
                                lPhone.setIsMember(1);
                                lPhone.setRecordId(obj.getPhonebookid()+"");
                                lPhone.setNormalizedNumber(obj.getMno());
                                lPhone.setRegisteredon(obj.getRegisteredat());
                                okmembers.add(lPhone);
                            }

                            for (SyncResponse.OKMembers obj : sync.getlResult().getlSetProfileMembers()) {
                                QueryBuilder<Phone> builder = PhoneBox.query();
                                builder.equal(Phone_.id, obj.getContact_id());
                                result = builder.build().find();

                                if(result.size()>0){
                                    lPhone = result.get(0);
                                }else {
                                    lPhone = new Phone();
                                    lPhone.setId(obj.getContact_id());
                                }
                                lPhone.setContactId(obj.getContact_id() + "");
                                lPhone.setMemberName(obj.getName());
                                lPhone.setNumber(obj.getInput_mno());
                                lPhone.setCountyCode(""+obj.getCountrycode());
                                lPhone.setImageURL(obj.getImageurl());
                                lPhone.setIsMember(1);
                                lPhone.setRecordId(obj.getPhonebookid()+"");
                                lPhone.setNormalizedNumber(obj.getMno());
                                lPhone.setRegisteredon(obj.getRegisteredat());
                                okmembers.add(lPhone);
                            }

                            for (SyncResponse.OKMembers obj : sync.getlResult().getlNewMembers()) {
                                QueryBuilder<Phone> builder = PhoneBox.query();
                                builder.equal(Phone_.id, obj.getContact_id());
                                result = builder.build().find();

                                if(result.size()>0){
                                    lPhone = result.get(0);
                                }else {
                                    lPhone = new Phone();
                                    lPhone.setId(obj.getContact_id());
                                }
                                lPhone.setContactId(obj.getContact_id() + "");
                                lPhone.setMemberName(obj.getName());
                                lPhone.setNumber(obj.getInput_mno());
                                lPhone.setCountyCode(""+obj.getCountrycode());
                                lPhone.setImageURL(obj.getImageurl());
                                lPhone.setIsMember(1);
                                lPhone.setRecordId(obj.getPhonebookid()+"");
                                lPhone.setNormalizedNumber(obj.getMno());
                                lPhone.setRegisteredon(obj.getRegisteredat());
                                okmembers.add(lPhone);
                            }

                            // Written before the deletions below, so a contact listed both as a
                            // member and as deleted ends up removed.
                            if (okmembers.size()>0)
                                PhoneBox.put(okmembers);

                            ArrayList<Phone> deleteMembers = new ArrayList<>();
                            for (SyncResponse.OKMembers ph : sync.getlResult().getlDeletedMembers()) {
                                QueryBuilder<Phone> delbuilder = PhoneBox.query();
                                delbuilder.equal(Phone_.id, ph.getContact_id());
                                List<Phone> delqueryResult = delbuilder.build().find();
                                if(delqueryResult.size()>0) {
                                    deleteMembers.addAll(delqueryResult);
                                }
                            }
                            PhoneBox.remove(deleteMembers);
                        }



                        // contacts still starts with the batch just sent. Fewer than a full batch
                        // left means this response was the last one.
                        if(contacts.size() < BATCH_SYNC_SIZE) {
                            // The start time, not the current time, becomes the next run's lower
                            // bound.
                            long output = startDate.getTime();
                            AppPreferences.getInstance(SyncService.this).putLong(Constants.LAST_CONTACTS_SYNC_TIME, output);
                            Log.e(TAG, "Current TIME : "+output);
                            contacts.clear();
                            Log.e(TAG, "Sync Completed");
                            AppPreferences.getInstance(SyncService.this).putBoolean(Constants.IS_SYNC_IN_PROGRESS, false);
                            sendSyncPushMessage();

                        }else {
                            // Drop the batch just sent and continue with the rest
                            ArrayList<Contact> newContacts = new ArrayList<>(contacts.subList(BATCH_SYNC_SIZE, contacts.size()));
                            contacts.clear();
                            contacts.addAll(newContacts);
                            sync();
                        }

                        // Sent with resultCode 1 after every successful batch response, not only
                        // after the last one; failures send 0.
                        Intent in = new Intent(Constants.ACTION);
                        in.putExtra("resultCode", 1);
                        LocalBroadcastManager.getInstance(SyncService.this).sendBroadcast(in);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppPreferences.getInstance(SyncService.this).putBoolean(Constants.IS_SYNC_IN_PROGRESS, false);
                    }
                }

                @Override
                public void requestFail(VolleyError error) {
                    // A failed batch ends the run. The last sync time is not advanced, so the next
                    // run queries the same contacts again.
                    AppPreferences.getInstance(SyncService.this).putBoolean(Constants.IS_SYNC_IN_PROGRESS, false);
                    Intent in = new Intent(Constants.ACTION);
                    in.putExtra("resultCode", 0);
                    LocalBroadcastManager.getInstance(SyncService.this).sendBroadcast(in);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            AppPreferences.getInstance(this).putBoolean(Constants.IS_SYNC_IN_PROGRESS, false);
        }
    }

    /**
     * Registers the current kin count with analytics after every completed sync. The first-sync
     * event and the push are sent at most once. The flag is set before sending, so a failed push
     * is not retried.
     */
    private void sendSyncPushMessage(){

        boolean is_push_sync_sent = AppPreferences.getInstance(SyncService.this).getBoolean(Constants.IS_SYNC_PUSH_SENT, false);

        AppPreferences.getInstance(this).putBoolean(Constants.IS_SYNC_PUSH_SENT, true);

        JSONObject input = new JSONObject();

        Box<Phone> PhoneBox = ((Application) getApplicationContext()).getBoxStore().boxFor(Phone.class);
        QueryBuilder<Phone> builder = PhoneBox.query();
        List<Phone> phones = builder.build().find();
        Map<String, Object> properties = new HashMap<String, Object>();

        properties.put("Kin Count", phones.size());
        AnalyticsHelper.registerSuperProperties(properties);

        if (!is_push_sync_sent) {

            try {
                AnalyticsHelper.logEvent("First Sync Kin Count", properties);
                if(phones!=null && phones.size()>0){

                    for (Phone entry : phones) {
                        // Keyed by contact id, so two Phones with the same contact id leave only
                        // the later number.
                        input.put(entry.getContactId(), entry.getNormalizedNumber().replace("+",""));
                    }

                    String body = "kin";
                    String title = Constants.APP_SYNC_MESSAGE;
                    String subTitle = Constants.APP_SYNC_SUB_MESSAGE;
                    JSONObject extra = new JSONObject();
                    extra.put("ContactId",Me.getInstance(this).getContactId());
                    extra.put("Number",Me.getInstance(this).getNumber());
                    extra.put("sync_push","sync_push");


                    ServiceRequest.getInstance(this).pushMessageApi(ApiConstants.API_URL_PUSH_MESSAGE,body,title,subTitle,extra, input, new ResponseListener() {
                        @Override
                        public void requestSuccess(JSONObject response) {
                            Log.i("Message push api",response.toString());

                        }

                        @Override
                        public void requestFail(VolleyError error) {
                            Log.e("VOLLEY", error.toString());
                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

}
