/** The numbered levels: level i is the resource 0x160000 + i. */
public final class LevelData {

    public static int count() {
        return 30;
    }

    public static int levelIdAt(int index) {
        return 0x160000 + index;
    }

    /** Index of a level resource id, -1 for one that is not numbered (the tutorial). */
    public static int indexOf(int levelId) {
        for (int i = 0; i < count(); i++) {
            if (levelIdAt(i) == levelId) {
                return i;
            }
        }
        return -1;
    }
}
