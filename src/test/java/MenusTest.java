import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus as a player walks them: DCSuper drives the Board read from the menu script (/65536), GameScene answers
 * for each screen and ItemList runs each menu. Keys are digits (2/8 move, 5 selects) and soft-key commands.
 */
public class MenusTest {
    private static DCSuper screen;
    private static Board board;

    @BeforeClass
    public static void boot() throws Exception {
        TestHost.start();
        setStatic(DCSuper.class, "index", Integer.valueOf(0)); // the intro's row, static in DCSuper
        System.setProperty("Property-16", "on");
        Keys.saveRecord("settings", null, 1);
        screen = new DCSuper();
        screen.update(0);
        screen.update(2100);
        screen.update(40);
        screen.keyPressed(2, 3); // yes to sound
        for (int i = 0; i < 3000 && (board == null || board.current != 0 || board.busy); ++i) {
            screen.update(40);
            board = (Board) field(screen, "currentBoard");
            Thread.sleep(1);
        }
    }

    @AfterClass
    public static void clean() throws Exception {
        GameCanvas.midlet.exitPending = false;
        System.getProperties().remove("Property-16");
        Keys.saveRecord("gamedata", null, 1);
        // static state the boot and the cheat leave behind, for the tests that follow in this JVM
        setStatic(DCSuper.class, "index", Integer.valueOf(0));
        setStatic(Achievements.class, "enabled", Boolean.FALSE);
        setStatic(PanelScreen.class, "cheat", Boolean.FALSE);
        LevelProgress.reset();
    }

    private static void setStatic(Class owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void home() throws Exception {
        GameCanvas.midlet.exitPending = false;
        java.util.Arrays.fill(board.levels, (byte) 0);
        go(0);
        board.historyCount = 0;
        assertEquals(0, board.current);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void settle() throws InterruptedException {
        screen.update(40);
        for (int i = 0; i < 3000 && (board.next != -1 || board.busy); ++i) {
            screen.update(40);
            Thread.sleep(1);
        }
    }

    private static void waitFor(int target) throws InterruptedException {
        for (int i = 0; i < 3000 && board.current != target; ++i) {
            screen.update(40);
            Thread.sleep(1);
        }
        assertEquals(target, board.current);
    }

    private static void go(int target) throws InterruptedException {
        board.setTarget(target);
        settle();
    }

    private static void press(int digit) throws InterruptedException {
        screen.keyPressed(digit, 0);
        settle();
    }

    private static void soft(int command) throws InterruptedException {
        screen.keyPressed(command, 3);
        settle();
    }

    @Test
    public void mainMenuMovesSelectsAndBackReturnsWithFocusKept() throws Exception {
        ItemList main = board.activeForm;
        assertEquals(2, main.focusIndex); // Play: the hidden items are skipped
        press('8');
        press('8');
        press('8');
        assertEquals(8, main.focusIndex); // past the red item 7 to Options
        assertNotNull(main.itemFonts[7]);
        press('5');
        assertEquals(4, board.current);
        soft(3);
        assertEquals(0, board.current);
        assertEquals(8, board.activeForm.focusIndex);
        screen.paint(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void optionsSetVolumeAndBannerWhichAreRestoredOnTheNextStart() throws Exception {
        Keys.setVolumeLevel(3);
        MessageBanner.setEnabled(true);
        go(4);
        ItemList options = board.activeForm;
        assertEquals(1, options.focusIndex);
        assertEquals(3, options.selectedIndex[1]);
        press('6');
        assertEquals(4, Keys.getVolumeLevel());
        press('8');
        press('6');
        assertFalse(MessageBanner.isEnabled());
        assertEquals(4, board.current); // the choices act in place
        byte[] settings = Keys.loadRecord("settings");
        assertEquals(4, settings[1]);
        assertEquals(0, settings[5]);

        // close and start again: the title keeps the banner byte, the new board reads it
        MessageBanner.setEnabled(true);
        Keys.setVolumeLevel(0);
        DCSuper again = new DCSuper();
        again.update(0);
        again.update(2100);
        again.update(40);
        again.keyPressed(2, 3);
        new Board(65536, board.scene);
        assertEquals(4, Keys.getVolumeLevel());
        assertFalse(MessageBanner.isEnabled());
        MessageBanner.setEnabled(true);
    }

    @Test
    public void resetAsksThenClearsTheSavedGame() throws Exception {
        Keys.saveRecord("gamedata", new byte[] {1, 2, 3}, 0);
        LevelProgress.unlocked[3] = true;
        go(4);
        go(6); // Reset game
        soft(7); // No
        assertEquals(4, board.current);
        assertNotNull(Keys.loadRecord("gamedata"));
        go(6);
        soft(2); // Yes
        assertEquals(4, board.current);
        assertNull(Keys.loadRecord("gamedata"));
        assertFalse(LevelProgress.unlocked[3]);
    }

    @Test
    public void infoLeavesAfterFiveSecondsOrOnSelectEachTime() throws Exception {
        for (int visit = 0; visit < 2; ++visit) {
            go(18);
            screen.paint(Image.createImage(176, 208).getGraphics());
            screen.update(4900);
            assertEquals(18, board.current);
            screen.update(200);
            settle();
            assertEquals(0, board.current);
        }
        go(18);
        press('5');
        assertEquals(0, board.current);
    }

    @Test
    public void exitScreenStaysAndItsKeysEndTheProgram() throws Exception {
        soft(6); // the main menu's Exit
        assertEquals(40, board.current);
        settle();
        assertEquals(40, board.current);
        assertEquals(1, Keys.leftCommand);
        assertEquals(6, Keys.rightCommand);
        soft(6);
        assertTrue(GameCanvas.midlet.exitPending);
    }

    @Test
    public void levelSelectLocksLevelsAndStartsAnOpenOne() throws Exception {
        LevelProgress.reset();
        go(16);
        ItemList levels = board.activeForm;
        assertEquals(30, levels.itemCount);
        assertEquals(1, levels.itemStates[1]);
        assertEquals(Keys.getText(47), ((String[][]) field(levels, "wrappedTexts"))[1][0]);
        press('8');
        press('5');
        assertEquals(16, board.current);
        press('2');
        press('5');
        assertEquals(25, board.current);
        assertEquals(LevelData.levelIdAt(0), LevelController.levelId);
    }

    @Test
    public void cheatCodeShowsItsOverlayThenKeyOneUnlocksEveryLevel() throws Exception {
        LevelProgress.reset();
        String code = "7863224328";
        for (int i = 0; i < code.length(); ++i) {
            screen.keyPressed(code.charAt(i), 0);
        }
        assertNotNull(field(board.scene, "overlay"));
        screen.update(2100);
        assertNull(field(board.scene, "overlay"));
        go(16);
        LevelProgress.unlocked[7] = false;
        press('1');
        assertTrue(LevelProgress.unlocked[7]);
    }

    @Test
    public void backWalksTheMenusAndTheStoryNodeBranches() throws Exception {
        CutsceneScreen.reset();
        go(2);
        press('5'); // Start: the story first
        assertEquals(34, board.current);
        soft(3); // skip it: on to the level select
        waitFor(16);
        soft(3);
        assertEquals(2, board.current);
        press('5'); // the story was seen
        assertEquals(16, board.current);
        soft(3);
        soft(3);
        assertEquals(0, board.current);
        soft(3); // nothing further back
        assertEquals(0, board.current);
    }

    @Test
    public void platformScreensOpenAndLeaveWithoutAPanel() throws Exception {
        for (int target = 22; target <= 28; target += target == 24 ? 3 : 1) {
            board.setTarget(target);
            waitFor(target);
            settle();
            assertEquals(0, board.current);
        }
    }
}
