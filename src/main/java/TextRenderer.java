import javax.microedition.lcdui.Graphics;

/**
 * One line of text in a width: centred when it fits, else scrolling left round and round.
 */
public final class TextRenderer {

    /** Milliseconds the text has scrolled (MessageBanner sets 0 for a new text). */
    static int scroll;

    static void update(int dt) {
        scroll += dt;
    }

    static void draw(Graphics g, Font2 font, String text, int x, int y, int width) {
        int textWidth = font.stringWidth(text);
        if (textWidth <= width) {
            font.drawString(g, text, x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // one pixel every 32 ms; a gap of half the width before the text comes round again
        int gap = width >> 1;
        int offset = (scroll >> 5) % (textWidth + gap);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, font.getHeight());
        font.drawString(g, text, x - offset, y, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, text, x - offset + textWidth + gap, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
