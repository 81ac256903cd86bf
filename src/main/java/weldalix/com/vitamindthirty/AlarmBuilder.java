/*
 * Schedules the day's reminder alarms for a location. It asks D30Calculator for the clock times
 * when the sun rises above and falls back below 50°, and saves a "from … to …" text in the
 * D30Settings preferences. It then cancels any alarms it set earlier and sets up to three wake-up
 * alarms: Notifier broadcasts at the start and at the midpoint, and an Unnotifier broadcast at the
 * end. The three static PendingIntent fields carry the previous schedule from one call to the next
 * so it can be cancelled.
 */
package weldalix.com.vitamindthirty;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AlarmBuilder {

    /**
     * These are kept between calls so the next buildNotificationAlarms can cancel them, and they
     * are null when this class has no alarm of that kind pending. Being static, they last only as
     * long as the process.
     */
    static PendingIntent pendingIntentMiddle;
    static PendingIntent pendingIntentStart;
    static PendingIntent pendingIntentEnd;

    static void buildNotificationAlarms(Context context, double dbLatitude, double dbLongitude){

        // Both calculations read this one GMT instant, so the start and end times come from the
        // same moment.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long timeD30BeginsInMilliseconds =
                D30Calculator.CalculateTimeVitaminD30BeginsInMilliseconds(dbLatitude, dbLongitude, cal);

        long timeD30EndsInMilliseconds =
                D30Calculator.CalculateTimeVitaminD30EndsInMilliseconds(dbLatitude, dbLongitude, cal);

        String timeD30Begins = TimeInMillesecondsToString(timeD30BeginsInMilliseconds);
        String timeD30Ends = TimeInMillesecondsToString(timeD30EndsInMilliseconds);

        SharedPreferences prefs = context.getSharedPreferences("D30Settings", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("notificationText", "from " + timeD30Begins + " to " + timeD30Ends);
        // commit writes synchronously, so the text is stored before any alarm below is set.
        editor.commit();

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling first means a repeat call never leaves the previously recorded alarms
        // scheduled alongside the new ones.
        if (pendingIntentStart != null)
        {
            am.cancel(pendingIntentStart);
            pendingIntentStart = null;
        }

        if (pendingIntentMiddle != null)
        {
            am.cancel(pendingIntentMiddle);
            pendingIntentMiddle = null;
        }

        if (pendingIntentEnd != null)
        {
            am.cancel(pendingIntentEnd);
            pendingIntentEnd = null;
        }

        // Times already past are skipped, so a call late in the day sets only the alarms still
        // ahead, and the skipped field stays null.
        if(timeD30BeginsInMilliseconds > System.currentTimeMillis()) {
            Intent i = new Intent(context, Notifier.class);
            // Request codes 0 and 1 keep the start and midpoint broadcasts as separate
            // PendingIntents even though both target Notifier.
            pendingIntentStart = PendingIntent.getBroadcast(context, 0, i, 0);

            am.set(AlarmManager.RTC_WAKEUP, timeD30BeginsInMilliseconds, pendingIntentStart);
        }
        // This is the midpoint of the window: for example, a start at 11:00 and an end at 13:00
        // give 12:00.
        long secondAlarmTimeInMilliseconds = (timeD30BeginsInMilliseconds + timeD30EndsInMilliseconds) /2;
        if(secondAlarmTimeInMilliseconds > System.currentTimeMillis()) {
            Intent i2 = new Intent(context, Notifier.class);
            pendingIntentMiddle =
                    PendingIntent.getBroadcast(context, 1, i2, 0);

            am.set(AlarmManager.RTC_WAKEUP, secondAlarmTimeInMilliseconds, pendingIntentMiddle);
        }

        if(timeD30EndsInMilliseconds > System.currentTimeMillis()) {
            Intent i3 = new Intent(context, Unnotifier.class);
            pendingIntentEnd = PendingIntent.getBroadcast(context, 0, i3, 0);

            am.set(AlarmManager.RTC_WAKEUP, timeD30EndsInMilliseconds, pendingIntentEnd);
        }
    }

    /**
     * Formats an epoch-millisecond time as hour, minutes and AM/PM in the default time zone, so
     * 13:05 becomes 1:05 PM.
     */
    public static String TimeInMillesecondsToString(long milliseconds) {

        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");

        Date date = new Date(milliseconds);
        return sdf.format(date);
    }
}
