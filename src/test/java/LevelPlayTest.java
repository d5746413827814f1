import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;

public class LevelPlayTest {
    private static LevelController controller;

    @BeforeClass
    public static void boot() throws Exception {
        controller = TestHost.level();
    }

    // GameScene.handleKey for screen 25
    private static void key(int type, int key) {
        switch (controller.state) {
            case 3:
                controller.world.handleKey(type, key);
                break;
            case 5:
                ResultScreen.handleKey(key, type, key);
                break;
            case 11:
                DownArrowLoader.handleKey(key, type, key);
                controller.world.handleKey(type, key);
                break;
            default:
                break;
        }
    }

    /** Holds '6' and jumps on each body's right shoulder until the level ends; returns update's 1. */
    static int play(int levelId, int maxMs) {
        LevelController.levelId = levelId;
        controller.startLevel();
        for (int step = 0; step < 30; step++) {
            controller.load(step);
        }
        assertEquals(3, controller.state);
        Sprite player = controller.world.getPlayer();
        int result = 0;
        for (int t = 0; t < maxMs && result == 0; t += 40) {
            if (controller.state == 3 && !player.moving) {
                key(0, '6');
            }
            if (controller.state == 11 || controller.state == 5) {
                key(0, '5');
            } else if (player.body != null && player.angle >= 320 && player.angle < 340) {
                key(0, '5');
            }
            result = controller.update(40);
        }
        return result;
    }

    @Test
    public void tutorialIsPlayedToItsEnd() {
        assertEquals(1, play(1441833, 120000));
        assertEquals(5, controller.state);
        assertEquals(-1, Player.getLevel());
    }

    @Test
    public void levelEndUnlocksTheNextOne() {
        LevelProgress.reset();
        assertEquals(1, play(LevelData.levelIdAt(0), 120000));
        assertTrue(LevelProgress.unlocked[1]);
    }
}
