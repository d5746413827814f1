/*
 * Paints the pause notice: a ResultScreen box sized to the text plus 16 by 8 pixels, the text
 * centred 4 pixels below the y it returns.
 */
import javax.microedition.lcdui.Graphics;

/** The pause overlay over the level (LevelController states 1, 12, 13). */
public final class MenuOverlay {

    public static void paint(Graphics g) {
        Font2 font = ResultScreen.titleFont;
        String text = Keys.text(385);
        int y = ResultScreen.drawBox(g, font.stringWidth(text) + 16, font.getHeight() + 8);
        font.drawString(g, text, Keys.getWidth() >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
    }
}
