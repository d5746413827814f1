/**
 * Time of the pending-achievement notice: set to 0 on an unlock.
 */
public final class Clock {
    /**
     * Static and shared, so every reader sees the same single notice time.
     */
    static int timer;
}
