import javax.microedition.lcdui.Graphics;

/**
 * The level's HUD. The level calls start() when a level begins (not on a retry) and
 * update(dt) while it runs; GameScene paints it.
 */
public final class Hud {

    /** A level begins: new progress, title, icons and result. */
    static void start() {
        Progress.start();
        int level = Player.getLevel();
        LevelTitle.start(level < 0 ? Keys.text(381) : Keys.format(Keys.text(380), new String[]{String.valueOf(level + 1)}));
        HudState.start();
        ResultScreen.closed = false;
    }

    static void update(int dt) {
        LevelTitle.elapsed += dt;
        HudState.update(dt);
        HudIcons.alertFrame.update(dt);
        HudIcons.lowFrame.update(dt);
        ForegroundLayer.update(dt);
        OverlayLayer.update(dt);
    }

    /** The level's name and the player's health at the top right. */
    public static void paint(Graphics g, Sprite player) {
        String health = Keys.format(Keys.text(387), new String[]{String.valueOf(Math.max(0, player.strength / 1000))});
        ResultScreen.font.drawString(g, LevelTitle.text + "  " + health, Keys.getWidth() - 2, 2, Graphics.TOP | Graphics.RIGHT);
    }
}
