package unnamed;

import javax.microedition.lcdui.Image;

public final class ButtonIcons {

    public static int statusFlags;
    public static boolean hudVisible;
    public static Image okIcon;
    public static Image backIcon;
    public static Image pauseIcon;
    public static boolean animateLoading = true;

 /**
 * Loads the HUD button icon images (OK, back, pause) from resources.
 */
    public static final void loadIcons() {
        // drawButtons clears animateLoading before calling this, so the debug flag is only toggled
        // when loadIcons is called from elsewhere.
        if (animateLoading) {
            ResourceArchive.debugMode = true;
        }
        okIcon = GameView.loadImage("ok_icon.png", "");
        pauseIcon = GameView.loadImage("pause_icon.png", "");
        backIcon = GameView.loadImage("back_icon.png", "");
        if (animateLoading) {
            ResourceArchive.debugMode = false;
        }
    }

    public static final void unloadIcons() {
        okIcon = null;
        backIcon = null;
        pauseIcon = null;
    }

 /**
 * Draws the HUD buttons at the bottom of the screen.
 * Shows OK, back, or pause icons depending on which actions are available.
 * Lazily loads icons on first call.
 */
    public static final void drawButtons() {
        // Restores the full 128x160 clip only when the HUD is visible and at least one button flag
        // is set.
        if (hudVisible && statusFlags > 0) {
            TimerUtil.graphics.setClip(0, 0, 128, 160);
        }
        // A null okIcon marks that the icons have not been loaded yet.
        if (okIcon == null) {
            animateLoading = false;
            loadIcons();
            animateLoading = true;
        }
        if (hudVisible) {
            if ((statusFlags & 0x1) > 0) {
                Game.screenGraphics.drawImage(okIcon, 2, 149, 0);
            }
            // Back and pause share the right-hand slot at x=114, and back wins when both bits are
            // set.
            if ((statusFlags & 0x2) > 0) {
                Game.screenGraphics.drawImage(backIcon, 114, 149, 0);
            } else if ((statusFlags & 0x4) > 0) {
                Game.screenGraphics.drawImage(pauseIcon, 114, 149, 0);
            }
        }
    }

}
