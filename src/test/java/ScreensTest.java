/*
 * Drives GameScene directly, without a Board. open() runs every load stage of a screen and then
 * changeScreen. Each test calls update, handleKey and paintScreen with the screen number as the
 * Board would. The tests read update's return value: -1 while the screen stays, -2 or -3 when it
 * leaves, or a screen number to go to. Before each test the gamedata record is removed, cutscene,
 * mini-game and level progress are reset, and a new scene is built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cutscenes (34, 37), the panel (33), the mini game (36) and hide/show, driven through GameScene as the Board drives it.
 */
public class ScreensTest {
    private GameScene scene;

    @BeforeClass
    public static void boot() throws Exception {
        TestHost.start();
    }

    @AfterClass
    public static void clean() {
        Keys.saveRecord("gamedata", null, 1);
    }

    @Before
    public void fresh() throws Exception {
        Keys.saveRecord("gamedata", null, 1);
        CutsceneScreen.reset();
        MiniGameScreen.reset();
        LevelProgress.reset();
        scene = newScene();
    }

    private static GameScene newScene() throws Exception {
        // One Font2 from a system font serves as all three fonts, and the first constructor
        // argument is null.
        Font2 font = new Font2(Font.getFont(32, 0, 8), 0xffffff, -1);
        return new GameScene(null, font, font, font);
    }

    private void open(int screen) {
        // All load steps for the screen must run before changeScreen; the scene gives the step
        // count for each screen.
        for (int step = 0; step < scene.getLoadStepCount(screen); ++step) {
            scene.loadStage(screen, step);
        }
        scene.changeScreen(-1, screen, null);
    }

    @Test
    public void storyPagesThroughItsTextsAndReturns() {
        // Feature 49 is on while the story is unseen and off once it has been played through.
        assertTrue(scene.hasFeature(49));
        open(34);
        assertEquals(-1, scene.update(34, 40));
        scene.paintScreen(34, Image.createImage(176, 208).getGraphics());
        // Eleven pages, each advanced by key 53 after a tick; two 300 ms ticks then run before the
        // screen returns -2.
        for (int page = 0; page < 11; ++page) {
            assertEquals(-1, scene.update(34, 40));
            scene.handleKey(34, 53, 0);
        }
        assertEquals(-1, scene.update(34, 300)); // the achievements slide in
        assertEquals(-1, scene.update(34, 300));
        assertEquals(-2, scene.update(34, 40));
        assertFalse(scene.hasFeature(49));
    }

    @Test
    public void closingScreenLeavesAfterItsTransitionAndBackSkips() {
        open(37);
        assertEquals(-1, scene.update(37, 600)); // the achievements slide out first
        // Back (3, 3) skips; the next tick returns -2 and the story still counts as unseen.
        scene.handleKey(37, 3, 3);
        assertEquals(-2, scene.update(37, 40));
        assertTrue(CutsceneScreen.isAvailable()); // only the story counts as played
    }

    @Test
    public void panelTakesKeysWhileShownAndGoesBack() {
        // A key sent for screen 19 before the panel is opened must leave the panel untouched.
        scene.handleKey(19, 3, 3); // a menu's key: not the panel's
        open(33);
        assertEquals(-1, scene.update(33, 40));
        scene.handleKey(33, 56, 0);
        scene.paintScreen(33, Image.createImage(176, 208).getGraphics());
        assertEquals(-1, scene.update(33, 40));
        scene.handleKey(33, 3, 3);
        // Back yields -3 once; the following tick returns -1 again.
        assertEquals(-3, scene.update(33, 40));
        assertEquals(-1, scene.update(33, 40));
    }

    @Test
    public void panelCountsAchievementsAsTheAchievementsScreenDoes() throws Exception {
        Achievements.clearAll();
        for (int jump = 0; jump < 5; ++jump) {
            Achievements.onEvent(3, null); // Hopper
        }
        open(33);
        java.lang.reflect.Field lines = PanelScreen.class.getDeclaredField("lines");
        lines.setAccessible(true);
        assertEquals(Keys.format(Keys.getText(402), new String[]{"1", "25"}), ((String[]) lines.get(null))[1]);
    }

    @Test
    public void miniGameIsLockedUntilTheLastLevelIsFinished() {
        assertFalse(scene.hasFeature(51));
        // Finishing the last index turns on feature 51; prepare() then makes MiniGameScreen report
        // itself unlocked.
        LevelProgress.selectedIndex = LevelData.count() - 1;
        LevelProgress.finish(LevelProgress.selectedIndex);
        assertTrue(scene.hasFeature(51));
        LevelProgress.prepare();
        assertTrue(MiniGameScreen.isUnlocked());
    }

    @Test
    public void miniGamePlaysPausesEndsAndSavesTheBest() {
        open(36);
        // Key 53 starts a round and 49 + target is the right key. A 1500 ms tick ends the round by
        // time, giving best 1, which is written to gamedata.
        scene.handleKey(36, 53, 0);
        scene.handleKey(36, 49 + MiniGameScreen.target, 0);
        assertEquals(-1, scene.update(36, 1500)); // time out: a new best, saved
        assertEquals(1, MiniGameScreen.best);
        assertTrue(Keys.loadRecord("gamedata") != null);

        scene.handleKey(36, 53, 0);
        // While paused, 5000 ms passes without ending the round; 53 resumes. Two right keys, then
        // a wrong one, end the round with best 2.
        scene.handleKey(36, 9, 3); // pause: the time stands still
        scene.update(36, 5000);
        scene.handleKey(36, 53, 0);
        scene.update(36, 40);
        scene.handleKey(36, 49 + MiniGameScreen.target, 0);
        scene.handleKey(36, 49 + MiniGameScreen.target, 0);
        scene.handleKey(36, 49 + (MiniGameScreen.target + 1) % 9, 0); // a wrong key ends the round
        scene.update(36, 40);
        assertEquals(2, MiniGameScreen.best);

        scene.paintScreen(36, Image.createImage(176, 208).getGraphics());
        // Back leaves the mini game, so the next tick returns -2.
        scene.handleKey(36, 3, 3);
        assertEquals(-2, scene.update(36, 40));
    }

    @Test
    public void savedStateSurvivesARestart() throws Exception {
        open(34);
        scene.handleKey(34, 3, 3);
        scene.update(34, 40);
        MiniGameScreen.best = 7;
        // onTransition writes gamedata. After the in-memory state is reset, building a new scene
        // reads it back, so best 7 and the story's seen flag return.
        scene.onTransition(36, 0); // leaving a screen saves the game
        CutsceneScreen.reset();
        MiniGameScreen.reset();
        newScene();
        assertEquals(7, MiniGameScreen.best);
        assertFalse(CutsceneScreen.isAvailable());
    }

    @Test
    public void hideSkipsATickAndShowSendsALevelTo37() {
        // skipTick makes the next update do nothing: the first 6000 ms on screen 18 gives -1 and
        // the second gives -2. After requestRefresh, an update on 25 returns 37.
        scene.skipTick();
        assertEquals(-1, scene.update(18, 6000)); // skipped: the info screen's 5 s did not run
        assertEquals(-2, scene.update(18, 6000));
        scene.requestRefresh();
        assertEquals(37, scene.update(25, 40));
    }
}
