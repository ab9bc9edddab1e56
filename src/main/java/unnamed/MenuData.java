/*
 * Holds the menu texts and option values. runMenu draws one menu per call and acts on keys newly
 * pressed since the previous poll. It has three layouts: an options list, a plain list scrolled
 * four rows at a time, and paged text. In the options list, left and right step values in
 * pendingChoices and select commits them to savedChoices. Paged text wraps one string and records
 * where each page starts in pageOffsets. A menu is recognised by array identity, so passing a
 * different array resets selection and scrolling. loadTexts must run first: it builds
 * mainMenuItems, optionItems and choiceLabels and sets the option row numbers in Game.level and
 * Game.stage.
 */
package unnamed;

public final class MenuData {
    /**
     * Committed option values, one per item; each is an index into choiceLabels[item].
     */
    public static short[] savedChoices = new short[4];
    public static boolean[] itemVisibility;   // which option rows are shown
    public static String[][] choiceLabels;    // value labels for each option row
    public static String[] mainMenuItems;
    public static String[] extraPages;
    public static String[] extraItems;
    public static String[] styledPages;
    /**
     * Each listText field holds the lines of the text with the same number, loaded in loadTexts.
     */
    public static String[] listText48;
    public static String[] listText50;
    public static String[] optionItems;
    public static String[] listText49;
    public static String[] listText51;
    public static String[] listText53;
    public static String[] listText45;
    public static String[] listText54;
    public static String[] listText55;
    public static short selectedIndex;
    /**
     * Visible window of rows, from firstVisible up to but not including lastVisible.
     */
    public static byte firstVisible;
    public static byte lastVisible;
    /**
     * Menu drawn last, compared by reference to detect a newly opened menu.
     */
    public static String[] currentItems;
    private static short rowHeight;
    public static int itemCount;
    /**
     * Values being edited in the options menu, indexed like savedChoices.
     */
    private static short[] pendingChoices;
    private static short fontHeight;
    private static short drawY; // current Y draw position
    private static short panelX;
    private static short panelY;
    private static short centerY;
    private static short halfListHeight;
    private static short listTop;
    private static short underlineGap;
    private static short rowPadding;
    private static boolean hasPrevious;
    private static boolean hasNext;
    private static short fontTopOffset;
    /**
     * Start offset of each page in the paged text. Page 0 starts at 0, and a 0 in a later slot
     * means that page's start is not yet known.
     */
    private static int[] pageOffsets;
    private static int pageIndex;
    /**
     * Passed to drawWrappedText; set only while the paged text is styledPages.
     */
    public static boolean wrapStyled;
    /**
     * When false, select leaves paged text just as back does.
     */
    public static boolean pageConfirmAllowed;
    /**
     * Offset returned by the last drawWrappedText call, where the next page would begin.
     */
    private static int charsShown;
    /**
     * Count of trailing option lines kept out of left and right stepping; loadTexts sets it to 0.
     */
    private static int trailingSkip;

    static {
        // Only item 2 is shown at first; loadTexts also shows items 1 and 3.
        boolean[] visible = new boolean[4];
        visible[2] = true;
        itemVisibility = visible;
        choiceLabels = new String[savedChoices.length][];
        pendingChoices = new short[savedChoices.length];
        pageOffsets = new int[20];
    }

    /*
     * Handles the keys for the given menu and draws it. Returns the chosen row counted
     * from firstIndex + 1, 0 while nothing is chosen, or 9999 when the menu is left.
     */
    public static final int runMenu(String[] items, boolean paged, int initialIndex, int firstIndex, boolean ownFrame, int keyMask) {
        // listText50 shows only its first five lines unless Game.showAllItems is set.
        int length = items.length;
        if (items == listText50 && !Game.showAllItems) {
            length = 5;
        }
        if (currentItems != items) {
            currentItems = items;
            // An initialIndex of 0 means starting on firstIndex, the first selectable row.
            if (initialIndex == 0) {
                initialIndex = firstIndex;
            }
            selectedIndex = (short) initialIndex;
            firstVisible = 0;
            lastVisible = (byte) (length > 4 ? 4 : length);
            if (items == optionItems) {
                copySavedToPending();
            } else if (items != mainMenuItems && items != listText51) {
                if (paged) {
                    // A fresh zeroed table, so page starts are measured again for this text.
                    pageOffsets = new int[24];
                    if (GameView.upArrow == null) {
                        GameView.upArrow = GameView.loadImage("uparrow.png", "");
                    }
                    if (GameView.downArrow == null) {
                        GameView.downArrow = GameView.loadImage("downarrow.png", "");
                    }
                }
            } else {
                if (GameView.upArrow == null) {
                    GameView.upArrow = GameView.loadImage("uparrow.png", "");
                }
                if (GameView.downArrow == null) {
                    GameView.downArrow = GameView.loadImage("downarrow.png", "");
                }
            }
        } else if (length > 4) {
            if (GameView.upArrow == null) {
                GameView.upArrow = GameView.loadImage("uparrow.png", "");
            }
            if (GameView.downArrow == null) {
                GameView.downArrow = GameView.loadImage("downarrow.png", "");
            }
        }
        int result = 0;
        rowPadding = 3;
        underlineGap = 1;
        fontHeight = (short) TextRenderer.getFontHeight(0);
        fontTopOffset = (short) TextRenderer.getPadding(0);
        // With a 12-pixel font, rowHeight is 15. Three rows give halfListHeight 45 / 2 - 3 = 19
        // and listTop 55. More than four rows count as four, giving 27 and 47, so the list centres
        // on y 74.
        rowHeight = (short) (fontHeight + rowPadding);
        centerY = 74;
        halfListHeight = (short) (rowHeight * length / 2 - rowPadding);
        if (length > 4) {
            halfListHeight = (short) ((rowHeight * 4 >> 1) - rowPadding);
        }
        listTop = (short) (centerY - halfListHeight);
        if (ownFrame) {
            GameView.pollKeys();
            TimerUtil.setDelay(40);
        }
        // The HUD key mask is swapped for this menu while drawButtons runs and put back after the
        // frame is drawn.
        int previousMask = ButtonIcons.statusFlags;
        boolean previousVisible = ButtonIcons.hudVisible;
        // A negative mask becomes 3, setting both bits tested below: 1 allows select and 2 allows
        // back in paged text.
        if (keyMask < 0) {
            keyMask = 3;
        }
        ButtonIcons.statusFlags = keyMask;
        ButtonIcons.hudVisible = true;
        // Select key
        if ((GameView.keyState & 1) > 0 && (GameView.prevKeyState & 1) == 0 && (!paged || (keyMask & 1) != 0)) {
            // Select commits every shown value. The last two rows return their row number, and any
            // other row leaves the menu with 9999.
            if (items == optionItems) {
                applyPending();
                if (selectedIndex == optionItems.length - 2) {
                    return selectedIndex + 1 - firstIndex;
                }
                if (selectedIndex == optionItems.length - 1) {
                    return selectedIndex + 1 - firstIndex;
                }
                return 9999;
            }
            if (paged && !pageConfirmAllowed) {
                pageIndex = 0;
                return 9999;
            }
            // With firstIndex 0, row 2 gives 3, which the main menu raises to 4, the 1-based
            // number of that line in the loaded text.
            result = selectedIndex + 1 - firstIndex;
            // The main menu list leaves out the loaded line at index 2
            if (items == mainMenuItems && result > 2) {
                result++;
            }
        }
        // Back key
        if ((GameView.keyState & 4) > 0 && (GameView.prevKeyState & 4) == 0 && (!paged || (keyMask & 2) != 0)) {
            if (items == optionItems) {
                // Leaving the options menu throws away the live previews and restores music and
                // volume from savedChoices, which applyPending never touched. A hidden music row
                // had no preview, so music stays as it is.
                if (itemVisibility[0]) {
                    SaveGame.musicOn = savedChoices[0] == 1;
                }
                if (SoundManager.enabled && !SaveGame.musicOn) {
                    SoundManager.queueStopAll();
                }
                SaveGame.volume = savedChoices[1] + 1;
                SoundManager.setAllVolumes(SaveGame.volume);
                SoundManager.update();
                SoundManager.enabled = SaveGame.musicOn;
            }
            // Resetting the page makes paged text reopen on its first page.
            pageIndex = 0;
            return 9999;
        }
        // Down key
        if ((GameView.keyState & 0x40) > 0 && (GameView.prevKeyState & 0x40) == 0) {
            if (paged) {
                // A page turns only when the next page starts after this one and text remains past
                // what was drawn.
                if (pageOffsets[pageIndex] != pageOffsets[pageIndex + 1] && items[0].length() > charsShown) {
                    pageIndex++;
                }
            } else {
                if (selectedIndex < length - 1) {
                    selectedIndex++;
                }
                // Moving past the window scrolls it four rows; with six rows, selecting row 4
                // makes the window rows 4 to 6.
                if (selectedIndex >= lastVisible) {
                    firstVisible += 4;
                    lastVisible += 4;
                    if (lastVisible > length) {
                        lastVisible = (byte) length;
                    }
                    TimerUtil.log(new StringBuffer("Key down: eid=").append(lastVisible).append(", sid=").append(firstVisible).toString());
                }
            }
        }
        // Up key
        if ((GameView.keyState & 0x20) > 0 && (GameView.prevKeyState & 0x20) == 0) {
            if (paged) {
                if (pageIndex > 0) {
                    pageIndex--;
                }
            } else {
                // Rows before firstIndex cannot be selected.
                if (selectedIndex > firstIndex) {
                    selectedIndex--;
                }
                if (selectedIndex < firstVisible) {
                    // Scrolls back four rows, never before row 0, and rebuilds lastVisible from
                    // firstVisible.
                    firstVisible -= 4;
                    if (firstVisible < 0) {
                        firstVisible = 0;
                    }
                    lastVisible = (byte) (firstVisible + 4);
                    if (lastVisible > length) {
                        lastVisible = (byte) length;
                    }
                    TimerUtil.log(new StringBuffer("Key up: eid=").append(lastVisible).append(", sid=").append(firstVisible).toString());
                }
            }
        }
        // Left key: previous value of the selected option
        if ((GameView.keyState & 8) > 0 && (GameView.prevKeyState & 8) == 0) {
            byte hiddenBefore = 0;
            // Row 0 of the options list is the title, so selectedIndex 1 is option row 0.
            byte row = (byte) (selectedIndex - 1);
            if (items == optionItems) {
                // Hidden items are skipped when matching the row: with item 0 hidden, row 0 is
                // item 1, since item - hiddenBefore is 1 - 1 = 0. Only the first match changes,
                // and values stop at 0.
                int count = itemCount - 1 - 1 - trailingSkip;
                for (short item = 0; item < count; item++) {
                    if (itemVisibility[item]) {
                        if (row == item - hiddenBefore && pendingChoices[item] > 0) {
                            pendingChoices[item]--;
                            // Game.level holds the 1-based option row of item 0, or -1 when
                            // that item is hidden (see loadTexts). Lowering that row turns music
                            // off at once.
                            if (row + 1 == Game.level && Game.level != -1) {
                                SaveGame.volume = pendingChoices[1] + 1;
                                SoundManager.setAllVolumes(SaveGame.volume);
                                SoundManager.queueStopAll();
                                SoundManager.update();
                                SaveGame.musicOn = false;
                                SoundManager.enabled = false;
                            }
                            // Game.stage holds the option row of item 1, or -1. Changing it
                            // sets the volume stage live, before the choice is confirmed.
                            if (row + 1 == Game.stage && Game.stage != -1) {
                                SaveGame.volume = pendingChoices[1] + 1;
                                SoundManager.setAllVolumes(SaveGame.volume);
                            }
                            break;
                        }
                    } else {
                        hiddenBefore++;
                    }
                }
            }
        }
        // Right key: next value of the selected option
        if ((GameView.keyState & 0x10) > 0 && (GameView.prevKeyState & 0x10) == 0) {
            byte hiddenBefore = 0;
            byte row = (byte) (selectedIndex - 1);
            if (items == optionItems) {
                // Same row mapping as the left key; values stop at the item's last label.
                int count = itemCount - 1 - 1 - trailingSkip;
                for (short item = 0; item < count; item++) {
                    if (itemVisibility[item]) {
                        if (row == item - hiddenBefore && pendingChoices[item] < choiceLabels[item].length - 1) {
                            pendingChoices[item]++;
                            // Raising the music row turns music on at once and requests sound 8.
                            if (row + 1 == Game.level && Game.level != -1) {
                                SaveGame.volume = pendingChoices[1] + 1;
                                SoundManager.setAllVolumes(SaveGame.volume);
                                SoundManager.update();
                                SaveGame.musicOn = true;
                                SoundManager.enabled = true;
                                SoundManager.requestPlay(8, 1);
                                SoundManager.update();
                            }
                            if (row + 1 == Game.stage && Game.stage != -1) {
                                SaveGame.volume = pendingChoices[1] + 1;
                                SoundManager.setAllVolumes(SaveGame.volume);
                            }
                            break;
                        }
                    } else {
                        hiddenBefore++;
                    }
                }
            }
        }
        // Each call repaints the 128 by 149 area and the panel; a plain rectangle replaces
        // info_bg.png when the image is null.
        Game.screenGraphics.setColor(43, 129, 193);
        Game.screenGraphics.setClip(0, 0, 128, 149);
        Game.screenGraphics.fillRect(0, 0, 128, 149);
        panelX = 10;
        panelY = 14;
        if (Game.infoBackground == null) {
            Game.infoBackground = GameView.loadImage("info_bg.png", "");
        }
        if (Game.infoBackground != null) {
            Game.screenGraphics.drawImage(Game.infoBackground, panelX, panelY, 0);
        } else {
            Game.screenGraphics.setColor(60, 60, 80);
            Game.screenGraphics.fillRect(panelX, panelY, 108, 120);
        }
        Game.screenGraphics.setColor(255, 255, 255);
        if (items == optionItems) {
            // Title line
            for (int line = 0; line < 1; line++) {
                short width = (short) TextRenderer.measureWidth(items[line], 0);
                drawY = (short) (listTop + line * rowHeight - fontTopOffset);
                TextRenderer.drawShadowText(64 - width / 2, 0 + drawY - 3, items[line], 0);
            }
            // A window ending at row 4 shows rows from 1, below the title; any other window starts
            // at row 4.
            if (lastVisible == 4) {
                firstVisible = 1;
            } else {
                firstVisible = 4;
            }
            for (int line = firstVisible; line < lastVisible && line < length; line++) {
                TextRenderer.measureWidth(items[line], 0);
                // Rows sit one rowHeight lower than in the plain list, leaving room for the title.
                drawY = (short) (listTop + (line - firstVisible + 1) * rowHeight - fontTopOffset);
                TextRenderer.drawShadowText(panelX + 9 + 4, 0 + drawY - 3, items[line], 0);
                if (selectedIndex == line) {
                    // The selected row gets a line above and below its text, across the panel.
                    Game.screenGraphics.drawLine(panelX + 9 + 4, 0 + drawY - underlineGap - 3, 128 - panelX - 9 - 4, 0 + drawY - underlineGap - 3);
                    Game.screenGraphics.drawLine(panelX + 9 + 4, 0 + fontHeight + drawY + underlineGap - fontTopOffset + 1 - 3, 128 - panelX - 9 - 4, 0 + fontHeight + drawY + underlineGap - fontTopOffset + 1 - 3);
                }
            }
            if (items == optionItems) {
                drawChoiceValues(0);
            }
        } else if (!paged) {
            for (short line = firstVisible; line < lastVisible && line < length; line++) {
                drawY = (short) (listTop + (line - firstVisible) * rowHeight - fontTopOffset);
                int width = TextRenderer.measureWidth(items[line], 0);
                if (selectedIndex == line) {
                    TextRenderer.drawShadowText(64 - width / 2, 0 + drawY - 3, items[line], 0);
                    int left = (128 - width) / 2;
                    // When the margin 128 - width is even, the underline starts one pixel further
                    // left; width 40 gives left 43.
                    if (left * 2 == 128 - width) {
                        left--;
                    }
                    Game.screenGraphics.drawLine(left, 0 + drawY - underlineGap - 3, left + width, 0 + drawY - underlineGap - 3);
                    Game.screenGraphics.drawLine(left, 0 + fontHeight + drawY + underlineGap - fontTopOffset + 1 - 3, left + width, 0 + fontHeight + drawY + underlineGap - fontTopOffset + 1 - 3);
                } else {
                    TextRenderer.drawShadowText(64 - (width >> 1), 0 + drawY - 3, items[line], 0);
                }
                // Scroll arrows blink on bit 0x200 of the clock, on for 512 ms and off for 512 ms.
                if (firstVisible > 0 && (System.currentTimeMillis() & 0x200L) > 0L && GameView.upArrow != null) {
                    Game.screenGraphics.drawImage(GameView.upArrow, 64 - GameView.upArrow.getWidth() / 2, panelY, 0);
                }
                if (lastVisible < length && (System.currentTimeMillis() & 0x200L) > 0L && GameView.downArrow != null) {
                    Game.screenGraphics.drawImage(GameView.downArrow, 64 - GameView.downArrow.getWidth() / 2, 149 - panelY - 10, 0);
                }
            }
        } else if (0 < length) {
            drawY = (short) (listTop + 0 * rowHeight - fontTopOffset);
            wrapStyled = items == styledPages;
            // Character offset where the current page starts
            int start;
            // A later page whose start is not yet recorded reuses the previous page's start.
            if (pageIndex != 0 && pageOffsets[pageIndex] == 0) {
                start = pageOffsets[pageIndex - 1];
            } else {
                start = pageOffsets[pageIndex];
            }
            // Only items[0] is paged; it is drawn from start toward its end inside a 96 by 86 box.
            charsShown = TextRenderer.drawWrappedText(panelX + 11, panelY + 14, 96, 86, items[0], 0, start, items[0].length(), wrapStyled);
            // The value drawWrappedText returns is recorded once as the start of the next page,
            // within the bounds of the array.
            if (pageIndex < pageOffsets.length - 1 && pageOffsets[pageIndex + 1] == 0) {
                pageOffsets[pageIndex + 1] = charsShown;
            }
            if (pageIndex != 0 && (System.currentTimeMillis() & 0x200L) > 0L) {
                Game.screenGraphics.drawImage(GameView.upArrow, 64 - GameView.upArrow.getWidth() / 2, panelY + 5, 0);
            }
            if (pageOffsets[pageIndex] != pageOffsets[pageIndex + 1] && items[0].length() > charsShown && (System.currentTimeMillis() & 0x200L) > 0L) {
                Game.screenGraphics.drawImage(GameView.downArrow, 64 - GameView.downArrow.getWidth() / 2, 149 - panelY - 22, 0);
            }
        }
        ButtonIcons.drawButtons();
        // With ownFrame set, runMenu also presents and times its own frame, matching the pollKeys
        // and delay at the start.
        if (ownFrame) {
            GameView.instance.renderFrame();
            TimerUtil.waitFrame();
        }
        ButtonIcons.statusFlags = previousMask;
        ButtonIcons.hudVisible = previousVisible;
        return result;
    }

    /**
     * Hidden items keep whatever pending value they already had.
     */
    private static void copySavedToPending() {
        if (itemVisibility[0]) {
            pendingChoices[0] = savedChoices[0];
        }
        if (itemVisibility[1]) {
            pendingChoices[1] = savedChoices[1];
        }
        if (itemVisibility[2]) {
            pendingChoices[2] = savedChoices[2];
        }
        if (itemVisibility[3]) {
            pendingChoices[3] = savedChoices[3];
        }
    }

    /**
     * Commits the shown options and applies their effects: volume stage, GameView.enabled and
     * vibration. A value of 1 means on.
     */
    private static void applyPending() {
        if (itemVisibility[0]) {
            savedChoices[0] = pendingChoices[0];
        }
        if (itemVisibility[1]) {
            savedChoices[1] = pendingChoices[1];
            SaveGame.volume = pendingChoices[1] + 1;
        }
        if (itemVisibility[2]) {
            savedChoices[2] = pendingChoices[2];
            GameView.enabled = pendingChoices[2] == 1;
        }
        if (itemVisibility[3]) {
            savedChoices[3] = pendingChoices[3];
            TimerUtil.vibrateEnabled = pendingChoices[3] == 1;
        }
    }

    /**
     * Writes each shown option's current label, right-aligned at x 107 on its label's line. A "<"
     * or ">" appears only when a lower or higher value exists, and a space holds the width
     * otherwise.
     */
    private static void drawChoiceValues(int offsetY) {
        short hiddenBefore = 0;
        for (short item = 0; item < savedChoices.length; item++) {
            // item + 1 - hiddenBefore is the list line of the item, because of the title row and
            // the hidden items before it.
            if (item + 1 - hiddenBefore >= lastVisible) {
                return;
            }
            if (item + 1 - hiddenBefore >= firstVisible) {
                if (itemVisibility[item]) {
                    drawY = (short) (listTop + (item + 1 - firstVisible - hiddenBefore) * rowHeight - fontTopOffset);
                    // The extra rowHeight matches the title row, so each value lines up with its
                    // option label.
                    drawY += rowHeight;
                    updateArrows(item);
                    String prefix;
                    if (hasPrevious) {
                        prefix = "<";
                    } else {
                        prefix = " ";
                    }
                    String label = new StringBuffer(prefix).append(choiceLabels[item][pendingChoices[item]]).toString();
                    String text;
                    if (hasNext) {
                        text = new StringBuffer(label).append(">").toString();
                    } else {
                        text = new StringBuffer(label).append(" ").toString();
                    }
                    short width = (short) TextRenderer.measureWidth(text, 0);
                    TextRenderer.drawShadowText(128 - panelX - 9 - 2 - width, offsetY + drawY - 3, text, 0);
                } else {
                    hiddenBefore++;
                }
            }
        }
    }

    /**
     * Sets whether the item can step down or up, for the arrows in drawChoiceValues.
     */
    private static void updateArrows(short item) {
        hasPrevious = pendingChoices[item] > 0;
        hasNext = pendingChoices[item] < choiceLabels[item].length - 1;
    }

    public static final void loadTexts() {
        trailingSkip = 0;
        itemVisibility[1] = true;
        // SaveGame.volume counts from 1 and the choice from 0, so volume 3 becomes choice 2.
        savedChoices[1] = (short) (SaveGame.volume - 1);
        SoundManager.setAllVolumes(SaveGame.volume);
        savedChoices[2] = (short) (GameView.enabled ? 1 : 0);
        itemVisibility[3] = true;
        savedChoices[3] = (short) (TimerUtil.vibrateEnabled ? 1 : 0);
        TextRenderer.loadTextLines(43, -1);
        // Holds every loaded line except the one at index 2, so a text of 6 lines gives 5 items.
        mainMenuItems = new String[(TextRenderer.lines.length - 1)];
        // Copy the loaded lines, leaving out the one at index 2
        int dest = 0;
        for (int src = 0; src < 2; src++) {
            mainMenuItems[dest] = TextRenderer.lines[src];
            dest++;
        }
        for (int src = 2 + 1; src < TextRenderer.lines.length; src++) {
            mainMenuItems[dest] = TextRenderer.lines[src];
            dest++;
        }
        // Option rows are numbered from 1. Item 0 takes row 1 when shown, and item 1 takes row 2
        // after it, or row 1 when item 0 is hidden.
        Game.level = itemVisibility[0] ? 1 : -1;
        if (itemVisibility[0]) {
            Game.stage = itemVisibility[1] ? 2 : -1;
        } else {
            Game.stage = itemVisibility[1] ? 1 : -1;
        }
        TextRenderer.loadTextLines(44, -1);
        // Number of lines in text 44; left and right use it to bound the items they visit.
        itemCount = TextRenderer.lines.length;

        int shown = 0;
        for (short item = 0; item < itemVisibility.length; item++) {
            if (itemVisibility[item]) {
                shown++;
            }
        }
        // Room for the title, one label per shown item, and one closing line.
        optionItems = new String[(shown + 1 + 1)];
        optionItems[0] = TextRenderer.lines[0];

        // Copy the labels of the shown options, counting the skipped ones
        byte skipped = 0;
        for (int line = 1; line < itemVisibility.length + 1; line++) {
            if (itemVisibility[line - 1]) {
                optionItems[line - skipped] = TextRenderer.lines[line];
                TimerUtil.log(new StringBuffer("add:\t").append(TextRenderer.lines[line]).toString());
            } else {
                TimerUtil.log(new StringBuffer("skip:\t").append(TextRenderer.lines[line]).toString());
                skipped++;
            }
        }

        // Only the last line of text 44 is copied here, and its slot moves back by one for each
        // skipped item.
        int target = itemCount - 1 - skipped - trailingSkip;
        for (int line = itemCount - 1; line < itemCount; line++) {
            optionItems[target] = TextRenderer.lines[line];
            target++;
        }

        listText49 = TextRenderer.loadTextLines(49, -1);
        listText48 = TextRenderer.loadTextLines(48, -1);
        listText50 = TextRenderer.loadTextLines(50, -1);
        listText51 = TextRenderer.loadTextLines(51, -1);
        listText53 = TextRenderer.loadTextLines(53, -1);
        listText45 = TextRenderer.loadTextLines(45, -1);
        listText54 = TextRenderer.loadTextLines(54, -1);
        listText55 = TextRenderer.loadTextLines(55, -1);
        // Items 0, 2 and 3 take their value labels from text 47, and item 1 from text 46.
        choiceLabels[0] = TextRenderer.loadTextLines(47, -1);
        choiceLabels[1] = TextRenderer.loadTextLines(46, -1);
        choiceLabels[2] = TextRenderer.loadTextLines(47, -1);
        choiceLabels[3] = TextRenderer.loadTextLines(47, -1);
    }
}
