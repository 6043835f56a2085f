/*
 * Reroutes each non-emergency outgoing call by cancelling the first broadcast for a number and
 * dialling it again through an ACTION_CALL activity. The number is kept in a static field so that
 * the next broadcast carrying it is let through. Emergency numbers always pass unchanged. A
 * handler clears the kept number 12 seconds after the latest reroute.
 */
package tma.cirpack.uniquity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

public class UQOutgoingReceiver extends BroadcastReceiver
{
    static final String TAG= "UQOutgoingReceiver";
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        String action = intent.getAction();
        Log.d(TAG, "phoneNumber=" + phoneNumber + " action=" + action);
        // Checked first, so an emergency number is never cancelled; it also drops any number
        // waiting to be let through.
        if ( PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
            Log.d(TAG, "emergency number="+phoneNumber);
            setResultData(phoneNumber);
            ignoreNumber = "";
        } else if (!TextUtils.isEmpty(ignoreNumber) && ignoreNumber.equals(phoneNumber)){
            Log.d(TAG, "ignore number, will try in next time: phoneNumber="+phoneNumber);
            ignoreNumber = "";
            setResultData(phoneNumber);
        } else {
            // Example: dialling 123 stores 123, nulls the result data so this call does not go on,
            // and redials tel:123; a broadcast for 123 within 12 seconds then takes the branch
            // above.
            ignoreNumber = phoneNumber;
            setResultData(null);
            broadcastOutgoingIntent(context,phoneNumber);
            startIgnoreTimer();
        }
    }

    /**
     * Static so the value outlives the receiver instance that set it.
     */
    static String ignoreNumber = "";
    static boolean ignoreForNextCall = false;

    // Static too, so a later instance can cancel the clear that an earlier one scheduled.
    static Handler ignoreHandler;
    static Runnable runnable = new Runnable(){
        @Override
        public void run() {
            Log.d(TAG, "handleMessage()........remove ignoreNumber="+ignoreNumber);
            ignoreNumber = "";
        }
    };

    /**
     * One Handler for the whole process, bound to the looper of the thread that builds the first
     * receiver.
     */
    public UQOutgoingReceiver() {
        if (ignoreHandler == null) {
            ignoreHandler = new Handler();
        }
    }

    private void startIgnoreTimer(){
        // Cancelling first keeps a single clear pending, so the 12000 ms count restarts at each
        // reroute.
        ignoreHandler.removeCallbacks(runnable);
        ignoreHandler.postDelayed(runnable,12000);
    }

    private void callAlertDialog(Context context, String phoneNumber){
        Intent intent = new Intent(context,  UQAlertDialog.class);
        intent.setData(Uri.parse("tel: "+phoneNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void broadcastOutgoingIntent(Context context,String phoneNumber){
        // '#' has to be sent as '%23' inside the tel: URI
        String escapedNumber = phoneNumber.replace("#","%23");

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:"+ escapedNumber));
        // Needed because the context a receiver is given is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
