import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the carrier's community/billing panel, which is part of the phone host and cannot be had here.
 * It answers honestly that there is no panel: no platform (0), no label, no option; screens 22-28 open and leave.
 */
public final class PlatformUi {
    /** The panel the host would show; it paints and takes keys while active. */
    public interface Panel {
        void paint(Graphics g, int x, int y);

        void handleKey(int code, int type);
    }

    boolean active;
    boolean busy;
    Panel panel;

    /** @return the carrier platform kind; 0: none */
    public int getPlatform() {
        return 0;
    }

    /** @return the main menu entry for the panel; null: none */
    public String getLabel() {
        return null;
    }

    public boolean hasOption(int option) {
        return false;
    }

    /** There is no panel to open. */
    public void open() {
        active = false;
    }

    /** @return 0 while the panel is open, else how it closed (4: a special platform); with no panel: 1 at once */
    public int update(int dt) {
        return 1;
    }
}
