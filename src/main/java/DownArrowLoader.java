/*
 * Runs a queue of story steps, one at a time, from the front. Each step is an Object[] whose first
 * element's class picks its kind. update sets a step up once, using started, then checks each call
 * whether it has finished. A finished step is removed and the next one begins in the same call.
 * handleKey sets pressed, which ends a message step, and paint draws the message that is open.
 * init must run first: it sets the font and sprites that the messages and paint use, and it
 * empties the queue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The story sequence the events queue: camera moves, waits, dialogue boxes and the resume.
 * The level calls update(dt) in its states 2, 3 and 11 and takes the state it returns.
 */
public final class DownArrowLoader {

    /**
     * In portrait style, a square three font heights wide sits to the left of the text. In centre
     * style, the box is centred on the screen and each line is centred in it. Any other style puts
     * the box at the bottom with left-aligned text.
     */
    static final int portraitStyle = 1;
    static final int centerStyle = 2;

    // queued steps: Object[] {Sprite, Boolean} camera, {Integer} wait, {String, Integer} message, {SpriteWorld} resume
    private static final Vector steps = new Vector();
    /**
     * Records whether the front step has been set up yet. It is cleared each time a step is
     * removed, so the next step sets itself up.
     */
    private static boolean started;
    private static int remaining;
    private static boolean pressed;
    private static String[] lines;
    private static int style;
    /**
     * Only grows with dt and is never reset. paint uses it to time the arrow.
     */
    private static int blink;
    private static Font2 font;
    private static GraphicsState box;
    private static GraphicsState arrow;

    static void init(int level, Font2 textFont, GraphicsState boxSprite, GraphicsState arrowSprite) {
        font = textFont;
        box = boxSprite;
        arrow = arrowSprite;
        steps.removeAllElements();
        started = false;
        lines = null;
    }

    // snap true cuts straight to the sprite, false glides there; the step ends when the camera is on it
    static void addCamera(Sprite sprite, boolean snap) {
        // The snap flag is boxed into step[1], which update reads back.
        steps.addElement(new Object[]{sprite, new Boolean(snap)});
    }

    static void addWait(int ms) {
        steps.addElement(new Object[]{new Integer(ms)});
    }

    static void addMessage(String text, int messageStyle) {
        steps.addElement(new Object[]{text, new Integer(messageStyle)});
    }

    static void addResume(SpriteWorld stage) {
        steps.addElement(new Object[]{stage});
    }

    /** Runs the sequence; returns the level state: 2 a step runs, 11 a message waits for a key, 3 none queued. */
    static int update(int dt) {
        blink += dt;
        // Steps that end at once, such as a resume or a message whose key was already pressed, are
        // run together in one call. The loop returns at the first step that is still going.
        while (steps.size() > 0) {
            Object[] step = (Object[]) steps.elementAt(0);
            Object kind = step[0];
            if (kind instanceof Sprite) {
                Camera camera = Triggers.stage.getCamera();
                if (!started) {
                    camera.setTarget((Sprite) kind);
                    if (((Boolean) step[1]).booleanValue()) {
                        camera.snapToTarget();
                    }
                    started = true;
                }
                // A camera step stays at the front until the camera reports that its target is
                // visible.
                if (!camera.isTargetVisible()) {
                    return 2;
                }
            } else if (kind instanceof Integer) {
                if (!started) {
                    remaining = ((Integer) kind).intValue();
                    started = true;
                }
                // The call that starts a wait also takes its dt. For example, a wait of 500 with
                // dt 200 goes 300, 100, then -100, and ends on the third call. Time left over is
                // not carried into the next step.
                remaining -= dt;
                if (remaining > 0) {
                    return 2;
                }
            } else if (kind instanceof String) {
                if (!started) {
                    style = ((Integer) step[1]).intValue();
                    lines = ItemList.wrapTextWithFont((String) kind, font, textWidth());
                    // Clearing pressed here stops a key pressed before the message from closing it
                    // at once.
                    pressed = false;
                    started = true;
                }
                if (!pressed) {
                    // The lines stay set while this returns 11, so paint keeps showing the box.
                    return 11;
                }
                // Clearing the lines stops paint from drawing the box once it has been closed by a
                // key.
                lines = null;
            } else {
                // Any other kind is taken as a SpriteWorld: the camera goes back to the player,
                // and the step ends in the same call.
                SpriteWorld stage = (SpriteWorld) kind;
                stage.getCamera().setTarget(stage.getPlayer());
            }
            steps.removeElementAt(0);
            started = false;
        }
        return 3;
    }

    static void handleKey(int code, int type, int number) {
        // Inputs of type 0 and 3 both count as a press, even when no message is open.
        if (type == 0 || type == 3) {
            pressed = true;
        }
    }

    private static int textWidth() {
        int width = Keys.getWidth() - 16;
        if (style == portraitStyle) {
            width -= portraitSize();
        }
        return width;
    }

    private static int portraitSize() {
        return font.getHeight() * 3;
    }

    static void paint(Graphics g) {
        if (lines == null) {
            return;
        }
        int lineHeight = font.getHeight();
        int width = Keys.getWidth() - 8;
        // The box is as tall as the text or the portrait square, whichever is larger, plus 8. For
        // example, 2 lines with a font height of 10 give a height of max(20, 30) + 8 = 38 in
        // portrait style.
        int height = Math.max(lines.length * lineHeight, style == portraitStyle ? portraitSize() : 0) + 8;
        int x = 4;
        // In centre style the box is centred vertically. Otherwise it sits 4 pixels above the
        // bottom of the screen.
        int y = style == centerStyle ? (Keys.getHeight() - height) >> 1 : Keys.getHeight() - height - 4;
        g.setColor(0x000040);
        g.fillRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, height - 1);
        int textX = x + 4;
        if (style == portraitStyle) {
            int size = portraitSize();
            g.drawRect(x + 4, y + 4, size - 1, size - 1);
            // The box sprite is drawn centred in the portrait square.
            box.draw(g, x + 4 + (size >> 1), y + 4 + (size >> 1));
            textX += size + 4;
        }
        for (int i = 0; i < lines.length; i++) {
            if (style == centerStyle) {
                font.drawString(g, lines[i], x + (width >> 1), y + 4 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawString(g, lines[i], textX, y + 4 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        // blinking arrow: a key leaves the box
        if (blink % 600 < 400) {
            // The arrow shows for 400 ms of every 600 ms, 8 pixels in from the right edge of the
            // box. Its triangle points down, with the tip at (ax, ay).
            int ax = x + width - 8;
            int ay = y + height - 6;
            arrow.draw(g, ax, ay);
            g.setColor(0xFFFFFF);
            g.fillTriangle(ax - 4, ay - 4, ax + 4, ay - 4, ax, ay);
        }
    }
}
