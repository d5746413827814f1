/*
 * Walks the menus on the board that TestHost.boot built, pressing digits and soft keys. It checks
 * board.current, focus, item states and the settings and gamedata records. home() returns to
 * screen 0 before every test with the board's level bytes zeroed and its history emptied. clean()
 * undoes the exit flag, the Property-16 system property, the gamedata record and the statics the
 * boot and the cheat change, for test classes that run later in the same JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus as a player walks them (TestHost.boot). */
public class MenusTest {
    /**
     * Both fields are copied from TestHost once in boot() and shared by every test.
     */
    private static DCSuper screen;
    private static Board board;

    @BeforeClass
    public static void boot() throws Exception {
        TestHost.boot();
        screen = TestHost.screen;
        board = TestHost.board;
        // Set for the whole class and removed again in clean().
        System.setProperty("Property-16", "on");
    }

    @AfterClass
    public static void clean() throws Exception {
        GameCanvas.midlet.exitPending = false;
        System.getProperties().remove("Property-16");
        Keys.saveRecord("gamedata", null, 1);
        // static state the boot and the cheat leave behind, for the tests that follow in this JVM
        TestHost.setStatic(DCSuper.class, "index", Integer.valueOf(0));
        TestHost.setStatic(Achievements.class, "enabled", Boolean.FALSE);
        TestHost.setStatic(PanelScreen.class, "cheat", Boolean.FALSE);
        LevelProgress.reset();
    }

    @Before
    public void home() throws Exception {
        GameCanvas.midlet.exitPending = false;
        // Each test starts with every entry of the board's level array at 0.
        java.util.Arrays.fill(board.levels, (byte) 0);
        TestHost.go(0);
        // Emptying the history after reaching screen 0 means Back on the main menu has nowhere to
        // go, which the last test relies on.
        board.historyCount = 0;
        assertEquals(0, board.current);
    }

    @Test
    public void mainMenuMovesSelectsAndBackReturnsWithFocusKept() throws Exception {
        ItemList main = board.activeForm;
        assertEquals(2, main.focusIndex); // Play: the hidden items are skipped
        TestHost.press('8');
        TestHost.press('8');
        TestHost.press('8');
        assertEquals(8, main.focusIndex); // past the red item 7 to Options
        assertNotNull(main.itemFonts[7]);
        // Select on Options opens screen 4; Back returns to 0 with focus restored to 8, not reset
        // to 2.
        TestHost.press('5');
        assertEquals(4, board.current);
        TestHost.soft(3);
        assertEquals(0, board.current);
        assertEquals(8, board.activeForm.focusIndex);
        // The main menu is painted once on a 176x208 image, so drawing with the red item's font
        // runs without throwing.
        screen.paint(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void optionsSetVolumeAndBannerWhichAreRestoredOnTheNextStart() throws Exception {
        // Volume 3 and banner on give a known start: Options opens with focus on item 1, whose
        // choice shows 3.
        Keys.setVolumeLevel(3);
        MessageBanner.setEnabled(true);
        TestHost.go(4);
        ItemList options = board.activeForm;
        assertEquals(1, options.focusIndex);
        assertEquals(3, options.selectedIndex[1]);
        // '6' raises the volume from 3 to 4; '8' then '6' switches the banner off.
        TestHost.press('6');
        assertEquals(4, Keys.getVolumeLevel());
        TestHost.press('8');
        TestHost.press('6');
        assertFalse(MessageBanner.isEnabled());
        assertEquals(4, board.current); // the choices act in place
        // The settings record holds the volume in byte 1 (4) and the banner flag in byte 5 (0).
        byte[] settings = Keys.loadRecord("settings");
        assertEquals(4, settings[1]);
        assertEquals(0, settings[5]);

        // close and start again: the title keeps the banner byte, the new board reads it
        MessageBanner.setEnabled(true);
        Keys.setVolumeLevel(0);
        // A new DCSuper goes through splash and title as TestHost.boot does, and keyPressed(2, 3)
        // answers yes to sound. A new Board built with 65536 then reads the saved settings. Volume
        // 4 and banner off therefore return, although both were changed in memory just before.
        DCSuper again = new DCSuper();
        again.update(0);
        again.update(2100);
        again.update(40);
        again.keyPressed(2, 3);
        new Board(65536, board.scene);
        assertEquals(4, Keys.getVolumeLevel());
        assertFalse(MessageBanner.isEnabled());
        // The banner is switched back on so later tests see it enabled.
        MessageBanner.setEnabled(true);
    }

    @Test
    public void resetAsksThenClearsTheSavedGame() throws Exception {
        // A three-byte gamedata record and level 3 unlocked make the reset's effect visible.
        Keys.saveRecord("gamedata", new byte[] {1, 2, 3}, 0);
        LevelProgress.unlocked[3] = true;
        TestHost.go(4);
        TestHost.go(6); // Reset game
        // No (7) returns to Options (4) and keeps the record; Yes (2) also returns to 4 but
        // removes gamedata and locks level 3 again.
        TestHost.soft(7); // No
        assertEquals(4, board.current);
        assertNotNull(Keys.loadRecord("gamedata"));
        TestHost.go(6);
        TestHost.soft(2); // Yes
        assertEquals(4, board.current);
        assertNull(Keys.loadRecord("gamedata"));
        assertFalse(LevelProgress.unlocked[3]);
    }

    @Test
    public void resetBuildsThePlayMenuAnewWithoutTheMiniGame() throws Exception {
        TestHost.go(6);
        TestHost.soft(2); // a first reset: the Play menu below is built after it
        LevelProgress.selectedIndex = LevelData.count() - 1;
        LevelProgress.finish(LevelProgress.selectedIndex); // the last level is finished: the mini game opens
        TestHost.go(2);
        // Item 2's type is 0 while the last level counts as finished, and -1 once another reset
        // has run and the Play menu is entered again.
        assertEquals(0, ((int[]) TestHost.field(board.activeForm, "itemTypes"))[2]);
        TestHost.go(6);
        TestHost.soft(2);
        TestHost.go(2);
        assertEquals(-1, ((int[]) TestHost.field(board.activeForm, "itemTypes"))[2]);
    }

    @Test
    public void infoLeavesAfterFiveSecondsOrOnSelectEachTime() throws Exception {
        // Two visits show the info screen's timer starts again each time: after 4900 ms it is
        // still on 18, and 200 ms more passes 5 s and it leaves for 0.
        for (int visit = 0; visit < 2; ++visit) {
            TestHost.go(18);
            screen.paint(Image.createImage(176, 208).getGraphics());
            screen.update(4900);
            assertEquals(18, board.current);
            screen.update(200);
            TestHost.settle();
            assertEquals(0, board.current);
        }
        TestHost.go(18);
        // '5' leaves the info screen at once, without waiting for the timer.
        TestHost.press('5');
        assertEquals(0, board.current);
    }

    @Test
    public void exitScreenStaysAndItsKeysEndTheProgram() throws Exception {
        TestHost.soft(6); // the main menu's Exit
        assertEquals(40, board.current);
        // settle() shows screen 40 does not move on by itself; its soft commands are 1 and 6, and
        // 6 sets exitPending.
        TestHost.settle();
        assertEquals(40, board.current);
        assertEquals(1, Keys.leftCommand);
        assertEquals(6, Keys.rightCommand);
        TestHost.soft(6);
        assertTrue(GameCanvas.midlet.exitPending);
    }

    @Test
    public void levelSelectLocksLevelsAndStartsAnOpenOne() throws Exception {
        // After a reset the level select has 30 items and row 1 is locked (state 1) with text 47
        // as its first wrapped line. '8' then '5' on that row stays on 16; '2' back to row 0 and
        // '5' starts it on screen 25 with the id of index 0.
        LevelProgress.reset();
        TestHost.go(16);
        ItemList levels = board.activeForm;
        assertEquals(30, levels.itemCount);
        assertEquals(1, levels.itemStates[1]);
        assertEquals(Keys.getText(47), ((String[][]) TestHost.field(levels, "wrappedTexts"))[1][0]);
        TestHost.press('8');
        TestHost.press('5');
        assertEquals(16, board.current);
        TestHost.press('2');
        TestHost.press('5');
        assertEquals(25, board.current);
        assertEquals(LevelData.levelIdAt(0), LevelController.levelId);
    }

    @Test
    public void cheatCodeShowsItsOverlayThenKeyOneUnlocksEveryLevel() throws Exception {
        LevelProgress.reset();
        // The code is typed one keyPressed per character. The overlay it opens on the scene is
        // gone after 2100 ms.
        String code = "7863224328";
        for (int i = 0; i < code.length(); ++i) {
            screen.keyPressed(code.charAt(i), 0);
        }
        assertNotNull(TestHost.field(board.scene, "overlay"));
        screen.update(2100);
        assertNull(TestHost.field(board.scene, "overlay"));
        TestHost.go(16);
        // Level 7 is locked again first, so that key '1' on the level select has something to
        // unlock.
        LevelProgress.unlocked[7] = false;
        TestHost.press('1');
        assertTrue(LevelProgress.unlocked[7]);
    }

    @Test
    public void backWalksTheMenusAndTheStoryNodeBranches() throws Exception {
        // With CutsceneScreen reset, Start opens the story (34) before the level select. Once the
        // story has been seen, Start goes straight to 16. Back then walks 16, 2, 0 and stays on 0.
        CutsceneScreen.reset();
        TestHost.go(2);
        TestHost.press('5'); // Start: the story first
        assertEquals(34, board.current);
        TestHost.soft(3); // skip it: on to the level select
        TestHost.waitFor(16);
        TestHost.soft(3);
        assertEquals(2, board.current);
        TestHost.press('5'); // the story was seen
        assertEquals(16, board.current);
        TestHost.soft(3);
        TestHost.soft(3);
        assertEquals(0, board.current);
        TestHost.soft(3); // nothing further back
        assertEquals(0, board.current);
    }
}
