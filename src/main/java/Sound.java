/** Sound effects of the level. */
public final class Sound {

    public static void play(int id, boolean loop) {
        Keys.playSound(id, loop ? -1 : 1);
    }
}
