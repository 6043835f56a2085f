/*
 * Answers three Cordova actions about the device: the ringer mode as text, the raw vibrate
 * setting, and whether a Bluetooth headset is connected. execute matches the action name, calls
 * the matching query, and sends the result through callbackContext.success. Any other action
 * returns false. None of the queries change device state.
 */
package com.ralrimex.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppSetting extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("soundstate")) {
            callbackContext.success(getSoundState());
            return true;
        } else if (action.equals("getVibrateSetting")) {
            callbackContext.success(getVibrateSetting());
            return true;
        } else if (action.equals("isPaired")){
            // The boolean is sent as 1 or 0 because the callback gets a number, not a boolean.
            if (isPaired()){
                callbackContext.success(1);
            }else{
                callbackContext.success(0);
            }
            return true;
        }
        return false;
    }

    public String getSoundState() {
        AudioManager am = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        String soundState = null;
        // A ringer mode other than these three leaves soundState null, and null is what gets sent
        // to JavaScript.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                soundState = "silent";
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                soundState = "vibrate";
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                soundState = "normal";
                break;
        }
        return soundState;
    }

    // Xiaomi devices keep the vibrate preference under a different settings key
    public int getVibrateSetting() {
        // -1 comes back when the key is missing, so the caller can tell "unset" apart from 0 or 1.
        return Build.MANUFACTURER.equalsIgnoreCase("xiaomi") ?
                Settings.System.getInt(cordova.getActivity().getContentResolver(), "vibrate_in_silent", -1) :
                Settings.System.getInt(cordova.getActivity().getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, -1);
    }

    /**
     * This method is static and does not use cordova, so it only reads the default Bluetooth
     * adapter.
     */
    public static boolean isPaired() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // Only the HEADSET profile is checked. A device that is connected only for media audio
            // still gives false.
            if (mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothProfile.STATE_CONNECTED)
                return true;
        }
        return false;
    }

}
