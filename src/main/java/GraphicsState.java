import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays a sprite's animations and draws its current frame centred on the
 * given point. The static drawing state applies to every draw.
 */
public final class GraphicsState {
    private static int scaleX = 1024;
    private static int scaleY = 1024;
    private static int mode;
    private static int color;
    private static int flip;
    // longest step (ms) one update advances, set by Renderer.setFrameLimit
    static int frameLimit = Integer.MAX_VALUE;

    private Animation[] animations;
    private int animation;
    private int frame;
    private int time;
    private int loopsLeft;
    private boolean playing;
    private boolean finished;

    public GraphicsState(Animation[] loaded) {
        this(loaded, true);
    }

    /** @param play whether animation 0 plays from the start (else it holds its first frame) */
    public GraphicsState(Animation[] loaded, boolean play) {
        animations = loaded;
        setAnimation(0, -1, true);
        playing = play;
    }

    public GraphicsState copy() {
        GraphicsState state = new GraphicsState(animations, true);
        state.setAnimation(animation, -1, true);
        state.playing = playing;
        return state;
    }

    public void release() {
        animations = null;
    }

    /** loops: n times, -1 as the Animation says, -2 forever. */
    public void setAnimation(int index, int loops, boolean restart) {
        if (!restart && index == animation) {
            return;
        }
        animation = index;
        frame = 0;
        time = 0;
        finished = false;
        playing = true;
        loopsLeft = loops == -1 ? current().loops : loops == -2 ? 0 : loops;
    }

    // indices past the end show the last animation / frame (a placeholder has one of each)
    private Animation current() {
        return animations[Math.min(animation, animations.length - 1)];
    }

    private Frame currentFrame() {
        Frame[] frames = current().frames;
        return frames[Math.min(frame, frames.length - 1)];
    }

    public void setFrame(int index) {
        frame = index;
        time = 0;
    }

    public void update(int dt) {
        Animation a = current();
        if (!playing || finished || a.speed == 0) {
            return;
        }
        time += Math.min(dt, frameLimit) * a.speed;
        while (time >= 1000) {
            time -= 1000;
            if (++frame >= a.frames.length) {
                if (loopsLeft > 0 && --loopsLeft == 0) {
                    frame = a.frames.length - 1;
                    finished = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public int getAnimation() {
        return animation;
    }

    public int getAnimationCount() {
        return animations.length;
    }

    public Frame getFrame(int index) {
        return current().frames[index];
    }

    public int getWidth() {
        Frame f = currentFrame();
        return f == null ? 0 : f.width;
    }

    public int getHeight() {
        Frame f = currentFrame();
        return f == null ? 0 : f.height;
    }

    /** Distance from the frame's left edge to the point it is drawn at. */
    public int getOffsetX() {
        Frame f = currentFrame();
        return f == null ? 0 : -f.offsetX;
    }

    public int getOffsetY() {
        Frame f = currentFrame();
        return f == null ? 0 : -f.offsetY;
    }

    public void draw(Graphics g, int x, int y) {
        paint(g, x, y);
    }

    public void paint(Graphics g, int x, int y) {
        Frame f = currentFrame();
        if (f == null) {
            return;
        }
        if (f.image == null) {
            // blank placeholder: shown only in colour mode, as a scaled filled disc
            if (mode == 3) {
                int w = f.width * scaleX >> 10;
                int h = f.height * scaleY >> 10;
                g.setColor(color);
                g.fillArc(x - (w >> 1), y - (h >> 1), w, h, 0, 360);
            }
            return;
        }
        if (flip == 0) {
            g.drawImage(f.image, x + f.offsetX, y + f.offsetY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // flip bit 1 mirrors left-right, bit 2 top-bottom
        int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
        int dx = (flip & 1) != 0 ? -(f.offsetX + f.width) : f.offsetX;
        int dy = (flip & 2) != 0 ? -(f.offsetY + f.height) : f.offsetY;
        g.drawRegion(f.image, 0, 0, f.width, f.height, transforms[flip & 3], x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }

    /** 1024 = full size; MIDP cannot scale images, so it sizes placeholder shapes. */
    public static void setScale(int x, int y) {
        scaleX = x;
        scaleY = y;
    }

    /** Mode 3 draws in the colour of setColor. */
    public static void setMode(int m, Object unused) {
        mode = m;
    }

    public static void setColor(int c) {
        color = c;
    }

    /** Effects have no MIDP 2.0 counterpart. */
    public static void setEffect(int e, Object unused) {
    }

    public static void setFlip(int f) {
        flip = f;
    }
}
