/*
 * Receives phone-state broadcasts and keeps the last state in default shared preferences under
 * call_state. It forwards OFFHOOK, and IDLE at the end of a call, to MainActivity through a
 * synchronous local broadcast, but only when MainActivity.mIsWebViewDeviceReady is set. Any state
 * other than OFFHOOK or IDLE is stored as an empty string, so only a stored OFFHOOK makes
 * isInNativeCall true.
 */
package tma.cirpack.uniquity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class UQCallStateReceiver extends BroadcastReceiver {

    private static final String TAG = "UQCallStateReceiver";
    private static final String PREFS_CALL_STATE = "call_state";

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // The broadcast runs before the save, so on Lollipop, where forwarding also needs
            // isInNativeCall, OFFHOOK goes out only if the stored state was already OFFHOOK.
            broadcastCallState(state, context);
            saveNativeCallState(context, state);
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // Check if state changed from OFFHOOK to IDLE
            if (isInNativeCall(context)) {
                broadcastCallState(state, context);
            }
            saveNativeCallState(context, state);
        } else {
            // Ringing clears the stored value, so an IDLE after an unanswered ring is not
            // forwarded.
            saveNativeCallState(context, "");
        }
    }

        private void broadcastCallState(String content, Context context) {
        // && binds before ||, so other versions need only the ready flag, while Lollipop also
        // needs a stored OFFHOOK.
        if (!isAndroidLollipop() && MainActivity.mIsWebViewDeviceReady ||
                isAndroidLollipop() && MainActivity.mIsWebViewDeviceReady && isInNativeCall(context)) {
            Log.d(TAG, "broadcastCallState: state = " + content);
            Intent intent = new Intent(MainActivity.INTENT_NATIVE_CALL_STATE);
            Bundle bundle = new Bundle();
            // The payload is a string, e.g. { data: 'IDLE'} for a finished call.
            bundle.putString("userdata", "{ data: '" + content + "'}");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
        }
    }

    private boolean isAndroidLollipop() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isInNativeCall(Context context) {
        return TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(getNativeCallState(context));
    }

    public static String getNativeCallState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_CALL_STATE, "");
    }

    public static void saveNativeCallState(Context context, String callState) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREFS_CALL_STATE, callState);
        editor.apply();
    }
}
