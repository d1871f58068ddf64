/*
 * Process-wide setup and shared state. onCreate starts analytics, Firebase, FCMIDService, crash
 * reporting, the ObjectBox store, the contacts library and the image loader. Other classes reach
 * the store by casting getApplication and calling getBoxStore. The class also holds a shared
 * contact list, a current conversation and a static visibility flag that activities set through
 * activityResumed and activityPaused.
 */
package com.lorvevio.kinfamily.ui.activity;

import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.lorvevio.kinfamily.contacts.Contact;
import com.lorvevio.kinfamily.contacts.Contacts;
import com.lorvevio.kinfamily.dao.MyObjectBox;
import com.lorvevio.kinfamily.fcm.FCMIDService;
import com.google.firebase.FirebaseApp;
import com.jalbeza.kin.pulselib.Conversation;
import com.jalbeza.kin.pulselib.PulseEnvironmentSettings;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import io.fabric.sdk.android.Fabric;
import io.objectbox.BoxStore;

import java.util.ArrayList;

public class Application extends android.app.Application {

    // Environment setting variable (for a development release it should be true)
    static {
        // A static initializer runs when the class loads, before onCreate, so the pulse library
        // has its environment setting before anything uses it.
        PulseEnvironmentSettings.setDevelopmentEnvironment(false);  //Production
    }

    public static final boolean EXTERNAL_DIR = false;
    public static final String MIXPANEL_API_TOKEN_PROD = "YOUR_MIXPANEL_PROD_TOKEN";
    public static final String MIXPANEL_API_TOKEN_DEV = "YOUR_MIXPANEL_DEV_TOKEN";
    private ArrayList<Contact> contacts = new ArrayList<>();
    private Conversation conversation;
    private BoxStore boxStore;
    private static MixpanelAPI mMixpanel;
    /**
     * One static flag shared by all activities; it holds whatever the last resume or pause call
     * set.
     */
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        // Mixpanel is always set up with the production token.
        mMixpanel = MixpanelAPI.getInstance(this, MIXPANEL_API_TOKEN_PROD);
        FirebaseApp.initializeApp(this);
        startService(new Intent(this, FCMIDService.class));
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // getBoxStore returns null until this has run, so the store must be built here before any
        // activity or service queries it.
        setupObjectBox();
        Contacts.initialize(this);

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        // NORM_PRIORITY - 2 is 3, so image loading threads run below normal priority.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // LIFO loads the most recently requested images first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoader.getInstance().init(config.build());
    }


    private void setupObjectBox() {
        boxStore = MyObjectBox.builder().androidContext(Application.this).build();
    }

    public BoxStore getBoxStore() {
        return boxStore;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }


    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation pConversation) {
        this.conversation = pConversation;
    }


    public static MixpanelAPI getmMixpanel() {
        return mMixpanel;
    }


    /**
     * Returns the live list, so callers see later setContacts updates.
     */
    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    /**
     * Refills the existing list instead of replacing it, so references taken earlier through
     * getContacts see the new contents. A null argument throws inside addAll and is caught, which
     * leaves the list empty.
     */
    public void setContacts(ArrayList<Contact> pContacts) {

        try {
            contacts.clear();
            contacts.addAll(pContacts);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
