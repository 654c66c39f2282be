package app.core;

import app.core.location.LocationTracker;

public final class DelayedRunnable
  implements Runnable
{

    public DelayedRunnable(LocationTracker locationTracker)
    {
        tracker = locationTracker;
    }

    /**
     * Each run runs the tracker's timeout, so repeated runs repeat the timeout.
     */
    public final void run()
    {
        tracker.getTimeoutRunnable().run();
    }

    public final LocationTracker tracker;
}
