/*
 * Hosts a Cordova web app in a Crosswalk view and bridges it to Android services: call intents,
 * push notifications, starred contacts, settings, ringtones, cookies and screen and audio state.
 * The page sends requests as local broadcasts whose "userdata" JSON names an item, and
 * handleWebViewEvent acts on that item. Replies go back through broadcastToCDWebView. Dialed
 * numbers and push payloads that arrive before the page reports "deviceready" are held in
 * mCalleeNumber and mEventToUQ, then flushed on that event or on a later resume. After
 * deviceready, a push token is obtained once through Parse, with a ten-second retry loop in
 * TokenHandler, and kept in default SharedPreferences.
 */
package tma.cirpack.uniquity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkCookieManager;

public class MainActivity extends CordovaActivity
{
    public static final String TAG = "MainActivity";

    /**
     * Static, so it outlives one instance until onDestroy resets it. While false, dialed numbers
     * and queued push events are held back instead of broadcast.
     */
    public static boolean mIsWebViewDeviceReady = false;
    /**
     * A number taken from a call or tel: intent that waits here until the page is ready. The empty
     * string means none is pending.
     */
    private String mCalleeNumber = "";

    /**
     * Set in onResume from getActionBarHeight. The value 10 only holds until the first resume.
     */
    static int ACTION_BAR_HEIGHT = 10;

    public static final String EVENT_NATIVE = "native.event";
    public static final String EVENT_BROADCASTER = "mobile.event";
    public static final String EVENT_MOBILE_DEVICE_READY = "deviceready";
    public static final String EVENT_MOBILE_GET_ALL_FAVORITES = "getAllFavorites";
    public static final String EVENT_MOBILE_DEVICE_TRIGGER_SETTING_ACTION = "triggerSettingAction";
    public static final String EVENT_MOBILE_DEVICE_SHOW_SETTING = "showSetting";
    public static final String EVENT_MOBILE_DEVICE_GET_SETTING = "getSetting";
    public static final String EVENT_UQ_CALL_ENDED = "reportNewCallEnd";
    public static final String EVENT_MOBILE_REDIRECT = "redirect";
    public static final String EVENT_MOBILE_TITLENAME = "titlename";
    public static final String EVENT_MOBILE_SEND_LOG_FILE = "sendlogfile";
    public static final String EVENT_MOBILE_PLAY_RINGTONE = "playringtone";
    public static final String EVENT_MOBILE_STOP_RINGTONE = "stopringtone";

    public static final String INTENT_ALL_FAVORITES = "all_favorites";
    public static final String INTENT_CONTACT_CALL = "contact_call";
    public static final String INTENT_NATIVE_CALL_STATE = "call_state";
    public static final String INTENT_STARTUQ = "startUQ";
    public static final String INTENT_SETTING = "setting";
    public static final String INTENT_PUSH_TOKEN_UPDATE = "push_token_update";

    public static final String KEEP_SCREEN_ON_ACTION = "keep_screen_on_action";
    public static final String KEEP_SCREEN_ON_EXTRA = "keep_screen_on_extra";
    public static final String APPID = "app_id";

    public static String APP_VERSION = "Unknow";
    public static String TITLE_NAME = "title_name";
    private BroadcastReceiver mJSReceiver;
    private BroadcastReceiver keepScreenOnReceiver;

    /**
     * Push events waiting for the page, kept in arrival order and emptied by emitEventToUQ.
     */
    ArrayList<UQEvent> mEventToUQ = new ArrayList<>();
    private SharedPreferences qrDataPreferences;
    private MediaPlayer mpRingtone;

    /**
     * A queued event: eventName becomes the broadcast intent action and info becomes its payload.
     */
    class UQEvent {
        public String eventName;
        public String info;

        public UQEvent(String eventName, String info) {
            this.eventName = eventName;
            this.info = info;
        }
    }

    /**
     * True only between a Cordova onPageFinished and the next onPageStarted message. onPause saves
     * cookies only while it holds.
     */
    private boolean isCompletedLoading = false;
    /**
     * Created while the activity is constructed on the main thread, so its delayed retry messages
     * run on the main looper.
     */
    private TokenHandler mTokenHandler = new TokenHandler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /** Enable screen_on mode */
        boolean wantKeepScreenOn = getIntent().getBooleanExtra(KEEP_SCREEN_ON_EXTRA, false);
        // Applies the flag from the launching intent first, so an activity started to show a call
        // can turn the screen on over the lock screen right away.
        enableKeepScreenOn(wantKeepScreenOn);

        // Receiver for the HeadSet Jack plug states
        myEarphone = new EarphoneReceiver();

        // Created before loadUrl, because onMessage's onPageStarted handling calls restoreCookie,
        // which uses this manager.
        cookieManager = new XWalkCookieManager();

        // Enable verbose Parse logging
        Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);

        // getNumber returns "" for intents that carry no tel number. In that case any number
        // already pending is kept.
        final String number = getNumber(getIntent());
        mCalleeNumber = !number.isEmpty() ? number : mCalleeNumber;

        final String action = getIntent().getAction();
        Log.d(TAG, "onCreate(): action=" + action + " number=" + mCalleeNumber);

        // A launch from a push notification queues its payload now. It is delivered once the page
        // reports deviceready.
        if (UQNotification.EVENT_UQ_PUSH.equals(getIntent().getAction())) {
            Log.d(TAG, "onClickNotification .....");
            checkPushEvent(getIntent());
        }

        // Receives every request the page posts under EVENT_BROADCASTER. A missing or malformed
        // "userdata" extra is logged through the JSONException and otherwise ignored.
        mJSReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "BroadcastReceiver.onReceive: action=" + intent.getAction());

                try {
                    final JSONObject data = new JSONObject(intent.getStringExtra("userdata"));
                    Log.d(TAG, String.format("Native event [%s] received with data [%s]", intent.getAction(), data.toString()));
                    if (EVENT_BROADCASTER.equals(intent.getAction())) {
                        handleWebViewEvent(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered here and unregistered in onDestroy, so page requests are handled for the
        // whole life of the activity, even while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mJSReceiver, new IntentFilter(EVENT_BROADCASTER));

        keepScreenOnReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                boolean wantKeepScreenOn = intent.getBooleanExtra(KEEP_SCREEN_ON_EXTRA, false);
                enableKeepScreenOn(wantKeepScreenOn);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(keepScreenOnReceiver, new IntentFilter(KEEP_SCREEN_ON_ACTION));

        // Appending the current epoch milliseconds makes each launch URL distinct.
        String ts = "?timestamp=" + (new Date()).getTime();
        launchUrl = launchUrl + ts;
        loadUrl(launchUrl);

        try {
            PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
            APP_VERSION = getString(R.string.app_name) + " " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ne) {
            Log.e(TAG, ne.getLocalizedMessage());
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Opens the system prompt on every creation until the user exempts the package from
        // battery optimizations.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = this.getPackageName();
            Intent intent = new Intent();
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                this.startActivity(intent);
            }
        }

        // Stores APPID (unique ID of the app) into SharedPreferences
        SharedPreferences defaultSettings =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit writes synchronously, so the app id is stored before any other reader of the
        // default preferences runs.
        SharedPreferences.Editor editor = defaultSettings.edit();
        final String appId = this.getString(R.string.parse_app_id);
        editor.putString(APPID, appId);
        editor.commit();

        // Holds the "qrCode" value saved by the redirect item and replayed on deviceready.
        qrDataPreferences = getSharedPreferences("qrData", Context.MODE_PRIVATE);

        final IntentFilter filter = new  IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // Bluetooth connect and disconnect are watched for the activity's whole life. The receiver
        // is unregistered in onDestroy.
        registerReceiver(mPairReceiver, filter);
    }

    /**
     * Saves the push token under the key that checkDeviceToken tests. Once it is saved, later
     * deviceready events skip registration.
     */
    private void saveToken(String deviceToken) {
        SharedPreferences defaultSettings =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = defaultSettings.edit();
        editor.putString("parse_device_token", deviceToken);
        boolean v = editor.commit();
        Log.d(TAG, "onCreate: trying to commit SharedPreferences v= " + v);
    }

    /**
     * Returns null when no token has been saved yet.
     */
    private String getToken() {
        SharedPreferences defaultSettings =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String deviceToken = defaultSettings.getString("parse_device_token", null);
        Log.d(TAG, "getToken: " + deviceToken);
        return deviceToken;
    }

    /**
     * Runs on every deviceready but registers only while no token is stored. After a successful
     * save with a token, it stores it and notifies the page. After a successful save without one,
     * it starts the ten-second TokenHandler polling. After a failed save, it only logs, and the
     * next deviceready tries again.
     */
    private void checkDeviceToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!preferences.contains("parse_device_token")) {
            ParseAnalytics.trackAppOpenedInBackground(getIntent());

            ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d(TAG, "checkDeviceToken: register success!");
                        final String deviceToken = (String)ParseInstallation.getCurrentInstallation().get("deviceToken");
                        Log.d(TAG, "checkDeviceToken: deviceToken=" + deviceToken);

                        if (!TextUtils.isEmpty(deviceToken)) {
                            saveToken(deviceToken);

                            final Intent threadIntent = new Intent(INTENT_PUSH_TOKEN_UPDATE);
                            // The payload is the action name itself. The page is only told that a
                            // token now exists.
                            broadcastToCDWebView(threadIntent, INTENT_PUSH_TOKEN_UPDATE);
                        }
                        else {
                            Log.d(TAG, "checkDeviceToken: deviceToken is null!!!");
                            // The first poll runs ten seconds later. TokenHandler keeps
                            // rescheduling itself until a token appears or onDestroy removes the
                            // pending message.
                            mTokenHandler.sendEmptyMessageDelayed(0, 10000);
                        }
                    } else {
                        Log.d(TAG, "checkDeviceToken: register to parse server is fail with message " + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
                    }
                }
            });
        }
        else {
            Log.d(TAG, "DeviceToken was stored!");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The group id and the item id are both 1, and the item calls SettingManager when chosen.
        menu.add(MENU_MAIN_SETTING_GROUP_ID, MENU_ITEM_SETTING_ID, Menu.NONE, R.string.menu_item_setting);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Log.d(TAG, "onMenuItemSelected(): featureId=" + featureId +
                " itemId=" + item.getItemId() + " title=" + item.getTitle());

        // Only the setting item does work. The hide and exit ids have empty cases, and the menu
        // built above never adds them.
        switch (item.getItemId()) {
            // Handle item selection
            case MENU_ITEM_SETTING_ID:
                SettingManager.getInstance(this).showSetting();
                break;
            case MENU_ITEM_HIDE_SETTING_ID:
                break;
            case MENU_ITEM_EXIT_SETTING_ID:
                break;
            default:
                Log.d(TAG, "onMenuItemSelected() invalid id=" + item.getItemId());
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * These final int fields have constant initializers, so Java treats them as constants. That is
     * why they can appear as case labels above, even though they are declared later.
     */
    final int MENU_MAIN_SETTING_GROUP_ID = 1;
    final int MENU_ITEM_SETTING_ID = 1;
    final int MENU_ITEM_HIDE_SETTING_ID = 2;
    final int MENU_ITEM_EXIT_SETTING_ID = 3;

    private void hideActionBar() {
        Log.d(TAG, "hideActionBar()...");
        // getActionBar returns null when the theme has no action bar, and hide would then throw.
        ActionBar uqActionBar = getActionBar();
        uqActionBar.hide();
    }

    private void showActionBar() {
        Log.d(TAG, "showActionBar()...");
        ActionBar uqActionBar = getActionBar();
        uqActionBar.show();
    }

    private void exitApp() {
        Log.d(TAG, "exitApp()...");
        finish();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

        // Undoes both local registrations made in onCreate. The static ready flag and the pending
        // number are cleared so that a new instance starts waiting for deviceready again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mJSReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(keepScreenOnReceiver);

        mIsWebViewDeviceReady = false;
        mCalleeNumber = "";
        mJSReceiver = null;
        // A pending token poll would keep this activity alive and keep broadcasting.
        mTokenHandler.removeCallbacksAndMessages(null);

        // Matches the registerReceiver call at the end of onCreate.
        unregisterReceiver(mPairReceiver);
    }

    /**
     * Handles one page request, chosen by its "item" string, and returns early if "item" is
     * missing. Two separate decision chains run one after the other. The first handles
     * deviceready, favorites, settings and redirect. The second handles the log file or, failing
     * that, title name, ringtones and call end. Each item therefore goes through both chains, but
     * matches at most one branch in total.
     */
    private void handleWebViewEvent(final JSONObject data) {
        String item;
        try {
            item = data.getString("item");
        } catch (JSONException ex) {
            Log.e(TAG, "Unexpected Result, handleWebViewEvent():" + ex.getLocalizedMessage());
            return;
        }

        Log.d(TAG, "handleWebViewEvent: " + item + " mCalleeNumber=" + mCalleeNumber);

        // On deviceready the page gets its state in this order: token check, ready flag, any
        // pending dialed number, queued push events, the last cached native call state, and a
        // saved QR code.
        if (EVENT_MOBILE_DEVICE_READY.equals(item)) {

            checkDeviceToken();

            // Set before the flushes below. Any number or push that arrives afterwards is sent at
            // once from onResume instead of being held.
            mIsWebViewDeviceReady = true;

            if (!TextUtils.isEmpty(mCalleeNumber)) {
                broadcastContactCall(mCalleeNumber);
                mCalleeNumber = "";
            }

            emitEventToUQ();

            final String cachedCallState = UQCallStateReceiver.getNativeCallState(this);
            if (!TextUtils.isEmpty(cachedCallState)) {
                broadcastNativeCallState(cachedCallState);
            }

            // Nothing in this class removes "qrCode", so after one redirect every later
            // deviceready, including one after a restart, sends it again under INTENT_STARTUQ.
            if(qrDataPreferences.contains("qrCode")) {
                String qrCode = qrDataPreferences.getString("qrCode", null);
                final Intent threadIntent = new Intent(INTENT_STARTUQ);
                broadcastToCDWebView(threadIntent, qrCode);
            }
        } else if (EVENT_MOBILE_GET_ALL_FAVORITES.equals(item)) {
            // Both a null result, when the contacts query fails, and an empty array lead to no
            // broadcast. The page then receives no reply at all.
            final JSONArray contents = getAllFavorites();
            if (contents != null && contents.length() > 0) {
                broadcastAllFavorites(contents.toString());
            } else {
                Log.d(TAG, "No favorites found. Keep silent with EVENT_MOBILE_GET_ALL_FAVORITES!!");
            }
        } else if (EVENT_MOBILE_DEVICE_SHOW_SETTING.equals(item)) {
            Log.d(TAG, "showSetting...................");
            SettingManager.getInstance(this).showSetting();
        } else if (EVENT_MOBILE_DEVICE_GET_SETTING.equals(item)) {
            Log.d(TAG, "getSetting...................");
            JSONArray contents = SettingManager.getInstance(this).getSetting();

            // With no settings, the page still receives a reply, the string "[]".
            String strContent = "[]";
            if (contents != null) {
                strContent = contents.toString();
            }
            final Intent threadIntent = new Intent(INTENT_SETTING);
            broadcastToCDWebView(threadIntent, strContent);
        } else if (EVENT_MOBILE_DEVICE_TRIGGER_SETTING_ACTION.equals(item)) {
            String id = "";
            try {
                // A request without "id" is logged and dropped without reaching SettingManager.
                id = data.getString("id");
            } catch (JSONException ex) {
                Log.e(TAG, "Exception, EVENT_MOBILE_DEVICE_TRIGGER_SETTING_ACTION(): invalid Id. " + ex.getLocalizedMessage());
                return;
            }
            SettingManager.getInstance(this).handleSettingAction(this, id);
        } else if (EVENT_MOBILE_REDIRECT.equals(item)) {
            // If "data" is missing, the empty string is stored. deviceready will then replay an
            // empty QR code.
            String qrData = "";
            try {
                qrData = data.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = qrDataPreferences.edit();
            editor.putString("qrCode", qrData);
            editor.commit();
        }
        if (EVENT_MOBILE_SEND_LOG_FILE.equals(item)) {
            Log.d(TAG, "sendLogFile...................");
            this.sendLogFile();
        } else {
            if (EVENT_MOBILE_TITLENAME.equals(item)) {
                try {
                    Log.d(TAG, "titlename...................");
                    SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = defaultSettings.edit();
                    // Stores the page's title under the key "title_name" in the default
                    // preferences. A missing "data" field leaves the old value in place.
                    editor.putString(TITLE_NAME, data.getString("data"));
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (EVENT_MOBILE_PLAY_RINGTONE.equals(item)) {
                try {
                    Log.d(TAG, "Ringtone API is playing ..................");
                    final String ringtone_url = data.getString("url");
                    // A new player is made for each play request. A player created earlier is
                    // released first, whether or not it is still running.
                    if (mpRingtone != null) {
                        mpRingtone.release();
                    }
                    mpRingtone = new MediaPlayer();
                    // Any URL containing "http" is streamed. Otherwise only outgoing_call and
                    // incoming_call map to raw resources, on the voice-call and ring streams. Any
                    // other name reaches prepare with no data source, and the
                    // IllegalStateException this raises is caught and logged below.
                    if (ringtone_url.contains("http")) {
                        // Streamed URLs get no stream type and use the MediaPlayer default. Only
                        // the two named raw tones set a call or ring stream.
                        mpRingtone.setDataSource(this, Uri.parse(ringtone_url));//Audio player
                    } else {
                        if (ringtone_url.equalsIgnoreCase("outgoing_call")) {
                            mpRingtone.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + getResources().getIdentifier(ringtone_url, "raw", getPackageName())));
                            mpRingtone.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        } else if (ringtone_url.equalsIgnoreCase("incoming_call")) {
                            mpRingtone.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + getResources().getIdentifier(ringtone_url, "raw", getPackageName())));
                            mpRingtone.setAudioStreamType(AudioManager.STREAM_RING);
                        }
                    }
                    mpRingtone.setLooping(true);
                    // prepare is synchronous and blocks the main thread until the source is ready,
                    // including while a network URL is buffered.
                    mpRingtone.prepare();
                    mpRingtone.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            if (EVENT_MOBILE_STOP_RINGTONE.equals(item)) {
                // Only a playing player is stopped and released. One whose prepare failed stays
                // referenced until the next play request releases it.
                if ((mpRingtone != null) && ( mpRingtone.isPlaying() )) {
                    Log.d(TAG, "Ringtone API stoped ..................");
                    mpRingtone.stop();
                    mpRingtone.release();
                    mpRingtone = null;
                }
            }
            if (EVENT_UQ_CALL_ENDED.equals(item)) {
                // Clears the lock-screen, turn-on and keep-on flags that an incoming call may have
                // set.
                enableKeepScreenOn(false);
            }
        }
    }

    /**
     * Queues a push payload for the page. An intent without extras is only logged, and an empty
     * info string is dropped silently.
     */
    private void checkPushEvent(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (null != extras) {
            final String info = extras.getString(UQNotification.EXTRA_KEY_INFO);
            Log.d("TAG", "checkPushEvent(): info=" + info);

            if (!TextUtils.isEmpty(info)) {
                enqueueEventToUQ(new UQEvent(UQNotification.EVENT_UQ_PUSH, info));
            }
        }
        else {
            Log.d(TAG, "did not find EXTRA_KEY_INFO???");
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        final String action = intent.getAction();
        Log.d(TAG, "onNewIntent(): Action " + action );

        // A push intent is never read for a number. Any other intent can replace the pending
        // number, but an intent without a number leaves it as it was.
        if (UQNotification.EVENT_UQ_PUSH.equals(action)) {
            checkPushEvent(intent);
        }
        else {
            final String number = getNumber(intent);
            Log.d(TAG, "onNewIntent: calling " + number);
            if (!TextUtils.isEmpty(number)) {
                // Not broadcast here. onResume, which follows onNewIntent, sends it if the page is
                // already ready.
                mCalleeNumber = number;
            }
        }
    }

    private void enqueueEventToUQ(UQEvent event) {
        mEventToUQ.add(event);
    }

    /**
     * Sends queued events in arrival order, then empties the queue. The size is read once, so an
     * event added while broadcasting would be cleared without being sent.
     */
    private void emitEventToUQ() {
        final int s = mEventToUQ.size();
        for (int i=0; i < s; i++) {
            final Intent threadIntent = new Intent(mEventToUQ.get(i).eventName);
            broadcastToCDWebView(threadIntent, mEventToUQ.get(i).info);
        }
        mEventToUQ.clear();
    }

    /**
     * Cordova passes messages named "onPageStarted", with the URL as data, and "onPageFinished".
     * The flag is lowered at the start and raised at the finish.
     */
    @Override
    public Object onMessage(String id, Object data) {
        // When a page starts loading, the saved cookies are put back into an empty store before
        // the page can read them. isCompletedLoading blocks saving half-loaded state in onPause.
        if (id.equals("onPageStarted")) {
            isCompletedLoading = false;
            restoreCookie(data.toString());
        }
        else if (id.equals("onPageFinished")) {
            isCompletedLoading = true;
        }

        return super.onMessage(id, data);
    }

    private XWalkCookieManager cookieManager;

    /**
     * Replays the cookie string saved by saveCookie for this URL. For example, "sid=1; lang=en"
     * becomes two setCookie calls, "sid=1" and "lang=en". Nothing is done when no string is saved
     * or when the URL is neither http nor https.
     */
    private void restoreCookie(String url) {
        SharedPreferences settings = getSharedPreferences(SettingManager.SETTING_FILE_NAME, Context.MODE_PRIVATE);
        String cookie = settings.getString("mycookie", null);

        // Only an empty cookie store, as after a fresh start, is filled from the saved set, so
        // cookies set since then, such as a new login, are kept when another page starts.
        if (cookie != null && !cookieManager.hasCookies()) {
            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                cookieManager.removeAllCookie();

                String[] cookieArr = TextUtils.split(cookie, "; ");
                for (String ck : cookieArr) {
                    cookieManager.setCookie(url, ck);
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        UQApplication.setAppInForeground(true);
        // Push dialogs are shown only while resumed. This registration is undone in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter(UQParsePushReceiver.intentAction));

        Log.d(TAG, "onResume(): mCalleeNumber=" + mCalleeNumber + " mIsWebViewDeviceReady=" + mIsWebViewDeviceReady);

        // A number held while the page was not ready stays pending here. The deviceready branch
        // sends it later.
        if (!TextUtils.isEmpty(mCalleeNumber) && mIsWebViewDeviceReady) {
            broadcastContactCall(mCalleeNumber);
            mCalleeNumber = "";
        }

        if (mIsWebViewDeviceReady) {
            emitEventToUQ();
        }

        ACTION_BAR_HEIGHT = getActionBarHeight();

        // Registers BroadcastReceiver to track plugging and unplugging of headphones
        IntentFilter myFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered on each resume and unregistered on each pause. The headset receiver therefore
        // only acts while the activity is in the foreground.
        this.registerReceiver(myEarphone, myFilter);
    }

    /**
     * Resolves the theme's actionBarSize in pixels and subtracts a fixed 18. For example, a 168 px
     * bar gives 150. When the attribute is absent the result is 0, with no subtraction.
     */
    private int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelOffset(tv.data, getResources().getDisplayMetrics());
            return (actionBarHeight - 6*3);
        }

        return 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped while a page is still loading, so cookies read from a half-loaded page do not
        // overwrite the saved set.
        if (isCompletedLoading) {
            saveCookie();
        }

        UQApplication.setAppInForeground(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

        // Unregister BroadcastReceiver
        this.unregisterReceiver(myEarphone);
    }

    private void saveCookie() {
        // getCookie may return null for the current URL. SharedPreferences treats putString with
        // null as removing the key, so restoreCookie then has nothing to replay.
        String cookies = cookieManager.getCookie(appView.getUrl());

        SharedPreferences sharedPrefs = getSharedPreferences(SettingManager.SETTING_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString("mycookie", cookies);
        ed.commit();
    }

    /**
     * Returns the number from a call, privileged call or tel: view intent, and "" for every other
     * intent or for one without data. The first four characters are dropped as the "tel:" prefix
     * and the rest is trimmed. For example, "tel:12345 " gives "12345".
     */
    public String getNumber(Intent intent) {
        final String action = intent.getAction();
        String number = "";

        if (Intent.ACTION_CALL_PRIVILEGED.equals(action) ||
                Intent.ACTION_CALL.equals(action) ||
                (Intent.ACTION_VIEW.equals(action) && "tel".equals(intent.getScheme()))) {
            Uri data = intent.getData();
            if (data == null) {
                number = "";
            }
            else {
                number = data.toString().substring("tel:".length());
                Log.d(TAG, "action: " + intent.getAction() + " data: " + data.toString() + " number: " + number);
                number = number.trim();
            }
        }

        return number;
    }

    private void broadcastAllFavorites(String contactsJSON) {
        Log.d(TAG, "List Contacts: " + contactsJSON);
        final Intent threadIntent = new Intent(INTENT_ALL_FAVORITES);
        broadcastToCDWebView(threadIntent, contactsJSON);
    }

    private void broadcastContactCall(String number) {
        Log.d(TAG, "broadcastContactCall: number = " + number);
        final Intent threadIntent = new Intent(INTENT_CONTACT_CALL);
        broadcastToCDWebView(threadIntent, number);
    }

    private void broadcastNativeCallState(String state) {
        Log.d(TAG, "broadcastCallState: callState = " + state);
        final Intent threadIntent = new Intent(INTENT_NATIVE_CALL_STATE);
        broadcastToCDWebView(threadIntent, state);
    }

    /**
     * Delivers content to in-process receivers under the intent's action. The payload is wrapped
     * as "{ data: '...' }" with the content escaped for a single-quoted script string.
     * sendBroadcastSync runs the matching receivers before returning.
     */
    private void broadcastToCDWebView(Intent intent, String content) {
        Log.d(TAG, "broadcastToCDWebView() content=" + content);
        Bundle b = new Bundle();
        b.putString("userdata", "{ data: '" + escapeScriptString(content) + "'}");
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
    }

    private static String escapeScriptString(String value) {
        final String s = String.valueOf(value);
        final StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * When a Bluetooth link connects, the audio mode goes back to normal and the speakerphone is
     * turned off. A disconnect is only logged.
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.d(TAG, "Bluetooth: ACTION_ACL_CONNECTED");
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d(TAG, "Bluetooth: ACTION_ACL_DISCONNECTED");
            }
        }
    };

    /**
     * Shows the "data" extra of each push broadcast in a dialog while the activity is resumed.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            showDialog(context, data);
        }
    };

    private void showDialog(Context context, String data) {
        // Built on the activity rather than on the receiver's context, because a dialog needs an
        // activity window. The Ok button only dismisses it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(data);
        dialog.setIcon(R.mipmap.icon);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        view.requestFocus();
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Returns an array of {"Name": display name, "Phone": [numbers]} for starred contacts that
     * have a phone number. It returns an empty array when there are none and null when the
     * contacts query itself returns no cursor. Each qualifying contact costs a second query on the
     * phone table, filtered by contact id.
     */
    public JSONArray getAllFavorites()
    {
        Log.d(TAG, "Get Favorite Contacts!");
        final Uri uri = ContactsContract.Contacts.CONTENT_URI;
        final String[] projection = { ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.STARRED, ContactsContract.Contacts.HAS_PHONE_NUMBER};
        final String selection = ContactsContract.Contacts.STARRED + "='1'";

        final Cursor c = getContentResolver().query(uri, projection, selection, null, null);
        if(c == null) return null;

        final JSONArray allContacts = new JSONArray();
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                final String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                final String phoneName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // HAS_PHONE_NUMBER holds "0" or "1", so only contacts marked "1" are included.
                final int numberOfPhone = Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                if (numberOfPhone > 0) {
                    final JSONArray phoneNumbers = new JSONArray();

                    final Cursor phones =  getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                        null, null);

                    while (phones.moveToNext()) {
                        final String phoneNumValue = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phoneNumbers.put(phoneNumValue);
                    }
                    phones.close();

                    final JSONObject contactPair = new JSONObject();
                    try {
                        contactPair.put("Name", phoneName);
                        contactPair.put("Phone", phoneNumbers);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    allContacts.put(contactPair);
                }
            }
        }
        c.close();

        return allContacts;
    }

    private void sendLogFile() {
        // The previous log is listed before the current one. A file that is absent is skipped, so
        // the chooser can open with one file or with none.
        String[] fileList = {"log_previous.txt", "log.txt"};
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            for(String file : fileList) {
                // The files are looked for in the "log" folder under the app's external files
                // directory. If that directory is unavailable, getExternalFilesDir returns null
                // and the path starts with "null/log".
                File filelocation = new File(this.getExternalFilesDir(null) + "/log", file);
                if(filelocation.exists()) {
                    Uri path = Uri.fromFile(filelocation);
                    uris.add(path);
                }
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, "Share using..."));
        } catch (Exception e) {
            Log.e(TAG, "Exception, Send Log File: " + e.getMessage());
        }
    }

    /**
     * Sets or clears all three window flags together, so the screen shows over the lock screen,
     * turns on and stays on only while enabled. Callers are onCreate, the keep-screen-on broadcast
     * and the call-ended item.
     */
    private void enableKeepScreenOn(boolean wantKeepScreenOn) {
        Log.d("MainActivity ", KEEP_SCREEN_ON_ACTION + "=" + String.valueOf(wantKeepScreenOn));

        final Window window = getWindow();
        if (wantKeepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            // Turn on the screen
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private EarphoneReceiver myEarphone;

    /**
     * Reacts only when a headset is unplugged during a call-style audio session, with state 0 in
     * MODE_IN_COMMUNICATION. It then turns the speakerphone off. A missing state extra reads as -1
     * and is ignored.
     */
    private class EarphoneReceiver extends BroadcastReceiver {
        public static final String TAG = "EarphoneReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);

                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                if ((state == 0) && (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)) {
                    // Headset unplugged (state: 0 = unplugged, 1 = plugged)
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }
    }

    /**
     * Polls for a push token every ten seconds. Each message reads the Parse installation's token
     * and requests a Firebase instance id. When both are empty, it tells the page it is still
     * waiting and posts itself again. Otherwise it saves a token, preferring the Parse one, and
     * notifies the page. Polling stops once a token has been saved, or when onDestroy removes the
     * pending message.
     */
    class TokenHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // One-element arrays let the anonymous Firebase listener write results into local
            // variables that must stay effectively final.
            String deviceToken[] = { (String)ParseInstallation.getCurrentInstallation().get("deviceToken") };
            String token[] = { null };

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // The Firebase token replaces the local Parse value and is set on the
                            // Parse installation. A later poll can then read it from the
                            // installation.
                            token[0] = task.getResult().getToken();
                            deviceToken[0] = token[0];
                            ParseInstallation.getCurrentInstallation().setDeviceToken(token[0]);
                        }
                    });

            // Reads whatever the arrays hold at this point. The Firebase listener fills them only
            // when its task completes.
            if (TextUtils.isEmpty(deviceToken[0]) && TextUtils.isEmpty(token[0])) {
                final Intent threadIntent = new Intent(EVENT_NATIVE);
                broadcastToCDWebView(threadIntent, "DeviceToken is empty. Keep waiting for update from Parse Server.");

                mTokenHandler.sendEmptyMessageDelayed(0, 10000);
            } else {
                if (!TextUtils.isEmpty(deviceToken[0])) {
                    saveToken(deviceToken[0]);
                } else if (!TextUtils.isEmpty(token[0])) {
                    saveToken(token[0]);
                }

                final Intent threadIntent = new Intent(INTENT_PUSH_TOKEN_UPDATE);
                broadcastToCDWebView(threadIntent, INTENT_PUSH_TOKEN_UPDATE);
            }
        }
    }
}
