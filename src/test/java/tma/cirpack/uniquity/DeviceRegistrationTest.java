package tma.cirpack.uniquity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** deviceready registers the device with the Parse server on this machine, then waits for a token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class DeviceRegistrationTest {

    private Page page;

    @Before
    public void launch() throws Exception {
        page = new Page(new Intent(Intent.ACTION_MAIN));
        page.listen("native.event", "push_token_update", "call_state");
    }

    @After
    public void close() {
        page.close();
    }

    private static JSONObject serverInstallation(String objectId) throws Exception {
        Request request = new Request.Builder().url("http://localhost:1337/parse/installations/" + objectId)
                .header("X-Parse-Application-Id", "uq-parse-app")
                .header("X-Parse-Master-Key", "uq-master-key").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    @Test
    public void deviceReadyRegistersThenWaitsForTheToken() throws Exception {
        page.send("{\"item\":\"deviceready\"}");
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertTrue(Page.until(() -> installation.getObjectId() != null, 15000));
        assertEquals(installation.getInstallationId(), serverInstallation(installation.getObjectId()).getString("installationId"));

        Page.settle();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("DeviceToken is empty. Keep waiting for update from Parse Server."),
                Page.received("native.event"));
        assertTrue(Page.received("push_token_update").isEmpty());

        Page.settle();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, Page.received("push_token_update").size());
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(page.activity).getString("parse_device_token", null));
    }

    @Test
    public void aStoredTokenRegistersNothingAgain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(page.activity).edit().putString("parse_device_token", "t").commit();
        page.send("{\"item\":\"deviceready\"}");
        Page.settle();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertNull(ParseInstallation.getCurrentInstallation().getObjectId());
        assertTrue(Page.received("native.event").isEmpty());
    }
}
