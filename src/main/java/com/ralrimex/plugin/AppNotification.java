/*
 * Provides one Cordova action, "showNotification", which takes a title and a message from the
 * JavaScript arguments and passes them to UQNotification.showNotificationSilencePush with the
 * application context. It always reports "1" to the caller.
 */
package com.ralrimex.plugin;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import tma.cirpack.uniquity.UQNotification;

public class AppNotification extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("showNotification")) {
            callbackContext.success(showNotification(args.getString(0), args.getString(1)));
            return true;
        }
        // Returning false tells Cordova the action is unknown, so the JavaScript call fails.
        return false;
    }

    public String showNotification(String title, String message) {
        Context context = cordova.getActivity().getApplicationContext(); 
        UQNotification.showNotificationSilencePush(context, message, title, "", 0, "incoming_call", "incoming_call");
        return "1";
    }
}
