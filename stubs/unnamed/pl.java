package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for androidx core's NotificationCompat.Builder (not served here): the fields the app
 * sets are handed on to android.app's Notification.Builder, and those of {@link #F} (icon,
 * defaults, flags, sound, vibrate) are carried into the built Notification.
 */
public final class pl {
    /** Texts longer than this are cut. */
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    /** The notification whose icon, defaults, flags, sound and vibrate are set directly. */
    public final Notification F = new Notification();
    /** Title. */
    public CharSequence e;
    /** Text. */
    public CharSequence f;
    /** Content intent. */
    public PendingIntent g;
    /** Full-screen intent. */
    public PendingIntent h;
    /** Priority. */
    public int k;
    /** Show the post time. */
    public boolean l = true;
    /** Show a chronometer. */
    public boolean m;
    /** Category. */
    public String w;
    /** Lock-screen visibility. */
    public int z;
    /** Silent: no sound or vibration. */
    public boolean G;

    private final Context context;
    private final String channelId;
    private ol style;

    public pl(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Limits a text to the length a notification shows. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }

    /** Sets or clears one of the notification's flags. */
    public void c(int flag, boolean on) {
        F.flags = on ? F.flags | flag : F.flags & ~flag;
    }

    /** Sets the sound. */
    public void d(Uri sound) {
        F.sound = sound;
    }

    /** Sets the style. */
    public void e(ol style) {
        this.style = style;
    }

    /** Builds the Notification from everything set. */
    public Notification a() {
        final Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(F.icon)
                .setWhen(F.when)
                .setShowWhen(l)
                .setUsesChronometer(m)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setFullScreenIntent(h, (F.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setPriority(k)
                .setCategory(w)
                .setVisibility(z)
                .setSilent(G);
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.f));
        }
        final Notification notification = builder.build();
        notification.flags |= F.flags;
        notification.defaults = F.defaults;
        notification.vibrate = F.vibrate;
        notification.sound = F.sound;
        return notification;
    }
}
