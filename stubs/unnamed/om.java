package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Stand-in for androidx core's NotificationManagerCompat (not served here): posts and cancels
 * through the system's NotificationManager.
 */
public final class om {
    private final NotificationManager manager;

    public om(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Cancels the notification with this tag and id. */
    public void a(String tag, int id) {
        manager.cancel(tag, id);
    }

    /** Posts the notification under this tag and id. */
    public void b(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }
}
