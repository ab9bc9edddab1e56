/*
 * Runs two result screens: playRound counts three slot figures up towards values chosen by the
 * level's path flags, with drawSlots drawing the panel each frame, and animateCounter then counts
 * the total score up and hands out balls above five. Both loops call Timer.setFrameDelay(40) each
 * frame and end on a fresh press of key bit 0. Reached slots are kept as bits in
 * Progress.progressBits[currentSlot], which both screens read and write.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Battle {
   public static String[] labels;
   public static int currentSlot;

   public static final int playRound(int level, int value0, int value1, int value2, int value3) {
      // Images load only while null; hudImage and checkImage are set to null after the score
      // screen, so the next round reloads them here.
      if(GameController.bonusImage == null) GameController.bonusImage = GameCanvas.loadImage((short)-1247, (short)14066);

      if(LevelScreen.levelMarkers == null) {
         LevelScreen.levelMarkers = new Image[3];
         LevelScreen.levelMarkers[0] = GameCanvas.loadImage((short)11532, (short)-7969);
         LevelScreen.levelMarkers[1] = GameCanvas.loadImage((short)-22039, (short)25658);
         LevelScreen.levelMarkers[2] = GameCanvas.loadImage((short)16668, (short)-29489);
      }

      if(LevelScreen.checkImage == null) LevelScreen.checkImage = GameCanvas.loadImage((short)-16144, (short)3363);

      if(LevelScreen.flagImage == null) LevelScreen.flagImage = GameCanvas.loadImage((short)-22820, (short)27407);

      if(LevelScreen.hudImage == null) LevelScreen.hudImage = GameCanvas.loadImage((short)-31308, (short)18535);

      int unusedTotal = 0;
      int advanced = 0;
      String[] lines = new String[]{labels[0], ""};
      String[] shownLines = lines;
      String suffix;
      shownLines[1] = (suffix = lines[1]) + value3;
      int[] targets = new int[3];
      int[] shown = new int[3];
      int[] values = new int[]{value0, value1, value2, value3};

      int index;
      int slot;
      // each slot takes the value selected by the level's path flags
      for(index = 0; index < 4; ++index) {
         for(slot = 0; slot < 3; ++slot) {
            if(LevelScreen.pathFlags[level][slot] == index) targets[slot] = values[index];
         }
      }

      GameCanvas.resetDialog();

      int met;
      // met counts slots whose target reaches the level's goal in pathOffsets, from 0 to 3; it is
      // the return value unless the last check zeroes it.
      for(slot = met = 0; slot < 3; ++slot) {
         if(targets[slot] >= LevelScreen.pathOffsets[level][slot]) ++met;
      }

      // The message is picked once, before the loop, and only shown after the counters settle.
      String message = TextRenderer.getString(1441792 + Timer.nextRandom() % 15);
      GameController.screenGraphics.setColor(43, 129, 193);
      GameController.screenGraphics.setClip(0, 0, 176, 220);
      GameController.screenGraphics.fillRect(0, 0, 176, 220);
      int done = 0;
      // A positive game state or hidden mode skips the counting loop, so this screen sets no
      // progress bits.
      if(GameController.gameState > 0 || Anim.hidden) done = 1;

      GameCanvas.sfxEnabled = false;

      for(Backdrop.frameIndex = 1; done == 0; Timer.waitFrame()) {
         Timer.setFrameDelay(40);
         GameController.screenGraphics.setColor(43, 129, 193);
         GameController.screenGraphics.setClip(0, 158, 176, 62);
         GameController.screenGraphics.fillRect(0, 158, 176, 62);
         GameController.screenGraphics.setClip(13, 13, 149, 193);
         drawSlots(shownLines, LevelScreen.pathFlags[level], LevelScreen.pathOffsets[level], shown);
         advanced = 0;

         // raise at most one shown counter per frame towards its target
         for(int i = 0; i < 3 && advanced == 0; ++i) {
            if(targets[i] > shown[i]) {
               int step;
               // The step is a fifteenth of the remaining gap, at least 1: from 0 to 300 it runs
               // 20, 18, 17 and so on. The loop stops at the first slot still behind, so slot 0
               // finishes before slot 1 starts.
               if((step = (targets[i] - shown[i]) / 15) < 1) step = 1;

               shown[i] += step;
               ++advanced;
            }
         }

         // The message is requested only once no counter moved this frame and the panel is not
         // changing.
         if(advanced == 0 && GameCanvas.nextPanel == GameCanvas.currentPanel && GameCanvas.enabled) GameCanvas.showDialog(message);

         GameCanvas.updateDialog();
         Backdrop.drawButtons();
         GameCanvas.instance.update();
         GameCanvas.advanceInput();
         // Only a fresh press counts: bit 0 down now and up on the previous input frame. Pressing
         // before the counters finish still sets the bits, taken from the targets rather than the
         // shown counts.
         if((GameCanvas.keysDown & 1) > 0 && (GameCanvas.prevKeysDown & 1) == 0) {
            for(int bit = 0; bit < 3; ++bit) {
               if(targets[bit] >= LevelScreen.pathOffsets[level][bit]) {
                  Progress.progressBits[currentSlot] = (short)(Progress.progressBits[currentSlot] | (short)(1 << bit));
               }
            }

            done = 1;
         }
      }

      GameCanvas.sfxEnabled = true;
      GameCanvas.resetDialog();
      // The score screen runs only in state zero without carry-over.
      if(GameController.gameState == 0 && !GameController.carryOverScore) {
         animateCounter(GameController.totalScore, GameController.totalScore + GameController.score, met, GameController.ballsLeft);
         LevelScreen.hudImage = null;
         LevelScreen.checkImage = null;
      }

      if(GameController.gameState > 0 && !Anim.hidden) met = 0;

      return met;
   }

   /**
    * With counts null the goals are shown and every marker drawn; otherwise the counts are shown,
    * and a count at or above its goal both draws the marker and sets the slot's progress bit, so
    * bits are recorded as the animation reaches them.
    */
   public static final void drawSlots(String[] lines, byte[] icons, short[] goals, int[] counts) {
      if(GameController.bonusImage != null) GameController.screenGraphics.drawImage(GameController.bonusImage, 13, 13, 0);

      int i;
      for(i = 0; i < 2; ++i) {
         TextRenderer.drawText(-1000, 30 + (i * 2 + 1) * TextRenderer.measure(0), lines[i], 0);
      }

      for(i = 0; i < 3; ++i) {
         if(counts != null && counts[i] >= goals[i]) Progress.progressBits[currentSlot] = (short)(Progress.progressBits[currentSlot] | (short)(1 << i));
      }

      // Rows fill the space below five text lines: with a text height of 10, top is 80, gap is
      // (172 - 80 - 60) / 4 = 8, and the 20-pixel rows start at y 88, 116 and 144.
      int top = 30 + 5 * TextRenderer.measure(0);
      int gap = (172 - top - 40 - 20) / 4;
      int rowY = top + gap;
      int width = 3;

      String[] texts = new String[3];

      for(i = 0; i < 3; ++i) {
         if(counts == null) {
            texts[i] = "*" + goals[i];
         } else {
            texts[i] = "*" + counts[i];
         }

         if(Anim.hidden) texts[i] = "?";

         if(texts[i].length() > width) width = texts[i].length();
      }

      // Rows are centred in 120 pixels at 8 per character, width being the longest text and at
      // least 3: width 3 gives left 48, width 5 gives 40.
      int left = (120 - width * 8) / 2;
      if(Anim.hidden) {
         GameController.screenGraphics.drawImage(LevelScreen.checkImage, 63, 108, 0);
         // Any bit in the high byte of the progress word shows the flag; the three per-slot bits
         // sit in the low bits.
         if(Progress.progressBits[currentSlot] >> 8 > 0) {
            GameController.screenGraphics.drawImage(LevelScreen.flagImage, 68, 112, 0);
         } else {
            TextRenderer.drawText(84, (260 - TextRenderer.measure(0)) / 2, "?", 0);
         }

      } else {
         for(i = 0; i < 3; ++i) {
            if(counts == null || counts[i] >= goals[i]) {
               GameController.screenGraphics.drawImage(LevelScreen.levelMarkers[i], left, rowY + i * (gap + 20), 0);
               TextRenderer.drawText(left + 20, rowY + i * (gap + 20) + (20 - TextRenderer.measure(0)) / 2, "=", 0);
            }

            // The icon index is the slot's path flag, the same index that picked its value in
            // playRound.
            GameController.screenGraphics.drawImage(GameController.bonusImages[icons[i]], left + 20 + 8, rowY + i * (gap + 20) + 0, 0);
            TextRenderer.drawText(left + 20 + 8 + 20, rowY + i * (gap + 20) + (20 - TextRenderer.measure(0)) / 2, texts[i], 0);
         }

      }
   }

   /**
    * Caps the current player's lives at five and keeps the rest to hand out on exit. Backdrop is
    * borrowed with frame 1 active, so the left button shows, and both fields are restored on
    * return. A press returns at once, even mid-count.
    */
   private static final void animateCounter(int from, int to, int met, int balls) {
      int unusedStep = 0;
      int finished = 0;
      int unusedPhase = 0;
      int reached = 0;
      int value = from;
      int unusedRow = 0;
      int unusedColumn = 0;
      int unusedFrame = 0;
      int unusedCount = 0;
      String title = labels[1];
      Object unusedRef = null;
      long lastTick = Timer.getElapsed();
      long unusedTime = 0L;
      int unusedX = 0;
      int unusedY = 0;
      int otherPlayer = 2;
      if(GameController.playerMode == 2) otherPlayer = 1;

      GameController.lives[GameController.playerMode] = (short)(balls > 5?5:balls);
      int extraBalls = balls - GameController.lives[GameController.playerMode];
      int savedFrame = Backdrop.frameIndex;
      boolean savedActive = Backdrop.active;
      Backdrop.frameIndex = 1;
      Backdrop.active = true;
      int hintPending = 0;
      if(met == 3 && !Anim.hidden) hintPending = 1;

      int unusedLeft = 0;
      int unusedTop = 0;
      int unusedWidth = 0;

      while(true) {
         Timer.setFrameDelay(40);
         if(GameController.bonusImage == null) {
            GameController.bonusImage = GameCanvas.loadImage((short)-1247, (short)14066);
         }

         GameController.screenGraphics.setColor(43, 129, 193);
         GameController.screenGraphics.setClip(0, 0, 176, 220);
         GameController.screenGraphics.fillRect(0, 0, 176, 220);
         GameController.screenGraphics.drawImage(GameController.bonusImage, 13, 13, 0);
         // count the score up every 20 ms until it reaches the target
         if(finished == 0) {
            long now;
            // Each tick of at least 20 ms adds 123, then 5% of the remaining gap, clamped to to:
            // from 0 to 1000 the first tick gives 123 + 43 = 166. The fixed 123 keeps small gaps,
            // where 5% rounds to zero, from stalling.
            if((now = Timer.getElapsed()) >= lastTick + 20L) {
               lastTick = now;
               value += 123;
               if((value += (to - value) * 5 / 100) > to) value = to;
            }

            if(value == to) {
               finished = 1;
               reached = 1;
               lastTick = Timer.getElapsed();
            }
         }

         TextRenderer.drawText(-1000, 40, title, 0);
         TextRenderer.drawText(-1000, 56, Integer.toString(value), 0);
         if(met >= 0) {
            if(Anim.hidden) {
               GameController.screenGraphics.drawImage(LevelScreen.checkImage, 88 - LevelScreen.checkImage.getWidth() / 2, 87, 0);
               if(Progress.progressBits[currentSlot] >> 8 > 0) {
                  GameController.screenGraphics.drawImage(LevelScreen.flagImage, 63 + LevelScreen.flagOffsetX, 74 + LevelScreen.flagOffsetY + 13, 0);
               }
            } else {
               GameController.screenGraphics.drawImage(LevelScreen.hudImage, 88 - LevelScreen.hudImage.getWidth() / 2, 87, 0);
               if(met >= 0) {
                  for(int marker = 0; marker < 3; ++marker) {
                     // A marker is drawn for each slot whose bit from GameController.bitMasks is
                     // set in the progress word.
                     if((Progress.progressBits[currentSlot] & GameController.bitMasks[marker]) > 0) {
                        GameController.screenGraphics.drawImage(LevelScreen.levelMarkers[marker], 64 + LevelScreen.markerOffsetX[marker], 74 + LevelScreen.markerOffsetY[marker] + 13, 0);
                     }
                  }
               }
            }
         }

         GameCanvas.advanceInput();
         if((GameCanvas.keysDown & 1) > 0 && (GameCanvas.prevKeysDown & 1) == 0) {
            byte remaining = (byte)extraBalls;
            Integer.toString(to);

            // balls above five go to the current player first, then to the other one
            for(; remaining != 0 && GameController.lives[GameController.playerMode] != 5; --remaining) {
               GameController.lives[GameController.playerMode]++;
            }

            // Balls still left once both players hold five are not given to anyone.
            for(; remaining != 0 && GameController.lives[otherPlayer] != 5; --remaining) {
               GameController.lives[otherPlayer]++;
            }

            GameCanvas.resetDialog();
            GameCanvas.sfxEnabled = true;
            Backdrop.frameIndex = savedFrame;
            Backdrop.active = savedActive;
            if(met == 3 && !Anim.hidden) {
               Turn.paused = true;
            }

            return;
         }

         int dialogState;
         // The hint waits for an idle dialog and a finished count; hintPending clears even when
         // dialogs are disabled, so it is offered at most once.
         if((dialogState = GameCanvas.updateDialog()) == 0 && reached != 0 && hintPending != 0) {
            if(GameCanvas.enabled) {
               GameCanvas.showDialog(TextRenderer.getString(262144));
            }

            hintPending = 0;
         }

         if(GameCanvas.currentPanel != 0) drawLifeIcons(GameCanvas.currentPanel);

         Backdrop.drawButtons();
         GameCanvas.instance.update();
         Timer.waitFrame();
      }
   }

   /**
    * Player 1's panel sits left with balls running right from x 5, player 2's sits right with
    * balls running left from x 162, 10 pixels apart; nothing is drawn unless textShown is set.
    */
   private static void drawLifeIcons(int panel) {
      if(GameCanvas.textShown && panel == 1) {
         GameController.screenGraphics.drawImage(LevelScreen.panelImage, 2, 141, 0);

         for(int i = 0; i < GameController.lives[1]; ++i) {
            GameController.screenGraphics.drawImage(GameController.ballImage, 5 + i * 10, 144, 0);
         }
      } else {
         if(!GameCanvas.textShown || panel != 2) return;

         GameController.screenGraphics.drawImage(LevelScreen.panelImage, 120, 141, 0);

         for(int i = 0; i < GameController.lives[2]; ++i) {
            GameController.screenGraphics.drawImage(GameController.ballImage, 172 - (i + 1) * 10, 144, 0);
         }
      }

   }
}
