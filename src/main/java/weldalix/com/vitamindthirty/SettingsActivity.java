package weldalix.com.vitamindthirty;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user choose how Notifier announces vitamin-D thirty: with sound ("0"), silently ("1")
 * or not at all ("2"), saved as notification_choices in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
