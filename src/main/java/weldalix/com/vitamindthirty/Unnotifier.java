package weldalix.com.vitamindthirty;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This simple broadcast receiver is used to cancel
 * all notifications of the app.
 */
public class Unnotifier extends BroadcastReceiver {
    public Unnotifier() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cancel all notifications.
        NotificationManager NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification posted by this app, including the one Notifier shows.
        NM.cancelAll();
    }
}
