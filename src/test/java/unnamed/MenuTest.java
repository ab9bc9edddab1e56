/*
 * Drives the menus from the main menu with key presses through the Phone harness, then waits on
 * the MenuData and game fields that each screen sets. All methods share one running MIDlet and its
 * static state, so the a_ to h_ prefixes with NAME_ASCENDING fix their order. Each starts from
 * startToMainMenu or enterMap and ends back on the main menu, so the next one starts from a known
 * screen. For the map and level menus, enterMap, startLevel and pauseLevel walk in step by step,
 * and private menu state is read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.torlatro.wallbreaker2.PMMIDlet;

import java.util.function.Supplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Menus and pages, each opened from the main menu with the phone's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    // main menu rows (scene 43 without its line 2), and the reset row of the options (scene 44)
    static final int CAMPAIGN = 0, QUICK = 1, OPTIONS = 2, ABOUT = 3, HELP = 4, BEST = 5, MORE = 6, INVITE = 7, QUIT = 8;
    static final int RESET = 5;

    /**
     * The quick-mode row shows no menu list, so it is recognised by SmsSender.state reaching 3.
     * The other rows are paired with their page fields by index, so a new row needs its page at
     * the same position.
     */
    @Test
    public void a_everyMainMenuRowOpensItsPageAndBackReturns() {
        Phone.startToMainMenu();
        Phone.choose(QUICK);
        Phone.waitFor("quick-mode page", () -> SmsSender.state == 3);
        back();
        int[] rows = {OPTIONS, ABOUT, HELP, BEST};
        Supplier<?>[] pages = {() -> MenuData.optionItems, () -> MenuData.extraPages, () -> MenuData.styledPages, () -> MenuData.listText53};
        for (int i = 0; i < rows.length; i++) {
            Supplier<?> page = pages[i];
            Phone.choose(rows[i]);
            // The null check stops a page field that is still null from matching a null
            // currentItems before the page is open.
            Phone.waitFor("page of row " + rows[i], () -> MenuData.currentItems != null && MenuData.currentItems == page.get());
            back();
        }
        // A non-empty value is planted first, so that seeing it emptied shows the invite form was
        // really opened.
        PMMIDlet.pendingText = "x";
        Phone.choose(INVITE);
        Phone.waitFor("invite form", () -> "".equals(PMMIDlet.pendingText));
        back();
    }

    @Test
    public void b_resetAsksAndOnlyYesWipesProgressAndBestScore() {
        Phone.startToMainMenu();
        // Progress is planted first so the no branch can be shown to leave it and the yes branch
        // to clear it; any non-zero grid value would do.
        SaveGame.bestScore = 1234;
        SaveGame.selection = 3;
        SaveGame.grid[0] = 0x300;
        Phone.choose(OPTIONS);
        openResetConfirmation();
        // Row 2 of the confirmation keeps everything and row 3 wipes it, as the asserts after each
        // choice show.
        Phone.choose(2);
        Phone.waitFor("options after no", () -> MenuData.currentItems == MenuData.optionItems);
        assertEquals(1234, SaveGame.bestScore);
        assertEquals(0x300, SaveGame.grid[0]);
        openResetConfirmation();
        Phone.choose(3);
        Phone.waitFor("options after yes", () -> MenuData.currentItems == MenuData.optionItems);
        assertEquals(0, SaveGame.bestScore);
        assertEquals(0, SaveGame.selection);
        assertEquals(0, SaveGame.grid[0]);
        back();
    }

    @Test
    public void c_bestScorePageShowsTheBestScore() {
        Phone.startToMainMenu();
        SaveGame.bestScore = 4321;
        Phone.choose(BEST);
        Phone.waitFor("best score page", () -> MenuData.currentItems == MenuData.listText53);
        // The score was set just before opening, so this shows the page's second line is built
        // from bestScore when the page opens.
        assertEquals("4321", MenuData.listText53[1]);
        // This page is left with SELECT rather than the left soft key used by back.
        Phone.press(Phone.SELECT);
        Phone.waitFor("main menu", Phone::onMainMenu);
    }

    @Test
    public void d_helpPagesTurnWithDownAndUp() {
        Phone.startToMainMenu();
        Phone.choose(HELP);
        Phone.waitFor("help page", () -> MenuData.currentItems == MenuData.styledPages);
        Phone.press(Phone.DOWN);
        Phone.waitFor("page 2", () -> pageIndex() == 1);
        // The extra presses aim to reach the last page; the assert below then checks that one more
        // press does not move past it.
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.DOWN);
        }
        int last = pageIndex();
        Phone.press(Phone.DOWN);
        assertEquals("no page past the text", last, pageIndex());
        // One UP per page should lead from the last index back to page 0.
        for (int i = 0; i < last; i++) {
            Phone.press(Phone.UP);
        }
        Phone.waitFor("page 1", () -> pageIndex() == 0);
        back();
    }

    @Test
    public void e_moreGamesMakesThePlatformRequestAndReturns() {
        Phone.startToMainMenu();
        StringBuffer shown = new StringBuffer();
        // The emulator reports a platform request as a shown message holding a web address, so the
        // listener collects each message text for the wait below.
        Message.addListener((level, title, text, error) -> shown.append(text));
        Phone.choose(MORE);
        Phone.waitFor("platform request", () -> shown.indexOf("http://") >= 0);
        Phone.waitFor("main menu", Phone::onMainMenu);
    }

    @Test
    public void f_quitAndNoReturnsToTheMenu() {
        Phone.startToMainMenu();
        Phone.choose(QUIT);
        Phone.waitFor("quit confirmation", () -> MenuData.currentItems == MenuData.listText54);
        // Row 3 declines the quit; LifecycleTest picks row 2 to accept it.
        Phone.choose(3);
        Phone.waitFor("main menu", Phone::onMainMenu);
        assertTrue(Phone.midletRunning());
    }

    @Test
    public void g_mapPauseMenuGoesBackToTheMapOrLeavesIt() {
        enterMap();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("map pause", () -> MenuData.currentItems == MenuData.listText48);
        // Row 3 of the map pause menu returns to the map, where no list is current, and row 2
        // leaves for the main menu.
        Phone.choose(3);
        Phone.waitFor("map again", () -> MenuData.currentItems == null);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("map pause", () -> MenuData.currentItems == MenuData.listText48);
        Phone.choose(2);
        Phone.waitFor("main menu", Phone::onMainMenu);
    }

    @Test
    public void h_levelPauseMenuResumesWithCountdownGoesToMapOrMainMenu() {
        enterMap();
        startLevel();
        pauseLevel();
        // The time is taken before resuming, so a 3 s countdown must end at least 2500 ms later;
        // the other 500 ms allow for key handling and frame timing.
        long resumed = System.currentTimeMillis();
        Phone.choose(2);
        Phone.waitFor("countdown", () -> Game.messageShown && MenuData.currentItems == null);
        assertTrue("3 s countdown", Game.messageEnd >= resumed + 2500);
        Phone.waitFor("play again", () -> !Game.messageShown && !Game.waiting);
        pauseLevel();
        // Row 3 leaves the level for the map, seen as inGame cleared with the map image loaded.
        Phone.choose(3);
        Phone.waitFor("map", () -> !Game.inGame && GameLevels.mapImage != null);
        startLevel();
        pauseLevel();
        // the debug rows after "main menu" stay hidden
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(4, MenuData.selectedIndex);
        Phone.press(Phone.SELECT);
        Phone.waitFor("main menu", Phone::onMainMenu);
    }

    /**
     * The left soft key goes back from every page these tests open. The wait lets callers choose
     * the next main-menu row at once.
     */
    static void back() {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("main menu", Phone::onMainMenu);
    }

    private static void openResetConfirmation() {
        Phone.waitFor("options", () -> MenuData.currentItems == MenuData.optionItems);
        Phone.choose(RESET);
        Phone.waitFor("reset confirmation", () -> MenuData.currentItems == MenuData.listText45);
    }

    private static int pageIndex() {
        return (Integer) privateStatic(MenuData.class, "pageIndex");
    }

    /**
     * Any lookup or access failure becomes an AssertionError, so the test fails rather than having
     * to declare a checked exception.
     */
    static Object privateStatic(Class<?> c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the campaign map with the story dialogues off: the play tests cover them. */
    private static void enterMap() {
        Phone.startToMainMenu();
        // Setting the flag directly avoids a trip through the options page. The wait then needs
        // firstVisit cleared and the map image loaded.
        GameView.enabled = false;
        Phone.choose(CAMPAIGN);
        Phone.waitFor("map", () -> !GameLevels.firstVisit && GameLevels.mapImage != null);
    }

    /** Picks the level under the marker, its side and its page, until the level runs. */
    private static void startLevel() {
        // Up to 40 presses step through the choices until the level runs. If it never does, the
        // wait below fails after 20 s.
        for (int i = 0; i < 40 && !Game.inGame; i++) {
            Phone.press(Phone.SELECT);
        }
        Phone.waitFor("level", () -> Game.inGame);
    }

    /** Launches a ball if none is in play, then opens the pause menu with the left soft key. */
    private static void pauseLevel() {
        // A level waits for a press to launch its ball. The pause key comes after this loop, so
        // the list awaited is the level pause menu.
        for (int i = 0; i < 40 && Game.ballsInPlay == 0; i++) {
            Phone.press(Phone.SELECT);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("pause menu", () -> Game.waiting && MenuData.currentItems == MenuData.listText50);
    }
}
