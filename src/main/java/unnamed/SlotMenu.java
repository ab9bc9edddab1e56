/*
 * Shows a level's result panel, then a score roll, and records which of the level's three goals
 * were met. runSlotMenu maps four goal values onto three rows, counts the rows that reach their
 * thresholds, and redraws the panel through drawSlotRows each frame while the shown numbers count
 * up, until the confirm key. Unless auto-spins are active or the animation is skipped, it then
 * hands over to animateRoll, which counts a number up and splits tokens between two players. The
 * methods share currentSlot, whose entry in Progress.slotStars gets one bit per met goal, and
 * slotLabels, which supplies the title texts. Images are loaded lazily into GameData and
 * LevelSelect fields.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SlotMenu {

    /**
     * Index 0 is the first title line of the result panel and index 1 the label above the roll
     * counter, so both must be set before runSlotMenu runs.
     */
    public static String[] slotLabels;
    /**
     * Index into Progress.slotStars: bits 0 to 2 mark met goals, and any bit from 8 up makes the
     * hidden-mode views draw the jewel.
     */
    public static int currentSlot;


 /**
 * Shows the level result panel: counts the goal values up against their
 * medal thresholds and waits for the player to confirm, then runs the
 * score roll unless auto-spins are active or the animation is skipped.
 *
 * @param slot       index into the LevelSelect goal arrays
 * @param itemA      first goal value
 * @param itemB      second goal value
 * @param itemC      third goal value
 * @param itemD      fourth goal value, also shown as the second title line
 * @return number of thresholds reached (0-3), or 0 when auto-spins are active outside hidden mode
 */
    public static final int runSlotMenu(int slot, int itemA, int itemB, int itemC, int itemD) {
        // Counted once before the tally animation, so the result does not depend on whether the
        // player watches it.
        int starCount = 0;
        // Each image is loaded only while its field is null, so later calls reuse it.
        if (GameData.infoBackground == null) {
            GameData.infoBackground = KeyInput.loadImage("info_bg.png", "");
        }
        if (LevelSelect.medalImages == null) {
            (LevelSelect.medalImages = new Image[3])[0] = KeyInput.loadImage("icon_bronze.png", "");
            LevelSelect.medalImages[1] = KeyInput.loadImage("icon_silver.png", "");
            LevelSelect.medalImages[2] = KeyInput.loadImage("icon_gold.png", "");
        }
        if (LevelSelect.bigHolderImage == null) {
            LevelSelect.bigHolderImage = KeyInput.loadImage("big_holder.png", "");
        }
        if (LevelSelect.jewelIcon == null) {
            LevelSelect.jewelIcon = KeyInput.loadImage("icon_bJewel.png", "");
        }
        if (LevelSelect.holderIcon == null) {
            LevelSelect.holderIcon = KeyInput.loadImage("icon_holder.png", "");
        }
        final int animPhase = 0;
        boolean isAnimating = false;
        // The second title line is itemD as a decimal string, made by appending the int to an
        // empty string.
        final String[] tallyCounts = new String[]{slotLabels[0], ""};
        final String categoryLabel = tallyCounts[1];
        tallyCounts[1] = categoryLabel + itemD;
        // thresholds holds each row's goal value, despite its name, and starScores holds the
        // counters shown on screen, starting at 0.
        final int[] thresholds = new int[3];
        final int[] starScores = new int[3];
        final int[] itemValues = new int[]{itemA, itemB, itemC, itemD};
        // Row j takes the item whose index equals levelTypes[slot][j]; for types {2,0,3} the rows
        // get itemC, itemA and itemD, and a type outside 0 to 3 leaves the row at 0.
        for (int v = 0; v < 4; ++v) {
            for (int j = 0; j < 3; ++j) {
                if (LevelSelect.levelTypes[slot][j] == v) {
                    thresholds[j] = itemValues[v];
                }
            }
        }
        KeyInput.resetKeys();
        for (int j = 0; j < 3; ++j) {
            if (thresholds[j] >= LevelSelect.levelScores[slot][j]) {
                ++starCount;
            }
        }
        final String encouragement = Fonts.getString(1441792 + GameUtils.nextRandom() % 15);
        GameData.screen.setColor(43, 129, 193);
        GameData.screen.setClip(0, 0, 128, 160);
        GameData.screen.fillRect(0, 0, 128, 160);
        boolean finished = false;
        // Auto-spins or hidden mode skip the tally loop, so no panel is drawn and no goal bits are
        // set here.
        if (GameData.autoSpins > 0 || Flags.hidden) {
            finished = true;
        }
        // Status flag 1 shows only the OK icon while the HUD is visible.
        KeyInput.inputEnabled = false;
        ButtonIcons.statusFlags = 1;
        while (!finished) {
            GameUtils.setFrameDelay(40);
            GameData.screen.setColor(43, 129, 193);
            GameData.screen.setClip(0, 123, 128, 37);
            GameData.screen.fillRect(0, 123, 128, 37);
            GameData.screen.setClip(18, 20, 92, 120);
            drawSlotRows(tallyCounts, LevelSelect.levelTypes[slot], LevelSelect.levelScores[slot], starScores);
            boolean tallying = false;
            // Only the first row still below its value moves each frame, so rows count up one
            // after another. The step is a fifteenth of the gap, at least 1: a value of 300 moves
            // 0 to 20 to 38, and the last 14 units go one at a time.
            for (int j = 0; j < 3 && !tallying; ++j) {
                if (thresholds[j] > starScores[j]) {
                    int diff = thresholds[j] - starScores[j];
                    diff /= 15;
                    if (diff < 1) {
                        diff = 1;
                    }
                    starScores[j] += diff;
                    tallying = true;
                }
            }
            // Once every row has finished, this is checked again on each later frame until
            // confirm.
            if (!tallying) {
                if (KeyInput.currentToken == KeyInput.pendingToken) {
                    if (starCount == 3) {
                        Renderer.showEvent(13, 1);
                    }
                    if (KeyInput.messageEnabled) {
                        KeyInput.showMessage(encouragement);
                    }
                }
            }
            KeyInput.readKeys();
            ButtonIcons.drawButtons();
            KeyInput.effects.update();
            KeyInput.updateKeys();
            // The loop ends when bit 0 is set in keysHeld but clear in keysPressed; each met row's
            // bit is then ORed into the slot's stars.
            if ((KeyInput.keysHeld & 0x1) > 0 && (KeyInput.keysPressed & 0x1) == 0x0) {
                for (int j = 0; j < 3; ++j) {
                    if (thresholds[j] >= LevelSelect.levelScores[slot][j]) {
                        final short[] slotStars = Progress.slotStars;
                        final int n = currentSlot;
                        slotStars[n] |= (short) (1 << j);
                    }
                }
                finished = true;
            }
            GameUtils.waitForFrame();
        }
        KeyInput.inputEnabled = true;
        KeyInput.resetKeys();
        // The roll runs in hidden mode too; clearing the holder images afterwards makes the next
        // call reload them.
        if (GameData.autoSpins == 0 && !GameData.skipAnim) {
            animateRoll(GameData.rollBase, GameData.rollBase + GameData.rollRange, starCount, GameData.savedCount);
            LevelSelect.holderIcon = null;
            LevelSelect.bigHolderImage = null;
        }
        // With auto-spins outside hidden mode the caller gets 0 even when goals were met.
        if (GameData.autoSpins > 0 && !Flags.hidden) {
            starCount = 0;
        }
        return starCount;
    }

 /**
 * Draws the result panel: two title lines and one row per goal with its
 * medal, goal symbol and value.
 */
    public static final void drawSlotRows(final String[] labels, final byte[] types, final short[] scoreThresholds, final int[] scores) {
        // The clip is reset to the whole screen first, so the background is not cut by the clip
        // the caller set.
        if (GameData.infoBackground != null) {
            GameData.screen.setClip(0, 0, 128, 160);
            GameData.screen.drawImage(GameData.infoBackground, 9, 10, 0);
        }
        int i;
        for (i = 0; i < 2; i++) {
            Fonts.drawText(-1000, 31 + i * Fonts.getFontHeight(0), labels[i], 0);
        }
        // Called every frame, so a goal's bit is set as soon as its counter reaches the threshold;
        // ORing again does nothing new.
        for (i = 0; i < 3; i++) {
            if (scores != null && scores[i] >= scoreThresholds[i]) {
                Progress.slotStars[currentSlot] |= (short) (1 << i);
            }
        }
        // Rows start below three text lines, and rowGap splits the height left above y=120, minus
        // three 12-pixel rows, into four gaps; with a font height of 10, startY is 61, rowGap 5
        // and rows start at 66, 83 and 100.
        final int startY = 31 + 3 * Fonts.getFontHeight(0);
        final int rowGap = (120 - startY - 36) / 4;
        final int rowStartY = startY + rowGap;
        int maxLabel = 3;
        final String[] rowLabels = new String[3];
        // Without scores the thresholds are shown; the widest label, at least three characters,
        // sets the panel width.
        for (i = 0; i < 3; i++) {
            if (scores == null) {
                rowLabels[i] = "*" + scoreThresholds[i];
            } else {
                rowLabels[i] = "*" + scores[i];
            }
            if (Flags.hidden) {
                rowLabels[i] = "?";
            }
            if (rowLabels[i].length() > maxLabel) {
                maxLabel = rowLabels[i].length();
            }
        }
        // Centres the row within 116 pixels; with digitWidth 6 and maxLabel 4 it starts at
        // (116-6-20-6-24)/2 = 30.
        final int panelStartX = (116 - GameUtils.digitWidth - 20 - GameUtils.digitWidth - maxLabel * GameUtils.digitWidth) / 2;
        // Hidden mode draws only the big holder with either the jewel or a centred "?", and
        // returns before any row.
        if (Flags.hidden) {
            GameData.screen.drawImage(LevelSelect.bigHolderImage, 39, 58, 0);
            if (Progress.slotStars[currentSlot] >> 8 > 0) {
                GameData.screen.drawImage(LevelSelect.jewelIcon, 44, 62, 0);
                return;
            }
            Fonts.drawText((128 - GameUtils.digitWidth) / 2, (160 - Fonts.getFontHeight(0)) / 2, "?", 0);
            return;
        }
        for (i = 0; i < 3; i++) {
            // Medal and "=" appear only for reached rows, or for all rows when no scores are
            // given; the goal symbol, drawn 4 pixels higher, and the label always appear.
            if (scores == null || scores[i] >= scoreThresholds[i]) {
                GameData.screen.drawImage(LevelSelect.medalImages[i], panelStartX, rowStartY + i * (rowGap + 12), 0);
                Fonts.drawText(panelStartX + 12, rowStartY + i * (rowGap + 12) + (12 - Fonts.getFontHeight(0)) / 2, "=", 0);
            }
            GameData.screen.drawImage(GameData.symbolImages[types[i]], panelStartX + 12 + GameUtils.digitWidth, rowStartY + i * (rowGap + 12) - 4, 0);
            Fonts.drawText(panelStartX + 12 + GameUtils.digitWidth + 20, rowStartY + i * (rowGap + 12) + (12 - Fonts.getFontHeight(0)) / 2, rowLabels[i], 0);
        }
    }


 /**
 * Animates the score count-up on the level result screen and waits for
 * the player to confirm. On confirm, tokens above 5 for the current
 * player are moved to the other player, up to 5 each.
 *
 * @param from       starting score value
 * @param to         target score value
 * @param starCount  number of medals (0-3), determines medal display
 * @param tokenCount number of tokens to award
 */
  private static final void animateRoll(final int from, final int to, final int starCount, final int tokenCount) {
        int animPos = 0;
        int animDone = 0;
        int messageShown = 0;
        int finished = 0;
        int scrollY = from;
        int cloudX0 = 0;
        int cloudX1 = 0;
        int cloudX2 = 0;
        int cloudX3 = 0;
        final String countLabel = slotLabels[1];
        String countText = null;
        String starText = null;
        long animTimer = GameUtils.getElapsedTime();
        long popAnimTimer = 0L;
        int waitFrames = 0;
        int phaseIndex = 0;
        // The other player is 2 unless the current player is 2, in which case it is 1.
        int otherPlayer = 2;
        if (GameData.currentPlayer == 2) {
            otherPlayer = 1;
        }
        final int savedCount = tokenCount;
        // The current player gets at most 5 tokens now and the rest waits for confirm; 8 tokens
        // gives 5 now and 3 extra, cast to a byte.
        GameData.playerCounts[GameData.currentPlayer] = (short) (savedCount > 5 ? 5 : savedCount);
        final byte savedCount2 = (byte) (tokenCount - GameData.playerCounts[GameData.currentPlayer]);
        // The HUD state is saved here and restored on confirm, since the roll forces the OK icon
        // on.
        final int savedPauseAction = ButtonIcons.statusFlags;
        final boolean savedPauseVisible = ButtonIcons.hudVisible;
        ButtonIcons.statusFlags = 1;
        ButtonIcons.hudVisible = true;
        // Hidden mode shows event 13 at once and blocks input until confirm.
        if (Flags.hidden) {
            Renderer.showEvent(13, 1);
            KeyInput.inputEnabled = false;
        }
        boolean playBonus = false;
        if (starCount == 3 && !Flags.hidden) {
            playBonus = true;
        }
        while (finished == 0) {
            GameUtils.setFrameDelay(40);
            if (GameData.infoBackground == null) {
                GameData.infoBackground = KeyInput.loadImage("info_bg.png", "");
            }
            GameData.screen.setColor(43, 129, 193);
            GameData.screen.setClip(0, 0, 128, 160);
            GameData.screen.fillRect(0, 0, 128, 160);
            GameData.screen.drawImage(GameData.infoBackground, 9, 10, 0);
            // Every 20 ms the value rises by 123 plus 5% of what remains, capped at to: from 0
            // towards 1000 it goes 166, then 324. Reaching to starts the wait for the bonus
            // message.
            if (animDone == 0) {
                final long t;
                if ((t = GameUtils.getElapsedTime()) >= animTimer + 20L) {
                    animTimer = t;
                    scrollY += 123;
                    scrollY += (to - scrollY) * 5 / 100;
                    if (scrollY > to) {
                        scrollY = to;
                    }
                }
                if (scrollY == to) {
                    animDone = 1;
                    messageShown = 1;
                    animTimer = GameUtils.getElapsedTime();
                }
            }
            Fonts.drawText(-1000, 26, countLabel, 0);
            countText = Integer.toString(scrollY);
            Fonts.drawText(-1000, 17 + Fonts.getFontHeight(0) + 10, countText, 0);
            if (starCount >= 0) {
                if (Flags.hidden) {
                    GameData.screen.drawImage(LevelSelect.bigHolderImage, 64 - LevelSelect.bigHolderImage.getWidth() / 2, 80, 0);
                    if (Progress.slotStars[currentSlot] >> 8 > 0) {
                        GameData.screen.drawImage(LevelSelect.jewelIcon, 39 + LevelSelect.jewelOffsetX, 80 + LevelSelect.jewelOffsetY, 0);
                    }
                } else {
                    // Outside hidden mode a medal is drawn on the holder for each goal bit already
                    // set in the slot's stars.
                    GameData.screen.drawImage(LevelSelect.holderIcon, 64 - LevelSelect.holderIcon.getWidth() / 2, 80, 0);
                    if (starCount >= 0) {
                        for (int k = 0; k < 3; ++k) {
                            if ((Progress.slotStars[currentSlot] & GameData.bitMasks[k]) > 0) {
                                GameData.screen.drawImage(LevelSelect.medalImages[k], 49 + LevelSelect.medalOffsetX[k], 80 + LevelSelect.medalOffsetY[k], 0);
                            }
                        }
                    }
                }
            }
            KeyInput.updateKeys();
            // On confirm the extra tokens fill the current player up to 5, then the other player
            // up to 5, and any left are dropped; the loop then ends without waiting for another
            // frame.
            if ((KeyInput.keysHeld & 0x1) > 0 && (KeyInput.keysPressed & 0x1) == 0x0) {
                finished = 1;
                byte k = savedCount2;
                countText = Integer.toString(to);
                for (; k != 0 && GameData.playerCounts[GameData.currentPlayer] != 5; --k) {
                    final short[] playerCounts = GameData.playerCounts;
                    final int currentPlayer = GameData.currentPlayer;
                    ++playerCounts[currentPlayer];
                }
                for (; k != 0 && GameData.playerCounts[otherPlayer] != 5; --k) {
                    final short[] playerCounts2 = GameData.playerCounts;
                    final int currentPlayer2 = otherPlayer;
                    ++playerCounts2[currentPlayer2];
                }
                KeyInput.resetKeys();
                KeyInput.inputEnabled = true;
                int n;
                ButtonIcons.statusFlags = (n = savedPauseAction);
                ButtonIcons.hudVisible = (savedPauseVisible ? 1 : 0) != 0;
                if (starCount == 3 && !Flags.hidden) {
                    // Only three met goals outside hidden mode set resultPending.
                    RoundTimer.resultPending = true;
                }
            } else {
                final int keys = KeyInput.readKeys();
                // The bonus message appears once, after the count is done and on a frame where
                // readKeys returns 0.
                if (keys == 0 && messageShown != 0) {
                    if (playBonus) {
                        if (KeyInput.messageEnabled) {
                            KeyInput.showMessage(Fonts.getString(262144));
                        }
                        playBonus = false;
                    }
                }
                // A zero pendingToken draws no token row.
                if (KeyInput.pendingToken != 0) {
                    drawPlayerTokens(KeyInput.pendingToken);
                }
                ButtonIcons.drawButtons();
                KeyInput.effects.update();
                GameUtils.waitForFrame();
            }
        }
    }

 /**
 * Draws the given player's token row inside its box.
 *
 * @param playerIndex which side to show tokens (1=left, 2=right)
 */
  private static void drawPlayerTokens(int playerIndex) {
        int i;
        // Player 1's tokens run right from x=4 and player 2's run left from x=117, 8 pixels apart;
        // 3 tokens for player 2 sit at 117, 109 and 101. Any other index, or showTokens false,
        // draws nothing.
        if (KeyInput.showTokens && playerIndex == 1) {
            GameData.screen.drawImage(LevelSelect.ballBoxImage, 2, 111, 0);
            i = 0;
            while (i < GameData.playerCounts[1]) {
                GameData.screen.drawImage(GameData.tokenImage, 4 + i * 8, 113, 0);
                i++;
            }
        } else if (KeyInput.showTokens && playerIndex == 2) {
            GameData.screen.drawImage(LevelSelect.ballBoxImage, 84, 111, 0);
            i = 0;
            while (i < GameData.playerCounts[2]) {
                GameData.screen.drawImage(GameData.tokenImage, 125 - (i + 1) * 8, 113, 0);
                i++;
            }
        }
    }
}
