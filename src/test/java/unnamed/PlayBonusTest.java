package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.PlayCampaignTest.Pilot;

/** The free group's bonus level (index 9): the genie's dialogues, the genie hit by the ball, the jewel. */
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
        Pilot.pressUntil(Phone.SELECT, "map", () -> GameLevels.mapImage != null && !Game.inGame && GameView.currentSpeaker == 0);
        assertTrue(SaveGame.grid[9] >> 8 >= 1);
        assertFalse(GameLevels.isLocked(10));
    }
}
