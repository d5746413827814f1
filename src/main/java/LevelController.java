import java.io.IOException;

/**
 * Runs a level on screens 25 and 38: builds it in the loading steps, then plays
 * it (state 3), runs the story sequences its events queue (2; 11 while a
 * message waits for a key), pauses (1, pendingState 4 from the pause soft key)
 * and shows the result (5) until it is confirmed.
 */
public final class LevelController {
    static int levelId;
    int state;
    int pendingState;
    boolean cheatMode;
    SpriteWorld world;
    Sprite[] sprites;
    // resume(): the loading steps that follow keep the paused level
    private boolean keep;

    public LevelController(Font2 textFont) {
    }

    /** A new run of levelId: the loading steps that follow build it. */
    public void startLevel() {
        keep = false;
    }

    /** Goes on with the paused level (GameScene.onTransition did not release it). */
    public void resume() {
        keep = true;
        // Only a paused level (state 1) is put back into play. Other states go on as they were.
        if (state == 1) {
            play();
        }
    }

    /** Loading step 0 reads the level, the last one starts it. */
    public void load(int step) {
        // When resuming a built level, every loading step is skipped, step 29's Hud.start and play
        // included.
        if (keep && sprites != null) {
            return;
        }
        if (step == 0) {
            world = new SpriteWorld();
            BlockLoader.clear();
            try {
                world.load(Keys.loadBytes(levelId));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A non-null sprites marks the level as built for keep.
            sprites = world.loaded;
        } else if (step == 29) {
            Hud.start();
            play();
        }
    }

    // a key let go during a story step or the pause never reached the world: the walk ends here
    private void play() {
        world.getPlayer().stopMoving();
        state = 3;
        pendingState = 0;
        world.playing = true;
        Keys.clearCommands();
        Keys.addCommand(9, Keys.RIGHT);
    }

    /** @return 1 when the result is confirmed (the level is left), else 0 */
    public int update(int dt) {
        // The pause soft key only sets pendingState; the switch happens here at the start of the
        // next update.
        if (pendingState == 4) {
            pendingState = 0;
            state = 1;
            Keys.clearCommands();
        }
        switch (state) {
            case 2:
            case 3:
            case 11: {
                if (state == 3) {
                    world.update(dt);
                    Hud.update(dt);
                    MessageBanner.update(dt);
                } else {
                    // During story steps only the camera moves, and the world stays frozen.
                    world.getCamera().update(dt);
                }
                // Finishing takes precedence over any queued story step.
                if (world.finished) {
                    state = 5;
                    world.playing = false;
                    Achievements.onEvent(103, world.getPlayer());
                    ResultScreen.open();
                    break;
                }
                int next = DownArrowLoader.update(dt);
                // When the queue runs empty after a story step, play resumes. A step queued during
                // play clears the play commands and hands its state over.
                if (next == 3 && state != 3) {
                    play();
                } else if (next != 3) {
                    if (state == 3) {
                        Keys.clearCommands();
                    }
                    state = next;
                    world.playing = false;
                }
                break;
            }
            case 5:
                if (ResultScreen.closed) {
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /** The level has no music of its own. */
    public void restoreMusic() {
        Keys.stopMusic();
    }
}
