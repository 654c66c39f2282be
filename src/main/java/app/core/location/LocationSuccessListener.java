/*
 * Forwards each location from a successful Play Services task to the stored tracker.
 */
package app.core.location;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

public final class LocationSuccessListener
    implements OnSuccessListener<Location>
{

    public LocationSuccessListener(LocationTracker locationTracker)
    {
        target = locationTracker;
    }

    public void onSuccess(Location location)
    {
        // The location is passed on as received, with no check for null.
        target.updateLocation(location);
    }

    public final LocationTracker target;
}
