/*
 * Checks that an API call made with a token the server does not know is not lost. The stored token
 * is replaced with an unknown one, and a profile update is sent through ServiceRequest. The test
 * expects a successful reply, a new token on Me and the new last name on the server.
 */
package com.lorvevio.kinfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.android.volley.VolleyError;
import com.lorvevio.kinfamily.api.ApiConstants;
import com.lorvevio.kinfamily.api.ResponseListener;
import com.lorvevio.kinfamily.api.ServiceRequest;
import com.lorvevio.kinfamily.dao.Me;
import com.lorvevio.kinfamily.ui.activity.Application;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A call with a token the server no longer knows logs in again and is retried with the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenRetryTest {

    @Test
    public void unknownTokenLogsInAndRetries() throws Exception {
        Application app = AppHost.start();
        AppHost.signIn(app, "4915100000001", "DE", "Anna");
        // "expired" is a value the server never issued, so the first attempt is refused for its
        // token.
        Me.getInstance(app).setToken("expired");
        // The callback stores the reply in this holder because the condition lambda below can only
        // read effectively final locals.
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        ServiceRequest.getInstance(app).callApi(ApiConstants.API_URL_SET_PROFILE,
                new JSONObject().put("firstname", "Anna").put("lastname", "Lind"), new ResponseListener() {
                    @Override
                    public void requestSuccess(JSONObject response) {
                        reply.set(response);
                    }

                    @Override
                    public void requestFail(VolleyError error) {
                    }
                });
        AppHost.waitFor("reply", () -> reply.get() != null);
        assertEquals("success", reply.get().getString("status"));
        assertNotEquals("expired", Me.getInstance(app).getToken());
        // The server keeps the update under its first user, so the retried call reached it.
        assertEquals("Lind", AppHost.state().getJSONArray("users").getJSONObject(0).getString("lastname"));
    }
}
