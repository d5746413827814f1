/*
 * Enters levels through the menus and follows Triggers' events as the level runs them. start()
 * enters a level and ticks once so the opening trigger fires. run() ticks in 40 ms steps,
 * answering any dialogue box, and sequenceEnds() runs 6 s and expects play state 3. The tests
 * check the controller state, camera, Triggers.sceneTitle and BlockLoader's current sprite and
 * tile lists. The static controller is replaced on each enter.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Triggers' event paths as the level runs them: story sequence, counted pickups, countdown stage, retry. */
public class StoryTest {
    private static LevelController controller;

    @BeforeClass
    public static void boot() throws Exception {
        TestHost.boot();
    }

    // enters the level of the opening event n001 (tools/levels.py order) from the level select
    private static void enter(int opening) throws Exception {
        // Openings above 90000 map to index opening / 1000 - 90, others to 4 + opening / 1000:
        // 2001 gives 6, 19001 gives 23, and 93001 gives 3.
        controller = TestHost.enter(opening > 90000 ? opening / 1000 - 90 : 4 + opening / 1000);
    }

    private static void start(int opening) throws Exception {
        enter(opening);
        TestHost.screen.update(40); // the player meets the opening trigger
    }

    /** Runs the level for ms, answering every dialogue box with a key; returns how many boxes were shown. */
    private static int run(int ms) {
        int boxes = 0;
        // A box is counted on every tick that finds state 11, and '5' is pressed to answer it.
        for (int t = 0; t < ms; t += 40) {
            if (controller.state == 11) {
                boxes++;
                TestHost.screen.keyPressed('5', 0);
            }
            TestHost.screen.update(40);
        }
        return boxes;
    }

    private static void sequenceEnds() {
        run(6000);
        assertEquals(3, controller.state);
    }

    @Test
    public void openingSequenceMovesCameraAndShowsMessages() throws Exception {
        start(2001);
        // State 2 follows the opening trigger. Ticking until it changes leaves state 11, with the
        // camera centred to within 2 px on sprite 2080.
        assertEquals(2, controller.state);
        while (controller.state == 2) {
            TestHost.screen.update(40);
        }
        // camera on sprite 2080, first box waits for a key
        assertEquals(11, controller.state);
        Sprite spot = Triggers.stage.findSprite(2080);
        Camera camera = Triggers.stage.getCamera();
        assertEquals(Keys.getWidth() >> 1, camera.toScreenX(spot.posX >> 6, spot.posY >> 6), 2);
        // 500 ms without a key keeps the box open.
        TestHost.screen.update(500);
        assertEquals(11, controller.state);
        Image image = Image.createImage(Keys.getWidth(), Keys.getHeight());
        DownArrowLoader.paint(image.getGraphics());
        int[] rgb = new int[1];
        // The pixel 8 px in from the left and 8 px above the bottom of DownArrowLoader's drawing
        // must be 0x000040.
        image.getRGB(rgb, 0, 1, 8, Keys.getHeight() - 8, 1, 1);
        assertEquals(0x000040, rgb[0] & 0xffffff);

        // Two more boxes are answered before play resumes, with title text 88 and three sprites in
        // BlockLoader, the first tagged 2002.
        assertEquals(2, run(6000));
        assertEquals(3, controller.state);
        assertEquals(Keys.text(88), Triggers.sceneTitle);
        assertEquals(3, BlockLoader.sprites.length);
        assertEquals(2002, BlockLoader.sprites[0].tag);
    }

    /** '6' let go while a story step runs never reaches the world: the walk ends when play gives way to it. */
    @Test
    public void walkEndsWhenAStoryStepTakesOver() throws Exception {
        enter(2001);
        assertEquals(3, controller.state);
        // '6' is pressed before the opening trigger and released (second argument 1) during state
        // 2; after the sequence the player is not moving.
        TestHost.screen.keyPressed('6', 0);
        TestHost.screen.update(40); // the opening trigger
        assertEquals(2, controller.state);
        TestHost.screen.keyPressed('6', 1);
        sequenceEnds();
        assertFalse(Triggers.player.moving);
    }

    @Test
    public void countedPickupsOpenTheGoalAndItsEndFinishesTheLevel() throws Exception {
        start(2001);
        sequenceEnds();
        Sprite[] pickups = BlockLoader.sprites;
        assertEquals(Triggers.requiredCount, pickups.length);
        // Tile 1010 stays inactive until every pickup has started its event. After the last one,
        // the tile and goal sprite 2010 are active and the goal is BlockLoader's first sprite.
        for (int i = 0; i < pickups.length; i++) {
            assertFalse(Triggers.stage.findTile(1010).active);
            Triggers.startEvent(pickups[i]);
        }
        assertTrue(Triggers.stage.findTile(1010).active);
        Sprite goal = Triggers.stage.findSprite(2010);
        assertTrue(goal.active);
        assertSame(goal, BlockLoader.sprites[0]);
        // The next tick enters state 2 with one box; the goal's event then ends the level in state
        // 5 and leaves BlockLoader's sprite list empty.
        TestHost.screen.update(40);
        assertEquals(2, controller.state);
        assertEquals(1, run(6000));

        Triggers.startEvent(goal);
        run(6000);
        assertEquals(5, controller.state);
        assertEquals(0, BlockLoader.sprites.length);
    }

    @Test
    public void countdownStageSwitchesBodiesAndFiresNextAndFinish() throws Exception {
        start(19001);
        sequenceEnds();
        Entity on = Triggers.stage.findTile(19030);
        Entity off = Triggers.stage.findTile(19031);
        Entity extra = Triggers.stage.findTile(19070);
        // Tile 19030 carries touch event -992. Attaching the player and dispatching it switches
        // 19030 off and 19031 on, and activates sprite -993 while 19070 stays off. BlockLoader's
        // first tile becomes 1010 and the title is text 100.
        assertEquals(-992, on.touchEvent);
        assertFalse(off.active);
        on.attach(Triggers.player);
        Triggers.dispatchEvent(on.touchEvent);
        assertFalse(on.active);
        assertTrue(off.active);
        assertFalse(extra.active);
        assertTrue(Triggers.stage.findSprite(-993).active);
        assertSame(Triggers.stage.findTile(1010), BlockLoader.tiles[0]);
        assertEquals(1, run(6000));
        assertEquals(Keys.text(100), Triggers.sceneTitle);

        // After 90 s the stage switches back: 19030 and 19070 on, 19031 and sprite -993 off, title
        // text 99, and 19030 first in BlockLoader.
        run(90000);
        assertTrue(on.active);
        assertFalse(off.active);
        assertTrue(extra.active);
        assertFalse(Triggers.stage.findSprite(-993).active);
        assertEquals(Keys.text(99), Triggers.sceneTitle);
        assertSame(on, BlockLoader.tiles[0]);
    }

    @Test
    public void deathRaisesTheRetryEventOncePerDeath() throws Exception {
        start(93001);
        sequenceEnds();
        Sprite player = Triggers.player;
        for (int death = 0; death < 2; death++) {
            // Clearing the title and setting deadTime to 1000 brings title 104 within 200 ms. A
            // further 600 ms brings no new title, and after 1000 ms more the player is alive. The
            // second pass shows the event is raised again on the next death.
            Triggers.sceneTitle = null;
            player.deadTime = 1000;
            run(200);
            assertEquals(Keys.text(104), Triggers.sceneTitle);
            Triggers.sceneTitle = null;
            run(600);
            assertNull(Triggers.sceneTitle);
            run(1000);
            assertFalse(player.isDead());
        }
    }
}
