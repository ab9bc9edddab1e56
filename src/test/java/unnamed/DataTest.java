/*
 * Starts the MIDlet to its main menu through the shared harness, then reads the built resources
 * back through the game's own loaders: an image's size, a text string, a dialogue's lines and the
 * first level's goals.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The built data read back through the game's own readers. */
public class DataTest {
    @Test
    public void imageTextDialogueAndLevelReadBack() {
        // The MIDlet is started only if this JVM has not started it yet; otherwise this just waits
        // for the main menu.
        Phone.startToMainMenu();

        Image ball = GameView.loadImage("ball.png", "");
        assertEquals(7, ball.getWidth());
        assertEquals(7, ball.getHeight());

        assertEquals("打砖块 2", TextRenderer.getText(0));

        String[] dialogue = TextRenderer.loadTextLines(1, -1);
        assertEquals(3, dialogue.length);
        assertEquals("P这就是宝藏群岛！", dialogue[0]);
        assertEquals('H', dialogue[1].charAt(0));

        GameLevels.loadLevels();
        assertArrayEquals(new byte[] {3, 2, 3}, GameLevels.levelTypes[0]);
        assertArrayEquals(new short[] {0, 3, 700}, GameLevels.levelValues[0]);
    }
}
