package weldalix.com.vitamindthirty;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows the current sun altitude angle and the vitamin-D thirty window for the working location,
 * refreshing once per second while resumed.
 */
public class MainActivity extends Activity {

    double _latitude ;
    double _longitude ;
    double _altitudeAngle ;
    double _maxAltitudeAngle;

    TextView textAltitudeAngle; // shows calculated altitude angle
    TextView textTimeD30BeginsEnds; // times vitamin-d thirty starts and ends
    TextView textD30Message; // telling if today is vitamin-D thirty
    TextView textMessage; // other messages
    TextView textError; // error messages
    TextView textPleaseWait; // "Please wait" message
    TextView textLocationDisabled; // alert that there is no location
    ImageView imageView;
    LinearLayout mainLayout;

    LocationManager _locationManager ;
    LocationListener _locationListener ;
    long TimeD30BeginsInMilliseconds;
    long TimeD30EndsInMilliseconds;
    Calendar _nextDayOfVitaminD30;
    public static String TimeD30BeginsFormatted = null;
    public static String TimeD30EndsFormatted = null;

    boolean _haveLocation = false;
    private AlarmManager alarmManager;
    private Intent broadcastIntent;
    private PendingIntent pendingIntent;

    // This receiver recomputes the altitude angle once every second.
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Calendar gmtTime =  Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            _altitudeAngle = D30Calculator.CalculateAltitudeAngleInDegrees(_latitude, _longitude, gmtTime);
            ComputeDisplayValues(context);
            updateScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        textAltitudeAngle = findViewById(R.id.textAltitudeAngle);
        textTimeD30BeginsEnds = findViewById(R.id.textTimeD30BeginsEnds);
        textD30Message = findViewById(R.id.textD30Message);
        textMessage = findViewById(R.id.textMessage);
        textError = findViewById(R.id.textError);
        textPleaseWait = findViewById(R.id.textPleaseWait);
        textLocationDisabled = findViewById(R.id.textLocationDisabled);
        imageView = findViewById(R.id.imageView);
        mainLayout = findViewById(R.id.mainLayout);

        _locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Get the location when it changes
        _locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Called when a new location is found by the location provider
                SharedPreferences settings = getSharedPreferences("D30Settings", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putFloat("latitude", (float)location.getLatitude());
                editor.putFloat("longitude", (float)location.getLongitude());
                editor.commit();

                // Only one fix is wanted, so updates stop as soon as the first location arrives.
                _locationManager.removeUpdates(_locationListener) ;

                textPleaseWait.setVisibility(View.GONE);
                textAltitudeAngle.setVisibility(View.VISIBLE);
                textTimeD30BeginsEnds.setVisibility(View.VISIBLE);
                textD30Message.setVisibility(View.VISIBLE);

                // The angle uses the _latitude and _longitude fields, which still hold the
                // previous values here; ComputeDisplayValues reloads them and recomputes the angle
                // right after.
                Calendar gmtTime =  Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                _altitudeAngle = D30Calculator.CalculateAltitudeAngleInDegrees(_latitude, _longitude, gmtTime);
                ComputeDisplayValues(getApplicationContext());
                updateScreen();
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, 1000, pendingIntent);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
        };

        // Register to receive notification once per second to recompute the altitude angle
        broadcastIntent = new Intent("weldalix.com.vitamindthirty.UPDATE_ALTITUDE_ANGLE");
        // The same PendingIntent is later passed to setRepeating in onResume and cancel in
        // onPause, so both refer to one alarm.
        pendingIntent = PendingIntent.getBroadcast(this, 0, broadcastIntent, 0);
        IntentFilter updateAltitudeAngleFilter = new IntentFilter("weldalix.com.vitamindthirty.UPDATE_ALTITUDE_ANGLE");
        // The receiver is registered here until onDestroy, while only the repeating alarm is
        // started and stopped with resume and pause.
        registerReceiver(receiver, updateAltitudeAngleFilter);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // See if the location is already available. If not give an error message.
        WorkingLocation passiveLocation = LocationUpdater.getLocation(this);

        if (passiveLocation == null) {
            // See if the device location is enabled
            if (!_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
                // The network provider is disabled and the GPS provider is disabled

                textAltitudeAngle.setVisibility(View.GONE);
                textD30Message.setVisibility(View.GONE);
                textTimeD30BeginsEnds.setVisibility(View.GONE);

                textError.setVisibility(View.VISIBLE);
                textLocationDisabled.setVisibility(View.VISIBLE);
            }
            else
            {
                // If the device location is enabled then ask for the location
                _locationManager.requestLocationUpdates(_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ?
                        LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 5000, 10, _locationListener);

                // Show "Please wait" message
                textPleaseWait.setVisibility(View.VISIBLE);
                textAltitudeAngle.setVisibility(View.GONE);
                textTimeD30BeginsEnds.setVisibility(View.GONE);
                textD30Message.setVisibility(View.GONE);
            }
        }
     }

    @Override
    protected void onResume() {
        super.onResume();
        ComputeDisplayValues(this);
        // The one-second alarm is only started once a location exists; otherwise the location
        // listener fills the screen and starts the alarm when a fix arrives.
        if (_haveLocation) {
            updateScreen();
            // Register to receive notification once per second to recompute the altitude angle
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, 1000, pendingIntent);
        }
        StartLocationUpdater(this); // start getting the best available location
    }

    @Override
    protected void onPause() {
        super.onPause();
        alarmManager.cancel(pendingIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        _locationManager.removeUpdates(_locationListener);
        // A fix that arrives while the screen is stopped starts the alarm with no pause to follow.
        alarmManager.cancel(pendingIntent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This opens the settings screen each time the menu is prepared, not only when the
        // settings item is selected.
        Intent myIntent = new Intent(MainActivity.this, SettingsActivity.class);
        MainActivity.this.startActivity(myIntent);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent myIntent = new Intent(MainActivity.this, SettingsActivity.class);
            MainActivity.this.startActivity(myIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when no working location is stored, so _haveLocation stays false and the fields
     * keep their previous values.
     */
    public void ComputeDisplayValues(Context context){

        // Get the working location
        WorkingLocation location =  LocationUpdater.getLocation(context);
        if (location != null) {
            _latitude = location.Latitude;
            _longitude = location.Longitude;
            _haveLocation = true;

            Calendar gmtTime =  Calendar.getInstance(TimeZone.getTimeZone("GMT")); //  Greenwich Mean Time
            Calendar localTime =  Calendar.getInstance(TimeZone.getDefault()); //  Local Time

            _altitudeAngle = D30Calculator.CalculateAltitudeAngleInDegrees(_latitude, _longitude, gmtTime);
            _maxAltitudeAngle = D30Calculator.MaximumAltitudeAngle(_latitude, _longitude, localTime);

            // If the maximum altitude is above 50 degrees then show vitamin D30 times for today
            // Otherwise show the next Vitamin D30 date
            if (_maxAltitudeAngle >= 50) {
                TimeD30BeginsInMilliseconds =  D30Calculator.CalculateTimeVitaminD30BeginsInMilliseconds(_latitude, _longitude, gmtTime);
                TimeD30EndsInMilliseconds =  D30Calculator.CalculateTimeVitaminD30EndsInMilliseconds(_latitude, _longitude, gmtTime);

                TimeD30BeginsFormatted = TimeInMillesecondsToString(TimeD30BeginsInMilliseconds);
                TimeD30EndsFormatted = TimeInMillesecondsToString(TimeD30EndsInMilliseconds);
            }
            else
            {
                // need to show the next "Vitamin D30" date
                int i = 1;
                double dailyMaxAltitudeAngle = 0;

                // Steps forward one local day at a time for at most 364 days; if none reaches 50
                // degrees, _nextDayOfVitaminD30 is null.
                while (i < 365 && dailyMaxAltitudeAngle < 50) {
                    localTime.add(Calendar.DATE, 1);
                    dailyMaxAltitudeAngle = D30Calculator.MaximumAltitudeAngle(_latitude, _longitude, localTime);
                    i++;
                }

                // This reuses the localTime instance that was advanced in the loop, so it holds
                // the found date rather than today.
                _nextDayOfVitaminD30 = dailyMaxAltitudeAngle >= 50 ? localTime : null;
            }
        }
    }

    void updateScreen(){
        // Fill in the text boxes and the image to publish the calculated quantities
        DecimalFormat df = new DecimalFormat("#0.0000");

        textAltitudeAngle.setText(df.format(_altitudeAngle) +" degrees" );
        textPleaseWait.setVisibility(View.GONE);

        // Order matters: the current-angle check comes first, the daily-maximum check second, and
        // the night override below replaces the image and message last.
        if (_altitudeAngle >= 50) {
            imageView.setImageResource(R.drawable.d30image328);

            textMessage.setText("The more skin you expose to the sunshine the more cholesterol it converts into vitamin D.");
            textD30Message.setText("IT'S VITAMIN-D THIRTY!");
            textTimeD30BeginsEnds.setText("From " + TimeD30BeginsFormatted + " to " + TimeD30EndsFormatted);
        }
        else if (_maxAltitudeAngle >= 50) {
            imageView.setImageResource(R.drawable.d30image328);

            textMessage.setText("The more skin you expose to the sunshine the more cholesterol it converts into vitamin D.");
            textTimeD30BeginsEnds.setText(TimeD30BeginsFormatted + " to " + TimeD30EndsFormatted);

            // Shall we show "Was" or "Will be" the Vitamin D30 time?
            double localSolarTime = D30Calculator.LocalSolarTimeInMinutes(_longitude, Calendar.getInstance(TimeZone.getTimeZone("GMT")));
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            // 720 minutes is solar noon, so after noon the window is reported as past; the hour
            // check keeps the first hours after midnight on the "will be" wording.
            if (localSolarTime > 720 && hour > 5)
                textD30Message.setText("Vitamin-D thirty was from");
            else
                textD30Message.setText("Vitamin-D thirty will be from");

            if (_altitudeAngle < 45)
                textMessage.setText("If your shadow is longer than you are tall your skin is not making vitamin D.");
        }
        else
        {
            imageView.setImageResource(R.drawable.not_d30_season328);

            String noD30Message = "The sun's altitude angle will not be high enough (50 degrees) for UVB rays to penetrate the atmosphere today. ";
            noD30Message += "The maximum altitude angel will be " + df.format(_maxAltitudeAngle) + " degrees.";
            textMessage.setVisibility(View.VISIBLE);
            textMessage.setText(noD30Message);

            textD30Message.setText("Next day with vitamin-D thirty");

            final SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");

            textTimeD30BeginsEnds.setText(_nextDayOfVitaminD30 == null ? "None within a year" : sdf.format(_nextDayOfVitaminD30.getTime()));
            textTimeD30BeginsEnds.setTextSize(36.0f);
        }
        // A negative altitude angle means the sun is below the horizon, and this overrides
        // whichever branch ran above.
        if (_altitudeAngle < 0) {
            imageView.setImageResource(R.drawable.night_image328);
            textMessage.setText("Mushrooms also use UVB rays to make vitamin D. This is true even after they have been picked.");
        }
    }

    // Convert milliseconds into a time string
    static String TimeInMillesecondsToString (long timeInMilliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        Date resultDate = new Date(timeInMilliseconds);

        return sdf.format(resultDate);
    }

    //  Start alarm for LocationUpdater to get the best location available
    static boolean _started = false;

    public static void StartLocationUpdater(Context context) {
        if (!_started) {
            _started = true;

            // Register to receive notification to schedule update location alarm
            Intent i = new Intent(context, LocationUpdater.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            // First run 10 seconds from now, then every 15 minutes (15 * 60 * 1000 = 900000 ms).
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 1000,
                    15 * 60 * 1000, pi);
        }
    }
}
