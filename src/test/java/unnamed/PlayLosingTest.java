package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.PlayCampaignTest.Pilot;

/**
 * Losing: lost balls, a side out of lives, both sides out (game over), and the game-over lock and
 * the lives across a restart. It starts from a save where the boy has 2 balls and the girl 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLosingTest {
    @Test
    public void a_aLostBallCostsALifeAndTheLastEndsTheLevelWithTheLosingText() {
        Phone.startToMainMenu();
        SaveGame.side1Lives = 2;
        SaveGame.side2Lives = 1;
        Phone.choose(0);
        Pilot.pressUntil(Phone.SELECT, "map", () -> !GameLevels.firstVisit && GameView.dialogText == null);
        Phone.press(Phone.SELECT);
        Pilot.await("level intro", 10000, () -> GameView.currentSpeaker == 1);
        startLevel(1);
        assertEquals(1, Game.paddleLives);

        Pilot pilot = Pilot.start(Pilot.AVOID_BALL);
        try {
            Pilot.await("lost ball", 30000, () -> Game.ballsInPlay == 0);
            assertEquals(1, Game.paddleLives);
            Pilot.pressUntil(Phone.SELECT, "second ball", () -> Game.ballsInPlay == 1);
            assertEquals(0, Game.paddleLives);
            // the boy's losing text (scene 21), with the sad face
            Pilot.await("losing text", 30000, () -> GameView.currentSpeaker == 1 && GameView.wasQuoteText);
        } finally {
            pilot.finish();
        }
        assertTrue(java.util.Arrays.asList(TextRenderer.loadTextLines(21, -1)).contains("P$" + GameView.dialogText));
        Phone.press(Phone.SELECT);
        Pilot.await("map", 15000, () -> GameLevels.mapImage != null && !Game.inGame && GameView.currentSpeaker == 0);
        assertEquals(0, Game.lifeCounts[1]);
        assertEquals(1, Game.lifeCounts[2]);
    }

    @Test
    public void b_bothSidesOutEndInGameOver() {
        // the boy has no balls left, so the girl (right) plays
        Phone.press(Phone.SELECT);
        Pilot.await("level intro", 10000, () -> "我的弹球\n用完了……".equals(GameView.dialogText));
        Phone.press(Phone.RIGHT);
        Pilot.await("right side", 5000, () -> GameView.currentSpeaker == 2);
        openBoard(2);

        // her lightning: with down held, it strikes the lowest block above the paddle after a
        // second; it is called before the launch, so no ball can be lost meanwhile
        int column = 2;
        Pilot park = Pilot.start(Pilot.PARK);
        park.parkX = column * 10 * PuzzleBoard.xStep + 5 * PuzzleBoard.xStep;
        try {
            Pilot.await("parked", 5000, () -> (PuzzleBoard.getPaddlePixelX() / 10) == column && Math.abs(PuzzleBoard.paddleVelocity) < 50);
            GameView.instance.keyPressed(Phone.DOWN);
            Pilot.await("lightning", 5000, () -> ProgressChart.lastIndex == column);
            Pilot.await("struck block", 8000, () -> (PuzzleBoard.cells[0][2 * 11 + column] & 31) == 0);
        } finally {
            GameView.instance.keyReleased(Phone.DOWN);
            park.finish();
        }
        Pilot.pressUntil(Phone.SELECT, "launch", () -> Game.ballsInPlay == 1);

        Pilot pilot = Pilot.start(Pilot.AVOID_BALL);
        try {
            Pilot.await("losing text", 30000, () -> GameView.currentSpeaker == 2 && GameView.wasQuoteText);
        } finally {
            pilot.finish();
        }
        assertTrue(java.util.Arrays.asList(TextRenderer.loadTextLines(20, -1)).contains("H$" + GameView.dialogText));
        Phone.press(Phone.SELECT);
        Pilot.await("game over", 15000, () -> MenuData.currentItems == MenuData.listText51);
        assertEquals(Game.score + " 分", MenuData.listText51[1]);
        // the campaign now stays behind the buy-balls page; the lives are refilled for it
        assertTrue(SmsSender.paused);
        Phone.choose(5);
        Pilot.await("main menu", 15000, Phone::onMainMenu);
        assertEquals(5, Game.lifeCounts[1]);
        assertEquals(5, Game.lifeCounts[2]);
    }

    @Test
    public void c_theGameOverLockAndTheLivesSurviveARestart() {
        Pilot.restart();
        assertTrue(SmsSender.paused);
        assertEquals(5, Game.lifeCounts[1]);
        assertEquals(5, Game.lifeCounts[2]);
        Phone.choose(0);
        Pilot.await("buy-balls page", 10000, () -> SmsSender.state == 8);
        Phone.press(Phone.SOFT_LEFT);
        Pilot.await("main menu", 10000, Phone::onMainMenu);
    }

    /** From the level intro: confirms the side, passes the note and launches the first ball. */
    private static void startLevel(int side) {
        openBoard(side);
        Pilot.pressUntil(Phone.SELECT, "launch", () -> Game.ballsInPlay == 1);
    }

    private static void openBoard(int side) {
        Phone.press(Phone.SELECT);
        Pilot.await("note", 5000, () -> SmsSender.state == 5);
        Phone.press(Phone.SELECT);
        Pilot.await("board", 15000, () -> Game.inGame && Game.tilesLeft == 9);
        assertEquals(side, Game.activeSide);
    }
}
