/*
 * Sends analytics to Mixpanel through the instance returned by Application.getmMixpanel(), and
 * each method that sends anything first checks the shared isMixPanel flag. Callers pass one of the
 * EVENT_ names to logEvent or to the timing methods. They may also pass a map keyed by PARAM_
 * names, which becomes a JSONObject of event properties. registerUser links the device to a user
 * id and writes phone and first name to the people profile, and registerSuperProperties attaches
 * properties to later events. To get a duration, call startTimedEvent before endTimedEvent with
 * the same event name.
 */
package com.lorvevio.kinfamily.utils;

import com.lorvevio.kinfamily.ui.activity.Application;

import java.util.Map;

import org.json.JSONObject;

/**
 * Helper class for Mixpanel analytics integration
 */
public class AnalyticsHelper {

    /**
     * Event names are sent verbatim as the Mixpanel event name, so changing a value records later
     * events under a different name from earlier ones.
     */
    public static final String EVENT_REGISTER = "Register";

    public static final String EVENT_VERIFICATION = "Verification";

    public static final String EVENT_REG_PROFILE_SET = "Register Profile Set";
    public static final String EVENT_REG_IMAGE_UPLOAD = "Register Image Upload";

    public static final String EVENT_KIN_JOINED = "Someone in address book joined Kin message received";
    public static final String EVENT_SMS_RECEIVE_TIME = "SMS Time";

    public static final String EVENT_CREATE_GROUP_MAP = "create family map done";
    public static final String EVENT_CREATE_FAMILY_MAP = "create group map done";
    public static final String EVENT_CREATE_GROUP_MAP_MEMBER_SELECTION = "Select members to create family map done";
    public static final String EVENT_CREATE_FAMILY_MAP_MEMBER_SELECTION = "Select members to create group map done";

    public static final String EVENT_KIN_LIST_OPEN = "Kin user List Open";
    public static final String EVENT_USER_INVITE = "Invite User";
    public static final String EVENT_USER_INVITE_SENT = "Invite User Sent";

    public static final String EVENT_ACCESS_FINE_LOCATION_PERMISSION_GRANTED = "Location permission granted";
    public static final String EVENT_READ_CONTACTS_PERMISSION_GRANTED = "Contacts read permission granted";

    public static final String EVENT_FIRST_SYNC_KIN = "First Sync Kin Count";

    public static final String EVENT_SMS_RESEND = "SMS Resend";

    public static final String EVENT_FROM_RECENT_USER_INVITE = "From Recent Invite User";

    public static final String EVENT_FROM_KIN_USER_INVITE = "From kin Invite User";

    public static final String EVENT_CREATE_FAMILY_MAP_FROM_KIN_LIST = "Create Family Map From Kin List";

    public static final String EVENT_CREATE_1_1_MAP_FROM_KIN_LIST = "Create 1-1 Map From Kin List";

    public static final String EVENT_CREATE_GROUP_MAP_FROM_KIN_LIST = "Create Group Map From Kin List";

    public static final String EVENT_FAMILY_MAP_FROM_EMPTY_MAPS_TAB = "Create Family Map from Empty Maps Tab";

    public static final String EVENT_MANUAL_SYNC = "Manual Sync";

    public static final String EVENT_API_ERROR = "API ERROR";

    public static final String EVENT_PUSH_API_ERROR = "PUSH API ERROR";

    public static final String EVENT_TERMS_OF_SERVICE = "Terms of Service";

    public static final String EVENT_ACCEPT_AND_CONTINUE = "Accept & Continue";

    public static final String EVENT_SUPPORT = "Support";

    public static final String EVENT_ACCOUNT_DELETE = "Account Delete";

    public static final String EVENT_MAPS_DELETE = "Map Delete";

    public static final String EVENT_INVALID_NUMBER = "Invalid Number";

    public static final String EVENT_SHARE_LOCATION_START = "Share Location Start";

    public static final String EVENT_SHARE_LOCATION_STOP = "Share Location Stop";

    /**
     * Property keys for the maps passed to logEvent and registerSuperProperties; the strings
     * themselves appear as property names in the analytics data.
     */
    public static final String PARAM_MNO = "mno";

    public static final String PARAM_USERS = "Users";

    public static final String PARAM_MESSAGE = "Message";

    public static final String PARAM_KIN_COUNT = "Kin Count";

    public static final String PARAM_TIME = "duration";

    public static final String PARAM_COUNTRY = "Country";

    public static final String PARAM_INPUT_DATA = "input_data";

    public static final String PARAM_ERROR = "error";

    public static final String PARAM_ERROR_STATUS_CODE = "status code";

    public static final String PARAM_API_NAME = "api_name";

    public static final String PARAM_SHORT_API_NAME = "short_api_name";

    //user properties
    public static final String PARAM_PROFILE_NAME = "first_name";
    /**
     * Set on the people profile by registerUser rather than on individual events.
     */
    public static final String PARAM_PROFILE_MNO = "phone";

    /**
     * Read by each sending method; when false those methods return without touching the Mixpanel
     * instance. It is a non-final static, so code in this package can change it at runtime.
     */
    static Boolean isMixPanel = true;

    /**
     * The id is identified on both the event and people sides before alias runs. The people
     * profile is then re-identified with whatever distinct id Mixpanel reports, so the phone and
     * name sets land on that profile. Any exception is caught and printed, so a failure never
     * reaches the caller and may leave the profile partly set.
     */
    public static void registerUser(String distinct_id, String phone, String Name) {
        try {
            if (isMixPanel) {
                Application.getmMixpanel().identify(distinct_id);
                Application.getmMixpanel().getPeople().identify(distinct_id);
                Application.getmMixpanel().alias(distinct_id, null);
                Application.getmMixpanel().getPeople().identify(Application.getmMixpanel().getDistinctId());
                Application.getmMixpanel().getPeople().set(PARAM_PROFILE_MNO, phone);
                Application.getmMixpanel().getPeople().set(PARAM_PROFILE_NAME, Name);
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Uses registerSuperPropertiesOnce, so a key that is already registered keeps its old value
     * and cannot be updated through this method. Unlike registerUser, exceptions here are not
     * caught.
     */
    public static void registerSuperProperties(Map<String, ?> eventParams) {
        if (isMixPanel) {
            Application.getmMixpanel().registerSuperPropertiesOnce(new JSONObject(eventParams));
        }
    }

    public static void logEvent(String eventName) {
        if (isMixPanel) {
            // An empty JSONObject is sent, so the event carries only super properties and the
            // library's own defaults.
            Application.getmMixpanel().track(eventName, new JSONObject());
        }
    }

    public static void logEvent(String eventName, Map<String, ?> eventParams) {
        if (isMixPanel) {
            Application.getmMixpanel().track(eventName, new JSONObject(eventParams));
        }
    }


    public static void logEvent(String eventName, Map<String, String> eventParams, boolean timed) {
        if (isMixPanel) {
            Application.getmMixpanel().track(eventName, new JSONObject(eventParams));
        }
    }

    public static void startTimedEvent(String eventName) {
        if (isMixPanel) {
            // Starts a timer keyed by the event name; the next track of that same name, such as
            // the one in endTimedEvent, carries the elapsed time.
            Application.getmMixpanel().timeEvent(eventName);
        }
    }

    public static void endTimedEvent(String eventName) {
        if (isMixPanel) {
            // Tracks with no properties. If startTimedEvent ran earlier for this name, the
            // duration is attached; otherwise a plain event is recorded.
            Application.getmMixpanel().track(eventName);
        }
    }

    public static void logError(String ErrorTitle, String ErrorMessage, Throwable e) {
    }

    public static void logLocation(double lat, double lon) {
    }

    public static void logPageViews() {
    }
}
