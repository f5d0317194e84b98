package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Stand-in for androidx core's ContextCompat (not served here), with the one member the app calls.
 */
public final class z0 {
    private z0() {}

    /** Starts a service that must enter the foreground, as the running Android version allows. */
    public static void l(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
