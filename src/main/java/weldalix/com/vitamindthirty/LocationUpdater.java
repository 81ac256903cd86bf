/*
 * Broadcast receiver that finds the device's position and, on days when the sun's peak altitude
 * reaches 50°, has AlarmBuilder schedule that day's alarms. The position comes from the last known
 * network fix, then from GPS, and otherwise from coordinates that an earlier successful lookup
 * saved in D30Settings.
 */
package weldalix.com.vitamindthirty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import java.util.Calendar;
import java.util.TimeZone;

public class LocationUpdater extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        WorkingLocation workingLocation = getLocation(context);

        if(workingLocation != null) {
            // A fresh Calendar is made here because MaximumAltitudeAngle moves the one it is
            // given.
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            double maximumAltitudeAngle = D30Calculator.MaximumAltitudeAngle(workingLocation.Latitude, workingLocation.Longitude, cal);
            // On days below the threshold AlarmBuilder is not called, so any alarms already set
            // stay as they are.
            if(maximumAltitudeAngle >= 50)
            {
                AlarmBuilder.buildNotificationAlarms(context, workingLocation.Latitude, workingLocation.Longitude);
            }
        }
    }

    public static WorkingLocation getLocation(Context context)
    {
        WorkingLocation workingLocation = new WorkingLocation();

        LocationManager locationManager =
                (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if(location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        // Each fix is saved, so a later call can fall back to it when neither provider has a
        // location.
        if(location != null)
        {
            workingLocation.Latitude = location.getLatitude();
            workingLocation.Longitude = location.getLongitude();


            SharedPreferences prefs = context.getSharedPreferences("D30Settings", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("latitude", (float)workingLocation.Latitude);
            editor.putFloat("longitude",(float) workingLocation.Longitude);
            editor.commit();
        }
        else{
            SharedPreferences prefs = context.getSharedPreferences("D30Settings", 0);
            // 1000 is a default no real latitude can hold, so it marks that nothing was ever
            // saved, and the method then returns null.
            workingLocation.Latitude = prefs.getFloat("latitude", 1000);
            workingLocation.Longitude = prefs.getFloat("longitude", 1000);

            if(workingLocation.Latitude == 1000)
                workingLocation = null;
        }

        return workingLocation;
    }

}
