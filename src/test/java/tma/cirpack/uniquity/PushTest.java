/*
 * Sends push broadcasts to the app's push receiver and checks three results: the notification it
 * shows, the badge count it stores and the acknowledgement requests it makes over HTTPS. Before
 * each test a MockWebServer starts on port 8443 with a newly made localhost certificate. The
 * JVM-wide trust-store properties point at a temporary PKCS12 file holding that certificate, so
 * HTTPS clients in the process can connect to it. push, ack and badge read the three results back,
 * and silent builds payloads in the keyed alert layout; the server is shut down after each test.
 */
package tma.cirpack.uniquity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Parse pushes handed to UQParsePushReceiver. The acknowledgement server, the app's own backend,
 * is stood in for by a MockWebServer on this machine at the ack_url setting (localhost:8443).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Records every acknowledgement request, and ack() takes them in arrival order.
     */
    private final MockWebServer ackServer = new MockWebServer();
    private Application app;

    @Before
    public void startAckServer() throws Exception {
        // The certificate names localhost as its subject alternative name, so hostname checks pass
        // for localhost:8443.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        ackServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // Loading with null creates an empty PKCS12 store, which then holds only the server
        // certificate and is written to a temp file deleted on JVM exit.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ack", certificate.certificate());
        File file = File.createTempFile("ack-trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trusted.store(out, "trust".toCharArray());
        }
        // These system properties make the default trust manager read the temp store, so clients
        // that use default SSL settings accept the server's certificate.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Queued responses are served in order. With fail-fast, a request arriving when the queue
        // is empty gets an empty 200 at once instead of waiting.
        QueueDispatcher answers = new QueueDispatcher();
        answers.setFailFast(new MockResponse());
        ackServer.setDispatcher(answers);
        ackServer.start(8443);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopAckServer() throws Exception {
        ackServer.shutdown();
    }

    /** Hands a push to the receiver; gives the text of the notification it showed, or null. */
    private String push(String data) throws Exception {
        // Earlier notifications are cleared first, so what is counted afterwards comes from this
        // push alone, and at most one may be shown.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // The explicit package means only this app's receiver gets the broadcast, and the payload
        // goes in the com.parse.Data extra as raw text.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        Page.settle();
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertTrue(shown.size() <= 1);
        return shown.isEmpty() ? null : shadowOf(shown.get(0)).getContentText().toString();
    }

    private String ack() throws Exception {
        // Waits up to 10 seconds for the next request and gives its path with the query, such as
        // /push_ack?id=p1, or null on timeout.
        RecordedRequest request = ackServer.takeRequest(10, TimeUnit.SECONDS);
        return request == null ? null : request.getPath();
    }

    private int badge() {
        return app.getSharedPreferences("badge", 0).getInt("badge", 0);
    }

    /**
     * The extra text goes in before the closing brace, so it must start with a comma. For example,
     * silent("message", ",\"id\":\"p1\"") gives
     * {"_v":1,"_type":"message","alert":{"title-loc-key":"Ann","loc-key":"Hello"},"id":"p1"}.
     */
    private static String silent(String type, String more) {
        return "{\"_v\":1,\"_type\":\"" + type + "\",\"alert\":{\"title-loc-key\":\"Ann\",\"loc-key\":\"Hello\"}" + more + "}";
    }

    @Test
    public void silentPushIsAcknowledgedAndCountsTheBadge() throws Exception {
        // The first acknowledgement gets a 500 and the second a 200, so the same path arriving
        // twice shows the receiver retries after a failure. The loc-key text becomes the
        // notification text.
        ackServer.enqueue(new MockResponse().setResponseCode(500));
        ackServer.enqueue(new MockResponse());
        assertEquals("Hello", push(silent("message", ",\"id\":\"p1\"")));
        assertEquals("/push_ack?id=p1", ack());
        assertEquals("/push_ack?id=p1", ack());
        assertEquals(1, badge());

        // badge_sync sets the stored count to its badge value, and new_im resets it to 0.
        push(silent("badge_sync", ",\"badge\":7"));
        assertEquals(7, badge());
        push(silent("new_im", ""));
        assertEquals(0, badge());

        // Without loc-key, or with data that is not JSON: logged, nothing shown.
        assertNull(push("{\"_v\":1,\"id\":\"p2\",\"alert\":{\"title-loc-key\":\"Ann\"}}"));
        assertNull(push("not json"));
        // Only the two p1 acknowledgements reached the server, so none of the later pushes made a
        // request.
        assertEquals(2, ackServer.getRequestCount());
    }

    @Test
    public void callPushIsRejectedInANativeCallElseStartsTheApp() throws Exception {
        UQCallStateReceiver.saveNativeCallState(app, "OFFHOOK");
        // During a native call, a call push shows nothing and starts nothing, but sends both an
        // ack and a reject. Their order is not fixed, so the paths are compared as sets.
        assertNull(push(silent("audio_call", ",\"id\":\"c1\"")));
        assertEquals(new HashSet<>(Arrays.asList("/push_ack?id=c1", "/push_reject?id=c1")), new HashSet<>(Arrays.asList(ack(), ack())));
        assertNull(shadowOf(app).getNextStartedActivity());

        UQCallStateReceiver.saveNativeCallState(app, "IDLE");
        // When the phone is idle, a call push is acknowledged and starts MainActivity with
        // keep_screen_on_extra set.
        assertNull(push(silent("video_call", ",\"id\":\"c2\"")));
        assertEquals("/push_ack?id=c2", ack());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("keep_screen_on_extra", false));
    }

    @Test
    public void flatAndNestedLayoutsNotifyInTheBackgroundOnly() throws Exception {
        // In the flat layout with an empty alert, the message field is shown, and the push is
        // acknowledged and counted.
        assertEquals("Hi", push("{\"title\":\"Ann\",\"alert\":\"\",\"message\":\"Hi\",\"info\":\"i\",\"id\":\"f1\"}"));
        assertEquals("/push_ack?id=f1", ack());
        assertEquals(1, badge());
        // With the alert set to Incoming call, that text is shown, but the badge stays at 1.
        assertEquals("Incoming call", push("{\"title\":\"Ann\",\"alert\":\"Incoming call\",\"info\":\"i\"}"));
        assertEquals(1, badge());

        // In the nested layout, the alert holds a JSON string whose body becomes the text, and the
        // push is counted.
        assertEquals("Yo", push("{\"alert\":\"{\\\"title\\\":\\\"Bob\\\",\\\"body\\\":\\\"Yo\\\"}\",\"info\":\"i\"}"));
        assertEquals(2, badge());

        // In the foreground neither layout shows a notification, yet both still raise the badge
        // from 2 to 4. The flag is set back to background at the end.
        UQApplication.setAppInForeground(true);
        assertNull(push("{\"title\":\"Ann\",\"alert\":\"Later\",\"info\":\"i\"}"));
        assertNull(push("{\"alert\":\"{\\\"title\\\":\\\"Bob\\\",\\\"body\\\":\\\"Yo\\\"}\",\"info\":\"i\"}"));
        assertEquals(4, badge());
        UQApplication.setAppInForeground(false);
    }
}
