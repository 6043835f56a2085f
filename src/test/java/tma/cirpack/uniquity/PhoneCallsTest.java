/*
 * Drives the app's call-handling components under Robolectric through the broadcasts and activity
 * launches Android would deliver, and checks what they save, send to the page and start.
 * phoneState and outgoingCall each send a broadcast and then call Page.settle, so receivers and
 * posted work have run before the assertions. The tests cover passing phone-state changes to the
 * web page, intercepting outgoing calls, the chooser dialog that sends a call to the native dialer
 * or to MainActivity, and the integration prompt from SettingManager.
 */
package tma.cirpack.uniquity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The phone-call parts, as Android delivers to them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class PhoneCallsTest {

    /**
     * Runs before every test, so each test begins from Page.newProcess.
     */
    @Before
    public void newProcess() {
        Page.newProcess();
    }

    /**
     * Sends the PHONE_STATE_CHANGED broadcast with a state name such as OFFHOOK as EXTRA_STATE,
     * then settles so the receivers have run before the caller asserts.
     */
    private static void phoneState(String state) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        Page.settle();
    }

    @Test
    public void callStateIsSavedAndSentOnceThePageIsReady() throws Exception {
        Page page = new Page(new Intent(Intent.ACTION_MAIN));
        page.listen("call_state");
        phoneState("OFFHOOK");
        // Before the page has sent deviceready, a state change sends nothing to the page's
        // call_state listener.
        assertTrue(Page.received("call_state").isEmpty());
        phoneState("RINGING");
        // The RINGING state is not saved before deviceready either, so the saved native state is
        // still empty.
        assertEquals("", UQCallStateReceiver.getNativeCallState(page.activity));

        // After deviceready, IDLE is saved at once. The expected list below holds only the two
        // later states, so this IDLE is not among the messages the page received.
        page.send("{\"item\":\"deviceready\"}");
        phoneState("IDLE");
        assertEquals("IDLE", UQCallStateReceiver.getNativeCallState(page.activity));
        phoneState("OFFHOOK");
        phoneState("IDLE");
        assertEquals(Arrays.asList("OFFHOOK", "IDLE"), Page.received("call_state"));
        page.close();
    }

    private static String outgoingCall(String number) throws Exception {
        // Starts as "unset", so a null result means a receiver cleared the result data and not
        // that the final receiver never ran.
        String[] result = {"unset"};
        // This is an ordered broadcast with the number as its initial result data. The final
        // receiver reads the result after every other receiver has had its turn, so null means the
        // call was cancelled and the number means it went through.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(
                new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        Page.settle();
        return result[0];
    }

    @Test
    public void outgoingCallIsPlacedAgainOnceWithin12Seconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first call to a number is cancelled and replaced by an ACTION_CALL that resolves to
        // UQAlertDialog. The # is percent-encoded as %23 in the tel URI.
        assertNull(outgoingCall("123#"));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:123%23", call.getDataString());
        assertEquals(UQAlertDialog.class.getName(), app.getPackageManager().resolveActivity(call, 0).activityInfo.name);
        // Placing the same number again straight away passes it through unchanged.
        assertEquals("123#", outgoingCall("123#"));

        assertNull(outgoingCall("456"));
        // After 12 seconds of main-looper time, the next call to 456 is intercepted again. 112 is
        // returned unchanged on its first call.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertNull(outgoingCall("456"));
        assertEquals("112", outgoingCall("112"));
    }

    @Test
    public void chooserPlacesTheCallNativelyOrInTheApp() throws Exception {
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:123"));
        // Registers a dialer activity that answers ACTION_CALL with the default category and the
        // tel scheme, so the chooser has a native target to resolve and start.
        ComponentName telecom = new ComponentName("com.android.server.telecom", "com.android.server.telecom.CallActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(telecom);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(telecom, filter);

        UQAlertDialog activity = Robolectric.buildActivity(UQAlertDialog.class, call).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox box = dialog.findViewById(R.id.enable_native_integration_chk);
        assertEquals("Integrate UQ with native calls", box.getText().toString());
        // The checkbox starts unchecked, and clicking it stores native call integration as enabled
        // in SettingManager.
        assertFalse(box.isChecked());
        box.performClick();
        assertTrue(SettingManager.getInstance(activity).isNativeCallIntegrationEnabled());
        // Choosing the native line starts the registered dialer with the same tel URI and finishes
        // the chooser.
        dialog.findViewById(R.id.native_app_line).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(telecom, started.getComponent());
        assertEquals("tel:123", started.getDataString());
        assertTrue(activity.isFinishing());

        // A new chooser shows the stored choice as checked. Choosing the app line starts
        // MainActivity with ACTION_CALL and the same URI.
        activity = Robolectric.buildActivity(UQAlertDialog.class, call).setup().get();
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.enable_native_integration_chk)).isChecked());
        ShadowDialog.getLatestDialog().findViewById(R.id.uq_app_line).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals("tel:123", started.getDataString());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(UQAlertDialog.class, call).setup().get();
        // Cancelling the dialog finishes the chooser once posted work has run. An intent with no
        // call data makes it finish straight away.
        ShadowDialog.getLatestDialog().cancel();
        Page.settle();
        assertTrue(activity.isFinishing());

        assertTrue(Robolectric.buildActivity(UQAlertDialog.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void checkSettingAsksUntilAChoiceIsStored() throws Exception {
        // With no stored choice, checkSetting shows a prompt, and confirming it stores integration
        // as enabled.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingManager settings = SettingManager.getInstance(activity);
        settings.checkSetting();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.confirm_yes_btn).performClick();
        assertTrue(settings.isNativeCallIntegrationEnabled());
        // Clearing the recorded dialogs means a null latest dialog proves the second checkSetting
        // showed no prompt once a choice was stored.
        ShadowDialog.reset();
        settings.checkSetting();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
