/*
 * JUnit tests of the static Achievements state. They cover the screen's keys and return codes,
 * unlocking at an event count, random unlocking until all are open, and a save/load round trip.
 * boot builds the host, the sprite loader, and the fonts and arrow graphics ItemList draws with,
 * once for the class. clear resets unlocks and pending flags before each test, because all this
 * state is static and shared between tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AchievementsTest {
    private static Font2 font;

    @BeforeClass
    public static void boot() throws Exception {
        TestHost.start();
        // what DCSuper's loading steps 0 and 1 set up
        Sprites.initialize();
        font = new Font2(Font.getFont(32, 1, 8), 0xffffff, 0);
        ItemList.titleFont = font;
        ItemList.itemFont = font;
        ItemList.labelFont = font;
        ItemList.upArrowFactory = new GraphicsState(Sprites.loadMenuItems(new int[] {196768, 196769, 196770}), true);
        ItemList.downArrowFactory = new GraphicsState(Sprites.loadMenuItems(new int[] {196765, 196766, 196767}), true);
    }

    @Before
    public void clear() {
        Achievements.clearAll();
        Achievements.clearPendingFlags();
    }

    /**
     * Renders the screen into an image of screen size and returns its pixels, so two states can be
     * compared pixel for pixel.
     */
    private static int[] shot() {
        Image image = Image.createImage(Keys.getScreenWidth(), Keys.getScreenHeight());
        Achievements.render(image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Screen 35 as GameScene drives it: 6 init steps, reset, update/render, keys. */
    @Test
    public void achievementsScreen() {
        for (int step = 0; step < 6; step++) {
            Achievements.init(step, font);
        }
        Achievements.reset();
        // -1 means the screen stays open.
        assertEquals(-1, Achievements.update(40));
        int[] first = shot();
        Achievements.onKey(54, 0, 54);
        assertFalse("6 shows the next achievement", java.util.Arrays.equals(first, shot()));

        Achievements.onKey(48, 0, 48);
        // One achievement counts as unlocked right after clearAll, so the count starts at 1.
        assertEquals("0 does nothing before the cheat", 1, Achievements.countUnlocked());
        Achievements.setEnabled();
        Achievements.onKey(48, 0, 48);
        assertEquals(2, Achievements.countUnlocked());
        // The cheat's unlock also leaves an achievement pending.
        assertTrue(Achievements.findPending() > 0);

        // Key type 3 with the code's key number is a soft key press, and the next update reports
        // -3.
        Achievements.onKey(5, 3, Keys.toKeyNumber(5));
        assertEquals("back soft key leaves", -3, Achievements.update(40));
    }

    @Test
    public void unlocksAtThreshold() {
        for (int i = 0; i < 4; i++) {
            Achievements.onEvent(3, null);
        }
        // Four events of kind 3 stay below the threshold, so nothing is pending.
        assertEquals(-1, Achievements.findPending());
        // A non-zero value, so the test can see the unlock reset it to 0.
        Clock.timer = 99;
        Achievements.onEvent(3, null);
        assertEquals("achievement 7 needs 5", 7, Achievements.findPending());
        assertEquals(0, Clock.timer);
        assertEquals(2, Achievements.countUnlocked());
    }

    @Test
    public void unlockRandomWrapsToEveryLockedOne() {
        // Counting from the one unlock already present, each of the COUNT - 1 calls must open
        // exactly one more.
        for (int i = 1; i < Achievements.ACHIEVEMENT_COUNT; i++) {
            assertFalse(Achievements.allUnlocked());
            Achievements.unlockRandom();
            assertEquals(i + 1, Achievements.countUnlocked());
        }
        assertTrue(Achievements.allUnlocked());
        // With everything open, one more call changes nothing.
        Achievements.unlockRandom();
        assertEquals(Achievements.ACHIEVEMENT_COUNT, Achievements.countUnlocked());
    }

    @Test
    public void saveLoadRoundTrip() throws Exception {
        // Six events, one past the threshold of five, unlock achievement 7 on top of the one
        // already counted.
        for (int i = 0; i < 6; i++) {
            Achievements.onEvent(3, null);
        }
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Achievements.save(new DataOutputStream(saved));
        Achievements.clearAll();
        assertEquals(1, Achievements.countUnlocked());
        // Loading brings back the unlock that clearAll removed just above.
        Achievements.load(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertEquals(2, Achievements.countUnlocked());
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        Achievements.save(new DataOutputStream(again));
        // A second save gives the same bytes, so load restores everything that save writes.
        assertArrayEquals(saved.toByteArray(), again.toByteArray());
    }
}
