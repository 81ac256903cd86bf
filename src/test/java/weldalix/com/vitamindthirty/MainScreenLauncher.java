/*
 * Launches MainActivity once and prints each visible element of the main screen between two rule
 * lines, so the screen can be read from a console. When both properties are set, both providers
 * are on and the network holds the fix; otherwise no fix exists.
 */
package weldalix.com.vitamindthirty;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the phone's part and launches MainActivity in Robolectric, then prints what the
 * main screen shows. The last network fix comes from -Dlatitude and -Dlongitude; without them there
 * is no fix and location is off. Run by name only (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLauncher {

    @Test
    public void launch() {
        String latitude = System.getProperty("latitude");
        String longitude = System.getProperty("longitude");
        // Both properties must be set; either one alone counts as no location at all.
        boolean located = latitude != null && longitude != null;

        LocationManager locationManager =
                (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, located);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, located);
        if (located) {
            // A value that is not a number makes Double.parseDouble throw, and the run fails
            // before the activity starts.
            shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, MainActivityTest.fix(
                    LocationManager.NETWORK_PROVIDER, Double.parseDouble(latitude), Double.parseDouble(longitude)));
        }

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup screen = activity.findViewById(R.id.mainLayout);
        System.out.println("---- Vitamin D Thirty ----");
        // Walks only the direct children of mainLayout; views nested inside a child group are not
        // printed.
        for (int i = 0; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            if (view.getVisibility() != View.VISIBLE) continue;
            if (view instanceof TextView) {
                // Visible text views with no text are skipped, so hidden or empty messages leave
                // no blank lines.
                if (((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                // Robolectric records the resource id the drawable came from, and
                // getResourceEntryName turns it into the resource name without package or type.
                int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                System.out.println("[image: " + activity.getResources().getResourceEntryName(image) + "]");
            }
        }
        System.out.println("--------------------------");
    }
}
