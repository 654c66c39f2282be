/*
 * A broadcast receiver that asks NetworkMonitor to refresh the state of the monitor it was built
 * with.
 */
package app.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.jetbrains.annotations.Nullable;

public final class ActionReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent)
    {
        // Context and intent are ignored, so every broadcast this receiver gets triggers the same
        // refresh.
        NetworkMonitor.refreshState(owner);
    }

    public ActionReceiver(NetworkMonitor networkMonitor)
    {
        owner = networkMonitor;
    }
    public final NetworkMonitor owner;
}
