package weldalix.com.vitamindthirty;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Broadcast receiver that shows the vitamin-D thirty notification.
 */
public class Notifier extends BroadcastReceiver {

    /**
     * These strings are the values stored under the "notification_choices" preference.
     */
    private final String NOTIFICATION_WITH_SOUND = "0";
    private final String SILENT_NOTIFICATION = "1";
    private final String NO_NOTIFICATION = "2";

    public static int NotificationId = 1;

    public Notifier() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

// Get the user's notification preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default "x" matches none of the choices, so an unset preference still shows a silent
        // notification.
        String userNotificationChoice = prefs.getString("notification_choices", "x");

        // If the user doesn't want to be notified, don't do it...
        if (!NO_NOTIFICATION.equals(userNotificationChoice)) {

            // Build the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.icon);

            // Add some custom stuff to the notification
            RemoteViews remoteView = new RemoteViews("weldalix.com.vitamindthirty", R.layout.custom_notification_view);

            SharedPreferences settings = context.getSharedPreferences("D30Settings", 0);
            // The text shown is whatever was last saved under "notificationText"; an empty string
            // is shown when nothing was saved.
            String notificationText = settings.getString("notificationText", "");
            remoteView.setTextViewText(R.id.timeRange, notificationText);

            //SET THE TIME
            Calendar c = Calendar.getInstance();
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
            remoteView.setTextViewText(R.id.timestamp, timeFormat.format(c.getTime()));

            builder.setContent(remoteView);

            //If the user wants the notification with sound then set that
            if (userNotificationChoice.equals(NOTIFICATION_WITH_SOUND)) {
                Uri notificationSound = Uri.parse("android.resource://weldalix.com.vitamindthirty/" + R.raw.notification_sound);
                builder.setSound(notificationSound);
            }

            // Create an intent if the user clicks the notification to go run the main activity.
            Intent intentStartActivity  = new Intent(context, MainActivity.class);
            // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0, so tapping any
            // notification opens MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentStartActivity, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            // Get an instance of the Notification manager
            NotificationManager NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // A fixed id means each new notification replaces the one before it instead of
            // stacking up.
            NM.notify(NotificationId, builder.build());
        }
    }
}
