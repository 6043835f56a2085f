/*
 * Turns Parse push payloads into server acknowledgements, badge updates, and notifications or app
 * launches. onPushReceive parses the JSON in the com.parse.Data extra and routes by its _v field:
 * version 1 or higher goes to handleSilentPush; otherwise handlePushFormat1 is tried and, when it
 * returns false, handlePushFormat2. Each handler sends the push id to an acknowledgement URL on a
 * new thread. Each also keeps the badge count in the "badge" preferences and on the launcher icon,
 * and shows a notification only while the app is not in the foreground. The static ackID holds the
 * id of the latest push read.
 */
package tma.cirpack.uniquity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import java.io.IOException;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UQParsePushReceiver extends ParsePushBroadcastReceiver {

    public final static  int NOTIFICATION_ID = 1;
    public final static String intentAction = "tma.cirpack.uniquity.push.intent.RECEIVE";
    public final String TAG= "UQParsePushReceiver";
    /**
     * Id of the latest push read by any handler; handleSilentPush sets it to "" when a push
     * carries none.
     */
    public static String ackID = "";
    /**
     * Path segments placed after the acknowledgement host in the URL built by
     * handlePushNotificationAck.
     */
    public static final String ANSWER_PUSH_ACK = "push_answer";
    public static final String REJECT_PUSH_ACK = "push_reject";
    public static final String INCOMING_PUSH_ACK = "push_ack";

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onPushReceive: action=" + action);

        try {
            Bundle bundle = intent.getExtras();
            // Parse delivers the payload as a JSON string under this extra; text that is not a
            // JSON object raises the JSONException logged below.
            JSONObject json = new JSONObject( bundle.getString("com.parse.Data"));

            Log.d(TAG, "onPushReceive: json=" + json.toString());

            // A payload without _v counts as version 0 and goes to the two older formats.
            int version = 0;
            if (json.has("_v")) {
                version = json.getInt("_v");
            }

            if (version >= 1) {
                handleSilentPush(context, json);

            } else if (!handlePushFormat1(context, json)) {

                handlePushFormat2(context, json);
            }
        } catch (JSONException e) {
            // Also catches a JSONException thrown out of handleSilentPush, which then stops
            // part-way with nothing more done.
            Log.d(TAG, "Error with new format: " + e.getLocalizedMessage());
        }

    }

    /**
     * Expects an alert object holding title-loc-key and loc-key; if the alert or either key is
     * missing, handling ends before any ack, badge change or notification. Call types are refused
     * through the reject ack while a native call is active. badge_sync, new_im and missed_call set
     * the stored badge to the payload value, and every other type adds one. The loc-key text
     * becomes the notification body or the launch data.
     */
    public void handleSilentPush(final Context context, JSONObject json) throws JSONException {
        JSONObject alert = null;
        if (json.has("alert")) {
            alert = json.getJSONObject("alert");
        }
        if (alert == null) {
            Log.e(TAG,
                    "JSON Push message does not contain 'alert' property");
            return;
        }

        String title_key = null;
        if (alert.has("title-loc-key")) {
            title_key = alert.getString("title-loc-key");
        }
        if (title_key == null) {
            Log.e(TAG,
                    "JSON Push message does not contain 'title-loc-key' property");
            return;
        }

        String alert_body;
        if (alert.has("loc-key")) {
            alert_body = alert.getString("loc-key");
        } else
            alert_body = null;

        if (alert_body == null) {
            Log.e(TAG,
                    "JSON Push message does not contain 'loc-key' property");
            return;
        }

        // A missing _type stays "", which matches no listed type and so adds one to the badge.
        String type ="";
        if (json.has("_type")) {
            type = json.getString("_type");
        }

        if (json.has("id")) {
            // ackID is a static field shared by all pushes, so each acknowledgement thread gets
            // its own copy: a later push can replace ackID before an earlier thread runs.
            ackID = json.getString("id");
            if (!ackID.isEmpty()) {
                final String id = ackID;
                new Thread(new Runnable() {
                    public void run() {
                        handlePushNotificationAck(context, INCOMING_PUSH_ACK, id);
                    }
                }).start();
            }
            else {
                Log.d(TAG, "'ackID' property with null value");
            }
        }
        else {
            // Cleared so the busy-call check below cannot reuse the id of an earlier push.
            ackID = "";
            Log.d(TAG,
                    "JSON Push message does not contain 'ackID' property");
        }


        String sound_name = "";
        // Same preferences file and key as the other two handlers, so all three share one count.
        SharedPreferences settings = context.getSharedPreferences("badge", Context.MODE_PRIVATE);
        int badge = settings.getInt("badge", 0);

        // An incoming call while the phone is already in a native call is refused: the reject ack
        // is sent and the method returns, leaving the badge and notification untouched. With an
        // empty ackID the call goes on with the incoming_call sound.
        if (type.equalsIgnoreCase("audio_call") ||
                type.equalsIgnoreCase("video_call") ||
                type.equalsIgnoreCase("incoming_call")||
                type.equalsIgnoreCase("incoming_conference_call")){
            //if ph is in call, reject the new call
            if (!ackID.isEmpty() && UQCallStateReceiver.isInNativeCall(context)) {
                //reject the new call
                final String id = ackID;
                new Thread(new Runnable() {
                    public void run() {
                        handlePushNotificationAck(context, REJECT_PUSH_ACK, id);
                    }
                }).start();
                return;
            }
            else
                sound_name = "incoming_call";
        }
        else if(type.equalsIgnoreCase("badge_sync") ||
                type.equalsIgnoreCase("new_im") ||
                type.equalsIgnoreCase("missed_call") ) {

            // Example: {"_type":"new_im","badge":3} stores 3 and shows 3 on the icon; without a
            // badge field the count resets to 0.
            if (json.has("badge")) {
                badge = json.getInt("badge");
            } else {
                badge = 0;
            }
            Log.d(TAG, "onPushReceive: badge sync=" + badge);

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("badge", badge);
            editor.apply();
            ShortcutBadger.applyCount(context, badge);
        }
        else {
            // Example: a stored 2 becomes 3. missed_audio_call and missed_video_call land here,
            // not in the sync branch.
            badge++;
            Log.d(TAG, "onPushReceive: badge=" + badge);

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("badge", badge);
            editor.apply();

            ShortcutBadger.applyCount(context, badge);
        }

        // Checked after the badge update, so an empty title-loc-key still changes the count but
        // shows nothing.
        if (TextUtils.isEmpty(title_key)) {
            return;
        }
        if (!UQApplication.isAppInForeground() ) {
            if (type.equalsIgnoreCase("audio_call") ||
                    type.equalsIgnoreCase("video_call") ||
                    type.equalsIgnoreCase("incoming_call")||
                    type.equalsIgnoreCase("incoming_conference_call")){
                // Opens MainActivity with the loc-key text as its data extra and keep-screen-on
                // set, then also sends that flag as a local broadcast.
                launchApplication(context, alert_body, true);
                sendKeepScreenOnBroadcast(context, true);
            } else {
                // Missed-call types that arrive before MainActivity.mIsWebViewDeviceReady is set
                // first broadcast keep-screen-on as false.
                if (!MainActivity.mIsWebViewDeviceReady && (type.equalsIgnoreCase("missed_call") ||
                        type.equalsIgnoreCase("missed_audio_call") ||
                        type.equalsIgnoreCase("missed_video_call") )){
                    sendKeepScreenOnBroadcast(context, false);
                }
                UQNotification.showNotification(context, alert_body, title_key, title_key, badge, sound_name, type);
            }

        } else {
            Log.d(TAG, "onPushReceive: silent notification when App is in foregroumd!");
            // In the foreground no notification is shown; only the same keep-screen-off broadcast
            // may be sent.
            if (!MainActivity.mIsWebViewDeviceReady && (type.equalsIgnoreCase("missed_call") ||
                    type.equalsIgnoreCase("missed_audio_call") ||
                    type.equalsIgnoreCase("missed_video_call") )){
                sendKeepScreenOnBroadcast(context, false);
            }
        }
    }

    /**
     * Reads the flat format with title, alert and info at the top level. Returns true only when a
     * notification was shown, which needs a non-empty title and the app out of the foreground. In
     * the foreground it returns false, so onPushReceive also runs handlePushFormat2 on the same
     * payload.
     */
    public boolean handlePushFormat1(Context context, JSONObject json)
    {
        Log.d(TAG, "onPushReceive: json=" + json.toString());

        String alert = "";
        String title = "";
        String alert_title = "";

        SharedPreferences settings = context.getSharedPreferences("badge", Context.MODE_PRIVATE);
        int badge = settings.getInt("badge", 0);
        try{
            title = json.getString("title");
            alert = json.getString("alert");
            // A missing key among these three throws. Because info is read before the ack, a
            // payload without it gets no ack and no badge change.
            alert_title = json.getString("info");

            if (json.has("id")) {
                ackID = json.getString("id");
                if (!ackID.isEmpty()) {
                    final String id = ackID;
                    new Thread(new Runnable() {
                        public void run() {
                            handlePushNotificationAck(context, INCOMING_PUSH_ACK, id);
                        }
                    }).start();
                }
                else {
                    Log.d(TAG, "'ackID' property with null value");
                }
            }
            else {
                Log.d(TAG,
                        "JSON Push message does not contain 'ackID' property");
            }

            // An empty alert falls back to message; if message is missing, the exception skips the
            // badge, but the finally block still shows the title.
            if (TextUtils.isEmpty(alert)){
                alert = json.getString("message");
            }

            // Texts that contain "incoming call", in any case, leave the badge as it is; others
            // add one, so 4 becomes 5.
            if (!alert.toLowerCase().contains("incoming call"))
            {
                badge++;
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("badge", badge);
                editor.apply();

                ShortcutBadger.applyCount(context, badge);
            }

        }
        catch (JSONException e){
            Log.d(TAG, "Error with old format: " + e.getLocalizedMessage());
            return false;
        }
        finally {
            // a title that was already read is still shown, even after a parse error
            if (!TextUtils.isEmpty(title)) {
                // Returning from finally replaces the false returned by the catch, so a partly
                // parsed payload still reports true and format2 is not tried.
                if (!UQApplication.isAppInForeground()) {
                    UQNotification.showNotification(context, alert, title, alert_title, badge, "", "");
                    return true;
                }
                Log.d(TAG, "onPushReceive: silent notification when App is in foregroumd!");
            }
        }
        return false;

    }

    /**
     * Reads the format whose alert field is itself a JSON string holding title and body, for
     * example {"alert":"{\"title\":\"T\",\"body\":\"B\"}","info":"I"}. Returns true under the same
     * conditions as handlePushFormat1.
     */
    public boolean handlePushFormat2(Context context, JSONObject json)
    {
        Log.d(TAG, "onPushReceive: json=" + json.toString());

        String body = "";
        String title = "";
        String alert_title = "";

        SharedPreferences settings = context.getSharedPreferences("badge", Context.MODE_PRIVATE);
        int badge = settings.getInt("badge", 0);
        try {
            // 2 buckets : title & body
            JSONObject data = new JSONObject( json.getString("alert"));
            title = data.getString("title");
            body = data.getString("body");

            if (json.has("id")) {
                ackID = json.getString("id");
                if (!ackID.isEmpty()) {
                    final String id = ackID;
                    new Thread(new Runnable() {
                        public void run() {
                            handlePushNotificationAck(context, INCOMING_PUSH_ACK, id);
                        }
                    }).start();
                }
                else {
                    Log.d(TAG, "'ackID' property with null value");
                }
            }
            else {
                Log.d(TAG,
                        "JSON Push message does not contain 'ackID' property");
            }

            if (!body.toLowerCase().contains("incoming call")){
                badge++;
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("badge", badge);
                editor.apply();

                ShortcutBadger.applyCount(context, badge);
            }

            // info is read last, so a payload without it still gets its ack and badge update, and
            // the finally block shows it with an empty alert title.
            alert_title = json.getString("info");
        }
        catch (JSONException e){
            Log.d(TAG, "Error with new format: " + e.getLocalizedMessage());
            return false;
        }
        finally{
            // a title that was already read is still shown, even after a parse error
            if (!TextUtils.isEmpty(title)) {
                if (!UQApplication.isAppInForeground()) {
                    UQNotification.showNotification(context, body, title, alert_title, badge, "", "");
                    return true;
                }
                Log.d(TAG, "onPushReceive: silent notification when App is in foregroumd!");
            }
        }
        return false;
    }

    /**
     * Each call replaces the previous notification, since NOTIFICATION_ID is fixed.
     */
    private void createNotification(Context context, String datavalue){
        Log.d(TAG, "createNotification: data=" + datavalue);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(datavalue);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void launchApplication(Context context, String datavalue, boolean keep_screen_on){
        Log.d(TAG, "launchApplication: data=" + datavalue);
        Intent pupInt = new Intent(context, MainActivity.class);
        pupInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(datavalue))
            pupInt.putExtra("data", datavalue);
        pupInt.putExtra(MainActivity.KEEP_SCREEN_ON_EXTRA, keep_screen_on);
        // Started from the application context, which needs the FLAG_ACTIVITY_NEW_TASK set above.
        context.getApplicationContext().startActivity(pupInt);
    }

    private void triggerBroadcastToActivity(Context context, String datavalue){
        Log.d(TAG, "triggerBroadcastToActivity: data=" + datavalue);
        Intent localIntent = new Intent(intentAction);
        localIntent.putExtra("data", datavalue);
        // Local broadcast, so only receivers registered in this process for intentAction get the
        // data.
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }


    /**
     * Counts failures across every ack sent by this receiver instance and is never reset, so at
     * most ten failed requests are made in total; a success does not add to it.
     */
    private int push_ack_attemp = 1;
    private final int MAX_PUSH_ACK_ATTEMP = 10;
    private void handlePushNotificationAck(@NonNull final Context context,
                                           @NonNull final String serviceName,
                                           @NonNull final String ackID) {

        if (push_ack_attemp > MAX_PUSH_ACK_ATTEMP) {
            Log.d(TAG, "handlePushNotificationAck: reach times of ack attemp, push_ack_attemp = " + push_ack_attemp);
            return;
        }
        String url = "https://" + context.getResources().getString(R.string.ack_url) + "/" + serviceName + "?id=" + ackID;
        Log.d(TAG, "handlePushNotificationAck your url: "+ url);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        OkHttpClient client = builder.build();

        Request request = new Request.Builder().url(url).build();

        try {
            Response response = client.newCall(request).execute();
            response.close();
            if (response.code() == 200 || response.code() == 201) {
                Log.d(TAG, "handlePushNotificationAck: send request success, response =  " + response.toString());

            } else {
                Log.d(TAG, "handlePushNotificationAck: send bad request, response = " + response.toString());
                push_ack_attemp ++;
                handlePushNotificationAck(context, serviceName, ackID);
            }

        } catch (IOException e) {
            Log.d(TAG, "handlePushNotificationAck: send request failed");
            e.printStackTrace();
            push_ack_attemp ++;
            handlePushNotificationAck(context, serviceName, ackID);
        }

    }

    /**
     * Tells receivers of KEEP_SCREEN_ON_ACTION in this process whether to keep the screen on.
     */
    private void sendKeepScreenOnBroadcast(@NonNull final Context context, final boolean keep_screen_on) {
        Intent localIntent = new Intent(MainActivity.KEEP_SCREEN_ON_ACTION);
        localIntent.putExtra(MainActivity.KEEP_SCREEN_ON_EXTRA, keep_screen_on);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }
}
