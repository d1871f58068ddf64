package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.jalbeza.kin.pulselib.PulseHost;
import com.lorvevio.kinfamily.api.ApiConstants;
import com.lorvevio.kinfamily.dao.Phone;
import com.lorvevio.kinfamily.ui.activity.Application;
import com.lorvevio.kinfamily.utils.AppPreferences;
import com.lorvevio.kinfamily.utils.Constants;
import com.lorvevio.kinfamily.utils.Utils;

import devicecontacts.ContactsProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The host's part of running the app on this machine: the stand-in API and pulse servers started
 * and the app's settings pointed at them, and the device's contacts provider registered.
 */
public final class AppHost {
    /**
     * The port is fixed and must be free on this machine.
     */
    private static final int API_PORT = 8089;
    private static Process apiServer;

    private AppHost() {
    }

    public static Application start() throws Exception {
        // The cast holds only while Robolectric runs the app's own Application class.
        Application app = (Application) PulseHost.start();
        if (apiServer == null) {
            // Started once per JVM; later calls reuse the process.
            apiServer = new ProcessBuilder("node", "server.js", String.valueOf(API_PORT))
                    .directory(new File("stubs/api-server")).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                apiServer.destroy();
                try {
                    apiServer.waitFor();
                } catch (InterruptedException ignored) {
                }
            }));
            // stderr is merged, so the first line is either the listening notice or an error.
            String line = new BufferedReader(new InputStreamReader(apiServer.getInputStream())).readLine();
            if (line == null || !line.contains("listening")) {
                fail("api server did not start: " + line);
            }
        }
        // The API host's URL is set on every call, once the server is up.
        ApiConstants.PROD_DOMAIN_URL = "http://127.0.0.1:" + API_PORT;
        ApiConstants.PROD_PUSH_DOMAIN_URL = ApiConstants.PROD_DOMAIN_URL;
        // The provider is registered under the contacts authority, so ContactsContract queries
        // reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        return app;
    }

    /**
     * A call to the API host as another device makes it.
     */
    public static JSONObject call(String path, JSONObject request) throws Exception {
        // This changes the caller's request object.
        request.put("apikey", ApiConstants.API_KEY_VALUE);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                ApiConstants.PROD_DOMAIN_URL + "/services/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body is form-encoded as req= followed by the URL-encoded JSON.
            out.write(("req=" + URLEncoder.encode(request.toString(), "utf-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "utf-8")) {
            // With \A as delimiter, the whole stream is one token; an empty body throws
            // NoSuchElementException.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /**
     * What the API host keeps.
     */
    public static JSONObject state() throws Exception {
        try (Scanner in = new Scanner(new URL(ApiConstants.PROD_DOMAIN_URL + "/state").openStream(), "utf-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /**
     * Asks the API host for a code for the number, as RegisterActivity does; returns the code
     * its SMS to the number carries.
     */
    public static String register(String number, String iso) throws Exception {
        // The reply is ignored; the code is read from the host's state. The first user with the
        // number wins.
        call("account/register", new JSONObject().put("mno", number).put("countryabbrev", iso));
        JSONArray users = state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("number").equals(number)) {
                return users.getJSONObject(i).getString("vcode");
            }
        }
        throw new AssertionError("no code sent to " + number);
    }

    /**
     * Registers a user on the API host with a profile, as their own device does; returns their
     * token and contact id in the result.
     */
    public static JSONObject registerUser(String deviceId, String number, String iso, String name)
            throws Exception {
        String vcode = register(number, iso);
        JSONObject validated = call("account/validate", new JSONObject().put("mno", number)
                .put("vcode", vcode).put("deviceid", deviceId)).getJSONObject("result");
        JSONObject profile = call("account/setprofile", new JSONObject().put("mno", number)
                .put("token", validated.getString("token")).put("firstname", name).put("lastname", ""))
                .getJSONObject("result");
        // Adds okid to the validate result, so the caller gets token, password and okid together.
        return validated.put("okid", profile.getString("okid"));
    }

    /**
     * This device's number verified, as the verification screen leaves it; returns the reply.
     */
    public static JSONObject verify(Application app, String number, String iso) throws Exception {
        String vcode = register(number, iso);
        JSONObject validated = call("account/validate", new JSONObject().put("mno", number)
                .put("vcode", vcode).put("deviceid", Utils.getDeviceImei(app))).getJSONObject("result");
        AppPreferences preferences = AppPreferences.getInstance(app);
        // Unlike signIn, this stores no contact id or first name.
        preferences.putString(Constants.ME_NUMBER, number);
        preferences.putString(Constants.ME_COUNTRY_ISO, iso);
        preferences.putString(Constants.ME_PASSWORD, validated.getString("password"));
        preferences.putString(Constants.ME_TOKEN, validated.getString("token"));
        // The registered flag is set last, after the credentials.
        preferences.putBoolean(Constants.IS_REGISTER, true);
        return validated;
    }

    /**
     * This device as a registered user with a profile, as the registration screens leave it.
     */
    public static JSONObject signIn(Application app, String number, String iso, String name) throws Exception {
        JSONObject user = registerUser(Utils.getDeviceImei(app), number, iso, name);
        AppPreferences preferences = AppPreferences.getInstance(app);
        preferences.putString(Constants.ME_NUMBER, number);
        preferences.putString(Constants.ME_COUNTRY_ISO, iso);
        preferences.putString(Constants.ME_PASSWORD, user.getString("password"));
        preferences.putString(Constants.ME_TOKEN, user.getString("token"));
        preferences.putString(Constants.ME_CONTACT_ID, user.getString("okid"));
        preferences.putString(Constants.ME_FIRST_NAME, name);
        preferences.putBoolean(Constants.IS_REGISTER, true);
        return user;
    }

    /**
     * A kin member as a contact sync stores them.
     */
    public static void storeKin(Application app, long contactId, String number) {
        Phone kin = new Phone(contactId);
        // The contact id is kept both as the key and as its string form.
        kin.setContactId(String.valueOf(contactId));
        kin.setNormalizedNumber(number);
        kin.setIsMember(1);
        app.getBoxStore().boxFor(Phone.class).put(kin);
    }

    /**
     * A contact in the device's address book with one mobile number.
     */
    public static void addContact(Application app, long id, String name, String number) {
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put("display_name", name);
        // The number is given without a plus: 4915100000002 is stored as +4915100000002 in both
        // number columns.
        phone.put("data1", "+" + number);
        phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        phone.put("data4", "+" + number);
        phone.put("has_phone_number", 1);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
    }

    /**
     * A finger tap on a row of a list.
     */
    public static void tapRow(RecyclerView list, int position) {
        // a moment passes: the list has laid out its rows, and a tap after a tap is no double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The row is null while the list has not laid it out.
        View row = list.getLayoutManager().findViewByPosition(position);
        if (row == null) {
            // The layout is forced at 480 by 1600 px; a row that does not fit stays null and fails
            // below.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            row = list.getLayoutManager().findViewByPosition(position);
        }
        // The tap goes to the row's centre, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts 50 ms after touching down: a tap, not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle(); // the row's own click
    }

    /**
     * A tap on the toolbar's back arrow.
     */
    public static void tapUp(Toolbar toolbar) {
        // The first ImageButton child is taken as the back arrow.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        fail("no back arrow");
    }

    /**
     * A finger held on a row of a list until it counts as a long press.
     */
    public static void longPressRow(RecyclerView list, int position) {
        // There is no fallback layout here, so the row must already be laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 700 ms lets the long-press timeout fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Delivers the app's pending starts of a service to a new instance of it, as Android would.
     */
    public static void deliverStarts(Application app, Class<? extends Service> service) {
        // Starts for other services are kept and issued again afterwards, so they are not lost.
        List<Intent> others = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                // Each matching start gets a new instance with startId 1.
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } else {
                others.add(intent);
            }
        }
        for (Intent other : others) {
            app.startService(other);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition)
            throws InterruptedException {
        // The same 20 s poll as the library's tests, idling the main looper.
        PulseHost.waitFor(what, condition);
    }

    static void assertStarted(Class<?> activity, Intent intent) {
        // Only the class names are compared.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }
}
