package weldalix.com.vitamindthirty;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Places picked from the current UTC time, so that a test never depends on the day or hour it runs.
 */
final class SolarPlace {

    /** Today's declination of the sun, in degrees. */
    static double declination() {
        return Math.toDegrees(D30Calculator.DeclinationAngleInRadians(Calendar.getInstance(TimeZone.getTimeZone("GMT"))));
    }

    /** The latitude, on the equator's side of the sun, where today's peak altitude is the given one. */
    static double latitudeWithPeak(double peakInDegrees) {
        double sun = declination();
        return sun <= 0 ? sun + 90 - peakInDegrees : sun - 90 + peakInDegrees;
    }

    /**
     * The longitude where local solar time is now the given minutes after midnight; the default
     * time zone then follows that longitude, as a phone's clock does.
     */
    static double longitudeAt(double solarMinutes) {
        double atGreenwich = D30Calculator.LocalSolarTimeInMinutes(0, Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        double longitude = ((solarMinutes - atGreenwich) / 4 % 360 + 540) % 360 - 180;
        setClockOffset(Math.round(4 * longitude));
        return longitude;
    }

    static void setClockOffset(long minutes) {
        TimeZone.setDefault(new SimpleTimeZone((int) (minutes * 60000), "place"));
    }
}
