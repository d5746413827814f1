/*
 * Animates a centred burst scene: a backdrop, a burst sprite at the screen centre, five sparks
 * crossing the screen and two coloured particles moving outward from the centre. init() loads the
 * sprites and fills the flat int arrays that update() advances by elapsed time and render() reads,
 * so it must run before either. particles holds two slots of seven ints (age, direction, x, y,
 * motion type, shape, colour). sparks holds five slots of three ints (x, y, timer).
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEffect {
    private static int[] sparks;
    private static int[] particles;
    private static Backdrop backdrop;

    private static final int[] spriteIds = {196777, 196778, 262148, 262151, 262152, 262153};
    private static final int[] burstIds = {196741, 196771};

    /**
     * Draws a direction 0–7 again until it differs from the slot's current one, so a respawned
     * particle always changes heading; during init the entry is still 0, so the first direction is
     * 1–7.
     */
    private static int nextDifferent(int slot) {
        int value;
        for (value = Randomizer.nextInt(8); value == particles[slot * 7 + 1]; value = Randomizer.nextInt(8)) {
            // retry
        }
        return value;
    }

    public static void init() {
        Renderer renderer = Renderer.getInstance();
        renderer.load(spriteIds);
        renderer.load(burstIds);
        renderer.setFrameLimit(100);
        backdrop = new Backdrop(196742);

        for (int index = 0; index < spriteIds.length; ++index) {
            renderer.setActive(spriteIds[index], false);
        }
        for (int i = 0; i < burstIds.length; ++i) {
            renderer.setActive(burstIds[i], false);
        }

        particles = new int[14];

        for (int index = 0; index < 14; index += 7) {
            int slot = index / 7;
            // Slot 0 starts at age 2 and slot 1 at 514, half a life later, so the two particles
            // respawn alternately.
            particles[index] = 2 + (slot << 9);           // age (Q10)
            particles[index + 1] = nextDifferent(slot); // direction
            particles[index + 2] = Keys.getWidth() >> 1; // x
            particles[index + 3] = Keys.getHeight() >> 1; // y
            particles[index + 4] = Randomizer.nextInt(2);       // motion type
            particles[index + 5] = Randomizer.nextInt(spriteIds.length); // shape
            particles[index + 6] = 0;                     // packed RGB color
        }

        sparks = new int[15];

        for (int index = 0; index < 15; index += 3) {
            resetSpark(index);
            // Random starting timers stagger the sparks instead of launching all five together.
            sparks[index + 2] = Randomizer.nextInt(1500);
        }
    }

    public static void update(int deltaTime) {
        int screenHeight = Keys.getHeight();
        int screenWidth = Keys.getWidth();

        int halfHeight = screenHeight >> 1;
        int halfWidth = screenWidth >> 1;

        if (particles == null) return;

        for (int index = 0; index < particles.length; index += 7) {
            int age = particles[index];
            // Age is a fraction of 1024; past 1024 the particle respawns at the centre with a new
            // shape, direction and motion type.
            if (age > 1024) {
                particles[index] = age = 2;
                particles[index + 5] = Randomizer.nextInt(spriteIds.length);
                particles[index + 1] = nextDifferent(index / 7);

                particles[index + 2] = halfWidth;
                particles[index + 3] = halfHeight;
                particles[index + 4] = Randomizer.nextInt(2);
                particles[index + 6] = 0;
            }

            particles[index] += deltaTime >> 1;
            // Each channel is clamped at 128; at age 512 this gives red 127, green 128 and blue
            // 173.
            int red = Math.min((age * 255) >> 10, 128);
            int green = Math.min(75 + ((age * 180) >> 10), 128);
            int blue = Math.max(200 - ((age * 55) >> 10), 128);
            particles[index + 6] = (red << 16) + (green << 8) + blue;

            int deltaX;
            int deltaY;
            // Type 0 grows with the cube of age and type 1 with its square, and both reach the
            // full screen size at age 1024; at age 512 the cube path moves an eighth of the height
            // and the square path a quarter.
            if (particles[index + 4] == 0) {
                deltaY = (screenHeight * ((age * age * age) >> 20)) / 1024;
                deltaX = (screenWidth * ((age * age * age) >> 20)) / 1024;
            } else {
                deltaY = (screenHeight * ((age * age) >> 10)) >> 10;
                deltaX = (screenWidth * ((age * age) >> 10)) >> 10;
            }

            // Cases fall through on purpose: 4 up-right, 5 down-right, 6 up-left and 7 down-left
            // set one axis, then share the code of 0 right, 1 left, 2 up or 3 down; straight
            // directions leave the other axis at the centre set on respawn.
            switch (particles[index + 1]) {
                case 4:
                    particles[index + 3] = halfHeight - deltaY;
                case 0:
                    particles[index + 2] = halfWidth + deltaX;
                    break;
                case 7:
                    particles[index + 3] = halfHeight + deltaY;
                case 1:
                    particles[index + 2] = halfWidth - deltaX;
                    break;
                case 6:
                    particles[index + 2] = halfWidth - deltaX;
                case 2:
                    particles[index + 3] = halfHeight - deltaY;
                    break;
                case 5:
                    particles[index + 2] = halfWidth + deltaX;
                case 3:
                    particles[index + 3] = halfHeight + deltaY;
            }
        }

        if (sparks != null) {
            for (int index = 0; index < 15; index += 3) {
                sparks[index + 2] += deltaTime;
                // The timer is reset to 0 rather than wrapped, so any overshoot past 1500 is
                // dropped.
                if (sparks[index + 2] > 1500) {
                    resetSpark(index);
                    sparks[index + 2] = 0;
                }
            }
        }

        Renderer renderer = Renderer.getInstance();

        renderer.select(burstIds[0]).update(deltaTime);
        renderer.select(burstIds[1]).update(deltaTime);

        backdrop.update(deltaTime);
    }

    /**
     * Places a spark at a random point on one of the four screen edges.
     */
    private static void resetSpark(int index) {
        switch (Randomizer.nextInt(4)) {
            case 0:
                sparks[index + 0] = 0;
                sparks[index + 1] = Randomizer.nextInt(Keys.getHeight());
                break;
            case 1:
                sparks[index + 0] = Keys.getWidth();
                sparks[index + 1] = Randomizer.nextInt(Keys.getHeight());
                break;
            case 2:
                sparks[index + 0] = Randomizer.nextInt(Keys.getWidth());
                sparks[index + 1] = 0;
                break;
            case 3:
                sparks[index + 0] = Randomizer.nextInt(Keys.getWidth());
                sparks[index + 1] = Keys.getHeight();
        }
    }

    public static void render(Graphics g) {
        backdrop.render(g, 0, 0);

        Renderer renderer = Renderer.getInstance();

        renderer.select(burstIds[0]).draw(g, Keys.getWidth() >> 1, Keys.getHeight() >> 1);

        g.setColor(16777215);

        int scale;
        for (int index = 0; index < 15; index += 3) {
            scale = Math.max(sparks[index + 2], 1);

            // Moves from the centre at timer 0 to the spark's edge point mirrored through the
            // centre at 1500; a spark at x 0 on a 240-wide screen ends at x 240.
            int drawX = (Keys.getWidth() >> 1) + ((Keys.getWidth() >> 1) - sparks[index + 0]) * scale / 1500;
            int drawY = (Keys.getHeight() >> 1) + ((Keys.getHeight() >> 1) - sparks[index + 1]) * scale / 1500;

            // The spark's scale equals its timer, so it grows as it travels; scale and mode go
            // back to 1024 and 0 after each draw so later draws are unaffected.
            GraphicsState.setScale(sparks[index + 2], sparks[index + 2]);
            GraphicsState.setMode(3, null);
            renderer.select(burstIds[1]).draw(g, drawX, drawY);
            GraphicsState.setMode(0, null);
            GraphicsState.setScale(1024, 1024);
        }

        for (int index = 0; index < particles.length; index += 7) {
            // This works out to the age itself, so a particle grows with its age on the same
            // 1024-based scale.
            scale = (particles[index] << 8) / 256;
            GraphicsState.setScale(scale, scale);
            GraphicsState.setMode(3, null);
            GraphicsState.setColor(particles[index + 6]);
            renderer.select(spriteIds[particles[index + 5]]).draw(g, particles[index + 2], particles[index + 3]);
            GraphicsState.setColor(-8355712);
            GraphicsState.setMode(0, null);
            GraphicsState.setScale(1024, 1024);
        }
    }
}
