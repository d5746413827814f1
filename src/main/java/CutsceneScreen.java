/*
 * Plays a picture story that is loaded in four calls, load(0) to load(3), which must come in that
 * order: step 3 needs the font from step 0 and the image count from step 1. enter() goes back to
 * the first page and sets the two soft keys. handleKey moves through the pages, update reports
 * whether any page is left, and paint draws the current page. All state is static and shared by
 * every screen that uses this class. Only storyPlayed outlives a load, through reset, read and
 * write.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screens 34 and 37: a picture with one story text a page in a box; a -1 among the text ids moves on to the next
 * picture (the last one stays).
 */
public final class CutsceneScreen {
    // first picture of screen 34: the story that hasFeature 49 offers until it has been played through
    private static final int STORY_IMAGE = 196701;

    private static boolean storyPlayed;
    private static Font2 font;
    private static int[] imageIds;
    private static int[] textIds;
    private static Image[] images;
    private static GraphicsState box;
    private static String[][] pages;
    private static int[] pagePictures;
    private static int page;

    /**
     * Step 0 only keeps the lists it is given. Step 1 loads one image per id, step 2 builds the
     * text box sprite paused on its first frame, and step 3 wraps the texts into pages. Other
     * steps do nothing.
     */
    public static final void load(int step, Font2 textFont, int[] imageIdList, int[] textIdList, int boxId) {
        switch (step) {
            case 0:
                font = textFont;
                imageIds = imageIdList;
                textIds = textIdList;
                break;
            case 1:
                images = new Image[imageIds.length];
                for (int i = 0; i < images.length; ++i) {
                    images[i] = Keys.getImage(imageIds[i]);
                }
                break;
            case 2:
                box = new GraphicsState(Sprites.load(boxId, false), true);
                break;
            case 3: {
                // The first pass counts the ids that are not -1, so both page arrays get exactly
                // one slot per text. For example, {a, b, -1, c} gives three pages shown on
                // pictures 0, 0 and 1.
                int count = 0;
                for (int i = 0; i < textIds.length; ++i) {
                    if (textIds[i] != -1) {
                        ++count;
                    }
                }
                pages = new String[count][];
                pagePictures = new int[count];
                int picture = 0;
                count = 0;
                for (int i = 0; i < textIds.length; ++i) {
                    if (textIds[i] == -1) {
                        // The clamp keeps any extra -1 markers on the last picture instead of
                        // going past the end of images.
                        picture = Math.min(picture + 1, images.length - 1);
                    } else {
                        // The wrap width leaves 8 pixels on each side, matching the text x of 8 in
                        // paint.
                        pages[count] = ItemList.wrapTextWithFont(Keys.getText(textIds[i]), font, Keys.getWidth() - 16);
                        pagePictures[count++] = picture;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public static final void enter() {
        page = 0;
        Keys.clearCommands();
        Keys.addCommand(4, Keys.LEFT);
        Keys.addCommand(3, Keys.RIGHT);
    }

    /**
     * @return 1 while a page is shown, 2 once the last one has been left
     */
    public static final int update(int dt) {
        box.update(dt);
        // Once handleKey has moved page to pages.length, this returns 2, so the caller can leave
        // the screen.
        return page < pages.length ? 1 : 2;
    }

    public static final void handleKey(int code, int type, int number) {
        // Keys that arrive after the last page are ignored, so page never goes past pages.length.
        if (page >= pages.length) {
            return;
        }
        // A command of type 2 skips all the remaining pages at once, while key number 53 or a
        // command of type 0 moves on by one page. Any other input returns before the storyPlayed
        // check.
        if (type == 3 && Keys.getCommandType(code) == 2) {
            page = pages.length;
        } else if (type == 0 && number == 53 || type == 3 && Keys.getCommandType(code) == 0) {
            ++page;
        } else {
            return;
        }
        // The story counts as played only when its sequence is left, whether it was read to the
        // end or skipped. After that, isAvailable returns false until reset or read changes it.
        if (page >= pages.length && imageIds[0] == STORY_IMAGE) {
            storyPlayed = true;
        }
    }

    public static final void paint(Graphics g) {
        int width = Keys.getWidth();
        int height = Keys.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // After the last page has been left, that page stays on screen. With no pages at all,
        // shown is -1 and only the black fill is drawn.
        int shown = Math.min(page, pages.length - 1);
        if (shown < 0) {
            return;
        }

        String[] lines = pages[shown];
        int lineHeight = font.getHeight() + 1;
        // The box has one extra line for the page counter, plus 4 pixels of padding at the top and
        // bottom. For example, 3 lines with a font height of 12 give 4 × 13 + 8 = 60, and the box
        // top sits at height - 64.
        int boxHeight = (lines.length + 1) * lineHeight + 8;
        int boxTop = height - boxHeight - 4;

        // the picture in its frame
        int picture = pagePictures[shown];
        g.setColor(0x1c3c78);
        g.fillRect(8, 8, width - 16, boxTop - 16);
        g.setColor(0xffffff);
        g.drawRect(8, 8, width - 17, boxTop - 17);
        // The picture is centred in the framed area above the text box.
        g.drawImage(images[picture], width >> 1, boxTop >> 1, Graphics.HCENTER | Graphics.VCENTER);
        font.drawString(g, String.valueOf(picture + 1), width - 12, 12, Graphics.TOP | Graphics.RIGHT);

        // the text box
        g.setColor(0x000040);
        g.fillRect(4, boxTop, width - 8, boxHeight);
        box.draw(g, width >> 1, boxTop + (boxHeight >> 1));
        g.setColor(0xffffff);
        g.drawRect(4, boxTop, width - 9, boxHeight - 1);
        for (int line = 0; line < lines.length; ++line) {
            font.drawString(g, lines[line], 8, boxTop + 4 + line * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // The counter shows the page as 1-based, as in "2/5", at the bottom right of the box.
        font.drawString(g, (shown + 1) + "/" + pages.length, width - 8, boxTop + boxHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static final boolean isAvailable() {
        return !storyPlayed;
    }

    public static final void reset() {
        storyPlayed = false;
    }

    /**
     * A single boolean is read here, so the stream must be at the spot where write put it.
     */
    public static final void read(DataInputStream in) throws IOException {
        storyPlayed = in.readBoolean();
    }

    public static final void write(DataOutputStream out) throws IOException {
        out.writeBoolean(storyPlayed);
    }
}
