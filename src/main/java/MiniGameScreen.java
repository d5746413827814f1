/*
 * Runs a reaction round on a 3 by 3 grid of numbered cells. load prepares the font, title, grid
 * geometry and sound in three steps. enter shows the ready message with Pause on the left and back
 * on the right. handleKey moves between ready, playing and over, while update takes elapsed time
 * off the lit cell's timer and hands the pending result to GameScene. paint reads the same static
 * state to draw the score, grid, timer bar and message box.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 36, the mini game. Its rules are read from GameScene alone: update's results (1 save, 2 music on,
 * 3 save and leave, 4 music off), pause() when the game comes back from hiding, isUnlocked() (form 2's item 2 and
 * node 51: open once the last level is finished, GameScene's test for node 50, kept from then on), read/write/reset
 * of what it keeps (that and the best score). The play is the plainest the keys allow: press the lit key 1-9
 * before its time runs out; a wrong key or the time ends the round.
 */
public final class MiniGameScreen {
    private static final int READY = 0;
    private static final int PLAYING = 1;
    private static final int OVER = 2;
    /**
     * This is the time in milliseconds to press each lit cell, and it is also the full width of
     * the timer bar.
     */
    private static final int TARGET_TIME = 1500;

    static int best;
    private static boolean unlocked;
    private static int score;
    private static int state;
    private static boolean paused;
    /**
     * This is the pending result for GameScene, with 0 meaning none.
     */
    private static int result;
    static int target;
    private static int timeLeft;

    private static Font2 font;
    private static String title;
    private static int cellSize;
    private static int gridX;
    private static int gridY;

    public static final void load(int step, Font2 textFont) {
        switch (step) {
            case 0:
                font = textFont;
                title = Keys.getText(410);
                break;
            case 1:
                // Cells fit both the width and the height left after three text lines, with 16
                // pixels of margin. For a width of 176, a height of 190 and a font height of 12,
                // min(160, 138) / 3 = 46, and then gridX = (176 - 138) >> 1 = 19 centres the grid.
                cellSize = Math.min(Keys.getWidth() - 16, Keys.getHeight() - 3 * font.getHeight() - 16) / 3;
                gridX = Keys.getWidth() - 3 * cellSize >> 1;
                // The grid starts under the title and score lines.
                gridY = 2 * font.getHeight() + 6;
                break;
            case 2:
                Keys.loadSound(65552);
                break;
            default:
                break;
        }
    }

    public static final void enter() {
        state = READY;
        paused = false;
        result = 0;
        Keys.clearCommands();
        Keys.addCommand(9, Keys.LEFT);
        Keys.addCommand(3, Keys.RIGHT);
    }

    public static final int update(int dt) {
        if (state == PLAYING && !paused) {
            timeLeft -= dt;
            // The timer is frozen while paused, and a lit cell not pressed in time ends the round.
            if (timeLeft <= 0) {
                endRound();
            }
        }
        int done = result;
        // Results 1, 2 and 4 are handed over once, but 3 stays, so every later update keeps
        // reporting the leave.
        if (done != 3) {
            result = 0;
        }
        return done;
    }

    public static final void pause() {
        paused = true;
        // Result 4 turns the music off; resuming with key 5 gives result 2, which turns it back
        // on.
        result = 4;
    }

    public static final void handleKey(int code, int type, int number) {
        // After back is chosen, no key counts any more.
        if (result == 3) {
            return;
        }
        // Type 3 carries a command id in code, and a back-type command leaves at once.
        if (type == 3) {
            if (Keys.getCommandType(code) == 2) {
                result = 3;
                return;
            }
            if (code == 9 && !paused) {
                pause();
                return;
            }
            // a confirm command, or Pause while paused, acts as key 5
            number = 53;
        } else if (type != 0) {
            // Only type 0 key events go on to the game; other types are ignored.
            return;
        }

        if (paused) {
            if (number == 53) {
                paused = false;
                result = 2;
            }
        } else if (state != PLAYING) {
            if (number == 53) {
                state = PLAYING;
                score = 0;
                nextTarget();
            }
        } else if (number >= 49 && number <= 57) {
            if (number - 49 == target) {
                ++score;
                nextTarget();
            } else {
                endRound();
            }
        }
    }

    private static void nextTarget() {
        // The step is 1 plus the random value, so for a value from 0 to 7 the lit cell moves to
        // another one; for example, target 8 with 0 gives (8 + 1 + 0) % 9 = 0. Each new target
        // restarts the full time.
        target = (target + 1 + Randomizer.nextInt(8)) % 9;
        timeLeft = TARGET_TIME;
    }

    private static void endRound() {
        state = OVER;
        // Only a new best asks for a save; a tie changes nothing.
        if (score > best) {
            best = score;
            result = 1;
        }
    }

    public static final void paint(Graphics g) {
        int width = Keys.getWidth();
        int lineHeight = font.getHeight() + 1;
        g.setColor(0x102040);
        g.fillRect(0, 0, width, Keys.getHeight());
        font.drawString(g, title, width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        font.drawString(g, Keys.format(Keys.getText(411), new String[]{String.valueOf(score), String.valueOf(best)}), width >> 1, 2 + lineHeight, Graphics.TOP | Graphics.HCENTER);

        for (int cell = 0; cell < 9; ++cell) {
            int x = gridX + cell % 3 * cellSize;
            int y = gridY + cell / 3 * cellSize;
            g.setColor(state == PLAYING && cell == target ? 0xffd800 : 0x2850a0);
            g.fillRect(x + 2, y + 2, cellSize - 4, cellSize - 4);
            g.setColor(0xffffff);
            g.drawRect(x + 2, y + 2, cellSize - 5, cellSize - 5);
            font.drawString(g, String.valueOf(cell + 1), x + (cellSize >> 1), y + (cellSize - font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        }

        int barY = gridY + 3 * cellSize + 4;
        if (state == PLAYING) {
            g.setColor(0xff4000);
            // The bar shrinks with the time left: with cellSize 46 and 750 ms left, it is 138 *
            // 750 / 1500 = 69 pixels wide.
            g.fillRect(gridX, barY, 3 * cellSize * timeLeft / TARGET_TIME, 6);
        }

        // Paused takes priority over the ready and over texts, and during play without a pause no
        // box is drawn.
        int message = paused ? 414 : state == READY ? 412 : state == OVER ? 413 : -1;
        if (message != -1) {
            String[] lines = ItemList.wrapTextWithFont(Keys.getText(message), font, width - 24);
            int boxHeight = lines.length * lineHeight + 8;
            // The box is centred on the grid and is drawn over it.
            int boxY = gridY + (3 * cellSize - boxHeight >> 1);
            g.setColor(0);
            g.fillRect(8, boxY, width - 16, boxHeight);
            g.setColor(0xffffff);
            g.drawRect(8, boxY, width - 17, boxHeight - 1);
            for (int line = 0; line < lines.length; ++line) {
                font.drawString(g, lines[line], width >> 1, boxY + 4 + line * lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public static final boolean isUnlocked() {
        // Once the last level has been finished the flag is set, and only reset clears it.
        if (LevelProgress.hasFinished() && LevelProgress.getCurrentLevel() == LevelData.count() - 1) {
            unlocked = true;
        }
        return unlocked;
    }

    public static final void reset() {
        unlocked = false;
        best = 0;
    }

    public static final void read(DataInputStream in) throws IOException {
        unlocked = in.readBoolean();
        best = in.readInt();
    }

    public static final void write(DataOutputStream out) throws IOException {
        // Going through isUnlocked stores a finish that has not been checked yet; read must take
        // the boolean and then the int, in this order.
        out.writeBoolean(isUnlocked());
        out.writeInt(best);
    }
}
