package shared.util.time;

public final class TimeUtils {

    private TimeUtils() {
    }

    /** Now, in seconds since the epoch. */
    public static long currentTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }
}
