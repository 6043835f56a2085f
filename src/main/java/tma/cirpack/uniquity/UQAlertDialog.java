/*
 * Lets the user pick how to place a call whose number arrives as a tel: URI in the launching
 * intent. onCreate takes the number and shows a dialog at the bottom of the screen. The native row
 * sets UQOutgoingReceiver.ignoreForNextCall to true and launches a platform call activity. The app
 * row, a cancel and a failed dialer lookup leave that flag false, and the app row opens
 * MainActivity with ACTION_CALL. A checkbox in the dialog toggles the integration preference
 * through SettingManager, and each choice ends with finish().
 */
package tma.cirpack.uniquity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class UQAlertDialog extends Activity
{
    /**
     * Holds the number without its scheme, e.g. data tel:12345 gives 12345, and is rebuilt into
     * tel: URIs whenever a call is started.
     */
    private String phoneNumber = "";

    final String TAG = "UQAlertDialog";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Uri data = getIntent().getData();
	// Without data there is no number to dial, so the activity closes without showing a dialog.
	if (data == null) {
	    Log.d(TAG, "onCreate(): intent is NULL.");
	    finish();
	}
	else {
	    // Strip the "tel:" scheme prefix
	    phoneNumber = data.toString().substring(4);
	    showDialog();
	}
    }
    
    private void showDialog() {
	Log.d(TAG, "showDialog phoneNumber=" + phoneNumber);
	
	final Dialog dialog = new Dialog(UQAlertDialog.this);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	dialog.setContentView(R.layout.dialer_chooser);
	LinearLayout nativeView = dialog.findViewById(R.id.native_app_line);
	nativeView.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // The flag is set before the dialer starts, so it is in place when the call goes out;
		    // startNativeDialer sets it back to false if no dialer matches.
		    UQOutgoingReceiver.ignoreForNextCall = true;
		    dialog.dismiss();
		    startNativeDialer();
		    finish();
		}
	    });

	LinearLayout uq = dialog.findViewById(R.id.uq_app_line);
	uq.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    UQOutgoingReceiver.ignoreForNextCall = false;
		    dialog.dismiss();
		    startUQCall();
		    finish();
		}
	    });
	
	final CheckBox checkBox = dialog.findViewById(R.id.enable_native_integration_chk);
	// The label is a format pattern filled with the app name; the initial state comes from the
	// stored preference, and each click writes it back.
	checkBox.setText(String.format(checkBox.getText().toString(), this.getString(R.string.app_name)));
	checkBox.setChecked(SettingManager.getInstance(UQAlertDialog.this).isNativeCallIntegrationEnabled());
	checkBox.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		    boolean checked = checkBox.isChecked();
		    Log.d(TAG, "Enable Native Integration checked=" + checked);
		    SettingManager.getInstance(getApplicationContext()).enableNativeCallIntegration(checked);
		}
	    });

	// Tapping outside or pressing back cancels, which clears the flag and closes the activity.
	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialogInterface) {
		    UQOutgoingReceiver.ignoreForNextCall = false;
		    finish();
		}
	    });

	dialog.setCanceledOnTouchOutside(true);
	Window window = dialog.getWindow();
	WindowManager.LayoutParams wlp = window.getAttributes();
	// Pins the dialog to the bottom of the screen and turns off dimming behind it.
	wlp.gravity = Gravity.BOTTOM;
	wlp.flags  &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	window.setAttributes(wlp);
	dialog.show();
    }

    private void startNativeDialer() {
	Log.d(TAG, "startNativeDialer() phoneNumber=" + phoneNumber);
	List<Intent> intentList = new ArrayList<Intent>();
	
	Intent shareIntent = new Intent(Intent.ACTION_CALL);
	shareIntent.setData(Uri.parse("tel:" + phoneNumber));
	
	PackageManager packageManager = getPackageManager();
	// Lists the activities that can handle ACTION_CALL for this number. The first whose package
	// name contains one of the two platform call packages is launched explicitly, and the method
	// returns there.
	List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shareIntent, 0);
	
	if (!resInfos.isEmpty()) {
	    for (ResolveInfo resInfo : resInfos) {
		String packageName = resInfo.activityInfo.packageName;
		Log.d(TAG, "Package Name:" + packageName);
		if (packageName.contains("com.android.server.telecom") || packageName.contains("com.android.phone")) {
		    Intent intent = new Intent();
		    // The explicit component avoids a chooser, and NEW_TASK is set on the intent.
		    intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
		    intent.setAction(Intent.ACTION_CALL);
		    intent.setData(Uri.parse("tel:" + phoneNumber));
		    intent.setPackage(packageName);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    
		    Log.d(TAG, "start Native call activity");
		    startActivity(intent);
		    return;
		}
	    }
	}
	Log.d(TAG, "Not found any Native Call App!!!!!");
	// No call was started, so the next outgoing call must not be let through.
	UQOutgoingReceiver.ignoreForNextCall = false;
    }
				    

    /**
     * Hands the call to MainActivity with ACTION_CALL and the same tel: URI; the click handler has
     * already cleared the flag.
     */
    private void startUQCall() {
	Log.d(TAG, "startUQCall() phoneNumber=" + phoneNumber);
	Intent intent = new Intent();
	intent.setClass(UQAlertDialog.this, MainActivity.class);
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	intent.setAction(Intent.ACTION_CALL);
	intent.setData(Uri.parse("tel:" + phoneNumber));
	startActivity(intent);
    }
}
