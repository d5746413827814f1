/**
 * A sprite of the level: the player, a trigger or pickup, a timer (type 6),
 * an effect (type 5), a homing ray (type 1) or a clone (type 7). A sprite with
 * a body stands on that body's surface at its angle (degrees, 270 = on top).
 */
public final class Sprite extends Actor {
    public int tag = -1;
    public int triggerId = -1;
    public int cloneTrigger = -1;
    public boolean active = true;
    // met by the player without an event
    public boolean passive;
    public boolean repeatable = true;
    public boolean looping;
    public boolean homing;
    // 0 right (clockwise around a body), 1 left
    public int facing;
    public int action;
    public int angle;
    public Entity body;
    public int team;
    public int depth;
    // the player's health (1000 a HUD icon), a ray's damage
    public int strength;
    public int interval;
    public int elapsed;
    // 5: taken (removed) when the player meets it
    public int mode;
    public int width;
    public int height;
    public int collision;

    boolean removed;
    // the player touched it on the last update / it already fired
    boolean inside;
    boolean fired;
    boolean moving;
    // thrown off its body (which it keeps as the last one stood on)
    boolean flying;
    // drawing layer (addToLayer), painted in ascending order
    int layer;
    int deadTime;
    int[] frames;
    GraphicsState graphic;
    private Actor target;
    private int lifetime;
    private int walkTime;

    public void setActive(boolean on) {
        active = on;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        radius = Math.max(w, h) >> 1;
    }

    /** Shows the art of frames[action] (the last one past the end; -1 none). */
    public void setAction(int a) {
        action = a;
        release();
        if (frames != null && frames.length > 0) {
            int id = frames[Math.min(a, frames.length - 1)];
            if (id != -1) {
                graphic = Renderer.getInstance().getSprite(id).copy();
                graphic.setAnimation(0, looping ? -2 : type == 5 ? 1 : -1, true);
            }
        }
    }

    public void setFrames(int[] animIds) {
        frames = animIds;
    }

    public void setTarget(Actor actor) {
        target = actor;
    }

    /** After ms the sprite is removed (the player: its action ends). */
    public void setLifetime(int ms) {
        lifetime = ms;
    }

    public void restart() {
        elapsed = 0;
        if (graphic != null) {
            graphic.setAnimation(graphic.getAnimation(), looping ? -2 : -1, true);
        }
    }

    public void remove() {
        removed = true;
    }

    public boolean isDead() {
        return deadTime > 0;
    }

    public boolean isBusy() {
        return lifetime > 0;
    }

    /** Throws the sprite off its body. */
    public void push(int a, int force) {
        flying = true;
        velX = MathUtil.cos(a) * force >> 8;
        velY = MathUtil.sin(a) * force >> 8;
    }

    /** One step (2 pixels, a quarter pixel more per speed level) around the body. */
    public void step() {
        if (body != null && !flying) {
            int arc = (8 + Settings.speedLevel) << 4;
            int degrees = Math.max(1, arc * 57 / (body.radius + radius));
            angle = (angle + (facing == 0 ? degrees : 360 - degrees)) % 360;
            place();
        }
    }

    public void faceLeft() {
        facing = 1;
        moving = true;
    }

    public void faceRight() {
        facing = 0;
        moving = true;
    }

    public void stopMoving() {
        moving = false;
        velX = 0;
        velY = 0;
    }

    public void release() {
        if (graphic != null) {
            graphic.release();
            graphic = null;
        }
    }

    /** Puts the sprite on its body's surface at its angle. */
    void place() {
        int distance = body.radius + radius;
        posX = SpriteWorld.wrapPosition(body.posX + (MathUtil.cos(angle) * distance >> 8));
        posY = body.posY + (MathUtil.sin(angle) * distance >> 8);
    }

    void update(int dt, Sprite player) {
        if (graphic != null) {
            graphic.update(dt);
            if (type == 5 && !looping && graphic.isFinished()) {
                remove();
            }
        }
        if (lifetime > 0 && (lifetime -= dt) <= 0) {
            if (this == player) {
                setAction(facing + 1);
            } else {
                remove();
            }
        }
        if (type == 6 && (elapsed += dt) >= interval && triggerId != -1) {
            elapsed = 0;
            Triggers.startEvent(this);
        }
        if (moving) {
            for (walkTime += dt; walkTime >= 40; walkTime -= 40) {
                step();
            }
        }
        if (homing && target != null) {
            int speed = dt >> 4;
            if (target == body && !flying) {
                // its target is the body it stands on: it crawls round towards the player there
                if (player.body == body) {
                    int turn = (player.angle - angle + 540) % 360 - 180;
                    angle = (angle + Math.max(-speed, Math.min(speed, turn)) + 360) % 360;
                }
            } else {
                int a = MathUtil.atan2(SpriteWorld.wrapX(target.posX - posX), target.posY - posY);
                posX = SpriteWorld.wrapPosition(posX + (MathUtil.cos(a) * speed >> 2));
                posY += MathUtil.sin(a) * speed >> 2;
            }
        }
        if (body != null && !flying) {
            place();
        }
    }
}
