/*
 * Loads a level from bytes into the static TileMap tables, a body array and a sprite list, then
 * runs and paints it, with positions and radii in world units of 1/64 pixel (paint shifts them
 * right by 6). Each update advances every other sprite first and then the player. The player
 * handles walking round a body, free fall, landing, death on a tile edge or lost strength, and the
 * meetings that start triggers, take pickups or apply ray damage. Removed sprites leave the list
 * only at the end of update. load must run before update, paint or handleKey, since it creates the
 * player and hands this world and the player to Triggers. Horizontal distances and positions go
 * through wrapX and wrapPosition, so everything agrees across the left-right seam.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level world: round bodies, the sprites on and between them and the
 * player, in a tile map that wraps left-right. The player walks around the
 * body it stands on, jumps off and lands on another; falling onto a solid
 * tile or losing its strength kills it, and it comes back at the start.
 */
public final class SpriteWorld {
    /**
     * Added to the flying player's velY per second of dt: a 40 ms frame adds 800 * 40 / 1000 = 32.
     */
    private static final int GRAVITY = 800;
    /**
     * Force handed to Sprite.push for a jump, which scales the cosine and sine of the player's
     * angle by it >> 8.
     */
    private static final int JUMP = 200;
    /**
     * Strength the player gets at every retry; each ray hit subtracts the ray's strength, and 0 or
     * less kills.
     */
    private static final int STRENGTH = 3000;
    /**
     * Milliseconds the player stays dead before updatePlayer calls retry.
     */
    private static final int DEATH_TIME = 1500;

    Entity[] bodies;
    /**
     * Indexed by file order: slot 0 holds the player, and slots 1..n hold the level's sprites.
     */
    Sprite[] loaded;
    // set by the controller: keys act only while the level is played
    boolean playing;
    // restart() was called: the run is over
    boolean finished;
    /**
     * Every sprite made by spawn, in creation order, which is also the drawing order inside a
     * layer; a removed sprite stays here until the end of update.
     */
    private final Vector sprites = new Vector();
    private final Camera camera = new Camera();
    private Sprite player;
    private Entity startBody;
    private int startAngle;
    /**
     * Only ever raised by addToLayer; paint walks the layers 0..topLayer.
     */
    private int topLayer;

    /** Reads a level: header, tile map, required count, bodies, sprites, the player's start. */
    void load(byte[] data) throws IOException {
        int[] offset = {0};
        new HeaderReader(data, offset);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset[0], data.length - offset[0]));
        TileMap.width = in.readUnsignedByte();
        TileMap.height = in.readUnsignedByte();
        // The tile size is stored in pixels and kept in world units like every position, so a byte
        // of 16 gives 1024.
        TileMap.tileWidth = TileMap.tileHeight = in.readUnsignedByte() << 6;
        TileMap.wrapX = in.readBoolean();
        TileMap.tiles = new Sprite[TileMap.width * TileMap.height];
        for (int i = 0; i < TileMap.tiles.length; i++) {
            int collision = in.readUnsignedByte();
            // Only tiles with a non-zero collision get a Sprite, and paint draws exactly the
            // non-null entries.
            if (collision != 0) {
                (TileMap.tiles[i] = new Sprite()).collision = collision;
            }
        }
        Triggers.requiredCount = in.readUnsignedByte();
        bodies = new Entity[in.readUnsignedByte()];
        for (int i = 0; i < bodies.length; i++) {
            Entity body = bodies[i] = new Entity();
            body.tileTag = in.readInt();
            // Shorts are pixels; << 6 turns them into world units.
            body.setPosition(in.readShort() << 6, in.readShort() << 6);
            body.radius = in.readShort() << 6;
            body.color = in.readInt();
            body.active = in.readBoolean();
            body.touchEvent = in.readInt();
        }
        // The + 1 keeps slot 0 free for the player, which is read after all the other sprites.
        loaded = new Sprite[in.readUnsignedByte() + 1];
        for (int i = 1; i < loaded.length; i++) {
            // spawn adds the sprite to the list before its frames are known, so the setAction(0)
            // at the end of this loop is what builds its graphic from the file's frame id.
            Sprite s = loaded[i] = spawn(in.readUnsignedByte(), null);
            s.tag = in.readInt();
            s.triggerId = in.readInt();
            s.setPosition(in.readShort() << 6, in.readShort() << 6);
            int size = in.readShort() << 6;
            // The size from the file replaces the one spawn took from the art.
            s.setSize(size, size);
            s.setFrames(new int[] {in.readInt()});
            s.interval = in.readInt();
            int flags = in.readUnsignedByte();
            s.active = (flags & 1) != 0;
            s.repeatable = (flags & 2) != 0;
            s.passive = (flags & 4) != 0;
            s.looping = (flags & 8) != 0;
            s.mode = in.readUnsignedByte();
            s.setAction(0);
        }
        startBody = bodies[in.readUnsignedByte()];
        startAngle = in.readShort();
        int size = in.readShort() << 6;
        // Spawned after every sprite of the file, so within its layer it is drawn after them.
        player = loaded[0] = spawn(0, new int[] {in.readInt()});
        player.setSize(size, size);
        // Needs startBody and startAngle, read just above; it places the player on that body with
        // full strength.
        retry();
        camera.setViewSize(Keys.getWidth(), Keys.getHeight());
        camera.setTarget(player);
        camera.snapToTarget();
        Triggers.stage = this;
        Triggers.player = player;
        // From here on Triggers reach this world and the player through these statics, and
        // counters of an earlier level are dropped.
        Triggers.counters = null;
    }

    /** The shortest signed distance dx in a world that wraps left-right. */
    static int wrapX(int dx) {
        if (TileMap.wrapX) {
            int w = TileMap.width * TileMap.tileWidth;
            // Java's % keeps the sign of dx, so both folds are needed: with w = 64000, dx = 40000
            // becomes -24000, and dx = -40000 becomes 24000.
            dx %= w;
            if (dx > w >> 1) {
                dx -= w;
            } else if (dx < -(w >> 1)) {
                dx += w;
            }
        }
        return dx;
    }

    static int wrapPosition(int x) {
        if (TileMap.wrapX) {
            int w = TileMap.width * TileMap.tileWidth;
            // A negative remainder is moved into 0..w-1, so x = -100 gives w - 100.
            x %= w;
            if (x < 0) {
                x += w;
            }
        }
        return x;
    }

    private static boolean touches(Actor a, Actor b) {
        // Circles count as touching when they overlap or just meet, measured across the seam.
        return MathUtil.distance(0, 0, wrapX(a.posX - b.posX), a.posY - b.posY) <= a.radius + b.radius;
    }

    public Sprite spawn(int type, int[] animIds) {
        Sprite s = new Sprite();
        s.type = type;
        s.setFrames(animIds);
        // Builds the graphic from frames[0]; with null frames, or a frame id of -1, the sprite has
        // no graphic, keeps size 0 and is never painted.
        s.setAction(0);
        if (s.graphic != null) {
            s.setSize(s.graphic.getWidth() << 6, s.graphic.getHeight() << 6);
        }
        sprites.addElement(s);
        return s;
    }

    public Sprite findSprite(int tag) {
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            // Removed sprites still in the list are skipped; the first match in list order wins,
            // and null means none.
            if (s.tag == tag && !s.removed) {
                return s;
            }
        }
        return null;
    }

    public Entity findTile(int tag) {
        for (int i = 0; i < bodies.length; i++) {
            // First body whose tileTag matches, or null.
            if (bodies[i].tileTag == tag) {
                return bodies[i];
            }
        }
        return null;
    }

    /**
     * The clone shares the source's frames array and gets its own graphic from setAction. It
     * starts not fired, not inside, not flying or moving, and with no target or lifetime.
     */
    public Sprite duplicate(Sprite source) {
        Sprite s = spawn(source.type, source.frames);
        s.tag = source.tag;
        s.triggerId = source.triggerId;
        s.cloneTrigger = source.cloneTrigger;
        s.active = source.active;
        s.passive = source.passive;
        s.repeatable = source.repeatable;
        s.looping = source.looping;
        s.homing = source.homing;
        s.facing = source.facing;
        s.angle = source.angle;
        s.body = source.body;
        s.team = source.team;
        s.depth = source.depth;
        s.strength = source.strength;
        s.interval = source.interval;
        s.mode = source.mode;
        s.collision = source.collision;
        s.layer = source.layer;
        s.setPosition(source.posX, source.posY);
        s.setSize(source.width, source.height);
        s.setAction(source.action);
        return s;
    }

    public void addToLayer(int layer, Sprite s) {
        s.layer = layer;
        topLayer = Math.max(topLayer, layer);
    }

    public Camera getCamera() {
        return camera;
    }

    public void playSound(int id) {
        Sound.play(id, false);
    }

    /** Ends the run: the controller shows the result. */
    public void restart() {
        finished = true;
    }

    public void refreshHud() {
        Overlay.refresh();
    }

    public Sprite getPlayer() {
        return player;
    }

    /** '4'/'6' walk while held, '2'/'5' jump. */
    public void handleKey(int type, int key) {
        // Type 1 is a release: it only stops the walk in the released key's own direction, so
        // letting go of 4 while walking right keeps walking.
        if (type == 1) {
            if (key == '4' && player.facing == 1 || key == '6' && player.facing == 0) {
                player.stopMoving();
            }
        } else if (type == 0 && playing && player.active && !player.isDead()) {
            if (key == '4') {
                player.faceLeft();
            } else if (key == '6') {
                player.faceRight();
            } else if ((key == '2' || key == '5') && !player.flying) {
                player.push(player.angle, JUMP);
                Achievements.onEvent(3, player);
            }
        }
    }

    void update(int dt) {
        // Works on a snapshot, so sprites spawned by triggers during this pass wait for the next
        // update, and removals cannot shift the indices.
        Sprite[] list = new Sprite[sprites.size()];
        sprites.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            if (list[i].active && !list[i].removed && list[i] != player) {
                list[i].update(dt, player);
            }
        }
        if (player.active) {
            updatePlayer(dt, list);
        }
        // Walks backwards so removing an element never skips the next one.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            if (((Sprite) sprites.elementAt(i)).removed) {
                sprites.removeElementAt(i);
            }
        }
        // Runs after the player has moved, so the camera works from this frame's position.
        camera.update(dt);
    }

    private void updatePlayer(int dt, Sprite[] list) {
        if (player.deadTime > 0) {
            if ((player.deadTime -= dt) <= 0) {
                retry();
            }
            // While dead the player neither moves nor meets anything.
            return;
        }
        if (!player.flying && !player.body.active) {
            // A force of 0 turns the player flying with zero speed when its body goes inactive, so
            // gravity drops it.
            player.push(player.angle, 0);
        }
        player.update(dt, player);
        if (player.flying) {
            player.velY += GRAVITY * dt / 1000;
            player.posX = wrapPosition(player.posX + (player.velX * dt >> 4));
            // A velocity is world units per 16 ms: velY 64 over a 32 ms frame moves 64 * 32 >> 4 =
            // 128, which is 2 pixels.
            player.posY += player.velY * dt >> 4;
            // Stops at the first active body touched, since land clears flying.
            for (int i = 0; i < bodies.length && player.flying; i++) {
                if (bodies[i].active && touches(player, bodies[i])) {
                    land(bodies[i]);
                }
            }
            // A findEdge of 0 or less at the player's lowest point (posY + radius) kills a player
            // that is still falling.
            if (player.flying && TileMap.findEdge(player.posX, player.posY + player.radius) <= 0) {
                die();
                return;
            }
        }
        if (!player.isBusy()) {
            // Actions by facing 0/1: 1/2 standing, 7/8 walking, 53/54 flying. A timed action set
            // through setLifetime is left alone until it ends, and setAction runs only on a
            // change, so the animation is not restarted every frame.
            int action = (player.flying ? 53 : player.moving ? 7 : 1) + player.facing;
            if (action != player.action) {
                player.setAction(action);
            }
        }
        player.type = player.action;
        // Stops as soon as a ray kills the player in this pass.
        for (int i = 0; i < list.length && !player.isDead(); i++) {
            meet(list[i]);
        }
    }

    private void land(Entity body) {
        player.flying = false;
        body.attach(player);
        player.velX = 0;
        player.velY = 0;
        // A touchEvent of -1 means the body has no event.
        if (body.touchEvent != -1) {
            Triggers.dispatchEvent(body.touchEvent);
        }
    }

    // the player meets a sprite: a ray hits it, a trigger starts its event, a pickup is taken
    private void meet(Sprite s) {
        // Timers (type 6) fire from their own update and are never met.
        if (s == player || !s.active || s.removed || s.type == 6) {
            return;
        }
        if (!touches(player, s)) {
            // Leaving resets inside, so the sprite reacts again the next time the player enters
            // it.
            s.inside = false;
            return;
        }
        // Reacts only on the frame the player enters, not while it stays inside.
        if (s.inside) {
            return;
        }
        s.inside = true;
        if (s.homing) {
            s.remove();
            player.strength -= s.strength;
            player.flagged = true;
            camera.shake();
            Achievements.onEvent(10, player);
            if (player.strength <= 0) {
                die();
            }
            // A ray does its damage and goes; it never starts a trigger.
            return;
        }
        if (s.mode == 5) {
            s.remove();
            Achievements.onEvent(s.type == 2 ? 2 : s.type == 7 ? 7 : 5, player);
        }
        // A pickup in mode 5 can also start its trigger in the same meeting; a sprite that is not
        // repeatable fires once per level load.
        if (s.triggerId != -1 && !s.passive && (s.repeatable || !s.fired)) {
            s.fired = true;
            Triggers.startEvent(s);
        }
    }

    private void die() {
        // isDead holds while deadTime > 0, and updatePlayer counts it down to retry.
        player.deadTime = DEATH_TIME;
        player.flagged = true;
        player.stopMoving();
        camera.shake();
        Achievements.onEvent(6, player);
    }

    // the player comes back on its start body with full strength
    private void retry() {
        player.deadTime = 0;
        player.strength = STRENGTH;
        player.stopMoving();
        player.flying = false;
        player.body = startBody;
        player.angle = startAngle;
        player.place();
        // facing survives the retry, so the player faces the way it did before.
        player.setAction(1 + player.facing);
    }

    public void paint(Graphics g) {
        int width = Keys.getWidth();
        int height = Keys.getHeight();
        int scale = camera.getScale();
        g.setColor(0x101030);
        g.fillRect(0, 0, width, height);
        int size = TileMap.tileWidth >> 6;
        // The camera scale is 8.8 fixed point, with 256 meaning 1:1. A 16-pixel tile at scale 128
        // is drawn 8 pixels wide, and the + 1 closes gaps from rounding.
        int tile = size * scale >> 8;
        g.setColor(0x806040);
        for (int y = 0; y < TileMap.height; y++) {
            for (int x = 0; x < TileMap.width; x++) {
                if (TileMap.tiles[x + y * TileMap.width] != null) {
                    g.fillRect(screenX(x * size, y * size), camera.toScreenY(x * size, y * size), tile + 1, tile + 1);
                }
            }
        }
        for (int i = 0; i < bodies.length; i++) {
            Entity b = bodies[i];
            if (b.active) {
                // World radius to screen pixels: shift 6 for pixels and 8 for the scale, so 1280
                // (20 px) at scale 256 gives 20.
                int r = b.radius * scale >> 14;
                g.setColor(b.color);
                g.fillArc(screenX(b.posX >> 6, b.posY >> 6) - r, camera.toScreenY(b.posX >> 6, b.posY >> 6) - r, r << 1, r << 1, 0, 360);
            }
        }
        // sprites with blank art show as discs of their size in a colour of their kind
        GraphicsState.setMode(3, null);
        for (int layer = 0; layer <= topLayer; layer++) {
            for (int i = 0; i < sprites.size(); i++) {
                Sprite s = (Sprite) sprites.elementAt(i);
                // A dead player is hidden until retry.
                if (s.layer == layer && s.active && s.graphic != null && !(s == player && s.isDead())) {
                    int disc = s.radius * scale >> 7;
                    GraphicsState.setScale(disc, disc);
                    // The first matching case gives the colour, so a homing pickup takes the ray
                    // colour.
                    GraphicsState.setColor(s == player ? 0xFFFFFF : s.homing ? 0xFF3030 : s.type == 2 ? 0xFF80FF
                            : s.mode == 5 ? 0xFFFF00 : s.triggerId != -1 ? 0x30FF30 : 0x8080FF);
                    s.graphic.draw(g, screenX(s.posX >> 6, s.posY >> 6), camera.toScreenY(s.posX >> 6, s.posY >> 6));
                }
            }
        }
        // Mode 0 again, so later drawing with GraphicsState uses its art.
        GraphicsState.setMode(0, null);
    }

    // screen x of a world point (pixels), taken round the wrap to the side nearest the view
    int screenX(int x, int y) {
        int sx = camera.toScreenX(x, y);
        // Width of the whole world in screen pixels at the current scale.
        int w = (TileMap.width * TileMap.tileWidth >> 6) * camera.getScale() >> 8;
        // w is 0 until the camera's first update
        if (TileMap.wrapX && w > 0) {
            int d = (sx - (Keys.getWidth() >> 1)) % w;
            // Folds the offset from the screen centre into -w/2..w/2. With w = 800 and a screen
            // 240 wide, sx = 700 gives d = 580, which becomes -220 and a drawn x of -100.
            sx = (Keys.getWidth() >> 1) + (d > w >> 1 ? d - w : d < -(w >> 1) ? d + w : d);
        }
        return sx;
    }
}
