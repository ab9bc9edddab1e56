package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.PlayCampaignTest.Pilot;

/**
 * The last bonus level and the ending, behind the level-group purchase: the test starts from the
 * state a completed purchase leaves (SmsSender.buffer) with every level before it won.
 */
public class PlayEndingTest {
    @Test
    public void winningTheLastBonusLevelShowsTheEnding() {
        Phone.startToMainMenu();
        SmsSender.buffer[4] = 1;
        Pilot.pickBonusLevelFromSave(49);
        assertEquals(49, PickerScreen.levelIndex);
        Phone.press(Phone.SELECT);
        Pilot.await("note", 5000, () -> SmsSender.state == 5);
        Phone.press(Phone.SELECT);
        // the last bonus level's own genie dialogue (scene 32)
        Pilot.await("genie dialogue", 15000, () -> "这是最后的\n挑战！".equals(GameView.dialogText));
        Pilot.pressUntil(Phone.SELECT, "board", () -> Game.inGame && GameView.currentSpeaker == 0);
        Pilot.await("genie", 15000, () -> GenieGame.active && GenieGame.state > 0 && GenieGame.state != 3);

        Pilot pilot = Pilot.start(Pilot.GENIE);
        try {
            Pilot.playUntil("genie beaten", 120000, () -> GenieGame.gameOver && !GenieGame.active);
            // the jewel's coins fall, then its icons wait for a key before the level ends
            Pilot.playUntil("level end", 60000, () -> PuzzleBoard.cells == null);
        } finally {
            pilot.finish();
        }
        // the score tally, then the closing dialogue (scene 33) over the map
        Pilot.pressUntil(Phone.SELECT, "closing dialogue", () -> "我们找到了\n最后的宝藏！".equals(GameView.dialogText));
        assertTrue(SaveGame.grid[49] >> 8 >= 1);
        // the ending text over the boat stays until select
        Pilot.pressUntil(Phone.SELECT, "ending", () -> GameView.dialogText == null && GameLevels.boatImages != null);
        TimerUtil.sleep(1000);
        assertEquals(0, SmsSender.state);
        Phone.press(Phone.SELECT);
        // then the score-upload page, and back to the main menu
        Pilot.await("upload page", 10000, () -> SmsSender.state == 1);
        Phone.press(Phone.SOFT_LEFT);
        Pilot.await("main menu", 10000, Phone::onMainMenu);
    }
}
