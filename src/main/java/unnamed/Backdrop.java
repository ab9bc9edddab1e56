package unnamed;

import javax.microedition.lcdui.Image;

public final class Backdrop {
   public static int frameIndex;
   public static boolean active;
   public static Image imageA;
   public static Image imageB;
   public static Image imageC;
   public static boolean enabled = true;

   /**
    * The loading flag is only toggled when enabled; drawButtons clears enabled for its lazy reload
    * so drawing does not raise the loading state.
    */
   public static final void loadImages() {
      if(enabled) ResourceArchive.debugMode = true;
      imageA = GameView.decodeImage((short)3770, (short)-15511);
      imageC = GameView.decodeImage((short)-16095, (short)3314);
      imageB = GameView.decodeImage((short)7746, (short)-11375);
      if(enabled) ResourceArchive.debugMode = false;
   }

   public static final void drawButtons() {
      if(active && frameIndex > 0) TimerUtil.graphics.setClip(0, 0, 176, 220);
      if(imageA == null) {
         enabled = false;
         loadImages();
         enabled = true;
      }

      if(active) {
         // Bit 0 draws the left button; bits 1 and 2 draw at the same right position, so with both
         // set imageC covers imageB.
         if((frameIndex & 1) > 0) Game.screenGraphics.drawImage(imageA, 2, 202, 0);

         if((frameIndex & 2) > 0) Game.screenGraphics.drawImage(imageB, 158, 202, 0);

         if((frameIndex & 4) > 0) Game.screenGraphics.drawImage(imageC, 158, 202, 0);
      }
   }
}
