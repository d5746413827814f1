/*
 * Keeps the lines wrapped from several texts and draws a window of them over a box sprite, clipped
 * to a band centred on the given point. The window is at most a third of the screen high and moves
 * one line per press or repeat.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Wrapped lines over a box sprite, centred on a point; text taller than a
 * third of the play area scrolls with up/down.
 */
public final class TextPanel {
    private final GraphicsState box;
    private String[] source;
    private int sourceWidth;
    private String[] lines = new String[0];
    private int top;

    public TextPanel(GraphicsState box) {
        this.box = box;
    }

    /** Wraps the non-null texts to width; the same texts again keep the scroll position. */
    public void setLines(String[] texts, int width) {
        // This compares array identity, not contents: a new array with the same strings is wrapped
        // again and scrolls back to the top.
        if (texts == source && width == sourceWidth) {
            return;
        }
        source = texts;
        sourceWidth = width;
        top = 0;
        Vector all = new Vector();
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                String[] wrapped = ItemList.wrapTextWithFont(texts[i], ItemList.labelFont, width);
                for (int j = 0; j < wrapped.length; j++) {
                    all.addElement(wrapped[j]);
                }
            }
        }
        lines = new String[all.size()];
        all.copyInto(lines);
    }

    private int lineHeight() {
        return ItemList.labelFont.getHeight() + 1;
    }

    private int visibleLines() {
        // The lines that fit in a third of the screen, at least one and at most all of them. A
        // height of 320 and a line height of 15 give 7.
        return Math.min(lines.length, Math.max(1, Keys.getHeight() / 3 / lineHeight()));
    }

    public int getHeight() {
        return visibleLines() * lineHeight();
    }

    public void draw(Graphics g, int x, int y, int width) {
        box.draw(g, x, y);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The top of the band, so that the band is centred on y.
        int ty = y - (getHeight() >> 1);
        // Narrows the current clip; the caller's clip is restored after the lines are drawn.
        g.clipRect(x - (width >> 1), ty, width, getHeight());
        for (int i = 0; i < visibleLines(); i++) {
            ItemList.labelFont.drawString(g, lines[top + i], x, ty + i * lineHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** keyType: 0 pressed, 2 repeated. */
    public void handleInput(int keyCode, int keyType) {
        if (keyType != 0 && keyType != 2) {
            return;
        }
        int key = Keys.toKeyNumber(keyCode);
        if (key == 50) {
            top = Math.max(top - 1, 0);
        } else if (key == 56) {
            // top stops at lines.length - visibleLines(), which keeps the last line at the bottom.
            // With 10 lines and 7 visible it stays at 3 or less, and with no lines it stays at 0.
            top = Math.min(top + 1, lines.length - visibleLines());
        }
    }
}
