/*
 * Checks D30Calculator's sun-position maths at places that SolarPlace picks from the current time,
 * so every expected value is known whatever the day or hour the tests run. The tests cover
 * altitude at solar noon and solar midnight, the window around noon bounded by 50 degrees, and the
 * next day whose peak passes 50. SolarPlace.longitudeAt also replaces the default time zone, so a
 * later Calendar.getInstance call reads the clock of the chosen place.
 */
package weldalix.com.vitamindthirty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class D30CalculatorTest {

    /**
     * A GMT calendar, so the instant handed to the calculator does not follow the default zone
     * that the tests keep replacing.
     */
    static Calendar gmt() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }

    static Calendar gmtAt(long milliseconds) {
        Calendar cal = gmt();
        cal.setTimeInMillis(milliseconds);
        return cal;
    }

    @Test
    public void publicCallsForAPlaceAtSolarNoon() {
        double latitude = SolarPlace.latitudeWithPeak(70);
        double longitude = SolarPlace.longitudeAt(720);
        long now = System.currentTimeMillis();

        assertEquals(70, D30Calculator.CalculateAltitudeAngleInDegrees(latitude, longitude, gmt()), 0.1);
        assertEquals(70, D30Calculator.MaximumAltitudeAngle(latitude, longitude, Calendar.getInstance()), 0.3);

        long begins = D30Calculator.CalculateTimeVitaminD30BeginsInMilliseconds(latitude, longitude, gmt());
        long ends = D30Calculator.CalculateTimeVitaminD30EndsInMilliseconds(latitude, longitude, gmt());
        assertTrue(begins < now && now < ends);
        // Now is solar noon at this longitude, so the window should be centred on it, with three
        // minutes of slack.
        assertEquals(now, (begins + ends) / 2, 3 * 60000);
        // The altitude at both ends is about 50 degrees, the height at which the window is cut.
        assertEquals(50, D30Calculator.CalculateAltitudeAngleInDegrees(latitude, longitude, gmtAt(begins)), 0.5);
        assertEquals(50, D30Calculator.CalculateAltitudeAngleInDegrees(latitude, longitude, gmtAt(ends)), 0.5);

        Calendar next = D30Calculator.NextDayWithD30(60, longitude, Calendar.getInstance());
        // Passes a copy, so next keeps the value the calculator returned whatever the call does
        // with its argument.
        assertTrue(D30Calculator.MaximumAltitudeAngle(60, longitude, (Calendar) next.clone()) > 50);
        next.add(Calendar.DAY_OF_MONTH, -1);
        boolean today = next.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // The day before must not pass 50, unless that day is today, a case the assertion leaves
        // open.
        assertTrue(today || D30Calculator.MaximumAltitudeAngle(60, longitude, next) <= 50);
    }

    @Test
    public void altitudeAtSolarNoonIsNinetyLessTheGapToTheSun() {
        double longitude = SolarPlace.longitudeAt(720);
        for (double latitude : new double[] {-60, -20, 0, 35, 80}) {
            // Worked example: latitude 35 with a declination of 10 gives 90 - 25 = 65 degrees.
            double expected = 90 - Math.abs(latitude - SolarPlace.declination());
            assertEquals(expected, D30Calculator.CalculateAltitudeAngleInDegrees(latitude, longitude, gmt()), 0.1);
        }
        double midnight = SolarPlace.longitudeAt(0);
        // At solar midnight on the equator the sun is as far below the horizon: a declination of
        // -15 gives 15 - 90 = -75.
        assertEquals(Math.abs(SolarPlace.declination()) - 90, D30Calculator.CalculateAltitudeAngleInDegrees(0, midnight, gmt()), 0.1);
    }

    @Test
    public void aPeakUnderFiftyGivesNoWindowAndNoDayWhereTheSunNeverReachesIt() {
        double latitude = SolarPlace.latitudeWithPeak(45);
        double longitude = SolarPlace.longitudeAt(720);
        long begins = D30Calculator.CalculateTimeVitaminD30BeginsInMilliseconds(latitude, longitude, gmt());
        // A peak of 45 never reaches 50, so begins and ends collapse to one instant within a
        // second, and that instant is now, at solar noon.
        assertEquals(begins, D30Calculator.CalculateTimeVitaminD30EndsInMilliseconds(latitude, longitude, gmt()), 1000);
        assertEquals(System.currentTimeMillis(), begins, 3 * 60000);
        // At latitude 80 the noon sun stays below about 90 - (80 - 23.4), roughly 33 degrees, all
        // year, so no day qualifies and the result is null.
        assertNull(D30Calculator.NextDayWithD30(80, longitude, Calendar.getInstance()));
    }

    @Test
    public void clockAndSolarTimeOnEitherSideOfMidnight() {
        double latitude = SolarPlace.latitudeWithPeak(70);
        double longitude = SolarPlace.longitudeAt(23 * 60 + 50);
        Calendar now = gmt();
        int minutesSinceMidnight = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Overrides the offset that longitudeAt set, so the clock reads 00:10 while solar time is
        // 23:50. Trace: at GMT 10:00, m = 600; (10 - 600) % 1440 = -590, + 2160 = 1570, % 1440 =
        // 130, - 720 = -590 minutes, and 600 - 590 = 10. Adding 2160 keeps Java's remainder
        // non-negative, and the result lies in -720 to 719.
        SolarPlace.setClockOffset(((10 - minutesSinceMidnight) % 1440 + 2160) % 1440 - 720);

        long begins = D30Calculator.CalculateTimeVitaminD30BeginsInMilliseconds(latitude, longitude, gmt());
        long ends = D30Calculator.CalculateTimeVitaminD30EndsInMilliseconds(latitude, longitude, gmt());
        // With the clock 20 minutes ahead of solar time, today's solar noon falls at 12:20 by the
        // clock, and the window must be centred there.
        Calendar noonToday = Calendar.getInstance();
        noonToday.set(Calendar.HOUR_OF_DAY, 12);
        noonToday.set(Calendar.MINUTE, 20);
        assertEquals(noonToday.getTimeInMillis(), (begins + ends) / 2, 3 * 60000);
    }
}
