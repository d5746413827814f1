import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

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
        Achievements.onEvent(103, player);
        assertEquals(3, Achievements.countUnlocked()); // 0 (always), 6 (chapter with health left), 15 (unhurt)
        assertEquals(0, Clock.timer);
        assertTrue(LevelProgress.hasFinished());
    }

    @Test
    public void finishingUnlocksTheNextLevelOnly() {
        assertTrue(LevelProgress.unlocked[0]);
        assertFalse(LevelProgress.unlocked[1]);
        LevelProgress.selectedIndex = 3;
        finish(3);
        assertTrue(LevelProgress.unlocked[4]);
        assertFalse(LevelProgress.unlocked[5]);
        assertTrue(Player.isCompleted(3));
        Progress.start();
        assertFalse(LevelProgress.hasFinished());
    }

    @Test
    public void tutorialUnlocksNothing() {
        LevelController.levelId = 1441833;
        Progress.start();
        Progress.save(-1, 0, new int[]{0});
        assertEquals(-1, Player.getLevel());
        for (int i = 1; i < LevelData.count(); i++) {
            assertFalse(LevelProgress.unlocked[i]);
        }
    }

    /** "gamedata" as GameScene.saveGame writes it and its constructor reads it. */
    @Test
    public void progressSurvivesSaveAndLoad() throws Exception {
        finish(0);
        finish(1);
        LevelProgress.selectedIndex = 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        CutsceneScreen.write(out);
        LevelProgress.write(out);
        Achievements.save(out);
        MiniGameScreen.write(out);
        out.write(0);
        LevelProgress.reset();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        CutsceneScreen.read(in);
        LevelProgress.read(in);
        Achievements.load(in);
        MiniGameScreen.read(in);
        assertEquals(0, in.read());
        assertEquals(-1, in.read());
        assertTrue(LevelProgress.unlocked[2]);
        assertFalse(LevelProgress.unlocked[3]);
        assertEquals(1, LevelProgress.getCurrentLevel());
    }

    @Test
    public void resultScreenLeavesOnConfirmOnly() {
        ResultScreen.open();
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
