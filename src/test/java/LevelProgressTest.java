/*
 * Checks LevelProgress and Achievements without the menus. clear() resets progress, achievements
 * and pending flags before every test. finish() fakes a level end by setting
 * LevelController.levelId and Triggers.player, then saving through Progress. The result-screen
 * test calls ResultScreen.handleKey directly.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelProgressTest {

    @BeforeClass
    public static void boot() throws Exception {
        TestHost.start();
    }

    @Before
    public void clear() {
        LevelProgress.reset();
        Achievements.clearAll();
        Achievements.clearPendingFlags();
    }

    // the level's end as Triggers' event -99 marks it
    private static Sprite finish(int level) {
        // levelIdAt turns the level index into the id the controller holds; the player gets
        // strength 3000 before the save.
        LevelController.levelId = LevelData.levelIdAt(level);
        Sprite player = new Sprite();
        player.strength = 3000;
        Triggers.player = player;
        Progress.start();
        Progress.save(-1, 0, new int[]{0});
        return player;
    }

    /** The last level finished unhurt: Achievements' level-end event asks Player and Catalog. */
    @Test
    public void lastLevelEndsThroughAchievements() {
        Sprite player = finish(29);
        Clock.timer = 1000;
        // Event 103 also sets Clock.timer from 1000 back to 0, and finishing index 29 makes
        // hasFinished true.
        Achievements.onEvent(103, player);
        assertEquals(3, Achievements.countUnlocked()); // 0 (always), 6 (chapter with health left), 15 (unhurt)
        assertEquals(0, Clock.timer);
        assertTrue(LevelProgress.hasFinished());
    }

    @Test
    public void tutorialUnlocksNothing() {
        // A literal id is set here rather than one from levelIdAt.
        LevelController.levelId = 1441833;
        Progress.start();
        Progress.save(-1, 0, new int[]{0});
        assertEquals(-1, Player.getLevel());
        // Index 0 is not checked; every later level must stay locked after the tutorial.
        for (int i = 1; i < LevelData.count(); i++) {
            assertFalse(LevelProgress.unlocked[i]);
        }
    }

    @Test
    public void resultScreenLeavesOnConfirmOnly() {
        ResultScreen.open();
        // Neither of the first two keys closes the screen; (-5, 0, 53) does, and after reopening,
        // (4, 3, 4) does as well.
        ResultScreen.handleKey(-1, 0, 50);
        ResultScreen.handleKey(3, 3, 3);
        assertFalse(ResultScreen.closed);
        ResultScreen.handleKey(-5, 0, 53);
        assertTrue(ResultScreen.closed);
        ResultScreen.open();
        ResultScreen.handleKey(4, 3, 4);
        assertTrue(ResultScreen.closed);
    }
}
