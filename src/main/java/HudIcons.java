/** The HUD's sprites (sprite 327742: frame, alert frame, low-health frame, health icon) and the icons' places. */
public final class HudIcons {

    /** Where one icon is drawn. */
    static final class Slot {
        final int x;
        final int y;

        Slot(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    static GraphicsState frame;
    static GraphicsState alertFrame;
    static GraphicsState lowFrame;
    /** Frames: 0 held, 1 just gained (blinks), 2 just lost. */
    static GraphicsState icon;
    static Slot[] slots;

    static {
        Animation[] loaded = Sprites.load(327742, false);
        frame = new GraphicsState(loaded);
        alertFrame = new GraphicsState(loaded);
        alertFrame.setAnimation(1, -2, true);
        lowFrame = new GraphicsState(loaded);
        lowFrame.setAnimation(2, -2, true);
        icon = new GraphicsState(loaded, false);
        icon.setAnimation(3, -2, true);
        // a row along the top left, one icon wide apart
        int w = icon.getWidth() + 2;
        int h = icon.getHeight() + 2;
        slots = new Slot[10];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot((w >> 1) + i * w, h >> 1);
        }
    }
}
