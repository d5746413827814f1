import javax.microedition.lcdui.Graphics;

/** The pause overlay over the level (LevelController states 1, 12, 13). */
public final class MenuOverlay {

    public static void paint(Graphics g) {
        Font2 font = ResultScreen.titleFont;
        String text = Keys.text(385);
        int w = font.stringWidth(text) + 16;
        int h = font.getHeight() + 8;
        int x = Keys.getWidth() - w >> 1;
        int y = Keys.getHeight() - h >> 1;
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
        font.drawString(g, text, Keys.getWidth() >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
    }
}
