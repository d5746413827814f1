import javax.microedition.lcdui.Graphics;

/** The top layer of the level: arrows to the objectives and the icon of the last Broadcast, rising. */
public final class OverlayLayer {
    private static int[] message;
    private static int time;

    static void show(int[] data) {
        message = data;
        time = 0;
    }

    static void update(int dt) {
        time += dt;
        if (time >= 1000) {
            message = null;
        }
    }

    public static void paint(Graphics g) {
        Overlay.paint(g);
        if (message != null) {
            Camera camera = Triggers.stage.getCamera();
            int wx = message[0] >> 6;
            int wy = message[1] >> 6;
            HudIcons.icon.setFrame(1);
            HudIcons.icon.draw(g, camera.toScreenX(wx, wy), camera.toScreenY(wx, wy) - (time >> 5));
        }
    }
}
