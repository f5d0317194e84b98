package unnamed;

/**
 * Stand-in for androidx core's NotificationCompat.BigTextStyle (not served here): the text that
 * {@link pl#a()} shows expanded.
 */
public final class ol {
    /** The big text. */
    public CharSequence f;

    public ol(int unused) {}
}
