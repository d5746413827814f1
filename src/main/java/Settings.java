/** Game settings that the level's events change. */
public final class Settings {
    /** Speed step set by the tutorial events, 0..5. */
    public static int speedLevel;
}
