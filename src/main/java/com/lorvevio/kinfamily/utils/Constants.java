/*
 * Holds app-wide constants: shared preference keys, API request field names, push payload keys, a
 * sync service action string, a group size limit, and texts for alerts and push messages. Nothing
 * here has behavior, and other code reads these fields by name. A key change must therefore be
 * matched wherever the stored or sent data is read back.
 */
package com.lorvevio.kinfamily.utils;

/**
 * Constant class declares and use accross the all application
 */
public class Constants {
    /**
     * Field names inside push payloads; the code that builds a payload and the code that reads it
     * must use the same strings.
     */
    public static final String PUSH_API_KEY = "apiKey";
    public static final String PUSH_CONTACTS_MNOS = "contactIdMno";

    // Maximum number of members in a group
    public static final int MAX_GROUP_MEMBERS_LIMIT = 8;

    /**
     * TS_URL and PP_URL point at anchors within the page given by T_AND_C_URL.
     */
    public static String T_AND_C_URL = "http://www.appmaker.example/legal/";
    public static String TS_URL = "http://www.appmaker.example/legal/#terms";
    public static String PP_URL = "http://www.appmaker.example/legal/#privacy";
    public static String FAQ_URL = "http://www.appmaker.example/faq/";

    //Shared preference Key for stored app setting
    public static String SHARED_PREF = "shared_ref_kin";

    /**
     * A boxed Boolean that is not final, so other code can reassign it at runtime.
     */
    public static Boolean IS_DEBUG_MODE = true;

    //Email ID for support mail
    public static String SUPPORT_MAIL_ID = "support@appmaker.example";

    //Shared preference key for web url configuration
    public static String WEB_URL = "web_url";
    //Shared preference key for notification turn on/off
    public static String NOTIFICATION_SWITCH = "notification_switch";

    //Shared preference key for current user profile setting
    public static String ME_COUNTRY = "my_country";
    /**
     * Changing one of these keys makes values saved under the old key unreadable without
     * migration.
     */
    public static String ME_COUNTRY_ISO = "my_country_iso";
    public static String ME_CONTACT_ID = "my_contact_id";
    public static String ME_FIRST_NAME = "my_first_name";
    public static String ME_LAST_NAME = "my_last_name";
    public static String ME_PASSWORD = "my_password";
    public static String ME_TOKEN = "my_token";
    public static String ME_NUMBER = "my_number";
    public static String IS_REGISTER = "is_register";
    public static String ME_IMAGE = "my_image";

    //Keys for API configuration
    public static String COUNTRY_ABBREV = "countryabbrev";
    /**
     * These are distinct from the similar preference keys above, e.g. FIRST_NAME is "firstname"
     * while ME_FIRST_NAME is "my_first_name", so the two sets are not interchangeable.
     */
    public static String DEVICE_ID = "deviceid";
    public static String API_KEY = "apikey";
    public static String MNO = "mno";
    public static String VCODE = "vcode";
    public static String TOKEN = "token";
    public static String IMAGE = "image";
    public static String OK_ID = "okid";
    public static String PASSWORD_KEY = "password";
    public static String FIRST_NAME = "firstname";
    public static String LAST_NAME = "lastname";
    public static String ADD_CONTACTS = "add_contacts";
    public static String DELETED_CONTACTS = "del_contacts";
    public static String LAST_CONTACTS_SYNC_TIME = "last_contacts_sync_time";

    public static String IS_SYNC_IN_PROGRESS = "is_sync_in_progress";
    public static String IS_SYNC_OK = "is_sync_ok";
    public static String IS_SYNC_PUSH_SENT = "is_push_sync_sent";

    /**
     * Action name for the contacts sync service; the code that sends it and the code that matches
     * it must use this exact value.
     */
    public static final String ACTION = "com.lorvevio.kin.contacts.SyncService";

    //Dynamic Strings for PUSH
    public static String APP_SYNC_MESSAGE = "You have a new friend on Kin!";

    /**
     * None of these message fields is final, so the push texts can be replaced at runtime.
     */
    public static String APP_SYNC_SUB_MESSAGE = "Let him/her know where you are.";

    public static String APP_DELETE_MESSAGE = "Your new friend no longer with Kin";

    public static String APP_DELETE_SUB_MESSAGE = "Your new friend no longer with Kin";

    /**
     * Ends with a space so a country name can be appended directly, e.g. this text plus "Canada";
     * ALERT_MESSAGE_TOO_SHORT and ALERT_MESSAGE_TOO_LONG follow the same pattern.
     */
    public static String ALERT_MESSAGE_VALID_NUMBER_FOR_COUNTRY = "The phone number you have entered is not a valid number for ";

    /**
     * Format string with two %s slots, the calling code after the plus sign and then the number.
     * String.format with "44" and "1234" gives a line "+44 1234" set between blank lines.
     */
    public static String ALERT_MESSAGE_PHONE_NUMBER = "Confirm your number\n\n+%s %s\n\nWe will send SMS with a verification code";

    public static String ALERT_MESSAGE_TOO_SHORT = "The phone number you entered is too short for ";

    public static String ALERT_MESSAGE_TOO_LONG = "The phone number you entered is too long for ";

    public static String ALERT_TITLE_VERIFICATION_FAILED = "Verification has failed.\nPlease enter the correct code.";

    public static String API_ERROR_INVALID_TOKEN = "Invalid Authentication Token";

    public static String ALERT_TITLE_ACCOUNT_DELETE = "Deleting your account will also erase all data associated with your account.";
}
