package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads and draws the three optional bottom-bar icons.
 */
public final class HudIcons {

    /** Bitmask controlling which icons are visible: 1, 2 and 4 */
    public static int iconFlags = 0;

    /** Whether the icons bar is currently rendered */
    public static boolean iconsVisible = false;

    /** Icon shown on the left of the bottom bar */
    public static Image leftIcon = null;

    /** Icon shown on the right of the bottom bar */
    public static Image rightIcon = null;

    /** Second icon shown on the left of the bottom bar */
    public static Image bottomIcon = null;

    /**
     * Whether loading the icons shows the loading screen.
     */
    public static boolean loadGuard = true;

    /**
     * Loads all three toolbar icons from packed image data.
     */
    public static final void loadIcons() {
        // Signal that image loading is in progress
        if (loadGuard) {
            // With loadGuard false (lazy loading from drawIcons), the loading screen flag is left
            // untouched.
            ResourceArchive.debugMode = true;
        }

        leftIcon   = GameView.decodeImage((short) 3770,  (short) -15511);
        bottomIcon = GameView.decodeImage((short) -16095, (short) 3314);
        rightIcon  = GameView.decodeImage((short) 7746,  (short) -11375);

        if (loadGuard) {
            ResourceArchive.debugMode = false;
        }
    }

    /**
     * Draws the active icons onto the back buffer.
     * Icons are positioned at the bottom of the 176×208 screen.
     */
    public static final void drawIcons() {
        // The clip is reset to the full 176×208 screen only when at least one icon can be drawn.
        if (iconsVisible && iconFlags > 0) {
            TimerUtil.graphics.setClip(0, 0, 176, 208);
        }

        // If icons were never loaded (e.g. first draw call) load them now
        if (leftIcon == null) {
            // Load without the loading screen
            loadGuard = false;
            loadIcons();
            // Restored so later direct calls to loadIcons show the loading screen again.
            loadGuard = true;
        }

        // Icons are loaded even while hidden, so they are ready as soon as visibility is turned
        // on.
        if (!iconsVisible) return;

        // The bits are independent. Bits 1 and 4 both draw at (2,190), so with iconFlags 5
        // bottomIcon is painted over leftIcon.
        if ((iconFlags & 1) > 0) {
            // Left side
            Game.screenGraphics.drawImage(leftIcon, 2, 190, 0);
        }
        if ((iconFlags & 2) > 0) {
            // Right side
            Game.screenGraphics.drawImage(rightIcon, 158, 190, 0);
        }
        if ((iconFlags & 4) > 0) {
            // Left side
            Game.screenGraphics.drawImage(bottomIcon, 2, 190, 0);
        }
    }
}
