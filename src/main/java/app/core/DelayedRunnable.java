package app.core;

public final class DelayedRunnable
  implements Runnable
{

    public DelayedRunnable(LocationController locationController)
    {
        tracker = locationController;
    }

    /**
     * Each run calls onTimeout on the tracker's target, so repeated runs repeat the timeout.
     */
    public final void run()
    {
        tracker.target.onTimeout();
    }

    public final LocationController tracker;
}
