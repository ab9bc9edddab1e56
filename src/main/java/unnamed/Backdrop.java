package unnamed;

import javax.microedition.lcdui.Image;

public final class Backdrop {
   public static int frameIndex;
   public static boolean active;
   public static Image leftIcon;
   public static Image rightIcon;
   public static Image altRightIcon;
   public static boolean animateLoading = true;

   /**
    * The loading flag is only toggled when animateLoading is set; drawButtons clears it for its
    * lazy reload so drawing does not raise the loading state.
    */
   public static final void loadImages() {
      if(animateLoading) ResourceArchive.debugMode = true;
      leftIcon = GameView.decodeImage((short)3770, (short)-15511);
      altRightIcon = GameView.decodeImage((short)-16095, (short)3314);
      rightIcon = GameView.decodeImage((short)7746, (short)-11375);
      if(animateLoading) ResourceArchive.debugMode = false;
   }

   public static final void drawButtons() {
      if(active && frameIndex > 0) TimerUtil.graphics.setClip(0, 0, 176, 220);
      if(leftIcon == null) {
         animateLoading = false;
         loadImages();
         animateLoading = true;
      }

      if(active) {
         // Bit 0 draws the left button; bits 1 and 2 draw at the same right position, so with both
         // set altRightIcon covers rightIcon.
         if((frameIndex & 1) > 0) Game.screenGraphics.drawImage(leftIcon, 2, 202, 0);

         if((frameIndex & 2) > 0) Game.screenGraphics.drawImage(rightIcon, 158, 202, 0);

         if((frameIndex & 4) > 0) Game.screenGraphics.drawImage(altRightIcon, 158, 202, 0);
      }
   }
}
