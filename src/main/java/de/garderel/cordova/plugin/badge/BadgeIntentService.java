/*
 * Runs as an IntentService that takes a "badgeCount" extra and keeps a single notification in step
 * with it. A count of zero or less removes that notification. A positive count builds a
 * high-priority notification that opens MainActivity and uses the saved title. ShortcutBadger then
 * applies the count to the launcher icon through that notification before it is posted.
 */
package de.garderel.cordova.plugin.badge;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import me.leolin.shortcutbadger.ShortcutBadger;

import ro.gts.uniquity.R;

import tma.cirpack.uniquity.MainActivity;

public class BadgeIntentService extends IntentService {

    private NotificationManager mNotificationManager;
    /**
     * This is never changed from 0, so every intent cancels or replaces the same notification and
     * only one is ever shown.
     */
    private int notificationId = 0;

    public BadgeIntentService() {
        super("BadgeIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // A null intent does nothing, so the current notification stays as it is.
        if (intent != null) {
            this.mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

            // A missing extra defaults to 0, which takes the cancel branch.
            int badgeCount = intent.getIntExtra("badgeCount", 0);
            String contentText = null;

            if (badgeCount <= 0) {
                mNotificationManager.cancel(notificationId);
            } else {
                // The old notification is removed before the new one is built, so the count shown
                // is never an outdated one.
                mNotificationManager.cancel(notificationId);
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);
                // A count of 1 gives "You have 1 unread item.", and a count of 5 gives "You have 5
                // unread items.".
                if (badgeCount == 1) {
                    contentText = "You have 1 unread item.";
                } else {
                    contentText = "You have " + badgeCount + " unread items.";
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // If no title was saved under MainActivity.TITLE_NAME, the app_name string
                // resource is used instead.
                String titlename = prefs.getString(MainActivity.TITLE_NAME, getApplicationContext().getString(R.string.app_name));

                Notification.Builder builderNotification = new Notification.Builder(getApplicationContext())
                        .setContentTitle(titlename)
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_HIGH);
                Notification notification = builderNotification.build();
                // ShortcutBadger gets the built notification and the count before the notify call
                // posts it.
                ShortcutBadger.applyNotification(getApplicationContext(), notification, badgeCount);
                mNotificationManager.notify(notificationId, notification);
            }
        }
    }
}
