/*
 * Estimates the sun's altitude from a simple solar model and turns it into the daily window when
 * the sun stands above 50°. Declination comes from the day of the year and hour angle from local
 * solar time; both feed the altitude formula sin A = cos Φ cos δ cos H + sin Φ sin δ. The begin
 * and end searches step minute by minute away from solar noon, then shift the solar-minute result
 * by the gap between the device clock and solar time to get epoch milliseconds.
 * MaximumAltitudeAngle and NextDayWithD30 move the Calendar they are given.
 */
package weldalix.com.vitamindthirty;

import java.util.Calendar;
import java.util.TimeZone;

public class D30Calculator {

    private static double pi = Math.PI;

    static double CalculateAltitudeAngleInDegrees(double dLatitudeInDegrees, double dLongitudeInDegrees, Calendar cal) {

        double declination = DeclinationAngleInRadians(cal);
        double solarMinutes = LocalSolarTimeInMinutes(dLongitudeInDegrees, cal);
        double h = HourAngleInRadians(solarMinutes);

        double sinAlt =
                Math.cos(pi * dLatitudeInDegrees / 180) * Math.cos(declination) * Math.cos(h)
                        + Math.sin(pi * dLatitudeInDegrees / 180) * Math.sin(declination);

        double altitudeInRadians = Math.asin(sinAlt);

        double altitudeInDegrees = altitudeInRadians * 180 / pi;
        return altitudeInDegrees;
    }

    static double DeclinationAngleInRadians(Calendar cal) {

        // Declination is 23.45° × sin(360/365 × (day − 81)). For example, day 172.25 gives an
        // angle of 90°, so the result is the full 23.45°, here in radians.
        double radians = 23.45 * pi / 180 * Math.sin(( DayOfYear(cal) - 81) * 360/365 *(pi/180));

        return radians;
    }

    static double LocalSolarTimeInMinutes(double dLongitudeInDegrees, Calendar cal)
    {
        final int minutesInDay = 24*60;

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);

        // Minutes since midnight on cal's clock; dividing by 60.0 keeps the seconds as a fraction
        // instead of dropping them.
        double minutes = hour*60 + min + sec/60.0;
        // Each degree of longitude shifts solar time by 4 minutes, with east positive: 15°E adds
        // 60 minutes.
        minutes += 4 * dLongitudeInDegrees;
        minutes += EquationOfTimeOffset(DayOfYear(cal));

        // Adding a full day before the modulo keeps results in [0, 1440) for totals down to −1440,
        // because Java's % keeps the sign of a negative dividend.
        return (minutes + minutesInDay)  % minutesInDay;
    }

    static double DayOfYear(Calendar cal)
    {
        // Whole day number plus the fraction of the day elapsed: day 100 at 18:00 gives 100.75.
        double days = cal.get(Calendar.DAY_OF_YEAR);
        days +=  cal.get(Calendar.HOUR_OF_DAY) / 24.0;
        days += cal.get(Calendar.MINUTE)/ 1440.0;
        return days;
    }

    static double HourAngleInRadians(double minutes)
    {
        // Minutes from solar noon at 15° per hour. For example, 900 minutes is 180 minutes after
        // noon, or 45°; the result is negative before noon and is returned in radians.
        double h = minutes - 12*60;
        h = h * 15/60;
        return pi * h / 180;
    }

    static double EquationOfTimeOffset(double dayOfYear)
    {
        double b = (dayOfYear-81)*360/365;
        b = pi * b / 180.0;
        // Result is in minutes; at day 81, b is 0, so the offset is −7.53.
        double resultInMinutes =
                9.87 * Math.sin(2*b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        return resultInMinutes;
    }

    public static double MaximumAltitudeAngle(double dLatitudeInDegrees,  double dLongitudeInDegrees, Calendar cal) {

        // Sun's altitude: sin A = sin Φ sin δ + cos Φ cos δ cos H

        Calendar localMidday = cal;

        // localMidday is the same object as cal, so these calls move the caller's Calendar to
        // 12:00:00 and then back 240 seconds per degree of longitude; 15° gives 11:00.
        localMidday.set(Calendar.HOUR_OF_DAY, 12);
        localMidday.set(Calendar.MINUTE, 0);
        localMidday.set(Calendar.SECOND, 0);
        localMidday.add(Calendar.SECOND, -(int)(240* dLongitudeInDegrees));

        double declination = DeclinationAngleInRadians(localMidday);

        // H is solar noon, should always be zero!
        double solarMinutes = 720;
        // At 720 minutes the hour angle is zero, so cos h is 1 and the altitude reduces to 90°
        // minus the gap between latitude and declination; latitude 40° with declination 23.45°
        // gives about 73.45°.
        double h = HourAngleInRadians(solarMinutes);

        double sinAlt =
                Math.cos(pi * dLatitudeInDegrees / 180) * Math.cos(declination) * Math.cos(h)
                        + Math.sin(pi * dLatitudeInDegrees / 180) * Math.sin(declination);

        double altitudeInRadians = Math.asin(sinAlt);

        double altitudeInDegrees = altitudeInRadians * 180 / pi;
        return altitudeInDegrees;
    }

    public static long CalculateTimeVitaminD30BeginsInMilliseconds(double dbLatitude, double dbLongitude, Calendar cal) {
        double solarMinutes = 720;
        double minimumAltitudeCriteriaRadians = 50 * pi / 180;

        double altitudeInRadians;

        double declination = DeclinationAngleInRadians(cal);
        // Steps back one minute from noon until the altitude is at or below 50° or solarMinutes
        // drops below 0, and solarMinutes++ returns to the last minute still above. If noon itself
        // is not above 50°, both this search and the end search return 720.
        do {
            double h = HourAngleInRadians(--solarMinutes);
            double sinAltitude =
                    Math.cos(pi * dbLatitude / 180) * Math.cos(declination) * Math.cos(h)
                            + Math.sin(pi * dbLatitude / 180) * Math.sin(declination);

            altitudeInRadians = Math.asin(sinAltitude);
        }while(altitudeInRadians > minimumAltitudeCriteriaRadians && solarMinutes>=0);

        solarMinutes++;

        // offset between the local clock time and the local solar time
        double localSolarTime = LocalSolarTimeInMinutes(dbLongitude, cal);
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int min = now.get(Calendar.MINUTE);
        int sec = now.get(Calendar.SECOND);

        double nowInMinutes = hour * 60 + min + sec /60.0;
        // d is how far the local clock runs ahead of solar time. Below −200 the two readings
        // straddle midnight, so a day is added: a clock at 00:10 against solar 23:50 gives −1420,
        // corrected to +20.
        double d = nowInMinutes - localSolarTime;

        if(d < -200)
            d += 24 * 60;

        return MinutesToTimeInMilliseconds(solarMinutes + d);
    }

    static long MinutesToTimeInMilliseconds(double minutes)
    {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY,0);
        today.set(Calendar.MINUTE,0);
        today.set(Calendar.SECOND,0);
        today.set(Calendar.MILLISECOND, 0);

        // Counts minutes from local midnight today, so 750 gives 12:30 today; values past 1440
        // land on tomorrow.
        long millisecondsFromMidnight = Math.round(  60000.0 * minutes);
        long milliseconds = today.getTimeInMillis() + millisecondsFromMidnight;

        return milliseconds;
    }

    public static long CalculateTimeVitaminD30EndsInMilliseconds(double dbLatitude, double dbLongitude, Calendar cal) {
        double solarMinutes = 720;
        double minimumAltitudeCriteriaRadians = 50 * pi / 180;

        double altitudeInRadians;

        double declination = DeclinationAngleInRadians(cal);
        // Mirrors the begin search: steps forward from noon until the altitude is at or below 50°
        // or solarMinutes passes 1440, then solarMinutes-- returns to the last minute above.
        do {
            double h = HourAngleInRadians(++solarMinutes);
            double sinAltitude =
                    Math.cos(pi * dbLatitude / 180) * Math.cos(declination) * Math.cos(h)
                            + Math.sin(pi * dbLatitude / 180) * Math.sin(declination);

            altitudeInRadians = Math.asin(sinAltitude);
        }while(altitudeInRadians > minimumAltitudeCriteriaRadians   && solarMinutes<=24*60);

        solarMinutes--;

        // offset between the local clock time and the local solar time
        double localSolarTime = LocalSolarTimeInMinutes(dbLongitude, cal);
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int min = now.get(Calendar.MINUTE);
        int sec = now.get(Calendar.SECOND);

        double nowInMinutes = hour * 60 + min + sec /60.0;
        double d = nowInMinutes - localSolarTime;

        if(d < -200)
            d += 24 * 60;

        return MinutesToTimeInMilliseconds(solarMinutes + d);
    }

    public static Calendar NextDayWithD30(double dbLatitude, double dbLongitude, Calendar cal)
    {
        final int findDaysForwardLimit = 365;

        // Each pass moves cal a day ahead, and MaximumAltitudeAngle then recomputes its time of
        // day. The same Calendar object is returned on the first day whose peak exceeds 50°, or
        // null if no day within 365 does.
        for(int i = 0; i < findDaysForwardLimit; i++)
        {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            double maximumAltitudeAngle = MaximumAltitudeAngle(dbLatitude, dbLongitude, cal);
            if(maximumAltitudeAngle > 50)
                return cal;
        }

        return null;
    }
}
