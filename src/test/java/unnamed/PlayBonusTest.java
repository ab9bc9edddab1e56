package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

import unnamed.PlayCampaignTest.Pilot;

/** The free group's bonus level (index 9): the genie's dialogues, the genie hit by the ball, the tally, the jewel. */
public class PlayBonusTest {
    @Test
    public void theGenieOfTheFirstBonusLevelIsHitFiveTimesAndGivesTheJewel() {
        Phone.startToMainMenu();
        // a save with the first nine levels won, which opens the bonus level
        Pilot.pickBonusLevelFromSave(9);
        assertTrue(PuzzleBoard.bonusLevel);
        assertEquals(9, PickerScreen.levelIndex);
        Phone.press(Phone.SELECT);
        Pilot.await("note", 5000, () -> SmsSender.state == 5);
        Phone.press(Phone.SELECT);
        // the genie's opening dialogue (scene 23), spoken by the genie
        Pilot.await("genie dialogue", 15000, () -> "又见面了！\n这是我的宝库。".equals(GameView.dialogText) && GameView.currentSpeaker == 3);
        Pilot.pressUntil(Phone.SELECT, "board", () -> Game.inGame && GameView.currentSpeaker == 0);
        // on a bonus level the genie comes at once
        Pilot.await("genie", 15000, () -> GenieGame.active && GenieGame.state > 0 && GenieGame.state != 3);

        Pilot pilot = Pilot.start(Pilot.GENIE);
        try {
            Pilot.playUntil("first hit", 60000, () -> GenieGame.state == 4 || GenieGame.lives < 5);
            Pilot.playUntil("genie beaten", 120000, () -> GenieGame.gameOver && !GenieGame.active);
            // the jewel's coins fall, then the genie's closing dialogue (scene 25), with its sad face
            Pilot.await("closing dialogue", 30000, () -> "哎哟，\n我认输了！".equals(GameView.dialogText)
                    && GameView.currentSpeaker == 3 && GameView.wasQuoteText);
        } finally {
            pilot.finish();
        }
        // the score tally (holder at 39,72) shows the jewel only for a bonus level won before
        Pilot.pressUntil(Phone.SELECT, "tally", PlayBonusTest::tallyShown);
        for (int i = 0; i < 10; i++) {
            assertNotEquals(JEWEL, pixel(64, 94));
            TimerUtil.sleep(50);
        }
        Pilot.pressUntil(Phone.SELECT, "map", () -> GameLevels.mapImage != null && !Game.inGame && GameView.currentSpeaker == 0);
        assertTrue(SaveGame.grid[9] >> 8 >= 1);
        assertFalse(GameLevels.isLocked(10));
    }

    /** big_holder's and icon_bJewel's colours in src/data/images.txt. */
    private static final int HOLDER = 0xff183858, JEWEL = 0xff40e0e0;

    /** The holder at (39,72), seen in one of a few frames, as a frame may be caught half drawn. */
    private static boolean tallyShown() {
        for (int i = 0; i < 5; i++) {
            if (pixel(41, 74) == HOLDER && pixel(41, 110) == HOLDER) {
                return true;
            }
            TimerUtil.sleep(20);
        }
        return false;
    }

    /** A pixel of the canvas's offscreen buffer, which the game draws into. */
    private static int pixel(int x, int y) {
        try {
            Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            return ViewRulesTest.pixel((Image) f.get(GameView.instance), x, y);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
