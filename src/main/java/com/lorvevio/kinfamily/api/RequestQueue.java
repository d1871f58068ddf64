/*
 * Lazily creates one Volley queue on the application context and adds requests to it under a tag.
 */
package com.lorvevio.kinfamily.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue.
 */
public class RequestQueue {
    private static RequestQueue instance;
    private final com.android.volley.RequestQueue queue;

    private RequestQueue(Context context) {
        // Uses the application context, so the queue does not keep a reference to the caller's
        // activity or service.
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; once it exists, later
     * context arguments are ignored.
     */
    public static synchronized RequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueue(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The tag lets Volley find the request later, for example to cancel all requests under one
        // tag.
        request.setTag(tag);
        queue.add(request);
    }
}
