import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Which levels are open, the one chosen last and whether it was finished. */
public final class LevelProgress {
    public static boolean[] unlocked = new boolean[LevelData.count()];
    public static int selectedIndex;
    private static boolean finished;

    static {
        unlocked[0] = true;
    }

    public static int getCurrentLevel() {
        return selectedIndex;
    }

    public static boolean hasFinished() {
        return finished;
    }

    /** A level is about to be played: not finished yet. */
    public static void prepare() {
        finished = false;
    }

    /** The level was played to its end: the next one opens. */
    public static void finish(int level) {
        finished = true;
        if (level + 1 < unlocked.length) {
            unlocked[level + 1] = true;
        }
    }

    public static void reset() {
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = i == 0;
        }
        selectedIndex = 0;
        finished = false;
    }

    public static void onCheatEnabled() {
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = true;
        }
    }

    public static void read(DataInputStream in) throws IOException {
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = in.readBoolean();
        }
        selectedIndex = in.readByte();
    }

    public static void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < unlocked.length; i++) {
            out.writeBoolean(unlocked[i]);
        }
        out.writeByte(selectedIndex);
    }
}
