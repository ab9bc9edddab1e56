package unnamed;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet once per JVM in MicroEmulator's headless mode (RMS in memory,
 * the stubs device descriptor) and presses the phone's keys on the game canvas.
 */
public final class Phone {
    public static final int SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, POUND = 35, STAR = 42;

    public interface Condition {
        boolean holds();
    }

    /** Starts the game, answers the sound question with "off" and passes the splash. */
    public static synchronized void startToMainMenu() {
        if (GameView.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system",
                "--device", "org/microemu/device/default/wallbreaker2.xml",
                "dk.torlatro.wallbreaker2.PMMIDlet"});
            waitFor("sound question", () -> MenuData.currentItems != null && MenuData.currentItems == MenuData.extraItems);
            press(DOWN);
            press(SELECT);
            waitFor("splash", () -> Game.splashImage != null && SaveGame.grid != null && ButtonIcons.statusFlags == 1);
            press(SELECT);
        }
        waitFor("main menu", Phone::onMainMenu);
    }

    public static boolean onMainMenu() {
        TimerUtil.sleep(150);
        return MenuData.currentItems == MenuData.mainMenuItems && MenuData.mainMenuItems != null;
    }

    /** Moves the menu cursor to the row and selects it. */
    public static void choose(int row) {
        for (int i = 0; i < 20 && MenuData.selectedIndex != row; i++) {
            press(MenuData.selectedIndex < row ? DOWN : UP);
        }
        press(SELECT);
    }

    public static boolean midletRunning() {
        return MIDletBridge.getCurrentMIDlet() instanceof dk.torlatro.wallbreaker2.PMMIDlet;
    }

    /** Presses and releases one key, holding it long enough for a few frames to poll it. */
    public static void press(int keyCode) {
        GameView.instance.keyPressed(keyCode);
        TimerUtil.sleep(120);
        GameView.instance.keyReleased(keyCode);
        TimerUtil.sleep(120);
    }

    public static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            TimerUtil.sleep(50);
        }
    }
}
