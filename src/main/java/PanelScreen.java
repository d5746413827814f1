/*
 * Builds the panel text once across load steps 0 to 5. Step 0 must come first because it makes the
 * entry list, steps 1 to 4 add one summary each, and step 5 adds the cheat line, wraps every entry
 * to the screen width and works out how many lines fit on a page. enter opens page 0 and sets the
 * soft keys, and handleKey pages and marks the panel as left. update turns that mark into a single
 * -3 result and clears shown, and paint draws the current page from lines and rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 33: a panel of the player's progress (levels, achievements, story, mini game), page by page. The menus
 * 19-21, 26 and 29-32 send their keys here too; they are forms that move and leave by themselves, so the panel
 * takes keys only while it is shown.
 */
public final class PanelScreen {
    private static Font2 font;
    private static Font2 titleFont;
    /**
     * This is read only in load step 5, so enabling the cheat shows its line from the next load
     * on.
     */
    private static boolean cheat;
    private static boolean shown;
    /**
     * This is set by handleKey, then reported and cleared by the next update.
     */
    private static boolean leaving;
    private static String title;
    private static Vector entries;
    private static String[] lines;
    private static int rows;
    private static int page;

    public static final void init(Font2 textFont, Font2 headerFont) {
        font = textFont;
        titleFont = headerFont;
    }

    public static final void load(int step) {
        switch (step) {
            case 0:
                title = Keys.getText(400);
                entries = new Vector();
                Keys.loadSound(65553);
                break;
            case 1: {
                int open = 0;
                for (int level = 0; level < LevelProgress.unlocked.length; ++level) {
                    if (LevelProgress.unlocked[level]) {
                        ++open;
                    }
                }
                entries.addElement(Keys.format(Keys.getText(401), new String[]{String.valueOf(open), String.valueOf(LevelData.count())}));
                break;
            }
            case 2: // as the Achievements screen counts: entry 0 is always unlocked and not shown
                entries.addElement(Keys.format(Keys.getText(402), new String[]{String.valueOf(Achievements.countUnlocked() - 1), String.valueOf(Achievements.ACHIEVEMENT_COUNT - 1)}));
                break;
            case 3:
                entries.addElement(Keys.getText(CutsceneScreen.isAvailable() ? 403 : 404));
                break;
            case 4:
                entries.addElement(MiniGameScreen.isUnlocked() ? Keys.format(Keys.getText(405), new String[]{String.valueOf(MiniGameScreen.best)}) : Keys.getText(406));
                break;
            case 5: {
                if (cheat) {
                    entries.addElement(Keys.getText(407));
                }
                Vector all = new Vector();
                for (int entry = 0; entry < entries.size(); ++entry) {
                    String[] wrapped = ItemList.wrapTextWithFont((String) entries.elementAt(entry), font, Keys.getWidth() - 16);
                    for (int line = 0; line < wrapped.length; ++line) {
                        all.addElement(wrapped[line]);
                    }
                }
                lines = new String[all.size()];
                all.copyInto(lines);
                // Lines per page are the height minus two title lines, the page counter line and
                // 12 pixels of margin, divided by the line height. For a height of 190, title font
                // 14 and text font 12, (190 - 28 - 12 - 12) / 13 = 10.
                rows = (Keys.getHeight() - 2 * titleFont.getHeight() - font.getHeight() - 12) / (font.getHeight() + 1);
                break;
            }
            default:
                break;
        }
    }

    public static final void enter() {
        page = 0;
        shown = true;
        leaving = false;
        Keys.clearCommands();
        Keys.addCommand(4, Keys.LEFT);
        Keys.addCommand(3, Keys.RIGHT);
    }

    /**
     * @return -3 (back) once the panel is left, otherwise -1
     */
    public static final int update(int dt) {
        if (leaving) {
            leaving = false;
            // Clearing shown makes later keys from the other menus fall through handleKey.
            shown = false;
            return -3;
        }
        return -1;
    }

    public static final void handleKey(int code, int type, int number) {
        if (!shown) {
            return;
        }
        // The count is rounded up, so 23 lines at 10 rows give 3 pages.
        int pages = (lines.length + rows - 1) / rows;
        if (type == 3 && Keys.getCommandType(code) == 2) {
            leaving = true;
        } else if (type == 0 && (number == 52 || number == 50)) {
            // Keys 4 and 2 go back a page, stopping at the first page.
            page = Math.max(page - 1, 0);
        } else if (type == 0 && (number == 54 || number == 56)) {
            // Keys 6 and 8 go forward a page, stopping at the last page.
            page = Math.min(page + 1, pages - 1);
        } else if (type == 0 && number == 53 || type == 3 && Keys.getCommandType(code) == 0) {
            if (page + 1 < pages) {
                ++page;
            } else {
                leaving = true;
            }
        }
    }

    public static final void paint(Graphics g) {
        int width = Keys.getWidth();
        int height = Keys.getHeight();
        int lineHeight = font.getHeight() + 1;
        g.setColor(0x0c2a18);
        g.fillRect(0, 0, width, height);
        titleFont.drawString(g, title, width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        // The text starts below room for two title lines, and the frame is drawn 4 pixels around
        // it.
        int top = 2 * titleFont.getHeight() + 4;
        g.setColor(0xffffff);
        g.drawRect(4, top - 4, width - 9, rows * lineHeight + 8);
        // The last page may hold fewer lines, so the loop stops at the end of lines.
        for (int row = 0; row < rows && page * rows + row < lines.length; ++row) {
            font.drawString(g, lines[page * rows + row], 8, top + row * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        int pages = (lines.length + rows - 1) / rows;
        // The counter shows the page numbered from 1, for example 2/3, at the bottom of the area
        // above the bar.
        font.drawString(g, (page + 1) + "/" + pages, width >> 1, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static final void onCheatEnabled() {
        cheat = true;
    }
}
