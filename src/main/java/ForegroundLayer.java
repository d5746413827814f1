import javax.microedition.lcdui.Graphics;

/** Over the HUD: the notice of a newly unlocked achievement, for 2400 ms each (Clock.timer). */
public final class ForegroundLayer {

    /** Ends a notice after its time; the next pending one starts. */
    static void update(int dt) {
        if (Clock.timer < 2400) {
            Clock.timer += dt;
            return;
        }
        int pending = Achievements.findPending();
        if (pending >= 0) {
            Achievements.clearPending(pending);
            Clock.timer = 0;
        }
    }

    public static void paint(Graphics g) {
        int pending = Achievements.findPending();
        if (pending < 0 || Clock.timer >= 2400) {
            return;
        }
        Font2 font = ResultScreen.font;
        int h = font.getHeight() + 4;
        int y = Keys.getHeight() - h;
        g.setColor(0);
        g.fillRect(0, y, Keys.getWidth(), h);
        Achievements.drawOne(g, h >> 1, y + (h >> 1), pending);
        font.drawString(g, Keys.text(386) + " " + Achievements.getTitle(pending), h, y + 2, Graphics.TOP | Graphics.LEFT);
    }
}
