/*
 * Robolectric tests of how a game ends. A position string loads a board and a move or tap is
 * played on it; the tests then read gameOver, the notice, the result text and the sounds from the
 * shared Dosa. In the position strings, rows are separated by slashes, digits count empty squares
 * and every row adds up to nine, so the string's row n is rank n.
 */
package welviren.janggidosa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.PlayStartTest.*;

/** Checkmate and its result, the 400-move limit, bikjang. */
@RunWith(RobolectricTestRunner.class)
public class PlayEndTest {

    // cho mates with a5-a9: the a9 cha checks along rank 9, the i8 cha holds rank 8
    static final String MATE_IN_ONE = "3K5/9/9/9/9/R8/9/9/8R/4k4";

    /**
     * The mating move puts han in check at once. The test waits for gameOver, which arrives with
     * the engine's result, then checks choWon, choWin and the clap sound, and that a later tap
     * selects nothing.
     */
    @Test
    public void checkmateEndsTheGameWithTheEnginesResultLineAndItsDialog() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        position(activity, MATE_IN_ONE);
        move(activity, "a5", "a9");
        assertTrue(game.inCheck);
        assertTrue(until(() -> game.gameOver));
        assertEquals(game.getString(R.string.choWon), notice());
        assertEquals(game.getString(R.string.choWin), game.resultText);
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.clap));
        tap(activity, "a9");
        assertEquals(-1, game.selectedSquare);
    }

    /**
     * With both sides human no engine is asked: the mate is found on the board right after the
     * tap, with no wait.
     */
    @Test
    public void checkmateWithBothSidesHumanIsFoundOnTheBoard() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        position(activity, MATE_IN_ONE);
        activity.gameView.humanBothIcon.performClick();
        tap(activity, "a5");
        tap(activity, "a9");
        assertTrue(game.gameOver);
        assertEquals(game.getString(R.string.choWon), notice());
    }

    /**
     * At currentMove 400 a further legal move ends the game with maxmoves_exceeded and is not
     * played. Slot 400 of moves stays 0, the piece stays on a3, a4 has no view and it is still
     * cho's turn.
     */
    @Test
    public void theMoveAfterMove400EndsTheGameAndIsNotPlayed() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        game.currentMove = 400;
        tap(activity, "a3");
        tap(activity, "a4");
        assertTrue(game.gameOver);
        assertEquals(game.getString(R.string.maxmoves_exceeded), notice());
        assertEquals(400, game.currentMove);
        assertEquals(0, game.moves[400]);
        assertEquals(1, game.pieceTypes[sq("a3")]);
        assertNull(activity.gameView.pieceViews[sq("a4")]);
        assertTrue(game.choToMove);
    }

    /**
     * The test checks that the reply came from e5 and played the bigjang sound. The engine line
     * "1/2-1/2 {bigjang}" is then fed in directly, and it ends the game as a draw.
     */
    @Test
    public void kingsFacingCallBikjangAndTheEnginesBikjangLineDrawsTheGame() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        // the engine's first move, the e5 ma to d7, leaves the two kings facing on the e-file
        position(activity, "R8/4K4/9/9/9/4m4/9/9/9/4k4");
        move(activity, "a0", "a1");
        awaitMove(activity, 2);
        assertEquals(sq("e5"), game.moveFrom(game.moves[2]));
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.bigjang_m));
        game.engine.receiveMessage("1/2-1/2 {bigjang}");
        assertTrue(until(() -> game.gameOver));
        assertEquals(game.getString(R.string.bigjangDraw), notice());
        assertEquals(game.getString(R.string.draw), game.resultText);
    }
}
