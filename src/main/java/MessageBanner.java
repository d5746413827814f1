/*
 * Shows one static message as a bar with text near the top of the screen. show() starts it,
 * update() counts it down, and render() draws it. All state is static and shared, so only one
 * message exists at a time. init() must supply the bar renderer and font first. The enabled flag
 * gates both update() and render(), while visible only hides the bar.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBanner {

    private static String message;
    private static int duration;
    private static BannerRenderer renderer;
    private static Font2 font;
    private static int elapsed;
    private static boolean visible;
    private static boolean enabled = true;

    public static final void show(String text, int displayTime) {
        // Null or empty text leaves the previous message and timers as they were.
        if (text == null || text.length() == 0) {
            return;
        }

        message = text;
        duration = displayTime;
        elapsed = 0;
        TextRenderer.scroll = 0;
        visible = true;
    }

    public static final void update(int deltaTime) {
        if (!enabled) {
            return;
        }

        if (visible) {
            // elapsed only drives the blink test in render(); after show() it counts down from 0
            // and the bar never blinks, but after restartTimer() it blinks until elapsed falls
            // from 600 to 0.
            elapsed -= deltaTime;
            // A non-positive displayTime keeps the banner up until hide() is called.
            if (duration > 0) {
                duration -= deltaTime;
                if (duration <= 0) {
                    visible = false;
                }
            }
        }
        if (message != null) {
            renderer.update(deltaTime);
            TextRenderer.update(deltaTime);
        }
    }

    public static void init(GraphicsState state, Font2 textFont) {
        renderer = new BannerRenderer(state);
        font = textFont;
    }

    public static final void render(Graphics g) {
        if (!enabled) {
            return;
        }

        if (!visible) {
            return;
        }

        if ((elapsed % 200) > 100) {
            return;
        }

        int screenWidth = Keys.getWidth();
        int centerX = screenWidth >> 1;
        int centerY = Keys.getHeight();
        // Shifting left 8 then right 11 gives centerX / 8; on a 240-pixel screen, centerX 120
        // gives offsetX 15 and barWidth 210, so the text starts at x 15.
        int offsetX = centerX << 8;
        offsetX >>= 11;

        if (renderer != null) {
            centerY = (Keys.getHeight() * 20) / 100;

            int barWidth = screenWidth - (offsetX << 1);
            int barHeight = font.getHeight();

            renderer.draw(g, centerX, centerY, barWidth, 10, 3);
            TextRenderer.draw(g, font, message, centerX - (barWidth >> 1), centerY - (barHeight >> 1), barWidth);
        }
    }

    public static final void restartTimer() {
        // For example, elapsed 550 gives a remainder of 150, so the bar is hidden; 450 gives 50,
        // so it is drawn.
        elapsed = 600;
    }

    public static final void hide() {
        visible = false;
    }

    /**
     * Checks if the banner system is enabled.
     * @return true if enabled, false otherwise
     */
    public static final boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the enabled state of the banner system.
     * @param enable true to enable, false to disable
     */
    public static final void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Enables the banner system.
     */
    public static final void enable() {
        enabled = true;
    }
}
