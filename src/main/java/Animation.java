/**
 * A row of frames played at speed frames per second, loops times (0 = forever).
 */
public final class Animation {
    final Frame[] frames;
    final int speed;
    final int loops;

    public Animation(Frame[] frames, int speed, int loops) {
        this.frames = frames;
        this.speed = speed;
        this.loops = loops;
    }
}
