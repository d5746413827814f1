import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads sprites (FrameTable data) and their frame images. Deferred loads
 * queue their frames; loadNext() loads them one by one.
 */
public final class Sprites {
    static boolean deferring;
    private static Vector pending;
    private static int loaded;

    public static void initialize() {
        pending = new Vector();
        loaded = 0;
    }

    static void queue(Frame frame) {
        pending.addElement(frame);
    }

    /** Size of the current batch; it stays until its last frame is loaded, then drops to 0. */
    public static int getPendingCount() {
        return pending.size();
    }

    public static void loadNext() {
        if (loaded < pending.size()) {
            ((Frame) pending.elementAt(loaded++)).load();
        }
        if (loaded >= pending.size()) {
            pending.removeAllElements();
            loaded = 0;
        }
    }

    public static Animation[] load(int id, boolean deferred) {
        if (Keys.loadBytes(id) == null) {
            return new Animation[] {new Animation(new Frame[] {new Frame(-1)}, 0, 0)};
        }
        deferring = deferred;
        Animation[] result = new FrameTable(id, null).frames;
        deferring = false;
        return result;
    }

    public static Animation[] loadDefault(int id) {
        return load(id, false);
    }

    /** One still animation of the image id. */
    public static Animation[] loadImage(int id) {
        return new Animation[] {new Animation(new Frame[] {new Frame(id)}, 0, 0)};
    }

    /** One animation per sprite id: the first animation of each. */
    public static Animation[] loadMenuItems(int[] ids) {
        Animation[] result = new Animation[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = load(ids[i], false)[0];
        }
        return result;
    }

    /** The image /id.png, or null when there is none. */
    public static Image getImage(int id) {
        try {
            return Image.createImage("/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static int interpolate(int from, int to, int time, int total) {
        return from + (to - from) * time / total;
    }
}
