// Stand-in for Firebase Cloud Messaging (not served): the members this project calls. Delivering a
// push is the push service's part; a run plays it by calling onMessageReceived.
package com.google.firebase;

import android.content.Context;

/**
 * The app's Firebase setup; keeps the application context for the other parts.
 */
public class FirebaseApp {
    private static Context context;

    /**
     * Always succeeds, unlike Firebase, which gives null without configuration.
     */
    public static FirebaseApp initializeApp(Context appContext) {
        context = appContext.getApplicationContext();
        return new FirebaseApp();
    }

    public static Context getContext() {
        return context;
    }
}
