/*
 * Drives MainActivity through Robolectric with a chosen last-known network fix, then checks what
 * the main screen shows inside, before and after the window, on a day without a window, at night
 * and with no location. Other tests follow the location listeners, the broadcast receivers and the
 * one-second refresh alarm through the lifecycle, and the path from the menu to the saved
 * notification choice. Every test starts with both providers off. launchAt records the longitude
 * it used so that a test can repeat the calculation.
 */
package weldalix.com.vitamindthirty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Matches a range such as "10:24 AM to 2:50 PM"; the hour may have one or two digits.
     */
    static final String WINDOW = "\\d{1,2}:\\d\\d [AP]M to \\d{1,2}:\\d\\d [AP]M";

    Context context = RuntimeEnvironment.getApplication();
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    /**
     * Runs before each test, so MainActivity finds no location unless the test enables a provider
     * or sets a last known fix.
     */
    @Before
    public void locationOff() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /**
     * Also used by MainScreenLauncher and ReceiversTest to build a fix for a given provider.
     */
    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Set by launchAt, so a test can rerun the calculator with the longitude the activity saw.
     */
    double longitude;

    /**
     * peak is today's highest sun altitude in degrees, and solarMinutes is the local solar time
     * now, counted from midnight. The fix becomes the network's last known location before setup
     * brings the activity to the resumed state.
     */
    ActivityController<MainActivity> launchAt(double peak, double solarMinutes) {
        longitude = SolarPlace.longitudeAt(solarMinutes);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, SolarPlace.latitudeWithPeak(peak), longitude));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the resource id the drawable was created from, so that images compare by their
     * R.drawable id.
     */
    static int image(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dayWithWindowAtItsHeight() {
        // At solar noon with a peak of 70 the sun is above 50 degrees, inside the window.
        MainActivity activity = launchAt(70, 720).get();
        assertTrue(text(activity, R.id.textAltitudeAngle).matches("\\d+\\.\\d{4} degrees"));
        assertEquals("IT'S VITAMIN-D THIRTY!", text(activity, R.id.textD30Message));
        assertTrue(text(activity, R.id.textTimeD30BeginsEnds).matches("From " + WINDOW));
        assertEquals(R.drawable.d30image328, image(activity));
    }

    @Test
    public void dayWithWindowBeforeAndAfterIt() {
        // Solar 07:00 falls before the window and 15:00 after it, on the same day, so the message
        // changes from "will be" to "was".
        MainActivity morning = launchAt(70, 7 * 60).get();
        assertEquals("Vitamin-D thirty will be from", text(morning, R.id.textD30Message));
        assertTrue(text(morning, R.id.textTimeD30BeginsEnds).matches(WINDOW));
        assertTrue(text(morning, R.id.textMessage).startsWith("If your shadow is longer"));
        assertEquals(R.drawable.d30image328, image(morning));

        MainActivity afternoon = launchAt(70, 15 * 60).get();
        assertEquals("Vitamin-D thirty was from", text(afternoon, R.id.textD30Message));
    }

    @Test
    public void dayWithoutWindow() {
        // A peak of 45 never reaches 50. The message gives today's maximum to four decimals, and
        // the pattern accepts 44 or 45 for the whole degrees.
        MainActivity activity = launchAt(45, 720).get();
        assertEquals(R.drawable.not_d30_season328, image(activity));
        assertTrue(text(activity, R.id.textMessage).matches(".*maximum altitude angel will be 4[45]\\.\\d{4} degrees\\."));
        assertEquals("Next day with vitamin-D thirty", text(activity, R.id.textD30Message));
        // Repeats the activity's calculation with the same latitude and longitude, then formats
        // the day as "MMMM d, yyyy" in the default locale.
        Calendar next = D30Calculator.NextDayWithD30(SolarPlace.latitudeWithPeak(45), longitude, Calendar.getInstance());
        assertEquals(new SimpleDateFormat("MMMM d, yyyy").format(next.getTime()), text(activity, R.id.textTimeD30BeginsEnds));
    }

    @Test
    public void night() {
        // At solar midnight the sun is below the horizon, so the altitude text starts with a minus
        // sign.
        MainActivity activity = launchAt(70, 0).get();
        assertTrue(text(activity, R.id.textAltitudeAngle).startsWith("-"));
        assertEquals(R.drawable.night_image328, image(activity));
        assertTrue(text(activity, R.id.textMessage).startsWith("Mushrooms also use UVB rays"));
    }

    @Test
    public void noLocationWithLocationOff() {
        // With no fix and both providers off, the error and location-disabled texts show, while
        // every result view and the wait message stay hidden.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(activity, R.id.textError));
        assertTrue(shown(activity, R.id.textLocationDisabled));
        assertEquals(false, shown(activity, R.id.textAltitudeAngle));
        assertEquals(false, shown(activity, R.id.textTimeD30BeginsEnds));
        assertEquals(false, shown(activity, R.id.textD30Message));
        assertEquals(false, shown(activity, R.id.textPleaseWait));
    }

    @Test
    public void noLocationWithLocationOnWaitsForTheFirstFix() {
        // GPS is on but has no last fix, so the activity shows the wait message and registers
        // exactly one GPS listener.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(activity, R.id.textPleaseWait));
        assertEquals(false, shown(activity, R.id.textAltitudeAngle));
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 12.5, 45.25));
        // Idling the main looper runs whatever the delivered fix posted before the checks read the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();

        // The fix is saved as floats in "D30Settings", the file that ReceiversTest also reads.
        // 12.5 and 45.25 are exact in float, so the delta is zero.
        SharedPreferences settings = context.getSharedPreferences("D30Settings", 0);
        assertEquals(12.5f, settings.getFloat("latitude", 0), 0);
        assertEquals(45.25f, settings.getFloat("longitude", 0), 0);
        // Once the first fix arrives, every location listener is gone, the results show, and the
        // one-second refresh alarm is set.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertEquals(false, shown(activity, R.id.textPleaseWait));
        assertTrue(shown(activity, R.id.textAltitudeAngle));
        assertTrue(text(activity, R.id.textAltitudeAngle).endsWith(" degrees"));
        assertTrue(text(activity, R.id.textD30Message).length() > 0);
        assertEquals(1000, shadowOf(alarmManager).peekNextScheduledAlarm().interval);
    }

    @Test
    public void noLocationWithOnlyNetworkOnAsksTheNetworkUntilDestroyed() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // Counts the receivers registered while the activity is alive, as a baseline for the check
        // after destroy.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();

        // Destroying the activity removes the network listener and unregisters exactly one
        // receiver.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertEquals(receivers - 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void liveRefreshEverySecondWhileInFront() {
        ActivityController<MainActivity> controller = launchAt(70, 720);
        MainActivity activity = controller.get();
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        ShadowAlarmManager.ScheduledAlarm refresh = null;
        // Takes the alarm whose saved intent carries an action; if several do, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction() != null) refresh = alarm;
        }
        assertEquals(1000, refresh.interval);
        assertEquals("weldalix.com.vitamindthirty.UPDATE_ALTITUDE_ANGLE", shadowOf(refresh.operation).getSavedIntent().getAction());

        ((TextView) activity.findViewById(R.id.textAltitudeAngle)).setText("");
        alarms.fireAlarm(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity, R.id.textAltitudeAngle).endsWith(" degrees"));

        // After pause no alarm with an action remains, so the refresh stops once the activity
        // leaves the front.
        controller.pause();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertNull(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
    }

    @Test
    public void settingsFromTheMenuKeyAndTheSettingsItem() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View window = activity.getWindow().getDecorView();
        // A full down and up press of the menu key on the window must start SettingsActivity.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        // The settings item starts it too. Each getNextStartedActivity takes one start off
        // Robolectric's queue, so the two checks see separate starts.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Builds SettingsActivity from the intent the menu key started. Clicking its first row
        // opens the dialog of notification choices.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        settings.getListView().performItemClick(null, 0, 0);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] offered = {"Notification with sound", "Silent notification", "No notification"};
        for (int choice = 0; choice < 3; choice++) {
            assertEquals(offered[choice], choices.getListView().getAdapter().getItem(choice));
        }
        // Index 1 is "Silent notification", which must be saved as "1" under notification_choices
        // in the default shared preferences.
        shadowOf(choices).clickOnItem(1);
        choices.dismiss(); // the dismissal that the click posts to the dialog's window
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("notification_choices", null));
    }
}
