/*
 * Sends JSON POST requests through a Volley queue to an API host and a push host, both chosen once
 * from the environment flag. callApi adds the key, device id, number and any stored token, then
 * form-encodes the JSON as "req=...". When a reply says the token is invalid, it logs in again
 * through callLoginApi and repeats the call through innerApiCall. The push helpers build specific
 * bodies and pass them to pushApi, which adds the push key and sends the raw JSON. Both paths log
 * network failures to analytics with sensitive keys stripped, and report through a
 * ResponseListener.
 */
package com.lorvevio.kinfamily.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.utils.AnalyticsHelper;
import com.lorvevio.kinfamily.utils.Constants;
import com.lorvevio.kinfamily.utils.Utils;
import com.jalbeza.kin.pulselib.PulseEnvironmentSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRequest {

    /**
     * Context from the first getInstance call stays for as long as the singleton lives; it is
     * passed to Me, Utils and the request queue.
     */
    Context mContext;
    String TAG = "ServiceRequest";
    /**
     * Evaluated once, when the class is initialised, so every instance uses the same hosts.
     */
    private static final boolean USE_DEVELOPMENT = PulseEnvironmentSettings.isDevelopmentEnvironment();

    /**
     * Created lazily by getInstance; innerApiCall sends through this instance rather than through
     * the one it is called on.
     */
    private static ServiceRequest global;

    /**
     * api_url is the API domain plus "/services/"; push paths are joined onto Push_Server_URL with
     * nothing in between.
     */
    final String api_url, API_Server_URL, Push_Server_URL;

    public ServiceRequest(Context context) {
        this.mContext = context;

        if (USE_DEVELOPMENT) {
            API_Server_URL = ApiConstants.DEV_DOMAIN_URL;
            Push_Server_URL = ApiConstants.DEV_PUSH_DOMAIN_URL;
            api_url = API_Server_URL + ApiConstants.API_DOMAIN_SUB_URL;
        } else {
            API_Server_URL = ApiConstants.PROD_DOMAIN_URL;
            Push_Server_URL = ApiConstants.PROD_PUSH_DOMAIN_URL;
            api_url = API_Server_URL + ApiConstants.API_DOMAIN_SUB_URL;
        }
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static ServiceRequest getInstance(Context pContext) {
        if (global == null) {
            global = new ServiceRequest(pContext);
        }
        return global;
    }

    public String getDomainURL() {
        return API_Server_URL;
    }

    /**
     * Adds the common fields to the caller's jsonObject in place, so the same object, already
     * carrying them, is what gets resent after a re-login.
     */
    public void callApi(final String l_url, final JSONObject jsonObject, final ResponseListener mResponse) {
        try {
            jsonObject.put(Constants.API_KEY, ApiConstants.API_KEY_VALUE);
            jsonObject.put(Constants.DEVICE_ID, Utils.getDeviceImei(mContext));
            jsonObject.put(Constants.MNO, Me.getInstance(mContext).getNumber());
            // The token is sent only when one is stored and non-empty, so a request made before
            // the first login goes without it.
            if(Me.getInstance(mContext).getToken() != null && Me.getInstance(mContext).getToken().length() > 0) {
                jsonObject.put(Constants.TOKEN, Me.getInstance(mContext).getToken());
            }
            // The body is form-style even though the declared content type is JSON: for example
            // {"a":1} becomes req=%7B%22a%22%3A1%7D.
            final String requestBody ="req=" + URLEncoder.encode(jsonObject.toString(), "utf-8");
            // A copy without the key, password, token and device id, used only for the analytics
            // event on failure.
            final String loggedInput = describeRequest(jsonObject, Constants.API_KEY, Constants.PASSWORD_KEY, Constants.TOKEN, Constants.DEVICE_ID);
            final String final_api_url = api_url + l_url;

            Log.i(TAG, "URL: " + final_api_url);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, final_api_url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                Log.i(TAG, "response: " + response);
                                // A reply without "status", or a failed reply without
                                // result.error.msg, throws JSONException and goes to requestFail.
                                JSONObject result = new JSONObject(response);
                                // Status is compared case-insensitively, and the listener gets a
                                // fresh object parsed from the same text.
                                if (result.getString(ApiConstants.API_STATUS).equalsIgnoreCase(ApiConstants.API_SUCCESS)) {
                                    mResponse.requestSuccess(new JSONObject(response));
                                } else {
                                    String errorMSG = result.getJSONObject(ApiConstants.API_RESULT).getJSONObject(ApiConstants.API_ERROR).getString(ApiConstants.API_MSG);
                                    // Only this one message leads to re-login; any other error
                                    // reply goes to requestSuccess, so listeners must check the
                                    // status themselves.
                                    if (errorMSG.equalsIgnoreCase(Constants.API_ERROR_INVALID_TOKEN)) {
                                        // Token expired: log in again, then retry the original call
                                        getInstance(mContext).callLoginApi(new ResponseListener() {
                                            @Override
                                            public void requestSuccess(JSONObject response) {
                                                // The resent jsonObject still holds the old TOKEN,
                                                // but callApi puts the token now held by Me over it
                                                // before sending.
                                                innerApiCall(l_url, jsonObject, new ResponseListener() {
                                                    @Override
                                                    public void requestSuccess(JSONObject response) {
                                                        mResponse.requestSuccess(response);
                                                    }

                                                    @Override
                                                    public void requestFail(VolleyError error) {
                                                        mResponse.requestFail(error);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void requestFail(VolleyError error) {
                                                mResponse.requestFail(error);
                                            }
                                        });
                                    }
                                    else {
                                        mResponse.requestSuccess(new JSONObject(response));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Parse errors are wrapped so the listener sees a VolleyError,
                                // just as it would for a network failure.
                                mResponse.requestFail(new VolleyError(e));
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("VOLLEY", error.toString());
                            try {
                                // error.networkResponse can be null, for example on a timeout; the
                                // exception that follows is caught below, so requestFail is still
                                // called.
                                HashMap<String, String> parameters = new HashMap<String, String>();
                                parameters.put("error", error.getLocalizedMessage() + " : " + error.toString());
                                parameters.put("status code", error.networkResponse.statusCode+"");
                                parameters.put("api_name", final_api_url);
                                parameters.put("short_api_name", l_url);
                                parameters.put("input_data", loggedInput);
                                AnalyticsHelper.logEvent("API ERROR", parameters);
                            }
                            catch (Exception ex) { ex.printStackTrace(); }
                            mResponse.requestFail(error);
                        }
                    }

            ) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // Volley calls this when it writes the request; it returns the "req=..."
                        // string as UTF-8 bytes.
                        return requestBody == null ? null : requestBody.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Returns only this User-Agent header, replacing Volley's default header map.
                    params.put("User-Agent", "FamilyApplication/1.0.2");
                    return params;
                }
            };

            // Timeout is 500000 ms with one retry and multiplier 1.0, so the retried attempt waits
            // 500000 + 500000 × 1.0 = 1000000 ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000,
                    1,
                    1.0f));
            RequestQueue.getInstance(mContext).addToRequestQueue(stringRequest, final_api_url);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs in with the stored password, device id and number. On success, Me takes the reply's
     * data before the caller's requestSuccess runs, so a retry that follows sees what was stored.
     */
    public void callLoginApi(final ResponseListener mResponse) {
        try {
            final JSONObject loginJSON = new JSONObject();
            loginJSON.put(Constants.PASSWORD_KEY, Me.getInstance(mContext).getPassword());
            loginJSON.put(Constants.DEVICE_ID, Utils.getDeviceImei(mContext));
            loginJSON.put(Constants.MNO, Me.getInstance(mContext).getNumber());
            // Goes through callApi, which also adds the API key, and any token already stored, to
            // loginJSON.
            innerApiCall(ApiConstants.API_URL_LOGIN, loginJSON, new ResponseListener() {
                @Override
                public void requestSuccess(JSONObject response) {
                    Me.getInstance(mContext).setMetaData(mContext,response);
                    mResponse.requestSuccess(response);
                }
                @Override
                public void requestFail(VolleyError error) {
                    mResponse.requestFail(error);
                }
            });

        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Works on a copy rebuilt from the JSON text, so the request being sent keeps all its keys; if
     * that reparse fails, the log gets an empty string.
     */
    private static String describeRequest(JSONObject request, String... hiddenKeys) {
        try {
            JSONObject copy = new JSONObject(request.toString());
            for (String key : hiddenKeys) {
                copy.remove(key);
            }
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Sends through the static global instance and passes both outcomes on to mResponse unchanged.
     */
    private void innerApiCall(String URL, JSONObject input, final ResponseListener mResponse) {
        try {
            global.callApi(URL, input, new ResponseListener() {
                @Override
                public void requestSuccess(JSONObject response) {
                    mResponse.requestSuccess(response);
                }

                @Override
                public void requestFail(VolleyError error) {
                    mResponse.requestFail(error);
                }
            });
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Puts the given map under contactIdMno; if that put throws, the error is only printed and the
     * request is sent anyway.
     */
    public void pushWakeUpApi(String url, JSONObject mnos, ResponseListener mResponse) {
        JSONObject request = new JSONObject();
        try {
            request.put("contactIdMno",mnos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pushApi(url,request,mResponse);
    }

    /**
     * Sets fixed device type, sound and notification flag on the caller's object, replacing any
     * values it already held for those keys.
     */
    public void pushRegisterApi(String url, JSONObject input, ResponseListener mResponse) {
        try {
            input.put("deviceType","android");
            input.put("sound", "ping.aiff");
            input.put("notificationFlag","on");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pushApi(url,input,mResponse);
    }

    /**
     * Builds a new body holding the contact id, the number and the device type.
     */
    public void pushUnRegisterApi(String url, String contactId, String mno, ResponseListener mResponse) {
        JSONObject request = new JSONObject();
        try {
            request.put("contactId",contactId);
            request.put("mno",mno);
            request.put("deviceType","android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pushApi(url,request,mResponse);
    }

    /**
     * Subtitle is left out when empty and extra when null.
     */
    public void pushMessageApi(String url, String body, String title, String subtitle, JSONObject extra, JSONObject to, ResponseListener mResponse) {
        // Body, title and recipients are put even when null; JSONObject.put with a null value
        // drops the key instead of storing it.
        JSONObject request = new JSONObject();
        try {
            request.put("body",body);
            request.put("title",title);
            request.put("contactIdMno",to);
            if(subtitle != null && subtitle.length() > 0) {
                request.put("subtitle",subtitle);
            }
            if(extra != null) {
                request.put("extra", extra);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pushApi(url,request,mResponse);
    }

    /**
     * Unlike callApi, sends the JSON as a raw body with only the push key added, to
     * Push_Server_URL + url, and does no status check or re-login.
     */
    public void pushApi(String url, JSONObject lJSON, ResponseListener mResponse) {
        try {
            lJSON.put("apiKey", ApiConstants.PUSH_API_KEY_VALUE);
            final String requestBody = lJSON.toString();
            // Only apiKey is stripped from the analytics copy, so the message content and
            // recipients stay in it.
            final String loggedInput = describeRequest(lJSON, "apiKey");
            final String final_api_url = Push_Server_URL + url;

            Log.i(TAG, "URL " + final_api_url);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, final_api_url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i(TAG,"ServiceResponse: "  + response);
                            try {
                                // A reply that is not JSON goes to requestFail.
                                mResponse.requestSuccess(new JSONObject(response));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mResponse.requestFail(new VolleyError(e));
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("VOLLEY", error.toString());
                            try {
                                HashMap<String, String> parameters = new HashMap<String, String>();
                                parameters.put("error", error.getLocalizedMessage() + " : " + error.toString());
                                // As in callApi, a null networkResponse makes this throw; the
                                // catch below still lets requestFail run.
                                parameters.put("status code", error.networkResponse.statusCode+"");
                                parameters.put("api_name", final_api_url);
                                parameters.put("input_data", loggedInput);
                                AnalyticsHelper.logEvent("PUSH API ERROR", parameters);
                            }
                            catch (Exception ex) { ex.printStackTrace(); }
                            mResponse.requestFail(error);
                        }
                    }

            ) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("User-Agent", "FamilyApplication/1.0.2");
                    return params;
                }
            };

            // Same policy as callApi: 500000 ms, then 1000000 ms for the single retry.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000,
                    1,
                    1.0f));
            RequestQueue.getInstance(mContext).addToRequestQueue(stringRequest, final_api_url);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
