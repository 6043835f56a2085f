/*
 * Stores one three-state preference, whether calls integrate with the native dialer, and shows the
 * dialogs that read and write it. All access goes through the private preference file
 * SETTING_FILE_NAME under KEY_ENABLE_NATIVE_CALL_INTEGRATION, which holds -1 when the user was
 * never asked, 0 for off and 1 for on. checkSetting shows the yes/no prompt only while the value
 * is unset. Later changes come from showSetting's checkbox or from handleSettingAction, which acts
 * on the ids that getSetting hands out. A single shared instance holds the Context every method
 * uses.
 */
package tma.cirpack.uniquity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingManager {
	private String TAG = "SettingManager";
	public static final String SETTING_FILE_NAME = "uq_setting";
	private Context mContext=null;

	/**
	 * Created on the first getInstance call and returned unchanged afterwards, so the Context
	 * passed first is the one kept.
	 */
	private static SettingManager mInstance = null;

	final String KEY_ENABLE_NATIVE_CALL_INTEGRATION = "enable_native_call_integration";
	/**
	 * A stored value is always 1 or 0, the user's answer; -1 is only the default getInt returns
	 * when the key has never been written.
	 */
	final int ENABLE_NATIVE_CALL_INTEGRATION = 1;
	final int DISABLE_NATIVE_CALL_INTEGRATION = 0;
	final int INVALID_NATIVE_CALL_INTEGRATION = -1;

	/**
	 * These ids are placed in getSetting's JSON and matched back in handleSettingAction.
	 */
	final String SETTING_ID_NATIVE_INTEGRATION_CALL = "id_native_integration";
	final String SETTING_ID_ABOUT = "id_about";

	private SettingManager(Context context) {
		mContext = context;
	}

	/**
	 * There is no locking, and the context argument is ignored once the instance exists: a second
	 * call with another Activity still gets the instance bound to the first.
	 */
	public static SettingManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new SettingManager(context);
		return mInstance;
	}

	public void checkSetting() {
		Log.d(TAG, "checkSetting()...");
		checkIntegrateWithNativeCall();
	}

	public void checkIntegrateWithNativeCall() {
	Log.d(TAG,"checkIntegrateWithNativeCall()...");
	SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
	// A missing key yields -1, meaning the user was never asked, so only then is the prompt shown;
	// a stored 0 or 1 skips it.
	int v = sharedPreferences.getInt(KEY_ENABLE_NATIVE_CALL_INTEGRATION, INVALID_NATIVE_CALL_INTEGRATION);
	if (v == INVALID_NATIVE_CALL_INTEGRATION)
		showCallSetting(sharedPreferences);
	}

	/**
	 * Resolves both string resources, then builds the same dialog as the String overload.
	 */
	private Dialog initConfirmDialog(int titleID, int messageID) {
		String title = mContext.getString(titleID);
		String message = mContext.getString(messageID);
		return initConfirmDialog(title, message);
	}

	private Dialog initConfirmDialog(String title, String message) {
		Dialog dialog = new Dialog(mContext);
		dialog.setTitle(title);
		// The confirm layout supplies the message view, the yes/no buttons and the button row that
		// showAbout hides.
		dialog.setContentView(R.layout.confirm_layout);
		TextView messageTxt = dialog.findViewById(R.id.confirm_message);
		messageTxt.setText(message);
		return dialog;
	}

	public void showCallSetting( final SharedPreferences sharedPreferences) {
	Log.d(TAG, "showNativeIntegrationDialog()...");
	final Dialog dialog = initConfirmDialog(R.string.title_dialog_native_integation_call, 
			R.string.txt_native_integration_call_confirm_message);

	Button yesBtn = dialog.findViewById(R.id.confirm_yes_btn);
	yesBtn.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Yes stores 1 through commit, so the value is written before the dialog closes.
			setIntPreference(sharedPreferences, KEY_ENABLE_NATIVE_CALL_INTEGRATION, ENABLE_NATIVE_CALL_INTEGRATION);
			dialog.dismiss();
		}
	});

	Button noBtn = dialog.findViewById(R.id.confirm_no_btn);
	noBtn.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			setIntPreference(sharedPreferences, KEY_ENABLE_NATIVE_CALL_INTEGRATION, DISABLE_NATIVE_CALL_INTEGRATION);
			dialog.dismiss();
		}
	});
	// Outside touches do not dismiss the prompt, so the buttons are the intended way to answer it.
	dialog.setCanceledOnTouchOutside(false);
	Window window = dialog.getWindow();
	WindowManager.LayoutParams wlp = window.getAttributes();
	// Clearing FLAG_DIM_BEHIND leaves the screen under the dialog undimmed.
	wlp.flags  &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	window.setAttributes(wlp);
	dialog.show();
	}
	
	public void showAbout() {
	Log.d(TAG, "showAbout()...");
	String title = mContext.getString(R.string.setting_about);
	// Reuses the confirm dialog with the version as its message, then hides the button row so only
	// the text shows.
	final Dialog dialog = initConfirmDialog(title, MainActivity.APP_VERSION);
	dialog.setCanceledOnTouchOutside(true);
	LinearLayout confirmButtonLinearLayout = dialog.findViewById(R.id.confirm_linear_buttons);
	confirmButtonLinearLayout.setVisibility(View.GONE);
	dialog.show();
	}

	public void showSetting() {
	Log.d(TAG, "showSetting()....");
	final Dialog dialog = new Dialog(mContext);
	dialog.setTitle(R.string.menu_item_setting);
	dialog.setContentView(R.layout.settings_layout);
	
	final CheckBox checkBox = dialog.findViewById(R.id.setting_enable_native_integration);
	// The layout's checkbox label is a format pattern, filled here with the app name.
	checkBox.setText(String.format(checkBox.getText().toString(), mContext.getString(R.string.app_name)));
	// An unset value (-1) shows as unchecked, the same as disabled.
	checkBox.setChecked(isNativeCallIntegrationEnabled());

	checkBox.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean checked = checkBox.isChecked();
			Log.d(TAG, "Enable Native Integration checked=" + checked);
			// Each click writes the new state at once; there is no separate save step.
			enableNativeCallIntegration(checked);
		}
	});

	// Below KitKat the option is hidden, while the build number line still shows.
	if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) 
		checkBox.setVisibility(View.GONE);

	TextView textViewBuildNumber = dialog.findViewById(R.id.setting_build_number);
	textViewBuildNumber.setText(MainActivity.APP_VERSION);
	dialog.setCanceledOnTouchOutside(true);
	Window window = dialog.getWindow();
	WindowManager.LayoutParams wlp = window.getAttributes();
	wlp.flags  &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	window.setAttributes(wlp);
	dialog.show();
	}

	/**
	 * Returns two objects, each with label, value and id, e.g. value true with id
	 * id_native_integration, then the version string with id id_about; a caller passes an id back
	 * to handleSettingAction.
	 */
	public JSONArray getSetting() {
	JSONArray settings = new JSONArray();
	
	JSONObject enableNativeIntegration = new JSONObject();
	JSONObject version = new JSONObject();
	
	try {
		enableNativeIntegration.put("label", String.format(mContext.getString(R.string.setting_integrate_with_native), mContext.getString(R.string.app_name)));
		enableNativeIntegration.put("value", isNativeCallIntegrationEnabled());
		enableNativeIntegration.put("id", SETTING_ID_NATIVE_INTEGRATION_CALL);
		
		version.put("label", mContext.getString(R.string.setting_about));
		version.put("value", MainActivity.APP_VERSION);
		version.put("id", SETTING_ID_ABOUT);
	} catch (JSONException e) {
		e.printStackTrace();
	}
	settings.put(enableNativeIntegration);
	settings.put(version);
	return settings;
	}

	/**
	 * The native-integration id reopens the yes/no prompt even when a value is already stored, the
	 * about id shows the version, and any other id is only logged.
	 */
	public void handleSettingAction(Context context, String id) {
	Log.d(TAG, "handleSettingAction(): id=" + id);
	if (id.equals(SETTING_ID_NATIVE_INTEGRATION_CALL)) {
		Log.d(TAG, "handleSettingAction(): showNativeIntegrationDialog");
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
		showCallSetting(sharedPreferences);
	} 
	else if (id.equals(SETTING_ID_ABOUT)) {
		Log.d(TAG, "handleSettingAction(): check build number");
		showAbout();
	}
	else {
		Log.d(TAG, "handleSettingAction: INVALID action id=" + id); 
	}
	}
	
	/**
	 * commit writes to storage before returning, so a following read sees the new value.
	 */
	private void setIntPreference(SharedPreferences sharedPreferences, String key, int value) {
	Log.d(TAG, "setIntPreference() key=" + key + " value=" + value);
	SharedPreferences.Editor editor = sharedPreferences.edit();
	editor.putInt(key, value);
	editor.commit();
	}

	public boolean isNativeCallIntegrationEnabled() {
	SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
	int v = sharedPreferences.getInt(KEY_ENABLE_NATIVE_CALL_INTEGRATION, INVALID_NATIVE_CALL_INTEGRATION);
	Log.d(TAG, "isNativeCallIntegrationEnabled() v=" + v);
	// Only a stored 1 counts as enabled; 0 and the unset -1 both give false.
	return (v == ENABLE_NATIVE_CALL_INTEGRATION);
	}

	public void enableNativeCallIntegration(boolean enable) {
	Log.d(TAG, "enableNativeCallIntegration enable=" + enable);
	SharedPreferences sharedPreferences = mContext.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
	// true stores 1 and false stores 0; after either call, checkIntegrateWithNativeCall no longer
	// prompts.
	setIntPreference(sharedPreferences, KEY_ENABLE_NATIVE_CALL_INTEGRATION, enable ? ENABLE_NATIVE_CALL_INTEGRATION : DISABLE_NATIVE_CALL_INTEGRATION);
	}
}
