/*
 * Tests the broadcast receivers and static helpers behind the background schedule. Boot starts a
 * repeating LocationUpdater alarm. LocationUpdater finds a location, and AlarmBuilder then sets
 * Notifier and Unnotifier alarms for the day's window. Notifier posts notification 1, or skips it,
 * according to the saved choice. Results are read from Robolectric's alarm, notification and
 * location shadows and from "D30Settings", which keeps the window text and the last fix.
 */
package weldalix.com.vitamindthirty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    Context context = RuntimeEnvironment.getApplication();
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The app's own preference file in private mode, separate from the default shared preferences
     * that hold notification_choices.
     */
    SharedPreferences settings = context.getSharedPreferences("D30Settings", 0);

    @Before
    public void newProcess() {
        // _started is static and keeps its value across tests in one JVM. Without this reset,
        // StartLocationUpdater would set nothing after an earlier test had already started it.
        MainActivity._started = false;
    }

    /**
     * Idling the main looper after sending lets the receiver finish before any assertion runs.
     */
    void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void locateAt(double peak, double solarMinutes) {
        double longitude = SolarPlace.longitudeAt(solarMinutes);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                MainActivityTest.fix(LocationManager.NETWORK_PROVIDER, SolarPlace.latitudeWithPeak(peak), longitude));
    }

    /**
     * Short class names are relative to the package, such as ".Notifier", and appear in the order
     * the shadow keeps the alarms.
     */
    List<String> scheduled() {
        List<String> receivers = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        return receivers;
    }

    void choose(String choice) {
        // commit writes synchronously, so the next broadcast already reads the choice.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notification_choices", choice).commit();
    }

    @Test
    public void bootStartsTheLocationUpdaterEveryFifteenMinutes() {
        long now = System.currentTimeMillis();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextScheduledAlarm removes the alarm it returns, so the null that follows shows boot
        // set exactly one. The interval is 900000 ms, and the first run is about ten seconds away.
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(LocationUpdater.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(15 * 60 * 1000, alarm.interval);
        assertEquals(now + 10000, alarm.triggerAtTime, 1000);
        assertNull(alarms.getNextScheduledAlarm());

        // A second start in the same process sets nothing, because the flag was set during boot.
        MainActivity.StartLocationUpdater(context);
        assertNull("set once per process", alarms.getNextScheduledAlarm());
    }

    @Test
    public void dailyScheduleOnADayWithAWindow() throws Exception {
        locateAt(70, 6 * 60);
        MainActivity.StartLocationUpdater(context);
        // Taking the updater alarm off the queue leaves only the alarms this run sets. Sending its
        // pending intent runs the updater now instead of ten seconds later.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings.getString("notificationText", "").matches("from " + MainActivityTest.WINDOW));
        assertEquals(List.of(".Notifier", ".Notifier", ".Unnotifier"), scheduled());
        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        // The first Notifier marks the window's start, the second sits exactly midway, and
        // Unnotifier marks the end. For example, triggers at 10:00 and 14:00 put the middle one at
        // 12:00.
        assertEquals(set.get(1).triggerAtTime, (set.get(0).triggerAtTime + set.get(2).triggerAtTime) / 2);
        assertEquals("from " + AlarmBuilder.TimeInMillesecondsToString(set.get(0).triggerAtTime)
                + " to " + AlarmBuilder.TimeInMillesecondsToString(set.get(2).triggerAtTime),
                settings.getString("notificationText", ""));
    }

    @Test
    public void nothingIsScheduledWithoutAWindowOrALocation() {
        // The first run has no fix at all; the second has a fix whose peak of 45 never reaches 50.
        // Neither run sets alarms or saves a text.
        broadcast(new Intent(context, LocationUpdater.class));
        locateAt(45, 6 * 60);
        broadcast(new Intent(context, LocationUpdater.class));
        assertTrue(scheduled().isEmpty());
        assertNull(settings.getString("notificationText", null));
    }

    @Test
    public void alarmsAlreadyPastAreSkippedAndASecondScheduleReplacesTheFirst() {
        double latitude = SolarPlace.latitudeWithPeak(70);
        AlarmBuilder.buildNotificationAlarms(context, latitude, SolarPlace.longitudeAt(6 * 60));
        assertEquals(3, scheduled().size());
        // At solar 11:30 the start has passed, so only the midpoint Notifier and the Unnotifier
        // remain. A total of two, not five, shows the first three were replaced. By 20:00
        // everything has passed.
        AlarmBuilder.buildNotificationAlarms(context, latitude, SolarPlace.longitudeAt(11 * 60 + 30));
        assertEquals(List.of(".Notifier", ".Unnotifier"), scheduled());
        AlarmBuilder.buildNotificationAlarms(context, latitude, SolarPlace.longitudeAt(20 * 60));
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void locationComesFromNetworkThenGpsThenTheSavedFix() {
        // Nothing is known from either provider and nothing has been saved yet.
        assertNull(LocationUpdater.getLocation(context));

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                MainActivityTest.fix(LocationManager.GPS_PROVIDER, 10, 20));
        assertEquals(10, LocationUpdater.getLocation(context).Latitude, 0);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                MainActivityTest.fix(LocationManager.NETWORK_PROVIDER, 30, 40));
        // Once the network also has a fix, it takes precedence over GPS.
        assertEquals(30, LocationUpdater.getLocation(context).Latitude, 0);

        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // With both providers empty, the last fix found (30, 40 from the network) comes back, so
        // getLocation must have saved it.
        WorkingLocation saved = LocationUpdater.getLocation(context);
        assertEquals(30, saved.Latitude, 0);
        assertEquals(40, saved.Longitude, 0);
    }

    @Test
    public void notificationWithSoundOpensTheApp() {
        settings.edit().putString("notificationText", "from 10:24 AM to 2:50 PM").commit();
        choose("0");
        broadcast(new Intent(context, Notifier.class));

        // The notification's RemoteViews are inflated into a throwaway parent so its text views
        // can be read.
        Notification notification = shadowOf(notifications).getNotification(1);
        FrameLayout parent = new FrameLayout(context);
        parent.addView(notification.contentView.apply(context, parent));
        assertEquals("from 10:24 AM to 2:50 PM", ((TextView) parent.findViewById(R.id.timeRange)).getText().toString());
        assertTrue(((TextView) parent.findViewById(R.id.timestamp)).getText().toString().matches("\\d{1,2}:\\d\\d [AP]M"));

        Uri sound = notification.sound;
        assertEquals(context.getPackageName(), sound.getAuthority());
        // The sound URI ends in a resource id. getResourceName gives
        // "package:raw/notification_sound", and the part after the colon is compared.
        assertEquals("raw/notification_sound", context.getResources().getResourceName(Integer.parseInt(sound.getLastPathSegment())).split(":")[1]);

        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
    }

    @Test
    public void silentOrNoNotificationAsChosen() {
        // With no choice saved yet, the notification is still posted, without sound, as with "1".
        // cancelAll clears it, so getNotification(1) then reads the next post.
        broadcast(new Intent(context, Notifier.class));
        assertNull(shadowOf(notifications).getNotification(1).sound);
        notifications.cancelAll();

        choose("1");
        broadcast(new Intent(context, Notifier.class));
        assertNull(shadowOf(notifications).getNotification(1).sound);
        notifications.cancelAll();

        choose("2");
        broadcast(new Intent(context, Notifier.class));
        // Choice "2" posts nothing at all.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void unnotifierRemovesTheNotification() {
        // Notifier posts one notification, and Unnotifier removes it.
        broadcast(new Intent(context, Notifier.class));
        assertEquals(1, shadowOf(notifications).size());
        broadcast(new Intent(context, Unnotifier.class));
        assertEquals(0, shadowOf(notifications).size());
    }
}
