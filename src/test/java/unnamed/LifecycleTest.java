/*
 * Runs the MIDlet's life in a fixed order, since NAME_ASCENDING sorts the methods by their a_, b_,
 * c_ prefixes: the start, two interruptions that must each lead to the resume menu, then the quit.
 * The quit has to come last, because startToMainMenu starts the MIDlet only while no GameView
 * exists, so nothing can start it again afterwards in this JVM.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.torlatro.wallbreaker2.PMMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, phone interruption and quit, through the MIDlet as MicroEmulator runs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {
    @Test
    public void a_startsToTheMainMenu() {
        Phone.startToMainMenu();
        assertTrue(Phone.midletRunning());
    }

    @Test
    public void b_hidingTheCanvasOrPausingTheMidletBringsTheResumeMenu() throws Exception {
        Phone.startToMainMenu();
        Display display = Display.getDisplay(PMMIDlet.instance);
        // Showing another screen hides the game canvas, as an incoming call would; the 300 ms
        // gives the game time to notice before the canvas is shown again.
        display.setCurrent(new Form("call"));
        TimerUtil.sleep(300);
        display.setCurrent(GameView.instance);
        resumeToMainMenu();
        // MicroEmulator pauses the MIDlet when its window is minimised, and starts it on restore.
        MIDletAccess access = MIDletBridge.getMIDletAccess(PMMIDlet.instance);
        access.pauseApp();
        TimerUtil.sleep(300);
        access.startApp();
        resumeToMainMenu();
    }

    /**
     * Both interruption paths in b_ must end here: the resume list shown while inMenu is set, one
     * select, then the main menu.
     */
    private static void resumeToMainMenu() {
        Phone.waitFor("resume menu", () -> MenuData.currentItems == MenuData.listText55 && Game.inMenu);
        Phone.press(Phone.SELECT);
        Phone.waitFor("main menu again", () -> !Game.inMenu && Phone.onMainMenu());
    }

    @Test
    public void c_quitAndConfirmEndsTheMidlet() {
        Phone.startToMainMenu();
        Phone.choose(8);
        Phone.waitFor("quit confirmation", () -> MenuData.currentItems == MenuData.listText54);
        Phone.choose(2);
        Phone.waitFor("MIDlet end", () -> !Phone.midletRunning());
        // Beyond the MIDlet being gone, the game's own quit flag must be set.
        assertTrue(GameView.quitRequested);
    }
}
