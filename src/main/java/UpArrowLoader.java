/**
 * The wave the level title letters rise on: a sine table in 8.8 fixed point.
 */
public final class UpArrowLoader {

    private static int[] table;

    static void init() {
        table = new int[360];
        for (int deg = 0; deg < 360; deg++) {
            table[deg] = MathUtil.sin(deg);
        }
    }

    static int wave(int deg) {
        return table[(deg % 360 + 360) % 360];
    }
}
