import javax.microedition.lcdui.Graphics;

/**
 * The message banner's box: a bar centred on (x, y), w by h plus pad on every side, with the box art at both ends.
 */
public final class BannerRenderer {

    private final GraphicsState state;

    BannerRenderer(GraphicsState state) {
        this.state = state;
    }

    void update(int dt) {
        state.update(dt);
    }

    void draw(Graphics g, int x, int y, int w, int h, int pad) {
        int left = x - (w >> 1) - pad;
        int top = y - (h >> 1) - pad;
        int width = w + (pad << 1);
        int height = h + (pad << 1);
        g.setColor(0xFFFFFF);
        g.fillRect(left, top, width, height);
        g.setColor(0);
        g.drawRect(left, top, width - 1, height - 1);
        state.draw(g, left, y);
        state.draw(g, left + width, y);
    }
}
