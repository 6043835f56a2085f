/*
 * Posts push notifications that open MainActivity and wakes the screen for five seconds each time.
 * Both public methods share the same id rules. A notification with a soundName takes the fixed
 * NOTIFICATION_ID, so each new one replaces the last; others get a random id. A missed_call notice
 * without sound cancels the fixed-id one. showNotification uses a high-importance default channel
 * on Oreo and later, and showNotificationSilencePush adds a custom layout, optional vibration and
 * removal after thirty seconds.
 */
package tma.cirpack.uniquity;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import java.util.Random;

public class UQNotification 
{
  public static final String TAG = "UQParsePushReceiver";
  public static final String EVENT_UQ_PUSH = "Push_Event";
  /**
   * This is the extras key for the push info string attached to the tap intent.
   */
  public static final String EXTRA_KEY_INFO = "_info";
  public static final int NOTIFICATION_ID    = 1;
  /**
   * Static and not final, and read nowhere in the app.
   */
  public static       int UQ_REQUEST_CODE    = 0;
  

  /**
   * Build the pending intent that opens MainActivity, carrying the push info when there is content
   */
	private static PendingIntent initNotificatonPendingIntent(Context context, String datavalue, String title, String info)
	{
		// Create an explicit intent for an Activity in your app
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Only a non-empty datavalue gives the intent the EVENT_UQ_PUSH action and the info extra;
		// otherwise a tap just opens MainActivity.
		if (!TextUtils.isEmpty(datavalue)) 
		{
			intent.setAction(EVENT_UQ_PUSH);
			Bundle b = new Bundle();
			b.putString(EXTRA_KEY_INFO, info);
			intent.putExtras(b);
		}
		// A random request code from 0 to 99 usually keeps the PendingIntents apart, since
		// FLAG_UPDATE_CURRENT would otherwise overwrite the extras of an earlier one with a
		// matching intent.
		return PendingIntent.getActivity(context, new Random().nextInt(100), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void showNotification(Context context, String datavalue, String title, String info, int badgeCount, String soundName, String type) {
		PendingIntent pendingIntent =  initNotificatonPendingIntent(context, datavalue, title, info);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channel_id = "default_channel_id";
			// The channel is created on the first call; later calls find it and reuse it.
			NotificationChannel mChannel = notificationManager.getNotificationChannel(channel_id);
			if (mChannel == null) {
				mChannel = new NotificationChannel(channel_id, "Default Channel", NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(mChannel);
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id);

			builder.setContentTitle(title)
					.setSmallIcon(R.drawable.ic_notification)
					.setContentText(datavalue)
					.setContentIntent(pendingIntent)
					.setCategory(NotificationCompat.CATEGORY_MESSAGE)
					.setAutoCancel(true)
					.setChannelId(channel_id)
					.setPriority(Notification.PRIORITY_HIGH);

			Notification notification = builder.build();

			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// Random ids fall in 2 to 1001 and are never 1, so they cannot collide with
			// NOTIFICATION_ID; e.g. Math.random() 0.5 gives 502.
			int notificationID = (int) (Math.random() * 1000) + 2;
			if (soundName.isEmpty()) {
				notification.defaults = Notification.DEFAULT_ALL;
				if (type.equalsIgnoreCase("missed_call")) {
					// Even with delay 0 the cancel is posted through a Handler, so it runs after
					// this method returns, on the calling thread's looper.
					removeNotification(NOTIFICATION_ID, notificationManager, 0);
				}
			} else {
				notificationID = NOTIFICATION_ID;
				// Notices with a sound use the fixed id and the bundled incoming_call raw
				// resource.
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.incoming_call);
			}

			notificationManager.notify(notificationID, notification);
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP, "ro.gts.uniquity");
			// The timed acquire releases the lock by itself after 5000 ms.
			wakeLock.acquire(5000);
		} else {
			// Create builder.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(datavalue)
					.setContentIntent(pendingIntent).setCategory(NotificationCompat.CATEGORY_MESSAGE)
					.setAutoCancel(true).setChannelId("default_channel_id")
					.setPriority(Notification.PRIORITY_HIGH);

			// Issue the notification.
			Notification notification = mBuilder.build();

			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// Id, sound, missed-call cancel and wake-lock handling repeat the Oreo branch above.
			int notificationID = (int) (Math.random() * 1000) + 2;
			if (soundName.isEmpty()) {
				notification.defaults = Notification.DEFAULT_ALL;
				if (type.equalsIgnoreCase("missed_call")) {
					removeNotification(NOTIFICATION_ID, notificationManager, 0);
				}
			} else {
				notificationID = NOTIFICATION_ID;
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.incoming_call);
			}

			notificationManager.notify(notificationID, notification);

			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP, "ro.gts.uniquity");
			wakeLock.acquire(5000);
		}
	}

  /**
   * Show a UQ custom notification with icon, title, message and set the
   * content intent so we can know if the user clicks this notification
   */
  public static void showNotificationSilencePush(Context context, String datavalue, String title, String info, int badgeCount, String soundName, String type) {
    PendingIntent pendingIntent = initNotificatonPendingIntent(context,
                                                               datavalue,
                                                               title,
							       info);

    // The custom layout shows the current time, the title and the text.
    RemoteViews expandedView =  new RemoteViews(context.getPackageName(), R.layout.view_collapsed_notification);
    expandedView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context,
        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
    expandedView.setTextViewText(R.id.content_title, title);
    expandedView.setTextViewText(R.id.content_text, datavalue);

    // Create builder.
    NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.animation_app_icon)
                    .setContentTitle(title)
                    .setContentText(datavalue)
		    .setContentIntent(pendingIntent)
		    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
		    .setAutoCancel(true)
                    .setChannelId("uq")
                    .setLights(0xFF00FF00, 1, 1)
                    .setPriority(Notification.PRIORITY_HIGH);

    KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    // This condition equals !(locked && isXiaomi()), so the custom view is skipped only when
    // isXiaomi() is true and the keyguard restricts input; the standard title and text are used
    // then.
    if(!myKM.inKeyguardRestrictedInputMode() && isXiaomi() || !isXiaomi())
      mBuilder.setCustomContentView(expandedView);

    // Issue the notification.
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = mBuilder.build();

    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    int notificationID = (int) (Math.random() * 1000) + 2;
    if(soundName.isEmpty()) {
      notification.defaults = Notification.DEFAULT_ALL;
      if(type.equalsIgnoreCase("missed_call")) {
        removeNotification(NOTIFICATION_ID, notificationManager, 0);
      }
    }
    else {
      notificationID = NOTIFICATION_ID;
      notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.incoming_call);
      AudioManager audioManager =
        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      // Vibration is added only when the vibrate setting reads 1 and the ringer is normal or
      // vibrate; silent mode or a missing setting (-1) skips it.
      if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && getVibrateSetting(context) == 1) ||
          (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && getVibrateSetting(context) == 1)) {
        // 28 entries of 1000 ms alternate one second off and one second on, about 28 seconds in
        // all, just under the 30-second removal below.
        notification.vibrate = new long[] { 1000, 1000, 1000, 1000,
             1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 
             1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 
             1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
      }
    }

    notificationManager.notify(notificationID, notification);
    // Every notice from this method is cancelled 30000 ms later through the calling thread's
    // Handler, whether or not it has a sound.
    removeNotification(notificationID, notificationManager, 30000);

    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                                             PowerManager.ACQUIRE_CAUSES_WAKEUP, "ro.gts.uniquity");
    wakeLock.acquire(5000);
  }

  private static boolean isXiaomi() {
    return Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
  }

  /**
   * new Handler() binds to the calling thread's Looper, so callers must run on a thread that has
   * one, such as the main thread.
   */
  private static void removeNotification(final int id, final NotificationManager notificationManager, int delayInMilliseconds) {
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        notificationManager.cancel(id);
      }
    }, delayInMilliseconds);
  }

  /**
   * Reads a different system setting when isXiaomi's check matches, and returns -1 when the
   * setting is absent; 1 means vibration while ringing is on.
   */
  public static int getVibrateSetting(Context context) {
    if(Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
      return Settings.System.getInt(context.getContentResolver(), "vibrate_in_silent", -1);
    } else {
      return Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, -1);
    }
  }
}
