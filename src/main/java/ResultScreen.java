import javax.microedition.lcdui.Graphics;

/** The box at a level's end: its name, "complete" and the bonus; confirm leaves the level. */
public final class ResultScreen {
    /**
     * The box sprite drawn over the centre of the black box each paint.
     */
    private static GraphicsState box;
    static Font2 font;
    static Font2 titleFont;
    /** Set by the confirm key: the level is left (LevelController.update returns 1). */
    static boolean closed;

    public static void init(GraphicsState boxSprite, Font2 textFont, Font2 bigFont) {
        box = boxSprite;
        font = textFont;
        titleFont = bigFont;
        LevelTitle.font = bigFont;
    }

    /** The level entered its result state: the Continue soft key is shown. */
    static void open() {
        closed = false;
        Keys.clearCommands();
        Keys.addCommand(4, Keys.LEFT);
    }

    /** The result is a box over the level's world. */
    public static boolean isOverlay() {
        return true;
    }

    public static void paint(Graphics g) {
        // With no bonus the second line is the empty string, so the box keeps its two-line height
        // either way.
        String[] lines = {Keys.text(382), Progress.bonus > 0 ? Keys.format(Keys.text(383), new String[]{String.valueOf(Progress.bonus)}) : ""};
        // Width is three quarters of the screen (132 on a 176 wide screen); height is the title,
        // two text lines and 12 pixels of margin.
        int y = drawBox(g, Keys.getWidth() * 3 / 4, titleFont.getHeight() + 2 * font.getHeight() + 12);
        box.draw(g, Keys.getWidth() >> 1, Keys.getHeight() >> 1);
        int cx = Keys.getWidth() >> 1;
        titleFont.drawString(g, LevelTitle.text, cx, y + 4, Graphics.TOP | Graphics.HCENTER);
        y += titleFont.getHeight() + 6;
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], cx, y + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Draws a framed black box of the size in the middle of the level. @return its top */
    static int drawBox(Graphics g, int w, int h) {
        // Subtraction binds before the shift, so this is (screen width - w) / 2.
        int x = Keys.getWidth() - w >> 1;
        int y = Keys.getHeight() - h >> 1;
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
        return y;
    }

    public static void handleKey(int code, int type, int number) {
        // Confirm is a pressed key numbered 53 ('5'), or a soft key whose command type is 0, such
        // as the Continue command that open() adds; any other key leaves the box up.
        if (type == 0 && number == 53 || type == 3 && Keys.getCommandType(code) == 0) {
            closed = true;
        }
    }
}
