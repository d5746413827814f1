/*
 * Plays whole levels through the menus TestHost.boot built. Each test reaches a level through the
 * Play menu or TestHost.enter. play() then ticks the shared screen in 40 ms steps and presses '6'
 * and '5' until the level controller reaches state 5. It leaves through screen 37 to the level
 * select (16). The tests then read what the finish left in Player and LevelProgress, or check that
 * pausing and resuming keeps the same player where it stood.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Levels entered from the menus as a player enters them, played to their result and left (TestHost.boot). */
public class LevelPlayTest {

    @BeforeClass
    public static void boot() throws Exception {
        TestHost.boot();
    }

    /** Holds '6' and jumps on each body's right shoulder until the result shows; confirms it, then the closing screen. */
    private static void play() throws Exception {
        LevelController controller = TestHost.level();
        Sprite player = controller.world.getPlayer();
        // The loop stops after 120000 simulated ms, which is 3000 ticks of 40 ms, so a level that
        // never ends fails on the assertEquals below instead of hanging.
        for (int t = 0; t < 120000 && controller.state != 5; t += 40) {
            // '6' is sent only in state 3 while the player is not already moving, so it is not
            // pressed again on every tick.
            if (controller.state == 3 && !player.moving) {
                TestHost.screen.keyPressed('6', 0);
            }
            // '5' answers state 11, and also fires whenever the player stands on a body with an
            // angle in the range 320 to 339.
            if (controller.state == 11 || player.body != null && player.angle >= 320 && player.angle < 340) {
                TestHost.screen.keyPressed('5', 0);
            }
            TestHost.screen.update(40);
        }
        assertEquals(5, controller.state);
        // This press confirms the result; the board must then reach screen 37 before its pages are
        // stepped through.
        TestHost.screen.keyPressed('5', 0);
        TestHost.waitFor(37);
        // At most 100 presses, stopping as soon as the board leaves screen 37.
        for (int i = 0; i < 100 && TestHost.board.current == 37; ++i) {
            TestHost.press('5'); // the closing story, page by page
        }
        TestHost.waitFor(16);
    }

    @Test
    public void tutorialIsPlayedToItsEndAndLeadsToTheLevelSelect() throws Exception {
        TestHost.go(2);
        TestHost.select(1); // Tutorial
        TestHost.waitFor(38);
        play();
        assertEquals(-1, Player.getLevel());
    }

    @Test
    public void levelOneUnlocksLevelTwoInTheLevelSelect() throws Exception {
        LevelProgress.reset();
        TestHost.enter(0);
        assertFalse(LevelProgress.unlocked[1]);
        play();
        assertTrue(LevelProgress.unlocked[1]);
        // Item state 0 here means the second row is open; after LevelProgress.reset the same row
        // shows 1 in MenusTest.
        assertEquals(0, TestHost.board.activeForm.itemStates[1]);
    }

    @Test
    public void pauseResumesTheSameLevelOrLeavesToTheMainMenu() throws Exception {
        LevelController controller = TestHost.enter(0);
        Sprite player = controller.world.getPlayer();
        TestHost.screen.update(40);
        // Presses '5' each tick until the controller reaches state 3, giving up after 10000 ms.
        for (int t = 0; t < 10000 && controller.state != 3; t += 40) { // the opening story
            TestHost.screen.keyPressed('5', 0);
            TestHost.screen.update(40);
        }
        TestHost.soft(9); // Pause
        TestHost.waitFor(9);
        // The position is read on the pause screen (9), so the checks after Resume compare against
        // where play stopped.
        int x = player.posX;
        int y = player.posY;
        TestHost.select(0); // Resume
        TestHost.waitFor(25);
        assertSame(player, controller.world.getPlayer());
        assertEquals(x, player.posX);
        assertEquals(y, player.posY);
        assertEquals(3, controller.state);
        TestHost.soft(9);
        TestHost.waitFor(9);
        TestHost.select(5); // Main menu
        TestHost.waitFor(0);
    }
}
