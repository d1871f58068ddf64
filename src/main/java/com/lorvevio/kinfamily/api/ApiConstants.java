/*
 * Holds the base URLs, keys, endpoint paths and reply field names used to build and read service
 * requests. ServiceRequest picks the DEV or PROD pair of hosts once, from the environment flag. It
 * then joins the API domain and "/services/" in front of the relative account paths. Push paths
 * are appended straight to the push domain.
 */
package com.lorvevio.kinfamily.api;

public class ApiConstants {

    public static String DEV_DOMAIN_URL = "https://wsdev.service.example";
    public static String PROD_DOMAIN_URL = "https://ws.service.example";
    public static String DEV_PUSH_DOMAIN_URL = "https://rtdev.service.example";
    public static String PROD_PUSH_DOMAIN_URL = "https://ws.service.example";
    /**
     * Joined after the API domain to form the base for the relative paths below: the login path,
     * for example, becomes the domain + "/services/" + "account/login".
     */
    public static String API_DOMAIN_SUB_URL = "/services/";
    public static String API_KEY_VALUE = "YOUR_API_KEY";
    public static String PUSH_API_KEY_VALUE = "YOUR_PUSH_API_KEY";

    public static String API_URL_LOGIN = "account/login";
    public static String API_URL_REGISTER = "account/register";
    public static String API_URL_VALIDATE = "account/validate";
    public static String API_URL_SET_PROFILE = "account/setprofile";
    public static String API_URL_SET_PHOTO = "account/setphoto";
    public static String API_URL_SOFT_DELETE_ACCOUNT = "account/markaccountdeleted";
    public static String API_URL_GET_ALL_COUNTRY = "country/getall";
    public static String API_URL_NOTIFICATION_STATUS_SET = "push/setnotificationflag";
    public static String API_URL_REGISTER_APNS = "push/registerforpush";
    public static String API_URL_SEND_APNS = "push/pushmessages";
    public static String API_URL_VERSION_UPGRADE = "upgrade/findmatchingupgrade";
    public static String API_URL_SOUND_UPDATE = "push/registerforsound";
    public static String API_URL_RESEND_CODE = "account/resendverificationcode";

    /**
     * Unlike the paths above, these begin with a slash, so they can be appended directly to a
     * domain URL, which ends without one.
     */
    public static String API_URL_PUSH_WAKEUP = "/push/wakeup";
    public static String API_URL_PUSH_REGISTER = "/push/registerforpush";
    public static String API_URL_PUSH_UNREGISTER = "/push/unregisterforpush";
    public static String API_URL_PUSH_MESSAGE = "/push/pushmessages";


    /**
     * Reply keys that callApi reads: "status" is compared to "success", and on failure the message
     * sits at result.error.msg.
     */
    public static String API_ERROR = "error";
    public static String API_STATUS = "status";
    public static String API_SUCCESS = "success";
    public static String API_RESULT = "result";
    public static String API_MSG = "msg";

}
