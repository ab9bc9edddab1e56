/*
 * Shows the end-of-round result screen and awards medals. askQuestion loads any panel, medal and
 * result images that are missing, then maps the four item-type counts onto the question's three
 * columns. Unless auto mode or a secret level skips it, a loop runs at 40 ms per frame, counts the
 * displayed values up and waits for a fresh press of key bit 0x1. Before returning the number of
 * columns that met their requirement, it can run animateScore, which counts the score up, draws
 * the earned medals and hands out stars above five. drawChoices draws the result panel that the
 * loop repaints each frame. Progress.medals[playerIndex] holds the medal bits that these methods
 * set and read.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Question {
    public static String[] answerLabels;
    public static int playerIndex;

    public static final int askQuestion(int questionIndex, int count1, int count2, int count3, int count4) {
        if (Game.panelImage == null) Game.panelImage = GameCanvas.loadImage((short) -1247, (short) 14066);
        if (LevelData.medalImages == null) {
            LevelData.medalImages = new Image[3];
            LevelData.medalImages[0] = GameCanvas.loadImage((short) 11532, (short) -7969);
            LevelData.medalImages[1] = GameCanvas.loadImage((short) -22039, (short) 25658);
            LevelData.medalImages[2] = GameCanvas.loadImage((short) 16668, (short) -29489);
        }
        if (LevelData.mysteryImage == null) LevelData.mysteryImage = GameCanvas.loadImage((short) -16144, (short) 3363);
        if (LevelData.mysteryFoundImage == null) LevelData.mysteryFoundImage = GameCanvas.loadImage((short) -22820, (short) 27407);
        if (LevelData.resultImage == null) LevelData.resultImage = GameCanvas.loadImage((short) -31308, (short) 18535);

        // Animated displayed values for the three item columns
        int[] displayedCounts = new int[3];
        int[] targetCounts = new int[3];

        // labels[1] starts empty, so += turns count4 into its decimal text, for example 7 becomes
        // "7".
        String[] labels = {answerLabels[0], ""};
        labels[1] += count4;

        int[] countByItemType = new int[] { count1, count2, count3, count4 };

        // Map item type indices to counts
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 3; ++j) {
                if (LevelData.itemTypes[questionIndex][j] == i) targetCounts[j] = countByItemType[i];
            }
        }

        GameCanvas.resetInput();
        // Count how many item columns meet their minimum requirement
        int columnsMet = 0;
        // columnsMet is taken from the target values before any animation, so it does not depend
        // on whether the display loop runs.
        for (int i = 0; i < 3; ++i) {
            if (targetCounts[i] >= LevelData.requiredCounts[questionIndex][i]) columnsMet++;
        }

        // Picks one of fifteen consecutive text ids starting at 1441792.
        String resultText = Text.get(1441792 + Engine.random() % 15);

        // Clear the screen
        Game.graphics.setColor(43, 129, 193);
        Game.graphics.setClip(0, 0, 176, 208);
        Game.graphics.fillRect(0, 0, 176, 208);

        boolean shouldExit = false;
        // In auto mode or on a secret level the interactive loop is skipped entirely, so no medal
        // bits are set here.
        if (Game.autoMode > 0 || LevelState.secret) shouldExit = true;

        // inGame stays false only while this screen runs and is set back to true just after the
        // loop.
        GameCanvas.inGame = false;

        HudIcons.iconFlags = 1;
        while (!shouldExit) {
            Engine.beginFrame(40);
            Game.graphics.setColor(43, 129, 193);
            // Only the bottom strip from y 146 is cleared each frame. The panel area above it is
            // repainted by drawChoices inside the clip that follows.
            Game.graphics.setClip(0, 146, 176, 62);
            Game.graphics.fillRect(0, 146, 176, 62);
            Game.graphics.setClip(13, 7, 149, 193);
            // Draws the labels and the item rows with the current counts
            drawChoices(labels, LevelData.itemTypes[questionIndex], LevelData.requiredCounts[questionIndex], displayedCounts);
            boolean animating = false;
            // Only the first column still below its target advances in a frame, so the columns
            // fill one after another. Each step is a fifteenth of the remaining gap, with a
            // minimum of 1. For example, from 0 to 45 the value goes 3, then 5 (42/15 = 2), and
            // slows down near the end.
            for (int value1 = 0; value1 < 3; ++value1) {
                if (!animating && targetCounts[value1] > displayedCounts[value1]) {
                    int step = (targetCounts[value1] - displayedCounts[value1]) / 15;
                    if (step < 1) step = 1;
                    displayedCounts[value1] += step;
                    animating = true;
                }
            }

            // The result message appears only after every column has reached its target, and only
            // when the canvas is in its base mode and messages are enabled.
            if (!animating && GameCanvas.baseMode == GameCanvas.mode && GameCanvas.messagesEnabled) GameCanvas.showMessage(resultText);
            GameCanvas.updateMessage();

            HudIcons.drawIcons();
            GameCanvas.softKeys.draw();
            GameCanvas.updateKeys();
            // This is a press edge: the bit is set now and was clear in the previous keys, so a
            // key held down from earlier does not leave the screen.
            if ((GameCanvas.keys & 0x1) > 0 && (GameCanvas.previousKeys & 0x1) == 0) {
                // The medal bit k is ORed in, so bits earned earlier are kept.
                for (int k = 0; k < 3; ++k) {
                    if (targetCounts[k] >= LevelData.requiredCounts[questionIndex][k]) {
                        // Mark this item as collected
                        Progress.medals[playerIndex] = (short) (Progress.medals[playerIndex] | (1 << k));
                    }
                }
                shouldExit = true;
            }
            Engine.endFrame();
        }
        GameCanvas.inGame = true;
        GameCanvas.resetInput();
        // After the score animation the result and mystery images are set to null, and the next
        // call reloads them through the lazy checks at the top.
        if (Game.autoMode == 0 && !Game.skipScore) {
            animateScore(Game.score, Game.score + Game.bonus, columnsMet, Game.savedStars);
            LevelData.resultImage = null;
            LevelData.mysteryImage = null;
        }
        // In auto mode the caller always gets 0 unless the level is secret.
        if (Game.autoMode > 0 && !LevelState.secret) columnsMet = 0;
        return columnsMet;
    }

    /**
     * Draws the two text rows and the three item columns.
     */
    public static final void drawChoices(String[] labels, byte[] itemTypes, short[] requiredAmounts, int[] freq) {
        if (Game.panelImage != null) Game.graphics.drawImage(Game.panelImage, 13, 7, 0);
        for (int row = 0; row < 2; ++row) {
            // The two labels sit on text rows 1 and 3, at y = 24 + lineHeight and y = 24 + 3 *
            // lineHeight.
            Text.draw(-1000, 24 + (row * 2 + 1) * Text.lineHeight(0), labels[row], 0);
        }

        // Refresh which items the player has collected for this round
        for (int k = 0; k < 3; k++) {
            // Medals are also set here while the counts animate, so a medal appears as soon as its
            // displayed count reaches the requirement.
            if (freq != null && freq[k] >= requiredAmounts[k]) {
                Progress.medals[playerIndex] = (short) (Progress.medals[playerIndex] | (1 << k));
            }
        }

        // Row layout below the labels
        int minY = 24 + 5 * Text.lineHeight(0); // top of the rows area
        // The three 20 px rows share the space below the labels up to y 166. For example, with a
        // line height of 12, minY is 84, rowGap is (166 - 84 - 60) / 4 = 5, and the rows start at
        // 89, 114 and 139.
        int rowGap = (166 - minY - 60) / 4; // gap between rows
        minY += rowGap;

        String[] amountTexts = new String[3];
        // maxLen starts at 3, so short amounts still get a three-character width.
        int maxLen = 3;
        // Length of the widest amount text
        for (int k = 0; k < 3; ++k) {
            if (freq == null) {
                // Without counts, the required amounts are shown instead.
                amountTexts[k] = "*" + requiredAmounts[k];
            } else {
                amountTexts[k] = "*" + freq[k];
            }
            // Amounts are hidden in secret levels
            if (LevelState.secret) amountTexts[k] = "?";
            if (amountTexts[k].length() > maxLen) maxLen = amountTexts[k].length();
        }

        // The layout assumes 8 px per character. maxLen 3 gives xRow 48, and a five-character
        // amount such as "*1234" gives 40.
        int xRow = (120 - maxLen * 8) / 2; // left edge of the rows

        if (LevelState.secret) {
            Game.graphics.drawImage(LevelData.mysteryImage, 63, 82, 0);
            // This tests only the bits above the lowest eight of the medal word, while the column
            // medals use bits 0 to 2.
            if ((Progress.medals[playerIndex] >> 8) > 0) {
                Game.graphics.drawImage(LevelData.mysteryFoundImage, 68, 86, 0);
            } else {
                Text.draw(84, (208 - Text.lineHeight(0)) / 2, "?", 0);
            }
        } else {
            for (int k = 0; k < 3; ++k) {
                //  Draw the 20x20 medal image and "=" only when there are no counts
                //  or the required amount is reached.
                if (freq == null || freq[k] >= requiredAmounts[k]) {
                    Game.graphics.drawImage(LevelData.medalImages[k], xRow, minY + k * (rowGap + 20), 0);
                    Text.draw(xRow + 20, minY + k * (rowGap + 20) + (20 - Text.lineHeight(0)) / 2, "=", 0);
                }

                // Draw the item image and its amount
                Game.graphics.drawImage(Game.itemImages[itemTypes[k]], xRow + 20 + 8, minY + k * (rowGap + 20) + 0, 0);
                // The amount text is centred vertically in the 20 px row, to the right of the
                // medal, the "=" and the item image.
                Text.draw(xRow + 20 + 8 + 20, minY + k * (rowGap + 20) + (20 - Text.lineHeight(0)) / 2, amountTexts[k], 0);
            }
        }

    }

    // Counts the score up, shows the collected medals and hands out the stars
    private static final void animateScore(int from, int to, int columnsMet, int stars) {
        int score = from;
        String title = answerLabels[1];

        long lastTick = Engine.now();

        // Players are numbered 1 and 2 in Game.stars. Any current player other than 2 makes 2 the
        // other player.
        int otherPlayer = 2;
        if (Game.currentPlayer == 2) {
            otherPlayer = 1;
        }
        // The current player's stars are capped at five, and the excess is kept in extraStars. For
        // example, 8 stars gives 5 stars and 3 extra.
        Game.stars[Game.currentPlayer] = (short) ((stars > 5) ? 5 : stars);
        int extraStars = stars - Game.stars[Game.currentPlayer]; // stars above the limit of five
        // The icon settings are restored on the only exit path, the key press below.
        int savedFlags = HudIcons.iconFlags;
        boolean savedVisible = HudIcons.iconsVisible;

        HudIcons.iconFlags = 1;
        HudIcons.iconsVisible = true;
        boolean messagePending = false;
        // The completion message is queued only when all three columns were met on a normal level.
        if (columnsMet == 3 && !LevelState.secret) messagePending = true;
        boolean finished = false;
        boolean countDone = false;
        while (true) {
            Engine.beginFrame(40);
            if (Game.panelImage == null) Game.panelImage = GameCanvas.loadImage((short) -1247, (short) 14066);

            Game.graphics.setColor( 43, 129,  193);
            Game.graphics.setClip( 0 ,  0 , 176, 208);
            Game.graphics.fillRect( 0 ,  0 , 176, 208 );

            Game.graphics.drawImage( Game.panelImage, 13, 7, 0);
            if( !finished )
            {
                long now;
                // The score advances at most once every 20 ms, by 123 plus 5% of the remaining
                // gap, and is clamped to the target. For example, from 0 to 1000 it goes 123, then
                // 123 + 877 * 5 / 100 = 166. A start above the target is clamped to the target at
                // once.
                if( ( now = Engine.now() ) >= lastTick + 20 )
                {
                    lastTick = now;

                    score += 123;
                    score += ( ( to - score ) * 5 ) / 100;

                    if( score > to )
                        score = to;
                }

                // finished stops further counting, and countDone later allows the message.
                if( score == to )
                {
                    finished = true;
                    countDone = true;
                    lastTick = Engine.now();
                }
            }

            Text.draw( -1000, 34, title, 0 );
            Text.draw(-1000, 50, Integer.toString(score), 0);

            if (columnsMet >= 0) {
                if (LevelState.secret) {
                    Game.graphics.drawImage(LevelData.mysteryImage, 88 - LevelData.mysteryImage.getWidth() / 2, 81, 0);

                    if ((Progress.medals[playerIndex] >> 8) > 0) {
                        Game.graphics.drawImage(LevelData.mysteryFoundImage, 63 + LevelData.foundOffsetX, 74 + LevelData.foundOffsetY + 7, 0);
                    }
                } else {
                    Game.graphics.drawImage(LevelData.resultImage, 88 - LevelData.resultImage.getWidth() / 2, 81, 0);

                    if (columnsMet >= 0) {
                        // Draw the collected medals
                        for (int p4 = 0; p4 < 3; ++p4) {
                            // Which medals are drawn is decided through Game.itemMasks, not
                            // through the bit index p4 directly.
                            if ((Progress.medals[playerIndex] & Game.itemMasks[p4]) > 0) {
                                Game.graphics.drawImage(LevelData.medalImages[p4], 64 + LevelData.medalOffsetX[p4], 74 + LevelData.medalOffsetY[p4] + 7, 0);
                            }
                        }
                    }
                }
            }
            GameCanvas.updateKeys();
            // A fresh press ends the screen at any time, even while the score is still counting.
            if ((GameCanvas.keys & 0x1) > 0 && (GameCanvas.previousKeys & 0x1) == 0) {
                // Extras fill the current player up to five, then the other player up to five, and
                // anything left is dropped. For example, with the other player at 3 and 3 extras,
                // that player reaches 5 and one extra is lost.
                byte remaining = (byte) extraStars;
                // Extra stars go to the current player first, then to the other one
                for (; remaining != 0 && Game.stars[Game.currentPlayer] != 5;) {
                    ++Game.stars[Game.currentPlayer];
                    remaining = (byte) (remaining - 1);

                }
                for (; remaining != 0 && Game.stars[otherPlayer] != 5;) {
                    ++Game.stars[otherPlayer];
                    remaining = (byte) (remaining - 1);

                }
                GameCanvas.resetInput();
                GameCanvas.inGame = true;
                HudIcons.iconFlags = savedFlags;
                HudIcons.iconsVisible = savedVisible;
                // Completing all three columns on a normal level leaves RoundTimer.paused set.
                if (columnsMet == 3 && !LevelState.secret) RoundTimer.paused = true;
                return;
            }

            // Show the message once the score has finished counting
            if (GameCanvas.updateMessage() == 0 && countDone && messagePending) {
                if (GameCanvas.messagesEnabled) GameCanvas.showMessage(Text.get(262144));
                messagePending = false;
            }
            if (GameCanvas.mode != 0) {
                drawStars(GameCanvas.mode);
            }
            HudIcons.drawIcons();
            GameCanvas.softKeys.draw();
            Engine.endFrame();
        }
    }

    // Draws the star panel on the left (1) or the right (2) side
    private static void drawStars(int i) {
        // Player 1's stars are drawn in the left panel from x 5 at 10 px steps. Player 2's stars
        // are drawn in the right panel from right to left: x 162, 152, and so on.
        if (GameCanvas.starsShown && i == 1) {
            Game.graphics.drawImage(LevelData.starPanel, 2, 129, 0);
            for (int k = 0; k < Game.stars[1]; k++) {
                Game.graphics.drawImage(Game.starImage, 5 + k * 10, 132, 0);
            }
            return;
        }
        if (GameCanvas.starsShown && i == 2) {
            Game.graphics.drawImage(LevelData.starPanel, 120, 129, 0);
            for (int k = 0; k < Game.stars[2]; k++) {
                Game.graphics.drawImage(Game.starImage, 172 - (k + 1) * 10, 132, 0);
            }
            return;
        }
    }
}
