import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The HUD's arrows at the screen edge towards off-screen objectives (BlockLoader's and showArrow's).
 */
public final class Overlay {

    private static final Vector targets = new Vector();

    // keeps the objectives still to reach: active and not taken (a taken one has its tag set to -1)
    static void refresh() {
        targets.removeAllElements();
        for (int i = 0; i < BlockLoader.sprites.length; i++) {
            targets.addElement(BlockLoader.sprites[i]);
        }
        for (int i = 0; i < BlockLoader.tiles.length; i++) {
            targets.addElement(BlockLoader.tiles[i]);
        }
        for (int i = targets.size() - 1; i >= 0; i--) {
            if (!isOpen(targets.elementAt(i))) {
                targets.removeElementAt(i);
            }
        }
    }

    static void showArrow(Sprite sprite) {
        targets.addElement(sprite);
    }

    private static boolean isOpen(Object target) {
        if (target instanceof Sprite) {
            Sprite sprite = (Sprite) target;
            return sprite.active && sprite.tag != -1;
        }
        Entity tile = (Entity) target;
        return tile.active && tile.tileTag != -1;
    }

    /** Draws one arrow per open objective that lies off the screen. */
    static void paint(Graphics g) {
        Camera camera = Triggers.stage.getCamera();
        int cx = Keys.getWidth() >> 1;
        int cy = Keys.getHeight() >> 1;
        for (int i = 0; i < targets.size(); i++) {
            Object target = targets.elementAt(i);
            if (!isOpen(target)) {
                continue;
            }
            int wx;
            int wy;
            if (target instanceof Sprite) {
                wx = ((Sprite) target).posX >> 6;
                wy = ((Sprite) target).posY >> 6;
            } else {
                wx = ((Entity) target).posX >> 6;
                wy = ((Entity) target).posY >> 6;
            }
            // the nearer way round a world that wraps left-right
            int dx = Triggers.stage.screenX(wx, wy) - cx;
            int dy = camera.toScreenY(wx, wy) - cy;
            if (Math.abs(dx) < cx && Math.abs(dy) < cy) {
                continue;
            }
            // the point where the line from the centre leaves the screen, 10 pixels inside
            int t = Math.max((Math.abs(dx) << 8) / (cx - 10), (Math.abs(dy) << 8) / (cy - 10));
            int ax = cx + (dx << 8) / t;
            int ay = cy + (dy << 8) / t;
            int length = MathUtil.distance(0, 0, dx, dy);
            int ux = (dx << 8) / length;
            int uy = (dy << 8) / length;
            g.setColor(0xFFFF00);
            g.fillTriangle(ax + (ux * 7 >> 8), ay + (uy * 7 >> 8),
                    ax - (ux * 5 >> 8) - (uy * 6 >> 8), ay - (uy * 5 >> 8) + (ux * 6 >> 8),
                    ax - (ux * 5 >> 8) + (uy * 6 >> 8), ay - (uy * 5 >> 8) - (ux * 6 >> 8));
        }
    }
}
