package tma.cirpack.uniquity;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.parse.Parse;

/**
 * The application: connects Parse to the server named by the parse_server_url setting, creates
 * the "uq" notification channel, and holds whether MainActivity is in the foreground.
 */
public class UQApplication extends Application {

    /**
     * Static, so there is one value for the whole process; MainActivity's pause clears it and its
     * resume sets it, as ActivityEventsTest checks.
     */
    private static boolean appInForeground = false;

    public static void setAppInForeground(boolean inForeground) {
        appInForeground = inForeground;
    }

    public static boolean isAppInForeground() {
        return appInForeground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity, service or receiver is created, so Parse is configured before
        // any of them uses it.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());

        // UQNotification.showNotificationSilencePush posts on the "uq" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("uq", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }
}
