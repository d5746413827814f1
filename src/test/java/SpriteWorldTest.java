/*
 * Each test loads level index 1's bytes into a new SpriteWorld with sprite 91002 switched off,
 * then drives world.update or the camera directly. Positions hold 6 fraction bits: fly() shifts
 * pixels left by 6, and the checks shift right by 6 to compare in pixels.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteWorldTest {
    private SpriteWorld world;
    private Sprite player;

    @BeforeClass
    public static void boot() throws Exception {
        TestHost.start();
    }

    @Before
    public void load() throws Exception {
        world = new SpriteWorld();
        world.load(Keys.loadBytes(LevelData.levelIdAt(1)));
        player = world.getPlayer();
        world.findSprite(91002).setActive(false);
    }

    // puts the player in the air at (x, y) pixels
    private void fly(int x, int y, int velX, int velY) {
        player.push(0, 0);
        player.setPosition(x << 6, y << 6);
        player.velX = velX;
        player.velY = velY;
    }

    @Test
    public void timerFiresItsEventEveryInterval() {
        // The timer's triggerId points at the marker's tag. 60 ms is under the 100 ms interval and
        // leaves the marker; the second 60 ms reaches 120, fires the event, removes the marker and
        // sets elapsed back to 0.
        Sprite marker = world.spawn(0, null);
        marker.tag = -994;
        Sprite timer = world.spawn(6, null);
        timer.triggerId = -994;
        timer.interval = 100;
        world.update(60);
        assertSame(marker, world.findSprite(-994));
        world.update(60);
        assertNull(world.findSprite(-994));
        assertEquals(0, timer.elapsed);
    }

    @Test
    public void landingOnABodyDispatchesItsTouchEvent() {
        Entity body = world.bodies[3];
        body.touchEvent = 1; // Triggers: reset, the run ends
        // The player starts above body 3: its centre y minus both radii, converted to pixels, then
        // 4 px higher, with no velocity. It has up to 10 ticks to land.
        fly(body.posX >> 6, (body.posY - body.radius - player.radius >> 6) - 4, 0, 0);
        for (int i = 0; i < 10 && player.flying; i++) {
            world.update(40);
        }
        assertSame(body, player.body);
        assertTrue(world.finished);
        // Standing on top of the body puts the angle within 5 of 270, and touch event 1 sets
        // finished.
        assertEquals(270, player.angle, 5);
    }

    @Test
    public void worldWrapsLeftRight() {
        // At x = 1 px moving left at -200, a single tick carries the player into the right half of
        // the map.
        fly(1, 20, -200, 0);
        world.update(40);
        assertTrue(player.posX > (TileMap.width * TileMap.tileWidth >> 1));
    }

    @Test
    public void fallOntoTheFloorKillsAndRetryStartsAgain() {
        // Starting at y = 225 px with velocity 300 downward kills the player in one tick. It is
        // still dead after 1000 ms more and alive after a further 600 ms, back on bodies[0] with
        // strength 3000.
        fly(80, 225, 0, 300);
        world.update(40);
        assertTrue(player.isDead());
        world.update(1000);
        assertTrue(player.isDead());
        world.update(600);
        assertFalse(player.isDead());
        assertSame(world.bodies[0], player.body);
        assertEquals(3000, player.strength);
    }

    @Test
    public void homingRaysTakeStrength() {
        for (int i = 0; i < 3; i++) {
            // Three homing rays of strength 1000 are placed on the player one at a time; each is
            // removed on contact, and after the third the player is dead.
            Sprite ray = world.spawn(1, new int[] {196609});
            ray.homing = true;
            ray.strength = 1000;
            ray.setPosition(player.posX, player.posY);
            world.update(20);
            assertTrue(ray.removed);
        }
        assertTrue(player.isDead());
    }

    @Test
    public void passivePickupIsTakenWithoutItsEvent() {
        Sprite pickup = world.spawn(0, null);
        pickup.passive = true;
        // A passive pickup in mode 5, sized and placed like the player, is removed, but its
        // triggerId event does not run, so finished stays false.
        pickup.mode = 5;
        pickup.triggerId = 1; // Triggers: reset, the run ends
        pickup.setSize(player.width, player.height);
        pickup.setPosition(player.posX, player.posY);
        world.update(20);
        assertTrue(pickup.removed);
        assertFalse(world.finished);
    }

    @Test
    public void cameraSnapsOnceAtItsZoomThenFollowsAgain() {
        Camera camera = world.getCamera();
        player.type = 9; // the camera zooms out to 160
        // The first update applies type 9's zoom; snap then centres the player horizontally to
        // within 1 px. On the next update the zoom value shrinks again.
        camera.update(40);
        camera.enableSnap();
        camera.update(40);
        assertEquals(Keys.getWidth() >> 1, camera.toScreenX(player.posX >> 6, player.posY >> 6), 1);
        int zoom = camera.getZoom();
        camera.update(40);
        assertTrue(camera.getZoom() < zoom);
    }
}
