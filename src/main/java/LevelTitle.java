/** The level's name whose letters rise over the screen when the level starts. */
public final class LevelTitle {
    static int elapsed;
    static Font2 font;
    static String text;
    static String[] letters;

    static void start(String title) {
        text = title;
        letters = new String[title.length()];
        for (int i = 0; i < letters.length; i++) {
            letters[i] = title.substring(i, i + 1);
        }
        elapsed = 0;
    }
}
