/*
 * Broadcast receiver that, whenever triggered, starts location updates through
 * MainActivity.StartLocationUpdater using the received context.
 */
package weldalix.com.vitamindthirty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Autostarter extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        MainActivity.StartLocationUpdater(context);
    }
}
