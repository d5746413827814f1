/*
 * Tiles one sprite over the screen: update advances its animation, and render repeats its current
 * frame rightwards and downwards from (x, y), stepping by the frame's size and adding its offsets
 * so each copy's top-left corner lands on the grid.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A sprite tiled over the whole screen from its top-left corner at (x, y).
 */
public final class Backdrop {
    private final GraphicsState sprite;

    public Backdrop(int id) {
        sprite = new GraphicsState(Sprites.load(id, false), true);
    }

    public void update(int dt) {
        sprite.update(dt);
    }

    public void draw(Graphics g, int x, int y) {
        render(g, x, y);
    }

    public void render(Graphics g, int x, int y) {
        int w = sprite.getWidth();
        int h = sprite.getHeight();
        // A frame with no size would never move the loops forward, so nothing is drawn.
        if (w <= 0 || h <= 0) {
            return;
        }
        for (int ty = y; ty < Keys.getScreenHeight(); ty += h) {
            for (int tx = x; tx < Keys.getScreenWidth(); tx += w) {
                sprite.draw(g, tx + sprite.getOffsetX(), ty + sprite.getOffsetY());
            }
        }
    }
}
