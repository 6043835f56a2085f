package tma.cirpack.uniquity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The page's side of the bridge: MainActivity launched, and the page's calls to the broadcaster. */
public class Page {

    /** Keeps every script handed to the web view, where ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every web view; Page's constructor clears it, so received sees only
         * one test's scripts.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            scripts.add(url);
            super.loadUrl(url);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public Page(Intent intent) {
        RecordingWebView.scripts.clear();
        // Runs before the activity is built, so the activity creates fresh singletons.
        newProcess();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** SettingManager and LocalBroadcastManager live as long as the process: each test starts a new one. */
    public static void newProcess() {
        try {
            for (Class<?> holder : new Class<?>[] {SettingManager.class, LocalBroadcastManager.class}) {
                // Both classes keep their singleton in a static field named mInstance.
                Field instance = holder.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public CordovaWebView webView() throws Exception {
        // appView is not public on CordovaActivity, hence the reflection.
        Field f = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        return (CordovaWebView) f.get(activity);
    }

    /** A plugin call, as cordova.exec makes it. */
    public void exec(String service, String action, Object... args) throws Exception {
        // A fresh callback id for each call.
        webView().getPluginManager().exec(service, action, "cb" + System.nanoTime(), new JSONArray(args).toString());
        settle();
    }

    /** The page's addEventListener for each event. */
    public void listen(String... events) throws Exception {
        for (String event : events) {
            exec("broadcaster", "addEventListener", event);
        }
    }

    /** The page's mobile.event with this userdata. */
    public void send(String userdata) throws Exception {
        exec("broadcaster", "fireNativeEvent", "mobile.event", new JSONObject().put("userdata", userdata));
    }

    /** Lets Cordova's worker threads and the main looper run. */
    public static void settle() throws InterruptedException {
        // The condition is never true, so this always waits the full 200 ms.
        until(() -> false, 200);
    }

    /** Runs the main looper until the condition holds or the time (ms) is up; tells which. */
    public static boolean until(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return true;
            }
            // The sleep gives background threads time to post work that the next idle then runs.
            Thread.sleep(10);
        }
        // One last idle, so work posted just before the deadline is still seen.
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    public void close() {
        controller.pause().stop().destroy();
    }

    /** The data of each event the page got under this name, in order. */
    public static List<String> received(String event) throws Exception {
        List<String> data = new ArrayList<>();
        // Each recorded event is this prefix, a JSON object and three closing characters. Its
        // userdata reads like "{ data: 'OFFHOOK'}": dropping the first 9 characters and the last 2
        // gives "OFFHOOK".
        String prefix = "javascript:window.broadcaster.fireEvent( '" + event + "', ";
        for (String script : RecordingWebView.scripts) {
            if (script.startsWith(prefix)) {
                String userdata = new JSONObject(script.substring(prefix.length(), script.length() - 3)).getString("userdata");
                data.add(userdata.substring("{ data: '".length(), userdata.length() - 2));
            }
        }
        return data;
    }
}
