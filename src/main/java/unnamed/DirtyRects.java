package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dirty rectangle system
 *
 */
public final class DirtyRects {
    // target graphics context
    public static Graphics graphics;
    // storage for dirty rectangles, maximum of 130 rectangles
    public static short[] rects = new short[130 * 4];
    // number of currently used short variables
    private static int usedShorts;
    // maximum currently used short variables
    public static int maxUsedShorts;
    /**
     * Draws an image clipped by the current clipping rectangle, and mark it as dirty.
     * @param f_image the image to draw
     * @param f_x x-coordinate for the image
     * @param f_y y-coordinate for the image
     */
    public static final void drawImageRect(Image f_image, int f_x, int f_y) {
        // The image is drawn even when the list is full; only its rectangle is dropped.
        graphics.drawImage(f_image, f_x, f_y, 0);
        // Four shorts per rectangle, so 520 means all 130 slots are used and further rectangles
        // are silently dropped.
        if (usedShorts >= 130 * 4) {
            return;
        }
        int l_x2 = f_x + f_image.getWidth();
        int l_y2 = f_y + f_image.getHeight();
        // The stored area is the image bounds clipped to the current clip. An image fully outside
        // it gives zero or negative width or height.
        if (graphics.getClipX() > f_x) {
            f_x = graphics.getClipX();
        }
        if (graphics.getClipY() > f_y) {
            f_y = graphics.getClipY();
        }
        if (graphics.getClipX() + graphics.getClipWidth() < l_x2) {
            l_x2 = graphics.getClipX() + graphics.getClipWidth();
        }
        if (graphics.getClipY() + graphics.getClipHeight() < l_y2) {
            l_y2 = graphics.getClipY() + graphics.getClipHeight();
        }
        // stores the clipped width/height into the dirty rectangle
        rects[usedShorts] = (short)f_x;
        rects[usedShorts + 1] = (short)f_y;
        rects[usedShorts + 2] = (short)(l_x2 - f_x);
        rects[usedShorts + 3] = (short)(l_y2 - f_y);
        usedShorts += 4;
    }
    /**
     * Clears all dirty rectangles.
     */
    public static final void reset() {
        usedShorts = 0;
    }
    /**
     * Adds a rectangle to the dirty rectangle stack.
     * @param f_x x-coordinate for the rectangle
     * @param f_y y-coordinate for the rectangle
     * @param f_width width for the rectangle
     * @param f_height height for the rectangle
     */
    public static final void addRect(int f_x, int f_y, int f_width, int f_height) {
        if (usedShorts >= 130 * 4) {
            return;
        }
        // Values are cast to short, so anything beyond ±32767 wraps.
        rects[usedShorts] = (short)f_x;
        rects[usedShorts + 1] = (short)f_y;
        rects[usedShorts + 2] = (short)f_width;
        rects[usedShorts + 3] = (short)f_height;
        usedShorts += 4;
    }
    /**
     * Draws the entire image to the screen, but only inside the dirty rectangles.
     * @param f_image image to draw
     * @param f_x offset for the x-coordinate
     * @param f_y offset for the y-coordinate
     */
    public static final void drawRects(Image f_image, int f_x, int f_y) {
        // High-water mark in shorts; divide by 4 for rectangles.
        if (usedShorts > maxUsedShorts) {
            maxUsedShorts = usedShorts;
        }
        // The whole image is drawn once per rectangle, so overlaps are painted twice, and the clip
        // is left at the last rectangle.
        for (int l_i = 0; l_i < usedShorts; l_i += 4) {
            graphics.setClip(rects[l_i], rects[l_i + 1], rects[l_i + 2], rects[l_i + 3]);
            graphics.drawImage(f_image, f_x, f_y, 0);
        }
    }
}
