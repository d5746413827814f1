/*
 * Lays out, paints and drives keyboard navigation for a vertical list of items, each holding text,
 * icon images or animated sprites, and optionally a cycling choice or a bar slider. A caller runs
 * init, fills slots with setItem, setChoiceItem or setSliderItem, then calls setBounds, which runs
 * layout to measure items, wrap text, decide whether scroll arrows are needed and place the focus.
 * Each frame, tick advances scrolling, sprites and the focused item's marquee, and hands back any
 * result that handleInput recorded since the last tick. paint draws from the itemLayout table that
 * layout built, so layout must run before the first paint. Layout 0 shows one row per item with a
 * moving focus; layout 1 shows wrapped text that scrolls line by line.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-item data lives in parallel arrays indexed by slot, sized by init; an itemTypes entry of -1
 * marks an empty slot.
 */
public final class ItemList {

    /**
     * Both factories must be set before init, which copies them into the shared arrow sprites.
     */
    static GraphicsState upArrowFactory;
    static GraphicsState downArrowFactory;

    /**
     * Static, so every list draws through the same two copies, and each init replaces the copies
     * made for any earlier list.
     */
    private static GraphicsState upArrow;
    private static GraphicsState downArrow;

    /**
     * Space reserved above and below the viewport for the arrows once layout decides to scroll.
     */
    static int padTop;
    static int padBottom;

    /**
     * 0 when still, 1 when scrolling toward the end (offset grows), 2 when scrolling toward the
     * start; only layout 1 sets it from keys.
     */
    private int scrollMode;
    private int scrollOffset;
    /**
     * Milliseconds not yet turned into whole pixels of scroll, carried from one tick to the next.
     */
    private int scrollAccum;
    private int contentHeight;
    private int upArrowX;
    private int upArrowY;
    private int downArrowY;
    /**
     * 0 right after a scroll key press, 1 once a tick has scrolled, 2 if the key was released
     * before that tick, which guarantees a short tap still scrolls one step.
     */
    private int scrollPhase;
    /**
     * Working copies of the marquee state; tick loads them from the saved fields and stores them
     * back, and paintItem reads only the saved offset.
     */
    private int marqueeOffset;
    private int marqueeDirection;
    private int marqueeTimer;

    static Font2 titleFont;
    static Font2 itemFont;
    static Font2 labelFont;
    private Font2 font;
    private int fontHeight;
    private Font2 fallbackFont;
    private int fallbackFontHeight;
    /**
     * Static handoff of the font to wrapText, which reads it and sets it back to null after every
     * wrap.
     */
    private static Font2 sharedFont;

    /**
     * Optional per-item fonts that override fallbackFont in layout 0 rows and in choice and slider
     * drawing.
     */
    Font2[] itemFonts;

    int mode;
    private boolean drawBackground;
    boolean drawFocusBorder;
    boolean drawFrame;
    private boolean useSeparator;
    private int highlightColor;
    private int borderColor;
    private int backgroundColor;
    private boolean scrollable;
    private int marginX;
    private int marginY;
    private int screenHeight;
    private int screenWidth;
    private int layout;
    private int paintX;
    private int paintY;
    int viewWidth;
    int viewHeight;
    int itemCount;
    private boolean hasKeyResult;
    /**
     * Pending result for tick: [0] is 0 for a key report with the slot in [1], or 1 for an item
     * activation with that item's value in [1].
     */
    private final int[] keyResult = new int[2];
    /**
     * Key slots treated as select ([0]) and back ([1]); -1 means none.
     */
    final int[] pressKeys = new int[2];
    private boolean hasTitle;
    private Image titleImage;
    private GraphicsState titleSprite;
    private int contentX;
    private int contentY;
    int contentWidth;
    private int viewportHeight;
    private int alignFlags;
    private int[] itemTypes;
    // four entries per item: x, y, width, height
    int[] itemLayout;
    /**
     * Layout 1 only: how many text lines sit beside the item's icon and get indented by its width.
     */
    private int[] itemLines;
    private int[] itemTextWidth;
    private int[] itemIconWidth;
    private Image[][] itemImages;
    GraphicsState[] itemSprites;
    private String[] itemTexts;
    private String[][] wrappedTexts;
    int focusIndex;
    /**
     * A value of 1 blocks input on the item; any nonzero value draws it with animation state 2.
     */
    int[] itemStates;
    int[] itemHeights;
    /**
     * Value reported in keyResult[1] when the item is activated.
     */
    private int[] itemValues;
    private int visibleRows;
    private int rowHeight;
    /**
     * Marquee state that survives between ticks; scrollToItem and resetScroll zero parts of it so
     * a newly focused text starts from the left.
     */
    private int savedMarqueeOffset;
    private int savedMarqueeDirection;
    private int savedMarqueeTimer;
    /**
     * Allocated only when layout 0 meets a choice or slider item; widths of the label column and
     * the option icon or bar column.
     */
    private int[] labelWidths;
    private int[] optionWidths;
    /**
     * Current option of a choice (type 5) or level of a slider (type 4); shared with optionCounts
     * and allocated on first use at full item count.
     */
    int[] selectedIndex;
    int[] optionCounts;
    private String[][] optionTexts;
    private Image[][] optionImages;
    GraphicsState[] optionSprites;

    /**
     * Must run before any other method: it sizes all per-item arrays for itemCount slots, marks
     * every slot empty, copies the arrow sprites from their factories, applies the default fonts
     * and mode 2 and reads the screen size.
     */
    public final void init(int layout, int itemCount, int alignFlags) {
        this.layout = layout;
        focusIndex = -1;
        scrollOffset = 0;
        scrollMode = 0;
        this.alignFlags = alignFlags;
        scrollAccum = 0;
        itemTypes = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            // -1 marks an empty slot, which isFocusable rejects and setItem uses to skip clearing.
            itemTypes[i] = -1;
        }
        itemTexts = new String[itemCount];
        wrappedTexts = new String[itemCount][];
        itemValues = new int[itemCount];
        itemStates = new int[itemCount];
        itemHeights = new int[itemCount];
        itemImages = new Image[itemCount][];
        itemSprites = new GraphicsState[itemCount];
        upArrow = upArrowFactory.copy();
        downArrow = downArrowFactory.copy();
        this.itemCount = itemCount;
        savedMarqueeDirection = 1;
        // No select or back key slot until the caller fills pressKeys.
        pressKeys[0] = -1;
        pressKeys[1] = -1;
        setFonts(titleFont, itemFont, labelFont);
        setMode(2);
        // The screen is refreshed before its size is read, so layout clips against current
        // dimensions.
        Keys.updateScreen();
        screenHeight = Keys.getScreenHeight();
        screenWidth = Keys.getScreenWidth();
    }

    /**
     * Sets the drawing style; modes 2 and 8 leave highlightColor, borderColor and useSeparator as
     * they were, and an unlisted mode changes no style flag but still sets the margins and mode.
     */
    public final void setMode(int mode) {
        switch (mode) {
            case 1:
                drawBackground = true;
                highlightColor = 0;
                borderColor = 0;
                drawFrame = false;
                useSeparator = false;
                backgroundColor = 9486550;
                drawFocusBorder = false;
                scrollable = true;
                break;
            case 2:
                drawBackground = false;
                drawFrame = true;
                backgroundColor = 4436991;
                drawFocusBorder = false;
                scrollable = true;
                break;
            case 3:
                drawBackground = true;
                highlightColor = 930445;
                borderColor = 10092441;
                drawFrame = false;
                useSeparator = true;
                backgroundColor = 4436991;
                drawFocusBorder = false;
                scrollable = true;
                break;
            case 4:
                drawBackground = true;
                highlightColor = 930445;
                borderColor = 10092441;
                drawFrame = true;
                useSeparator = true;
                backgroundColor = 4436991;
                drawFocusBorder = true;
                scrollable = false;
                break;
            case 5:
                drawBackground = true;
                highlightColor = 930445;
                borderColor = 10092441;
                drawFrame = false;
                useSeparator = true;
                backgroundColor = 4436991;
                drawFocusBorder = true;
                scrollable = false;
                break;
            case 8:
                drawBackground = false;
                drawFrame = false;
                backgroundColor = 4436991;
                drawFocusBorder = true;
                scrollable = false;
                break;
        }
        // With a focus border the content sits 1 px in; otherwise 9 px horizontally and 5 px
        // vertically, so a 176 px wide view gives 158 px of content width.
        if (drawFocusBorder) {
            marginX = 1;
            marginY = 1;
        } else {
            marginX = 9;
            marginY = 5;
        }
        this.mode = mode;
    }

    public final void setTitle(String title, Image image) {
        // The title counts as present if either the text or the image is non-null; the text itself
        // is not stored.
        hasTitle = title != null || image != null;
        titleImage = image;
    }

    /**
     * Passing null to setTitle clears any earlier title image, and the third argument is not read.
     */
    public final void setTitleSprite(String title, GraphicsState sprite, int unused) {
        setTitle(title, null);
        hasTitle = hasTitle || sprite != null;
        titleSprite = sprite;
    }

    /**
     * Fills a slot; an occupied slot is cleared first so its sprites are released and the focus
     * moves off it. Types 0, 4 and 5 are focusable; layout must run again before the change is
     * drawn.
     */
    public final void setItem(int index, int type, String text, Image[] images, int value) {
        if (itemTypes[index] != -1) {
            clearItem(index);
        }
        itemTypes[index] = type;
        itemValues[index] = value;
        itemImages[index] = images;
        itemTexts[index] = text;
    }

    /**
     * The option count is the larger of the label and image array lengths, e.g. three labels and
     * no images give three options; selection starts at option 0.
     */
    public final void setChoiceItem(int index, String text, Image[] images, String[] labels, Image[] options, int value) {
        setItem(index, 5, text, images, value);
        if (selectedIndex == null) {
            selectedIndex = new int[itemCount];
            optionCounts = new int[itemCount];
        }
        selectedIndex[index] = 0;
        optionCounts[index] = labels != null ? labels.length : 0;
        if (optionTexts == null) {
            optionTexts = new String[itemCount][];
        }
        optionTexts[index] = labels;
        optionCounts[index] = Math.max(optionCounts[index], options != null ? options.length : 0);
        if (optionImages == null) {
            optionImages = new Image[itemCount][];
        }
        optionImages[index] = options;
        if (optionSprites == null) {
            optionSprites = new GraphicsState[itemCount];
        }
    }

    /**
     * Stores actionIndex as the reported item value and value as the starting level; maxValue 4
     * gives levels 0 to 4 and four bars.
     */
    public final void setSliderItem(int index, String text, Image[] images, int value, int maxValue, int actionIndex) {
        setItem(index, 4, text, images, actionIndex);
        if (selectedIndex == null) {
            selectedIndex = new int[itemCount];
            optionCounts = new int[itemCount];
        }
        selectedIndex[index] = value;
        optionCounts[index] = maxValue + 1;
    }

    /**
     * When the cleared slot holds the focus, focus moves to the next focusable item, but if that
     * search wrapped to a lower index it takes the previous one instead: with five items and focus
     * on 4, next wraps to 0, so focus becomes 3.
     */
    private void clearItem(int index) {
        if (itemTypes[index] != -1 && focusIndex == index) {
            focusIndex = nextFocusable(index);
            if (focusIndex < index) {
                focusIndex = previousFocusable(index);
            }
        }
        if (itemImages != null) {
            itemImages[index] = null;
        }
        if (optionImages != null) {
            optionImages[index] = null;
        }
        // Sprites are released as well as dropped, so a slot owns the sprites placed in it.
        if (itemSprites != null && itemSprites[index] != null) {
            itemSprites[index].release();
            itemSprites[index] = null;
        }
        if (optionSprites != null && optionSprites[index] != null) {
            optionSprites[index].release();
            optionSprites[index] = null;
        }
        itemTexts[index] = null;
        wrappedTexts[index] = null;
        itemTypes[index] = -1;
        if (optionTexts != null) {
            optionTexts[index] = null;
        }
    }

    /**
     * Null arguments keep the current fonts; the item font drives layout 1 text and line height,
     * and the label font becomes the fallback used by getItemFont.
     */
    public final void setFonts(Font2 titleFont, Font2 itemFont, Font2 labelFontValue) {
        if (titleFont != null) {
            titleFont.getHeight();
        }
        if (itemFont != null) {
            font = itemFont;
            fontHeight = itemFont.getHeight();
        }
        if (labelFontValue != null) {
            fallbackFont = labelFontValue;
            fallbackFontHeight = labelFontValue.getHeight();
        }
    }

    /**
     * Runs layout in keep mode, trims the viewport to whole rows or lines and returns viewHeight
     * minus the unused viewport, i.e. how tall the view needs to be.
     */
    public final int measureHeight(int width, int height) {
        layout(width, height, true);
        int maxHeight = Math.min(viewportHeight, contentHeight);
        if (layout == 1) {
            boolean hasWrapped = false;
            // Empty-body loop that sets hasWrapped if any item has wrapped text.
            for (int count = itemCount; --count >= 0; hasWrapped = hasWrapped || wrappedTexts[count] != null) {
            }
            if (hasWrapped) {
                int lineHeight = fontHeight + 1;
                // Rounds up to whole lines: fontHeight 11 gives lineHeight 12, and a maxHeight of
                // 50 becomes 48, then 60.
                int aligned = maxHeight / lineHeight * lineHeight;
                if (aligned < maxHeight) {
                    aligned += lineHeight;
                }
                maxHeight = aligned;
            }
        } else if (layout == 0) {
            // Rounds down to whole rows: rowHeight 20 turns 70 into 60, and with an 80 px viewport
            // the result is viewHeight minus 20.
            maxHeight = maxHeight / rowHeight * rowHeight;
        }
        return viewHeight - (viewportHeight - maxHeight);
    }

    /**
     * Measures all items and sizes the viewport. With keepWrapped the source texts are kept
     * and the focus is left untouched.
     */
    final void layout(int width, int height, boolean keepWrapped) {
        this.viewWidth = width;
        this.viewHeight = height;
        contentX = marginX;
        contentWidth = width - (marginX << 1);
        ItemList list = this;
        int i = list.marginY;
        list.contentY = i;
        // Bottom limit of usable space: the screen height minus the soft key bar, so the viewport
        // never reaches under it.
        int maxHeight = 0 + list.screenHeight - Keys.getSoftKeyHeight();
        int heightNoArrows = Math.min((i = list.viewHeight) - list.contentY - list.marginY, maxHeight - list.contentY);
        // Same height with padTop and padBottom also taken out for the arrows.
        int heightWithArrows = Math.min(i - list.marginY - padBottom, maxHeight) - list.contentY - padTop;
        int iconWidth = 0;
        int iconHeight = 0;
        int hasMixedItems = 0;
        // In layout 0 every row shares one icon cell, sized from the largest image or sprite frame
        // of any item plus 10 px width and 8 px height of padding.
        if (list.layout == 0) {
            for (i = 0; i < list.itemCount; i++) {
                Image[] images = list.itemImages[i];
                if (images != null) {
                    for (int k = 0; k < images.length; k++) {
                        if (images[k] != null) {
                            iconWidth = Math.max(iconWidth, images[k].getWidth() + 10);
                            iconHeight = Math.max(iconHeight, images[k].getHeight() + 8);
                        }
                    }
                }
                GraphicsState sprite = list.itemSprites[i];
                if (sprite != null) {
                    for (int k = 0; k < sprite.getAnimationCount(); k++) {
                        // Each animation is selected in turn so the frame size of every animation
                        // is measured.
                        sprite.setAnimation(k, -2, true);
                        iconWidth = Math.max(iconWidth, sprite.getWidth() + 10);
                        iconHeight = Math.max(iconHeight, sprite.getHeight() + 8);
                    }
                }
                // Set once any slider or choice exists; it gates allocating the label and option
                // width arrays.
                hasMixedItems = (hasMixedItems != 0 || list.itemTypes[i] == 4 || list.itemTypes[i] == 5) ? 1 : 0;
                if (list.itemTypes[i] == 5) {
                    Image[] optionImages = list.optionImages[i];
                    if (optionImages != null) {
                        for (int k = 0; k < optionImages.length; k++) {
                            if (optionImages[k] != null) {
                                iconHeight = Math.max(iconHeight, optionImages[k].getHeight() + 8);
                            }
                        }
                    }
                    GraphicsState optionSprite = list.optionSprites[i];
                    if (optionSprite != null) {
                        for (int k = 0; k < optionSprite.getAnimationCount(); k++) {
                            optionSprite.setAnimation(k, -2, true);
                            iconHeight = Math.max(iconHeight, optionSprite.getHeight() + 8);
                        }
                    }
                }
            }
        }
        list.itemLayout = new int[list.itemCount << 2];
        list.itemIconWidth = new int[list.itemCount];
        list.itemTextWidth = new int[list.itemCount];
        if (list.layout == 1) {
            list.itemLines = new int[list.itemCount];
        }
        if (hasMixedItems != 0) {
            list.optionWidths = new int[list.itemCount];
            list.labelWidths = new int[list.itemCount];
        }
        if (list.layout == 0) {
            // Rows are at least the fallback font height plus 8; icons 24 px tall give a 32 px
            // cell, which wins over a 12 px font's 20.
            list.rowHeight = Math.max(iconHeight, list.fallbackFontHeight + 8);
            if (list.itemFonts != null) {
                for (i = 0; i < list.itemCount; i++) {
                    if (list.itemFonts[i] != null) {
                        list.rowHeight = Math.max(list.rowHeight, list.itemFonts[i].getHeight() + 8);
                    }
                }
            }
        }
        int commonIconWidth = iconWidth;
        int commonIconHeight = iconHeight;
        for (int index = 0; index < list.itemCount; index++) {
            Font2 font = list.getItemFont(index);
            int fontHeight = font.getHeight();
            iconWidth = 0;
            int itemHeight = 0;
            // Layout 1 sizes each item's icon on its own from the first image or the sprite, the
            // sprite taking priority.
            if (list.layout == 0) {
                iconWidth = commonIconWidth;
                itemHeight = commonIconHeight;
            } else {
                if (list.itemImages[index] != null) {
                    iconWidth = list.itemImages[index][0].getWidth() + 10;
                    itemHeight = list.itemImages[index][0].getHeight();
                }
                if (list.itemSprites[index] != null) {
                    iconWidth = list.itemSprites[index].getWidth() + 10;
                    itemHeight = list.itemSprites[index].getHeight();
                }
            }
            list.itemIconWidth[index] = iconWidth;
            int totalWidth = 0;
            // Choice width is the widest option icon plus the widest label plus 10 px, each icon
            // already padded by 10.
            if (list.itemTypes[index] == 5) {
                int optionIconWidth = 0;
                Image[] optionImages = list.optionImages[index];
                if (optionImages != null) {
                    for (int k = 0; k < optionImages.length; k++) {
                        if (optionImages[k] != null) {
                            optionIconWidth = Math.max(optionIconWidth, optionImages[k].getWidth() + 10);
                        }
                    }
                }
                GraphicsState optionSprite = list.optionSprites[index];
                if (optionSprite != null) {
                    for (int k = 0; k < optionSprite.getAnimationCount(); k++) {
                        optionSprite.setAnimation(k, -2, true);
                        optionIconWidth = Math.max(optionIconWidth, optionSprite.getWidth() + 10);
                    }
                }
                list.optionWidths[index] = optionIconWidth;
                int labelW = 0;
                if (list.optionTexts[index] != null) {
                    for (int k = 0; k < list.optionTexts[index].length; k++) {
                        String optionText = list.optionTexts[index][k];
                        if (optionText != null) {
                            labelW = Math.max(labelW, font.stringWidth(optionText));
                        }
                    }
                    labelW += 10;
                }
                list.labelWidths[index] = labelW;
                totalWidth = 0 + optionIconWidth + labelW;
            } else if (list.itemTypes[index] == 4) {
                // Slider width is 9 + (count - 2) * 10 + 10; maxValue 4 gives count 5 and 49 px.
                int sliderWidth = 9 + ((list.optionCounts[index] - 2) * 10) + 10;
                list.optionWidths[index] = sliderWidth;
                list.labelWidths[index] = 0;
                totalWidth = sliderWidth;
            }
            int textIconWidth = 0;
            int textIconLines = 0;
            // An icon beside the text takes over enough lines to cover its height: a 30 px icon
            // with fontHeight 11 covers (29 / 12) + 1 = 3 lines.
            if (list.layout == 1) {
                if (list.itemImages[index] != null) {
                    textIconWidth = list.itemImages[index][0].getWidth() + 10;
                    fontHeight = list.itemImages[index][0].getHeight();
                    textIconLines = (fontHeight - 1) / (list.fontHeight + 1) + 1;
                }
                if (list.itemSprites[index] != null) {
                    textIconWidth = list.itemSprites[index].getWidth() + 10;
                    fontHeight = list.itemSprites[index].getHeight();
                    textIconLines = (fontHeight - 1) / (list.fontHeight + 1) + 1;
                }
                list.itemLines[index] = textIconLines;
            } else if (list.layout == 0) {
                totalWidth += iconWidth;
            }
            String[] wrappedText = list.wrappedTexts[index];
            String text = list.itemTexts[index];
            if (text != null) {
                if (list.layout == 0) {
                    // Layout 0 keeps each text as one unwrapped line; tick's marquee scrolls it
                    // when it is too wide.
                    wrappedText = new String[]{text};
                } else {
                    // Text wraps in the content width minus 10 px padding and the width taken by
                    // option or slider columns.
                    int textWidth = list.contentWidth - 10 - totalWidth;
                    sharedFont = list.layout == 0 ? font : list.font;
                    wrappedText = wrapText(text, textWidth, textIconWidth, textIconLines);
                }
            }
            if (wrappedText != null) {
                int lineWidth = 0;
                for (int k = 0; k < wrappedText.length; k++) {
                    String line = wrappedText[k];
                    int measuredWidth = list.layout == 0 ? font.stringWidth(line) : list.font.stringWidth(line);
                    if (k < textIconLines) {
                        measuredWidth += textIconWidth;
                    }
                    lineWidth = Math.max(lineWidth, measuredWidth);
                }
                // The width is capped at the space left, and 10 px of padding is added to give the
                // item's text box.
                int textWidth = Math.min(lineWidth, list.contentWidth - totalWidth - 10);
                list.itemTextWidth[index] = textWidth + 10;
                totalWidth += list.itemTextWidth[index];
                int textHeight;
                if (list.layout == 0) {
                    textHeight = fontHeight + 8;
                } else {
                    // Each wrapped line takes fontHeight + 1 px.
                    textHeight = ((list.fontHeight * wrappedText.length) + (1 * wrappedText.length));
                }
                itemHeight = Math.max(itemHeight, textHeight);
                // Dropping the source text makes every later layout reuse the stored wrap (read at
                // the top of this loop) instead of rewrapping; keep mode keeps the text so
                // setBounds can rewrap at the final width.
                if (!keepWrapped) {
                    list.itemTexts[index] = null;
                }
                list.wrappedTexts[index] = wrappedText;
            } else if (list.itemImages[index] == null && list.itemSprites[index] == null) {
                itemHeight = 0;
            }
            if (list.layout == 1 && wrappedText == null) {
                totalWidth += iconWidth;
            }
            // In the final layout choice and slider rows span the full content width so their
            // controls sit at the right edge.
            if (!keepWrapped && (list.itemTypes[index] == 5 || list.itemTypes[index] == 4)) {
                totalWidth = list.contentWidth;
            }
            if (list.layout == 0 && itemHeight > 0) {
                itemHeight = list.rowHeight;
            }
            list.itemLayout[(index << 2) + 2] = totalWidth;
            list.itemLayout[(index << 2) + 3] = itemHeight;
        }
        for (i = 0; i < list.itemCount; i++) {
            // Alignment bit 0 centres each item horizontally; otherwise x stays 0 from the fresh
            // array.
            if ((list.alignFlags & 1) != 0) {
                list.itemLayout[(i << 2)] = (list.contentWidth - list.itemLayout[(i << 2) + 2]) >> 1;
            }
        }
        boolean useScroll = false;
        // At most two passes: the first places items without arrows; if content overflows, or the
        // list is scrollable and at least three rows or lines fit, the second pass reserves arrow
        // space and ends the loop.
        do {
            if (useScroll) {
                list.contentY = marginY + padTop;
                list.viewportHeight = heightWithArrows;
                list.upArrowX = list.viewWidth >> 1;
                list.upArrowY = (list.contentY - padTop) + (padTop >> 1);
                list.downArrowY = list.contentY + list.viewportHeight + (padBottom >> 1);
            } else {
                list.viewportHeight = heightNoArrows;
            }
            if (list.layout == 1) {
                // Layout 1 insets text 4 px at top and bottom.
                list.contentY += 4;
                list.viewportHeight -= 8;
                if (!keepWrapped) {
                    boolean multiline = false;
                    for (i = list.itemCount; --i >= 0; multiline = multiline || list.wrappedTexts[i] != null) {
                    }
                    if (multiline) {
                        int lineHeight = list.fontHeight + 1;
                        // Trims the viewport to whole lines and centres the rest: 100 px with 12
                        // px lines leaves 4, moving content down 2 and cutting the viewport to 96.
                        list.contentY += (list.viewportHeight % lineHeight) >> 1;
                        list.viewportHeight = (list.viewportHeight / lineHeight) * lineHeight;
                    }
                }
            }
            int nextY = 0;
            for (i = 0; i < list.itemCount; i++) {
                // Items are stacked; in layout 1 each bottom is rounded up to a line boundary, so
                // an item ending at 30 with 12 px lines pushes the next to 36.
                list.itemLayout[(i << 2) + 1] = nextY;
                nextY += list.itemLayout[(i << 2) + 3];
                if (list.layout == 1 && nextY != 0) {
                    nextY = (((nextY - 1) / (list.fontHeight + 1)) + 1) * (list.fontHeight + 1);
                }
            }
            if (list.itemCount > 0) {
                // Content height is the last item's bottom; with no items the previous value
                // stays.
                list.contentHeight = list.itemLayout[((list.itemCount - 1) << 2) + 1] + list.itemLayout[((list.itemCount - 1) << 2) + 3];
            }
            if (useScroll) {
                useScroll = false;
            } else if (list.contentHeight > list.viewportHeight) {
                useScroll = true;
            } else if (list.scrollable) {
                if (list.layout == 0 && heightWithArrows / list.rowHeight >= 3) {
                    useScroll = true;
                } else if (list.layout == 1 && heightWithArrows / (list.fontHeight + 1) >= 3) {
                    useScroll = true;
                }
            }
        } while (useScroll);
        if (keepWrapped) {
            return;
        }
        if (layout == 0) {
            // When scrolling, the space left below the last whole row is split evenly above and
            // below.
            visibleRows = viewportHeight / rowHeight;
            if (viewportHeight < contentHeight) {
                contentY += (viewportHeight - (visibleRows * rowHeight)) >> 1;
            }
        }
        // A focusable index is kept; otherwise focus moves to the nearest focusable item before
        // it, wrapping: with four items where only 1 and 3 are focusable, -1 becomes 0, next gives
        // 1 and previous gives 3.
        if (focusIndex == -1) {
            focusIndex = 0;
        }
        focusIndex = nextFocusable(focusIndex);
        if (focusIndex != -1) {
            focusIndex = previousFocusable(focusIndex);
        }
        scrollOffset = 0;
        if (focusIndex != -1) {
            scrollToItem(focusIndex);
        }
    }

    /**
     * Lays items out at the given size and stores the origin that paint draws at.
     */
    public final void setBounds(int x, int y, int width, int height) {
        paintX = 0;
        paintY = 0;
        layout(width, height, false);
        paintX = x;
        paintY = y;
    }

    /**
     * Stops scrolling, clears pending keys and returns both arrows to animation 0.
     */
    public final void reset() {
        resetScroll();
        scrollMode = 0;
        upArrow.setAnimation(0, -1, true);
        downArrow.setAnimation(0, -1, true);
    }

    /**
     * Advances one frame by dt milliseconds and returns the pending key result, or null; the same
     * array is handed out each time.
     */
    public final int[] tick(int dt) {
        if (scrollMode != 0 && contentHeight > viewportHeight) {
            scrollAccum += dt;
            // Scroll speed is one line (fontHeight + 1 px) per 300 ms: with fontHeight 11 and dt
            // 50 the accumulator gives 2 px and drops back to 0, while dt 20 gives 0 px and keeps
            // 20.
            int stepCount = (scrollAccum * (fontHeight + 1)) / 300;
            scrollAccum -= (stepCount * 300) / (fontHeight + 1);
            if (scrollMode == 2) {
                scrollOffset -= stepCount;
            } else if (scrollMode == 1) {
                scrollOffset += stepCount;
            }
            // A key released before the first step stops after this one; otherwise the phase marks
            // that a step happened so the release stops at once.
            if (scrollPhase == 2) {
                scrollMode = 0;
            } else {
                scrollPhase = 1;
            }
            // The offset stays between 0 and the amount the content exceeds the viewport.
            scrollOffset = Math.max(scrollOffset, 0);
            scrollOffset = Math.min(scrollOffset, contentHeight - viewportHeight);
        }

        for (int i = 0; i < itemCount; i++) {
            ItemList list = this;
            if (itemSprites[i] != null && list.itemSprites[i] != null) {
                list.itemSprites[i].update(dt);
            }
            if (list.optionSprites != null && list.optionSprites[i] != null) {
                list.optionSprites[i].update(dt);
            }
            // The marquee runs only for the focused item and only when it has text.
            if (i != list.focusIndex || list.wrappedTexts[i] == null) {
                continue;
            }
            list.marqueeTimer = list.savedMarqueeTimer;
            String[] wrappedText;
            if ((wrappedText = list.wrappedTexts[i]) != null) {
                list.marqueeOffset = list.savedMarqueeOffset;
                list.marqueeDirection = list.savedMarqueeDirection;
                int textWidth = list.getItemFont(i).stringWidth(wrappedText[0]);
                int visibleWidth = list.itemTextWidth[i] - 10;
                if ((textWidth -= visibleWidth) <= 0) {
                    list.marqueeOffset = 0;
                } else {
                    // The text moves 1 px every 40 ms and bounces between -25 and its overflow
                    // plus 25; paint ignores negative offsets and caps the shift at the overflow,
                    // so both ends pause. A 200 px text in a 150 px box moves over -25 to 75,
                    // shown as 0 to 50.
                    textWidth += 25;
                    list.marqueeTimer -= dt;
                    while (list.marqueeTimer < 0) {
                        if (list.marqueeDirection == 1) {
                            list.marqueeOffset++;
                        } else {
                            list.marqueeOffset--;
                        }
                        if (list.marqueeOffset > textWidth) {
                            list.marqueeOffset = textWidth;
                            list.marqueeDirection = 0;
                        } else if (list.marqueeOffset < -25) {
                            list.marqueeOffset = -25;
                            list.marqueeDirection = 1;
                        }
                        list.marqueeTimer += 40;
                    }
                }
                list.savedMarqueeOffset = list.marqueeOffset;
                list.savedMarqueeDirection = list.marqueeDirection;
            }
            list.savedMarqueeTimer = list.marqueeTimer;
        }

        upArrow.update(dt);
        downArrow.update(dt);
        // In layout 1 an arrow shows animation 2 while scrolling its way and 0 otherwise; in
        // layout 0 the one-shot animation 1 started by a key returns to 0 when it finishes.
        if (layout == 1) {
            int targetState;
            if ((targetState = scrollMode == 2 ? 2 : 0) != upArrow.getAnimation()) {
                upArrow.setAnimation(targetState, -1, true);
            }
            if ((targetState = scrollMode == 1 ? 2 : 0) != downArrow.getAnimation()) {
                downArrow.setAnimation(targetState, -1, true);
            }
        } else {
            if (upArrow.isFinished()) {
                upArrow.setAnimation(0, -1, true);
            }
            if (downArrow.isFinished()) {
                downArrow.setAnimation(0, -1, true);
            }
        }
        // A result is returned once and then cleared, which also lets handleInput accept input
        // again.
        if (hasKeyResult) {
            hasKeyResult = false;
            return keyResult;
        }
        return null;
    }

    /**
     * Draws the background, border, visible items and scroll arrows at the given origin, restoring
     * the caller's clip at the end.
     */
    public final void paintAt(Graphics graphics, int offsetX, int offsetY) {
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipW = graphics.getClipWidth();
        int savedClipH = graphics.getClipHeight();
        int itemX = offsetX;
        int itemY = offsetY;
        int width = viewWidth;
        int height = viewHeight;
        if (drawBackground) {
            graphics.setClip(itemX, itemY, width, height);
            // Vertical gradient from highlightColor to borderColor in 1 px bands.
            fillGradient(graphics, itemX, itemY, width, height, highlightColor, borderColor, 1);
        }
        if (drawFocusBorder && mode != 8) {
            int borderClipX = graphics.getClipX();
            int borderClipY = graphics.getClipY();
            int borderClipW = graphics.getClipWidth();
            int borderClipH = graphics.getClipHeight();
            // Three white outlines at insets 0, 1 and 3 around one highlight-coloured outline at
            // inset 2.
            graphics.setClip(itemX, itemY, width, height);
            graphics.setColor(255);
            graphics.drawRect(itemX, itemY, width - 1, height - 1);
            graphics.drawRect(itemX + 1, itemY + 1, width - 3, height - 3);
            graphics.drawRect(itemX + 3, itemY + 3, width - 7, height - 7);
            graphics.setColor(highlightColor);
            graphics.drawRect(itemX + 2, itemY + 2, width - 5, height - 5);
            graphics.setClip(borderClipX, borderClipY, borderClipW, borderClipH);
        }

        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
        // Alignment bit 1 centres content shorter than the viewport vertically.
        if ((alignFlags & 2) != 0 && contentHeight < viewportHeight) {
            offsetY += (viewportHeight - contentHeight) >> 1;
        }

        int x;
        int y;
        int w;
        int h;
        if (layout == 0) {
            for (int i = 0; i < itemCount; i++) {
                x = offsetX + contentX + itemLayout[i << 2];
                y = itemLayout[(i << 2) + 1] - scrollOffset;
                w = itemLayout[(i << 2) + 2];
                h = itemLayout[(i << 2) + 3];
                // Layout 0 draws only rows that lie wholly inside the viewport, y being relative
                // to the viewport top.
                if (y >= 0 && y + h <= viewportHeight) {
                    itemY = y + (offsetY + contentY);
                    graphics.setClip(offsetX + contentX, offsetY + contentY, contentWidth, viewportHeight);
                    paintItem(graphics, i, x, itemY, w, h, offsetX);
                }
            }
        } else if (layout == 1) {
            for (int i = 0; i < itemCount; i++) {
                x = contentX + itemLayout[i << 2];
                y = contentY + itemLayout[(i << 2) + 1] - scrollOffset;
                w = itemLayout[(i << 2) + 2];
                h = itemLayout[(i << 2) + 3];
                // Layout 1 draws any item touching the viewport and lets the clip cut partial
                // lines.
                if (y + h >= contentY && y < contentY + viewportHeight) {
                    graphics.setClip(offsetX + contentX, offsetY + contentY, contentWidth, viewportHeight);
                    paintItem(graphics, i, offsetX + x, offsetY + y, w, h, offsetX);
                }
            }
        }

        boolean topVisible = scrollOffset > 0;
        boolean bottomVisible = scrollOffset + viewportHeight < contentHeight;
        // An arrow shows while there is more content its way, or while its press animation 1 is
        // still playing.
        boolean showUp = topVisible || upArrow.getAnimation() == 1;
        boolean showDown = bottomVisible || downArrow.getAnimation() == 1;
        if (showUp) {
            itemX = offsetX + upArrowX;
            itemY = offsetY + upArrowY;
            x = itemX - (upArrow.getWidth() >> 1);
            y = itemY - (upArrow.getHeight() >> 1);
            // Arrows sit outside the viewport, so they are drawn with the caller's clip.
            graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            upArrow.paint(graphics, x + upArrow.getOffsetX(), y + upArrow.getOffsetY());
        }
        if (showDown) {
            // Both arrows share upArrowX, the horizontal centre of the view.
            itemX = offsetX + upArrowX;
            itemY = offsetY + downArrowY;
            x = itemX - (downArrow.getWidth() >> 1);
            y = itemY - (downArrow.getHeight() >> 1);
            graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            downArrow.paint(graphics, x + downArrow.getOffsetX(), y + downArrow.getOffsetY());
        }

        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    public final void paint(Graphics graphics) {
        paintAt(graphics, paintX, paintY);
    }

    /**
     * Turns a key event into scrolling, focus moves or a pending result; while a result is pending
     * every event is ignored until tick collects it.
     */
    public final void handleInput(int slot, int event) {
        int action = -1;
        if (!hasKeyResult) {
            switch (event) {
                case 0: {
                    int key = Keys.getKeyCode(slot);
                    // On an enabled slider or choice in layout 0, code 52 lowers and 54 raises the
                    // selection; a slider clamps to 0..count-1 while a choice wraps, so 0 minus 1
                    // with three options gives (-1 + 3) % 3 = 2.
                    if (layout == 0 && focusIndex != -1 && (itemTypes[focusIndex] == 4 || itemTypes[focusIndex] == 5) && itemStates[focusIndex] != 1) {
                        int oldSelection = selectedIndex[focusIndex];
                        if (key == 52) {
                            selectedIndex[focusIndex]--;
                        } else if (key == 54) {
                            selectedIndex[focusIndex]++;
                        }
                        if (itemTypes[focusIndex] == 4) {
                            selectedIndex[focusIndex] = Math.max(Math.min(selectedIndex[focusIndex], optionCounts[focusIndex] - 1), 0);
                        } else {
                            selectedIndex[focusIndex] = (selectedIndex[focusIndex] + optionCounts[focusIndex]) % optionCounts[focusIndex];
                        }
                        if (selectedIndex[focusIndex] != oldSelection) {
                            action = 1;
                        }
                    }
                    // Code 53 in layout 1 reports the select slot; in layout 0 it activates a
                    // plain item or steps a choice or slider forward with wrap, so a slider at
                    // level 4 of 5 goes to 0.
                    if (key == 53) {
                        if (layout != 0) {
                            action = 0;
                            slot = pressKeys[0];
                            break;
                        }
                        if (focusIndex != -1 && itemStates[focusIndex] != 1) {
                            if (itemTypes[focusIndex] == 0) {
                                action = 1;
                            } else if (itemTypes[focusIndex] == 5 || itemTypes[focusIndex] == 4) {
                                selectedIndex[focusIndex] = (selectedIndex[focusIndex] + 1) % optionCounts[focusIndex];
                                action = 1;
                            }
                        }
                        break;
                    }
                    // Code 50 moves focus to the previous focusable item and plays the up arrow if
                    // content remains above; layout 1 starts scrolling toward the start instead.
                    if (key == 50) {
                        if (layout == 0) {
                            int prevIndex = previousFocusable(focusIndex);
                            if (prevIndex != -1) {
                                scrollToItem(prevIndex);
                                if (scrollOffset > 0) {
                                    upArrow.setAnimation(1, 1, true);
                                }
                                resetScroll();
                            }
                        } else if (layout == 1) {
                            scrollMode = 2;
                            scrollPhase = 0;
                        }
                        break;
                    }
                    // Code 56 mirrors code 50: next focusable item and the down arrow, or
                    // scrolling toward the end in layout 1.
                    if (key == 56) {
                        if (layout == 0) {
                            int nextIndex = nextFocusable(focusIndex);
                            if (nextIndex != -1) {
                                scrollToItem(nextIndex);
                                if (scrollOffset + viewportHeight < contentHeight) {
                                    downArrow.setAnimation(1, 1, true);
                                }
                                resetScroll();
                            }
                        } else if (layout == 1) {
                            scrollMode = 1;
                            scrollPhase = 0;
                        }
                    }
                    break;
                }
                // Release stops scrolling now if a tick has already scrolled; otherwise the next
                // tick scrolls once and then stops.
                case 1:
                    if (scrollPhase == 1) {
                        scrollMode = 0;
                    } else {
                        scrollPhase = 2;
                    }
                    break;
                // Layout 1 reports this event for any slot; layout 0 reports the back slot or, for
                // the select slot on an enabled item, activates it and steps a slider or choice.
                case 3:
                    if (layout != 0) {
                        action = 0;
                    } else {
                        if (slot == pressKeys[1]) {
                            action = 0;
                        }
                        if (focusIndex != -1 && itemStates[focusIndex] != 1 && slot == pressKeys[0]) {
                            if (itemTypes[focusIndex] == 4 || itemTypes[focusIndex] == 5) {
                                selectedIndex[focusIndex] = (selectedIndex[focusIndex] + 1) % optionCounts[focusIndex];
                            }
                            action = 1;
                        }
                    }
                    break;
            }
        }

        // Action 1 reports the focused item's value, any other action the slot.
        if (action != -1) {
            hasKeyResult = true;
            keyResult[0] = action;
            if (action == 1) {
                keyResult[1] = itemValues[focusIndex];
            } else {
                keyResult[1] = slot;
            }
        }
    }

    /**
     * Focuses the item at index, or the next focusable one after it, and scrolls whole rows so it
     * is visible, restarting its marquee from the left.
     */
    public final void scrollToItem(int index) {
        focusIndex = nextFocusable(index - 1);
        if (focusIndex == -1) {
            return;
        }
        savedMarqueeTimer = 0;
        savedMarqueeOffset = 0;
        savedMarqueeDirection = 0;
        if (contentHeight > viewportHeight) {
            int currentRow = scrollOffset / rowHeight;
            int maxRow = contentHeight / rowHeight;
            int wantedRow = itemLayout[(index << 2) + 1] / rowHeight;
            // scroll only as far as needed to keep the wanted row near the middle
            int topRow = Math.min(Math.max(currentRow, wantedRow - (visibleRows >> 1)), wantedRow - ((visibleRows - 1) >> 1));
            // Clamped to valid rows: with 4 visible rows, current row 0 and wanted row 6, the top
            // becomes min(max(0, 4), 5) = 4, within 0..(8 - 4) for eight rows, so rows 4 to 7
            // show.
            topRow = Math.min(Math.max(topRow, 0), maxRow - visibleRows);
            scrollOffset = topRow * rowHeight;
        } else {
            scrollOffset = 0;
        }
        savedMarqueeDirection = 0;
        savedMarqueeOffset = 0;
    }

    /**
     * Interpolates each channel linearly from color1 at the top to color2 at the bottom, one
     * colour per band; the last band is shortened to fit. Channel values 0 to 200 over 3 rows give
     * 0, 100 and 200.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int color1, int color2, int bandHeight) {
        if (color1 != color2) {
            int r1 = color1 >> 16 & 255;
            int g1 = color1 >> 8 & 255;
            int b1 = color1 & 255;
            int r2 = (color2 >> 16 & 255) - r1;
            int g2 = (color2 >> 8 & 255) - g1;
            int b2 = (color2 & 255) - b1;
            for (int offset = 0; offset < height; offset += bandHeight) {
                if (offset + bandHeight > height) {
                    bandHeight = height - offset;
                }
                graphics.setColor(r1 + ((offset * r2) / (height - 1)), g1 + ((offset * g2) / (height - 1)), b1 + ((offset * b2) / (height - 1)));
                graphics.fillRect(x, y + offset, width, bandHeight);
            }
        } else {
            graphics.setColor(color1);
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Wraps with a given font and no icon indent; each call must pass the font because wrapText
     * clears it.
     */
    public static String[] wrapTextWithFont(String text, Font2 font, int maxWidth) {
        sharedFont = font;
        return wrapText(text, maxWidth, 0, 0);
    }

    /**
     * The per-item font when set, else the fallback label font.
     */
    private Font2 getItemFont(int index) {
        if (itemFonts != null && itemFonts[index] != null) {
            return itemFonts[index];
        }
        return fallbackFont;
    }

    /**
     * Draws one item: focus bar, icon image or sprite in the state's frame, its text lines or
     * marquee line, then a choice option or slider bars at the right edge.
     */
    private void paintItem(Graphics graphics, int index, int x, int y, int w, int h, int offsetX) {
        int textWidth = itemTextWidth[index];
        int textX = itemIconWidth[index];
        // Layout 1 text starts at the item's left edge and indents per line later; a focused
        // layout 0 row gets a full-width bar in backgroundColor.
        if (layout == 1 && textWidth > 0) {
            textX = 0;
        } else if (layout == 0 && index == focusIndex) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(offsetX + contentX, y, contentWidth, h);
        }
        int iconWidth = itemIconWidth[index];

        ItemList list = this;
        // Index -2 selects the title image and sprite instead of item data.
        boolean isTitle = index == -2;
        int state;
        // State picks the image index and sprite animation: 0 normal, 1 focused, 2 for a nonzero
        // itemStates entry, 3 for a choice or slider at selection 0; layout 1 always uses 0.
        if (!isTitle && list.layout != 1) {
            if (list.itemStates[index] == 0) {
                state = (list.focusIndex == index) ? 1 : 0;
            } else {
                state = 2;
            }
            if ((list.itemTypes[index] == 5 || list.itemTypes[index] == 4) && list.selectedIndex[index] == 0) {
                state = 3;
            }
        } else {
            state = 0;
        }

        Image image = null;
        if (isTitle) {
            image = list.titleImage;
        } else if (list.itemImages[index] != null) {
            image = list.itemImages[index][state];
        }

        int imageX;
        int imageY;
        if (image != null) {
            imageX = x + ((iconWidth - image.getWidth()) >> 1);
            imageY = y;
            // In layout 1 an icon beside text that runs past it is centred on the lines it covers;
            // otherwise it stays at the top. Rows and titles centre it in the item height.
            if (!isTitle && list.layout != 0) {
                if (list.wrappedTexts[index] != null && list.wrappedTexts[index].length > list.itemLines[index]) {
                    // Three covered lines with fontHeight 11 give 3 * 12 - 1 = 35 px, so a 30 px
                    // icon drops 2 px.
                    int iconAreaHeight = (list.itemLines[index] * (list.fontHeight + 1)) - 1;
                    if (image.getHeight() > iconAreaHeight) {
                        iconAreaHeight++;
                    }
                    imageY += (iconAreaHeight - image.getHeight()) >> 1;
                }
            } else {
                imageY += (h - image.getHeight()) >> 1;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(image, imageX, imageY, 20);
        }

        GraphicsState sprite;
        if (isTitle) {
            sprite = list.titleSprite;
        } else {
            sprite = list.itemSprites[index];
        }

        if (sprite != null) {
            if (state != sprite.getAnimation()) {
                sprite.setAnimation(state, -2, true);
            }
            imageX = x + ((iconWidth - sprite.getWidth()) >> 1);
            imageY = y;
            if (!isTitle && list.layout != 0) {
                if (list.wrappedTexts[index] != null && list.wrappedTexts[index].length > list.itemLines[index]) {
                    int iconAreaHeight = (list.itemLines[index] * (list.fontHeight + 1)) - 1;
                    if (sprite.getHeight() > iconAreaHeight) {
                        iconAreaHeight++;
                    }
                    imageY += (iconAreaHeight - sprite.getHeight()) >> 1;
                }
            } else {
                imageY += (h - sprite.getHeight()) >> 1;
            }
            sprite.paint(graphics, imageX + sprite.getOffsetX(), imageY + sprite.getOffsetY());
        }

        String[] wrapped;
        if (isTitle) {
            wrapped = null;
        } else {
            wrapped = list.wrappedTexts[index];
        }

        if (wrapped != null) {
            int lineX = x + textX + 5;
            int textFontHeight = list.fontHeight;
            Font2 textFont = list.font;
            if (list.layout == 0) {
                Font2 itemFont = list.getItemFont(index);
                textFont = itemFont;
                textFontHeight = itemFont.getHeight();
            }

            if (!isTitle && list.layout == 1) {
                int lineHeight = textFontHeight + 1;
                int textY = y;
                int clipY = graphics.getClipY();
                int clipHeight = graphics.getClipHeight();
                int startLine = 0;
                if (textY < clipY) {
                    startLine = (clipY - textY) / lineHeight;
                }
                int remainingHeight = (clipY + clipHeight) - (textY + (startLine * lineHeight));
                int endLine = Math.min(startLine + (remainingHeight == 0 ? 0 : ((remainingHeight - 1) / lineHeight) + 1),
                        list.wrappedTexts[index].length);
                int firstLineOffsetX = 0;
                int indentedLines = 0;
                if (list.layout == 1) {
                    firstLineOffsetX = list.itemIconWidth[index];
                    indentedLines = list.itemLines[index];
                }
                for (int i = startLine; i < endLine; i++) {
                    String line = list.wrappedTexts[index][i];
                    int drawX = lineX;
                    int drawY = textY + (i * lineHeight);
                    // Lines beside the icon shift right by its width; other lines centre in the
                    // text box when alignment bit 0 is set.
                    if (i < indentedLines) {
                        drawX += firstLineOffsetX;
                    } else if ((list.alignFlags & 1) != 0) {
                        drawX += ((textWidth - textFont.stringWidth(line)) >> 1) - 5;
                    }
                    textFont.drawString(graphics, line, drawX, drawY, 20);
                }
            } else {
                // A single line is centred vertically; when wider than its box it is clipped to
                // the box and shifted left by the marquee.
                int textY = y + ((h - textFontHeight) >> 1);
                int lineWidth = textFont.stringWidth(wrapped[0]);
                boolean fits = lineWidth <= textWidth - 10;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                if (!fits) {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int clipStartX = Math.max(clipX, lineX);
                    int clipStartY = Math.max(clipY, y);
                    graphics.setClip(clipStartX, clipStartY,
                            Math.max(clipStartX, Math.min(clipRight, lineX + (textWidth - 10))) - clipStartX,
                            Math.max(clipStartY, Math.min(clipBottom, y + h)) - clipStartY);
                    if (isTitle) {
                        lineX -= Math.min(lineWidth - (-10), 0);
                    } else if (index == list.focusIndex && list.savedMarqueeOffset >= 0) {
                        // The shift is capped at the overflow, so the text's end stops at the
                        // box's right edge.
                        lineX -= Math.min(lineWidth - (list.itemTextWidth[index] - 10), list.savedMarqueeOffset);
                    }
                }
                textFont.drawString(graphics, wrapped[0], lineX, textY, 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }

        // A choice draws its option icon centred in the option column and the option label 5 px
        // right of it.
        if (itemTypes[index] == 5) {
            int labelWidth = labelWidths[index];
            int optionWidth = optionWidths[index];
            int optionX = x + w - labelWidth - optionWidth;
            int selected = selectedIndex[index];
            Image optionImage;
            if (optionImages[index] != null && (optionImage = optionImages[index][selected]) != null) {
                // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER.
                graphics.drawImage(optionImage, optionX + (optionWidth >> 1), y + (h >> 1), 3);
            }

            if (optionSprites[index] != null) {
                GraphicsState optionSprite = optionSprites[index];
                if (selected != optionSprite.getAnimation()) {
                    optionSprite.setAnimation(selected, -2, true);
                }
                optionSprite.paint(graphics, optionX + optionSprite.getOffsetX() + ((optionWidth - optionSprite.getWidth()) >> 1),
                        y + optionSprite.getOffsetY() + ((h - optionSprite.getHeight()) >> 1));
            }

            if (optionTexts[index] != null) {
                Font2 optionFont = getItemFont(index);
                int optionFontHeight = optionFont.getHeight();
                String optionText;
                if ((optionText = optionTexts[index][selected]) != null) {
                    optionFont.drawString(graphics, optionText, optionX + optionWidth + 5, y + ((h - optionFontHeight) >> 1), 20);
                }
            }
        } else if (itemTypes[index] == 4) {
            // A slider draws count - 1 bars, 9 px wide on a 10 px pitch, rising to the font
            // height; bars up to the level are lit, so level 2 of 5 lights two of four.
            int startX = x + w - labelWidths[index] - optionWidths[index];
            int sliderSteps = optionCounts[index] - 1;
            int selected = selectedIndex[index];
            int barMaxHeight = getItemFont(index).getHeight();
            for (int i = 1; i <= sliderSteps; i++) {
                int barX = startX + (((i - 1) * 10) + 5);
                int barBottom = y + ((h + barMaxHeight) >> 1);
                int barHeight = (barMaxHeight * i) / sliderSteps;
                if (selected >= i) {
                    graphics.setColor(16736550);
                } else {
                    graphics.setColor(3942144);
                }
                graphics.fillRect(barX, barBottom - barHeight, 9, barHeight);
            }
        }
    }

    /**
     * Clears pending keys, sets the back key and, unless the focused item is blocked, the select
     * key to state 0, returns layout 1 to the top and restarts the marquee timer.
     */
    private void resetScroll() {
        Keys.clearKeys();
        int focusState = 0;
        if (itemStates != null && focusIndex < itemStates.length && focusIndex != -1) {
            focusState = itemStates[focusIndex];
        }
        if (pressKeys[0] != -1 && focusState != 1) {
            Keys.setKeyState(pressKeys[0], 0);
        }
        if (pressKeys[1] != -1) {
            Keys.setKeyState(pressKeys[1], 0);
        }
        if (layout == 1) {
            scrollOffset = 0;
        }
        savedMarqueeTimer = 0;
    }

    /**
     * Scans forward from index + 1 and wraps, checking each slot once so index itself comes last;
     * -1 starts at 0, and -1 is returned when nothing is focusable.
     */
    private int nextFocusable(int index) {
        if (itemCount == 0) {
            return -1;
        }
        for (int count = itemCount; count > 0; count--) {
            index = (index + 1) % itemCount;
            if (isFocusable(index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Scans backward with wrap; -1 is treated as 0 so the scan begins at the last item.
     */
    private int previousFocusable(int index) {
        if (itemCount == 0) {
            return -1;
        }
        if (index == -1) {
            index = 0;
        }
        for (int count = itemCount; count > 0; count--) {
            index = (index + itemCount - 1) % itemCount;
            if (isFocusable(index)) {
                return index;
            }
        }
        return -1;
    }

    private boolean isFocusable(int index) {
        return itemTypes[index] == 0 || itemTypes[index] == 4 || itemTypes[index] == 5;
    }

    /**
     * Greedy wrap by character widths from sharedFont: a line breaks at its last space, else just
     * after its last '.' or '/', else where the width ran out. The first indentedLines lines lose
     * indentWidth, and an outlined font loses 2 px.
     */
    private static String[] wrapText(String text, int maxWidth, int indentWidth, int indentedLines) {
        char[] delimiters = {'.', '/'};
        int textWidth = maxWidth - (sharedFont.outlined ? 2 : 0);
        int lineStart = 0;
        int segmentEnd = 0;
        int length = text.length();
        Vector lines = new Vector();
        int lineNumber = 0;
        // Empty text still yields one empty line.
        if (text.length() == 0) {
            lines.addElement(text);
        }
        while (segmentEnd < length) {
            // segments are separated by a literal backslash-n pair
            if ((segmentEnd = text.indexOf("\\n", lineStart)) == -1) {
                segmentEnd = length;
            }
            boolean segmentDone = false;
            while (!segmentDone) {
                int position = lineStart;
                int currentWidth = 0;
                int breakAt = -1;
                int lineAvailable = textWidth;
                if (lineNumber < indentedLines) {
                    lineAvailable -= indentWidth;
                }
                // Consumes characters until the width is exceeded, so position ends one past the
                // character that overflowed.
                while (currentWidth <= lineAvailable && position < segmentEnd) {
                    char character = text.charAt(position);
                    currentWidth += sharedFont.nativeFont.charWidth(character);
                    position++;
                    if (character == ' ') {
                        breakAt = position;
                    }
                }
                if (position == segmentEnd && currentWidth <= lineAvailable) {
                    segmentDone = true;
                } else if (breakAt != -1) {
                    // The line ends before the space, and the step after adding the line skips it.
                    position = breakAt - 1;
                } else {
                    // The overflowing character is dropped and the line ends just after the
                    // nearest delimiter; with none, it breaks at that character.
                    position--;
                    boolean found = false;
                    for (int k = position; k > lineStart && !found; k--) {
                        char character = text.charAt(k);
                        for (int d = delimiters.length; --d >= 0 && !found; ) {
                            if (character == delimiters[d]) {
                                position = k + 1;
                                found = true;
                            }
                        }
                    }
                }
                lines.addElement(text.substring(lineStart, position));
                lineNumber++;
                // Skips the two-character line-break marker when a segment ended on it.
                if (segmentDone && position < length) {
                    position += 2;
                } else if (breakAt != -1) {
                    position++;
                }
                lineStart = position;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        sharedFont = null;
        return result;
    }

    /**
     * Clears every slot, releasing item and option sprites, then releases the title sprite.
     */
    public final void release() {
        if (itemTypes != null) {
            for (int i = 0; i < itemCount; i++) {
                clearItem(i);
            }
        }
        if (titleSprite != null) {
            titleSprite.release();
        }
    }
}
