/*
 * Drives BadgeIntentService directly under Robolectric and checks the unread notification it posts
 * with id 0: its text for one item and for several, its title taken from the stored title name or
 * UQ without one, and the activity its tap opens as a new task. It also checks that the
 * notification goes away when the intent carries no badgeCount extra.
 */
package de.garderel.cordova.plugin.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tma.cirpack.uniquity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BadgeIntentServiceTest {

    @Test
    public void badgeCountPostsOrClearsTheUnreadNotification() {
        // create() runs the service's onCreate, so onHandleIntent can then be called straight on
        // the test thread without queuing an intent.
        BadgeIntentService service = Robolectric.buildIntentService(BadgeIntentService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onHandleIntent(new Intent().putExtra("badgeCount", 1));
        Notification n = shadowOf(manager).getNotification(0);
        assertEquals("You have 1 unread item.", shadowOf(n).getContentText());
        assertEquals("UQ", shadowOf(n).getContentTitle());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, open.getFlags());

        // A title stored under MainActivity.TITLE_NAME replaces UQ as the title on the next
        // posting.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString(MainActivity.TITLE_NAME, "Team").commit();
        service.onHandleIntent(new Intent().putExtra("badgeCount", 3));
        n = shadowOf(manager).getNotification(0);
        assertEquals("You have 3 unread items.", shadowOf(n).getContentText());
        assertEquals("Team", shadowOf(n).getContentTitle());

        // With no badgeCount extra, nothing is expected to remain under id 0.
        service.onHandleIntent(new Intent());
        assertNull(shadowOf(manager).getNotification(0));
    }
}
