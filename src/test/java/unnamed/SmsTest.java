/*
 * Drives the running MIDlet through each SMS page with simulated keys and checks that every
 * purchase ends unpaid, except one success the test sets itself. start copies System.out into a
 * buffer, so sendUnpaid can match the printed message and address. The tests run in name order, a_
 * to f_, and each one returns to the main menu first. The game thread changes the SmsSender, Game,
 * MenuData and SaveGame statics while the test thread polls them with Phone.waitFor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dk.torlatro.wallbreaker2.PMMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SMS pages through the running MIDlet: every purchase answers unpaid (the host's sms://
 * sends nothing), the invite form, and one success set by the test itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    /**
     * The game thread writes here while the test thread reads or resets it, so every access locks
     * on the buffer.
     */
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        final PrintStream console = System.out;
        // Each byte goes both into the buffer and to the real console; autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (out) {
                    out.write(b);
                }
                console.write(b);
            }
        }, true, "UTF-8"));
        Phone.startToMainMenu();
        GameView.enabled = false; // dialogues off, as the options allow
    }

    /** What the game printed so far ("[SMS] <text>" and the address of each send). */
    private static String printed() throws Exception {
        synchronized (out) {
            return out.toString("UTF-8");
        }
    }

    /**
     * Waits for the page, sends with select, sees the message printed for the service number and
     * the unpaid answer's notice close the page.
     */
    private static void sendUnpaid(int state, String message) throws Exception {
        Phone.waitFor("SMS page " + state, () -> SmsSender.state == state);
        // Clearing the buffer before select leaves only this send's output for printed to match.
        synchronized (out) {
            out.reset();
        }
        Phone.press(Phone.SELECT);
        // busy is true while the failure notice shows; afterwards the page closes back to state 0.
        Phone.waitFor("failure notice", () -> SmsSender.busy);
        Phone.waitFor("page closed", () -> !SmsSender.busy && !SmsSender.confirmed && SmsSender.state == 0);
        assertFalse(SmsSender.sent);
        // The whole output serves as the failure message, and the address must follow the message
        // on the next line.
        assertTrue(printed(), printed().contains("[SMS] " + message + "\nsms://1000000000"));
    }

    /** The main menu answers the cursor keys again (the SMS pages leave it as the current list). */
    private static void assertMainMenuLive() {
        Phone.waitFor("main menu", Phone::onMainMenu);
        // Down from row 0 and up from any other row, so the cursor moves wherever it starts.
        final int row = MenuData.selectedIndex;
        Phone.press(row == 0 ? Phone.DOWN : Phone.UP);
        Phone.waitFor("main menu cursor", () -> MenuData.selectedIndex != row);
    }

    private static void openMap() {
        Phone.choose(0);
        Phone.waitFor("map", () -> GameLevels.mapImage != null);
        TimerUtil.sleep(300);
        Phone.waitFor("map zoom end", () -> GameLevels.fadeCounter == 0);
        TimerUtil.sleep(300);
    }

    /** From the main menu into level 1 on side 1. */
    private static void enterLevel() {
        // Select picks the level, the intro opens with speaker 1, then comes the # hint page
        // (state 5), and play starts once waiting ends.
        openMap();
        Phone.press(Phone.SELECT);
        Phone.waitFor("level intro", () -> GameView.currentSpeaker == 1);
        Phone.press(Phone.SELECT);
        Phone.waitFor("# hint page", () -> SmsSender.state == 5);
        Phone.press(Phone.SELECT);
        Phone.waitFor("level", () -> Game.inGame && !Game.waiting);
    }

    private static void leaveLevelToMainMenu() {
        Phone.waitFor("pause menu", () -> MenuData.currentItems == MenuData.listText50);
        // Row 4 of the pause menu returns to the main menu.
        Phone.choose(4);
        Phone.waitFor("main menu", () -> !Game.inGame && Phone.onMainMenu());
    }

    @Test
    public void a_inviteTakesElevenDigitsAndItsSendFails() throws Exception {
        Phone.startToMainMenu();
        Phone.press('9'); // no menu key: only the number field, which the form empties on opening
        Phone.choose(7);
        Phone.waitFor("invite form", () -> "".equals(PMMIDlet.pendingText));
        // (i + 1) % 10 types 1 through 9 and then 0; the star then removes the 0.
        for (int i = 0; i < 10; i++) {
            Phone.press('0' + (i + 1) % 10);
        }
        Phone.press(Phone.STAR);
        assertEquals("123456789", PMMIDlet.pendingText);
        Phone.press(Phone.SOFT_RIGHT); // 9 digits: nothing is sent
        TimerUtil.sleep(300);
        assertFalse(SmsSender.confirmed);
        assertNull(SmsSender.smsUrl);
        // These two digits make eleven.
        Phone.press('0');
        Phone.press('2');
        Phone.press('3'); // the 12th digit is dropped
        assertEquals("12345678902", PMMIDlet.pendingText);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("failure notice", () -> SmsSender.busy);
        assertEquals("sms://12345678902", SmsSender.smsUrl);
        assertTrue(printed().contains("[SMS] 强烈推荐"));
        // After the failure the form reopens empty, ready for another number.
        Phone.waitFor("form reopened", () -> !SmsSender.busy && !SmsSender.confirmed && "".equals(PMMIDlet.pendingText));
        Phone.press(Phone.SOFT_LEFT);
        assertMainMenuLive();
    }

    @Test
    public void b_quickModeAnswersUnpaid() throws Exception {
        Phone.startToMainMenu();
        Phone.choose(1);
        // Row 1 opens page 3.
        sendUnpaid(3, "BXBY20 GAME_ID99E IF12");
        assertFalse(SmsSender.active);
        assertMainMenuLive();
    }

    @Test
    public void c_poundInALevelAnswersUnpaidThenPauses() throws Exception {
        Phone.startToMainMenu();
        enterLevel();
        Phone.press(Phone.POUND);
        sendUnpaid(2, "BXBY20 GAME_ID99E IF12");
        leaveLevelToMainMenu();
    }

    @Test
    public void d_aSuccessfulBuyAddsThreeBallsUpToFive() {
        Phone.startToMainMenu();
        enterLevel();
        Phone.press(Phone.POUND);
        Phone.waitFor("buy balls page", () -> SmsSender.state == 2);
        // Starting from one ball makes each gain measurable: 1 + 3 = 4, then 4 + 3 is held at 5.
        Game.paddleLives = 1;
        SmsSender.sent = true; // the test's own success
        Phone.waitFor("pause menu", () -> MenuData.currentItems == MenuData.listText50);
        assertEquals(4, Game.paddleLives);
        // Row 2 of the pause menu resumes play.
        Phone.choose(2);
        Phone.waitFor("play", () -> !Game.waiting);
        Phone.press(Phone.POUND);
        Phone.waitFor("buy balls page", () -> SmsSender.state == 2);
        SmsSender.sent = true;
        Phone.waitFor("pause menu", () -> MenuData.currentItems == MenuData.listText50);
        assertEquals(5, Game.paddleLives);
        leaveLevelToMainMenu();
    }

    @Test
    public void e_laterLevelGroupAnswersUnpaid() throws Exception {
        Phone.startToMainMenu();
        // Levels 0 to 10 are cleared, and ten RIGHT presses move the map cursor to a later group,
        // which opens page 4.
        for (int i = 0; i <= 10; i++) {
            GameLevels.setLevelCleared(i, true);
        }
        openMap();
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
        sendUnpaid(4, "BXBY20 GAME_ID99E IF2");
        assertEquals(0, SmsSender.buffer[1]);
        // From the map, the left soft key opens the map's pause menu, and row 2 there leads to the
        // main menu.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("map pause menu", () -> MenuData.currentItems == MenuData.listText48);
        Phone.choose(2);
        assertMainMenuLive();
    }

    @Test
    public void f_gameOverUploadAnswersUnpaidAndLocksTheCampaign() throws Exception {
        Phone.startToMainMenu();
        SaveGame.side1Lives = 1; // one ball left on side 1, none on side 2
        SaveGame.side2Lives = 0;
        // This timer value appears at the end of the upload message.
        SaveGame.timer = 4321;
        enterLevel();
        // miss the ball on purpose
        final long end = System.currentTimeMillis() + 120000;
        // Steers the paddle away from the ball, LEFT when the ball is to its right, so every ball
        // is lost; the loop gives up after 120 seconds.
        while (Game.inGame && (Game.paddleLives > 0 || Game.ballsInPlay > 0) && System.currentTimeMillis() < end) {
            int key = PuzzleBoard.ballX[0] > PuzzleBoard.paddleX ? Phone.LEFT : Phone.RIGHT;
            GameView.instance.keyPressed(key);
            TimerUtil.sleep(100);
            GameView.instance.keyReleased(key);
        }
        Phone.waitFor("game over menu", () -> MenuData.currentItems == MenuData.listText51);
        assertTrue(SmsSender.paused);
        Phone.choose(3);
        sendUnpaid(1, "BXBY20 GAME_ID99E 4321");
        assertMainMenuLive();
        // After the failed upload, row 0 opens page 8 instead of the map.
        Phone.choose(0);
        Phone.waitFor("buy balls page", () -> SmsSender.state == 8);
        Phone.press(Phone.SOFT_LEFT);
        assertMainMenuLive();
    }
}
