/*
 * Sends each mobile.event item the page can send, as JSON userdata through the broadcaster, and
 * checks what MainActivity does with it. Results are read from events sent back to the page, found
 * in the scripts Page.RecordingWebView recorded, and from window flags, preferences, dialogs,
 * started activities and the ringtone player. launch creates the activity with each test's own
 * intent and subscribes to the six events the items answer on; close tears it down after every
 * test. Contacts serves as the device's contacts provider for the favorites test, and ringtone
 * reads the activity's private player by reflection.
 */
package tma.cirpack.uniquity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Each mobile.event item, sent as the page sends it through the broadcaster. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class PageEventsTest {

    private Page page;

    private Page launch(Intent intent) throws Exception {
        page = new Page(intent);
        // Every event the tests read back is subscribed here, before any item is sent.
        page.listen("contact_call", "Push_Event", "call_state", "startUQ", "all_favorites", "setting");
        return page;
    }

    @After
    public void close() {
        page.close();
    }

    private static int flags(Page page) {
        return page.activity.getWindow().getAttributes().flags;
    }

    @Test
    public void deviceReadySendsWhatWaitedForThePage() throws Exception {
        // The tel: number is held until deviceready and arrives trimmed, "0123 456 " becoming
        // "0123 456"; keep_screen_on_extra sets the three screen flags at launch.
        launch(new Intent(Intent.ACTION_CALL, Uri.parse("tel:0123 456 ")).putExtra("keep_screen_on_extra", true));
        int screenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        assertEquals(screenOn, flags(page) & screenOn);
        // Two pushes arriving before the page is ready are held and delivered on deviceready in
        // the order they came.
        page.controller.newIntent(new Intent("Push_Event").putExtra("_info", "first"));
        page.controller.newIntent(new Intent("Push_Event").putExtra("_info", "second"));
        UQCallStateReceiver.saveNativeCallState(page.activity, "OFFHOOK");
        // A redirect sent before deviceready is held too, then delivered as startUQ carrying its
        // data.
        page.send("{\"item\":\"redirect\",\"data\":\"qr-1\"}");
        assertTrue(Page.received("contact_call").isEmpty());
        assertTrue(Page.received("Push_Event").isEmpty());

        page.send("{\"item\":\"deviceready\"}");
        assertEquals(Arrays.asList("0123 456"), Page.received("contact_call"));
        assertEquals(Arrays.asList("first", "second"), Page.received("Push_Event"));
        assertEquals(Arrays.asList("OFFHOOK"), Page.received("call_state"));
        assertEquals(Arrays.asList("qr-1"), Page.received("startUQ"));

        // Once the page is ready, a new call intent reaches it on resume, and the number only once.
        page.controller.pause();
        // ACTION_VIEW with a tel: URI counts as a call intent just as ACTION_CALL does.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:789")));
        page.controller.resume();
        page.controller.pause().resume();
        assertEquals(Arrays.asList("0123 456", "789"), Page.received("contact_call"));

        // Ending the call clears the three screen flags set at launch.
        page.send("{\"item\":\"reportNewCallEnd\"}");
        assertEquals(0, flags(page) & screenOn);
    }

    /** The device's contacts: the host has no contacts provider, so the test gives it one. */
    public static class Contacts extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) makes an in-memory database with no file, so the rows last
         * only as long as the provider.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns carry ContactsContract's names, so queries built from those constants
            // work against these two tables.
            db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, starred INTEGER, has_phone_number INTEGER)");
            db.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT)");
            // Ann is starred with numbers, Bob has a number but no star, Cy has a star but no
            // number, so the expected favorites list holds Ann alone with both numbers.
            db.execSQL("INSERT INTO contacts VALUES (1, 'Ann', 1, 1), (2, 'Bob', 0, 1), (3, 'Cy', 1, 0)");
            db.execSQL("INSERT INTO phones VALUES (1, '0123'), (1, '0456'), (2, '0789')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any URI other than the contacts one, such as the phones URI, reads the phones table;
            // projection, selection, args and order go straight to SQLite.
            String table = uri.equals(ContactsContract.Contacts.CONTENT_URI) ? "contacts" : "phones";
            return db.query(table, projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void getAllFavoritesSendsStarredContactsWithNumbers() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        page.send("{\"item\":\"getAllFavorites\"}");
        // Before a provider is registered the query finds nothing, and no all_favorites event is
        // sent.
        assertTrue(Page.received("all_favorites").isEmpty());

        // Registering under ContactsContract.AUTHORITY routes the activity's contacts queries to
        // the Contacts class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        page.send("{\"item\":\"getAllFavorites\"}");
        assertEquals(Arrays.asList("[{\"Name\":\"Ann\",\"Phone\":[\"0123\",\"0456\"]}]"), Page.received("all_favorites"));
    }

    @Test
    public void settingsDialogsAndSettingList() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        page.send("{\"item\":\"showSetting\"}");
        Dialog settings = ShadowDialog.getLatestDialog();
        // Clicking this checkbox turns native call integration on in SettingManager.
        CheckBox box = settings.findViewById(R.id.setting_enable_native_integration);
        assertEquals("Integrate UQ with native calls", box.getText().toString());
        assertEquals("UQ 1.0.110", ((TextView) settings.findViewById(R.id.setting_build_number)).getText().toString());
        box.performClick();
        assertTrue(SettingManager.getInstance(page.activity).isNativeCallIntegrationEnabled());

        page.send("{\"item\":\"getSetting\"}");
        // The setting list arrives as a JSON array string: first the native integration entry with
        // its boolean value, then an entry whose value is the version.
        JSONArray list = new JSONArray(Page.received("setting").get(0));
        assertEquals("id_native_integration", list.getJSONObject(0).getString("id"));
        assertTrue(list.getJSONObject(0).getBoolean("value"));
        assertEquals("UQ 1.0.110", list.getJSONObject(1).getString("value"));

        // Triggering the native integration entry opens a confirm dialog, and its no button turns
        // the setting off.
        page.send("{\"item\":\"triggerSettingAction\",\"id\":\"id_native_integration\"}");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_no_btn).performClick();
        assertFalse(SettingManager.getInstance(page.activity).isNativeCallIntegrationEnabled());

        // id_about shows the version in a confirm dialog with its button row hidden.
        page.send("{\"item\":\"triggerSettingAction\",\"id\":\"id_about\"}");
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("UQ 1.0.110", ((TextView) about.findViewById(R.id.confirm_message)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.confirm_linear_buttons).getVisibility());

        // Without an id, with an unknown id, or with userdata that is not JSON: logged, nothing shown.
        page.send("{\"item\":\"triggerSettingAction\"}");
        page.send("{\"item\":\"triggerSettingAction\",\"id\":\"id_unknown\"}");
        page.send("not json");
        // Identity with the about dialog proves none of the three sends opened a dialog.
        assertTrue(ShadowDialog.getLatestDialog() == about);
    }

    @Test
    public void titleAndLogFiles() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        page.send("{\"item\":\"titlename\",\"data\":\"Team\"}");
        // titlename stores its data under TITLE_NAME in default preferences, the key the badge
        // notification takes its title from.
        assertEquals("Team", PreferenceManager.getDefaultSharedPreferences(page.activity).getString(MainActivity.TITLE_NAME, null));

        // sendlogfile shares the files in log under the app's external files directory; one file
        // is written so the share list has exactly one entry.
        File log = new File(page.activity.getExternalFilesDir(null) + "/log", "log.txt");
        log.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("a log line");
        }
        // Drops the battery optimisation request started at launch, so the next started activity
        // is the chooser.
        shadowOf(page.activity).clearNextStartedActivities();
        page.send("{\"item\":\"sendlogfile\"}");
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Compared as an ArrayList because getParcelableArrayListExtra returns one.
        assertEquals(new ArrayList<>(Collections.singletonList(Uri.fromFile(log))), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    private static MediaPlayer ringtone(Page page) throws Exception {
        // mpRingtone is private, so it is read by reflection; null means no ringtone player is
        // held.
        Field f = MainActivity.class.getDeclaredField("mpRingtone");
        f.setAccessible(true);
        return (MediaPlayer) f.get(page.activity);
    }

    @Test
    public void ringtonePlaysAndStops() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        Context context = page.activity;
        Uri raw = Uri.parse("android.resource://ro.gts.uniquity/" + R.raw.incoming_call);
        // ShadowMediaPlayer needs media info for each data source before it can prepare it: 1000
        // ms of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, raw), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("https://localhost/ring.mp3")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        // A raw resource name plays that resource, looping.
        page.send("{\"item\":\"playringtone\",\"url\":\"incoming_call\"}");
        MediaPlayer player = ringtone(page);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(DataSource.toDataSource(context, raw), shadowOf(player).getDataSource());

        // Stopping releases the player, which reaches END, and empties the field.
        page.send("{\"item\":\"stopringtone\"}");
        assertNull(ringtone(page));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // An https URL is played as a streamed source.
        page.send("{\"item\":\"playringtone\",\"url\":\"https://localhost/ring.mp3\"}");
        assertTrue(ringtone(page).isPlaying());

        // EMULATE: prepare() with no data source throws IllegalStateException, as on a device.
        MediaPlayer streaming = ringtone(page);
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        // Playing another name first releases the streaming player, so it reaches END even though
        // the new source fails to prepare.
        page.send("{\"item\":\"playringtone\",\"url\":\"unknown\"}");
        // Cleared at once so later players in the suite use Robolectric's default behaviour.
        System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(streaming).getState());
    }
}
