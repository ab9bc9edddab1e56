/*
 * Walks the options page with key presses and checks that each change reaches both the saved
 * settings in SaveGame and the live flags that SoundManager, GameView and TimerUtil read. A first
 * pass changes music, volume, dialogues and vibration and leaves with the changes kept. A second
 * pass previews changes and leaves with back, which must undo them. The map's first visit then
 * shows the dialogue setting at work, and a quit and relaunch in the same emulator shows the
 * choices come back from storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.MenuTest.CAMPAIGN;
import static unnamed.MenuTest.OPTIONS;
import static unnamed.MenuTest.QUIT;
import static unnamed.MenuTest.back;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The options page; in its own JVM so that its visit of the map is the first one. */
public class OptionsTest {
    /**
     * Row indexes of the options page. change only moves the cursor down, never up, so within one
     * visit the rows must be changed in increasing order.
     */
    static final int MUSIC = 1, VOLUME = 2, DIALOGUES = 3, VIBRATION = 4;

    @Test
    public void optionsApplySaveRestoreOnBackAndSurviveARestart() {
        Phone.startToMainMenu();
        Phone.choose(OPTIONS);
        Phone.waitFor("options", () -> MenuData.currentItems == MenuData.optionItems);
        // RIGHT and LEFT flip the music toggle, and the waits show the sound manager following at
        // once, not only the saved flag.
        Phone.press(Phone.RIGHT);
        Phone.waitFor("music on", () -> SaveGame.musicOn && SoundManager.enabled);
        Phone.press(Phone.LEFT);
        Phone.waitFor("music off", () -> !SaveGame.musicOn && !SoundManager.enabled);
        change(VOLUME, Phone.LEFT);
        // volume() reads the sound code's own table, so this checks the new level was pushed to it
        // and not just saved.
        Phone.waitFor("volume down, heard by the sound code", () -> SaveGame.volume == 4 && volume() == 4);
        change(DIALOGUES, Phone.LEFT);
        change(VIBRATION, Phone.LEFT);
        // Selecting row 1 leaves the page with the changes kept, so dialogues and vibration are
        // already off in the live flags.
        Phone.choose(MUSIC);
        Phone.waitFor("main menu", Phone::onMainMenu);
        assertFalse(GameView.enabled);
        assertFalse(TimerUtil.vibrateEnabled);

        // back drops the live music and volume previews and the pending dialogue choice
        Phone.choose(OPTIONS);
        Phone.waitFor("options", () -> MenuData.currentItems == MenuData.optionItems);
        // Music on, volume up and dialogues on are only previews here: back must restore music
        // off, volume 4 and dialogues off, both in the saved values and in the live ones.
        Phone.press(Phone.RIGHT);
        change(VOLUME, Phone.RIGHT);
        Phone.waitFor("volume up", () -> SaveGame.musicOn && volume() == 5);
        change(DIALOGUES, Phone.RIGHT);
        back();
        assertFalse(SaveGame.musicOn || SoundManager.enabled);
        assertEquals(4, SaveGame.volume);
        assertEquals(4, volume());
        assertFalse(GameView.enabled);

        // dialogues off: the first visit of the map zooms in without stopping for its dialogues
        Phone.choose(CAMPAIGN);
        // With dialogues on, the first visit would stop for them; here firstVisit is cleared and
        // fadeCounter reaches 0 without any key press.
        Phone.waitFor("map without dialogues", () -> !GameLevels.firstVisit && GameLevels.fadeCounter == 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("map pause", () -> MenuData.currentItems == MenuData.listText48);
        Phone.choose(2);
        Phone.waitFor("main menu", Phone::onMainMenu);

        restart();
        assertFalse(SaveGame.musicOn);
        assertEquals(4, SaveGame.volume);
        assertFalse(GameView.enabled);
        assertFalse(TimerUtil.vibrateEnabled);
        // After the relaunch, these values can only come from what the first run stored.
        assertEquals(3, MenuData.savedChoices[1]);
        assertEquals(0, MenuData.savedChoices[2]);
        assertEquals(0, MenuData.savedChoices[3]);
    }

    private static void change(int optionRow, int key) {
        for (int i = 0; i < 10 && MenuData.selectedIndex < optionRow; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(key);
    }

    /**
     * Index 8 of the private volumes table is the entry compared against SaveGame.volume.
     */
    private static int volume() {
        return ((int[]) MenuTest.privateStatic(SoundManager.class, "volumes"))[8];
    }

    /** Quits through the menu and starts the MIDlet again in the same emulator and record store. */
    private static void restart() {
        // The old GameView and grid are remembered before the relaunch, so the waits can tell the
        // fresh run's objects from the first run's.
        Phone.choose(QUIT);
        Phone.waitFor("quit confirmation", () -> MenuData.currentItems == MenuData.listText54);
        Phone.choose(2);
        Phone.waitFor("MIDlet end", () -> !Phone.midletRunning());
        GameView old = GameView.instance;
        short[] oldGrid = SaveGame.grid;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The new run asks the sound question again, and DOWN then SELECT answers it as
        // startToMainMenu does.
        Phone.waitFor("sound question", () -> GameView.instance != old && MenuData.currentItems == MenuData.extraItems);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // A new grid array shows the save was loaded again rather than the old one kept.
        Phone.waitFor("splash", () -> SaveGame.grid != oldGrid && Game.splashImage != null && ButtonIcons.statusFlags == 1);
        Phone.press(Phone.SELECT);
        Phone.waitFor("main menu", Phone::onMainMenu);
    }
}
