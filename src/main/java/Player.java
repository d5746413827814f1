/** What the achievements ask of the running level and its player. */
public final class Player {

    /** Index of the running level, -1 for the tutorial. */
    public static int getLevel() {
        return LevelData.indexOf(LevelController.levelId);
    }

    /** How many of the current objectives the player has taken. */
    public static int getCount() {
        int count = 0;
        for (int i = 0; i < BlockLoader.sprites.length; i++) {
            if (BlockLoader.sprites[i].removed) {
                count++;
            }
        }
        return count;
    }

    /** The player's health left, in HUD icons. */
    public static int getRemaining() {
        return Triggers.player == null ? 0 : Triggers.player.strength / 1000;
    }

    /** Whether the level is the running one and was played to its end. */
    public static boolean isCompleted(int level) {
        return level >= 0 && level == getLevel() && Progress.done;
    }
}
