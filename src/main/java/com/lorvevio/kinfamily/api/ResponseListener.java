/*
 * Callback pair through which request code hands back a parsed JSON reply or a Volley error.
 */
package com.lorvevio.kinfamily.api;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface ResponseListener {
    public void requestSuccess(JSONObject response);
    public void requestFail(VolleyError error);
}
