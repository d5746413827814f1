/**
 * Renderer's sprites by group (id >> 16) and index (id & 0xffff): state 1 =
 * loaded, entry = its GraphicsState, releasable = freed when a level is left.
 */
public final class SpriteCache {
    /**
     * These are three parallel tables indexed by [group][index], and ensure keeps their shapes
     * matched.
     */
    int[][] states = new int[0][];
    Object[][] entries = new Object[0][];
    boolean[][] releasable = new boolean[0][];

    /** Grows the tables to hold the id. */
    final void ensure(int group, int index) {
        if (group >= states.length) {
            int[][] s = new int[group + 1][];
            Object[][] e = new Object[group + 1][];
            boolean[][] r = new boolean[group + 1][];
            System.arraycopy(states, 0, s, 0, states.length);
            System.arraycopy(entries, 0, e, 0, entries.length);
            System.arraycopy(releasable, 0, r, 0, releasable.length);
            states = s;
            entries = e;
            releasable = r;
        }
        // A row is made when it is missing or too short, sized exactly index + 1. For example, a
        // row of length 3 asked for index 5 becomes length 6: slots 0–2 are copied and slots 3–5
        // are new.
        if (entries[group] == null || index >= entries[group].length) {
            int length = entries[group] == null ? 0 : entries[group].length;
            int[] s = new int[index + 1];
            Object[] e = new Object[index + 1];
            boolean[] r = new boolean[index + 1];
            // A missing row has nothing to copy.
            if (length > 0) {
                System.arraycopy(states[group], 0, s, 0, length);
                System.arraycopy(entries[group], 0, e, 0, length);
                System.arraycopy(releasable[group], 0, r, 0, length);
            }
            // New slots start unloaded (state 0, null entry) and are releasable unless setActive
            // clears the flag.
            for (int i = length; i <= index; i++) {
                r[i] = true;
            }
            states[group] = s;
            entries[group] = e;
            releasable[group] = r;
        }
    }
}
