/** The HUD icons: the player's health in icons and the change that blinks. */
public final class HudState {
    static int iconCount;
    /** Icons just gained (> 0) or lost (< 0); they blink until it is cleared. */
    static int iconDelta;
    static int blinkTimer;

    private static int count() {
        return Math.max(0, Math.min(Player.getRemaining(), HudIcons.slots.length));
    }

    static void start() {
        iconCount = count();
        iconDelta = 0;
        blinkTimer = 0;
    }

    /** Follows the player's health; a change blinks four times. */
    static void update(int dt) {
        int count = count();
        if (count != iconCount) {
            iconDelta = count - iconCount;
            iconCount = count;
            blinkTimer = 0;
        }
        blinkTimer += dt;
        if (blinkTimer >= 1200) {
            iconDelta = 0;
        }
    }
}
