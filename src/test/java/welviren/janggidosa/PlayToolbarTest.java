/*
 * Drives the play screen's toolbar on the bought version, using the launch, move, frames and
 * awaitMove steps of PlayStartTest. Each test taps an icon and checks the shared Dosa state it
 * changes: humanPlays, engineThinking, analyzing, currentMove, the clocks and the status text. A
 * move is two taps plus frames, because only the end of its animation sends it to the engine;
 * awaitMove then waits for the engine's reply to reach a given move number. The purchase is
 * registered before each launch, so the game starts on the full version.
 */
package welviren.janggidosa;

import android.graphics.drawable.BitmapDrawable;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.PlayStartTest.*;

/** On the full version: computer move, both sides human and back, take back and forward. */
@RunWith(RobolectricTestRunner.class)
public class PlayToolbarTest {

    @Before
    public void buy() {
        // Runs before each test, ahead of launch, so that PlayActivity starts with the purchase
        // already present.
        BillingClient.addPurchaseForTest(new Purchase("t"));
    }

    @Test
    public void computerMoveMakesTheEnginePlayTheSideToMove() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        assertTrue(game.isSessionActive);
        // At the start cho is to move, so this hands cho to the engine: humanPlays drops to 1 and
        // the engine starts thinking.
        activity.gameView.computerMoveIcon.performClick();
        assertEquals(1, game.humanPlays);
        assertTrue(game.engineThinking);
        // A second click while the engine is still thinking leaves humanPlays at 1.
        activity.gameView.computerMoveIcon.performClick();
        assertEquals(1, game.humanPlays);
        awaitMove(activity, 1);
        // Side 1 owns the first 45 squares at the start in PlayStartTest, which is cho's half, so
        // move 1's destination holding a side-1 piece means the engine played for cho.
        assertEquals(1, game.pieceSides[game.moveTo(game.moves[1])]);
        // Once the engine plays cho, cho's name becomes the low_level text.
        assertEquals(game.getString(R.string.low_level), game.choPlayerName);

        // The user now answers as han with move 2; the engine's reply is move 3, again a cho
        // piece.
        move(activity, "a6", "a5");
        awaitMove(activity, 3);
        assertEquals(1, game.pieceSides[game.moveTo(game.moves[3])]);
    }

    @Test
    public void bothSidesHumanThenComputerMoveGivesTheEngineTheSideToMove() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        // With both sides human, humanPlays is 2, analysis runs and the icon shows its highlight
        // bitmap.
        activity.gameView.humanBothIcon.performClick();
        assertEquals(2, game.humanPlays);
        assertTrue(game.analyzing);
        assertSame(game.humanBothHighlightBitmap, ((BitmapDrawable) activity.gameView.humanBothIcon.getDrawable()).getBitmap());
        move(activity, "a3", "a4");
        // No engine reply is started while both sides are human.
        assertFalse(game.engineThinking);
        move(activity, "a6", "a5");
        assertEquals(2, game.currentMove);
        assertTrue(game.choToMove);

        // From move 2 with cho to move, the click gives cho to the engine, ends analysis and
        // restores the plain icon.
        activity.gameView.computerMoveIcon.performClick();
        assertEquals(1, game.humanPlays);
        assertFalse(game.analyzing);
        assertSame(game.humanBothBitmap, ((BitmapDrawable) activity.gameView.humanBothIcon.getDrawable()).getBitmap());
        awaitMove(activity, 3);
        assertEquals(1, game.pieceSides[game.moveTo(game.moves[3])]);
    }

    @Test
    public void takeBackAndForwardRestoreTheClocksAndTheComment() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        // the clocks as they stand when the engine's replies come
        move(activity, "a3", "a4");
        // Each clock pair is read as soon as the engine's reply lands, before frames lets its
        // animation end.
        assertTrue(until(() -> game.currentMove == 2));
        long[] at2 = {game.choTimeUsed, game.hanTimeUsed};
        frames(activity);
        // This idle passes on cho's turn, which is why cho's time at move 4 must be at least 3
        // above its time at move 2.
        idle(3000);
        move(activity, "c3", "c4");
        assertTrue(until(() -> game.currentMove == 4));
        long[] at4 = {game.choTimeUsed, game.hanTimeUsed};
        frames(activity);
        assertTrue(at4[0] >= at2[0] + 3);
        game.gameRecord.moveComments[2] = "move 2's comment";

        // One take-back undoes both the user's move and the engine's reply, 4 back to 2: the jol
        // returns to c3, c4 is empty (side 2), and the clocks and move 2's comment come back.
        activity.gameView.undoIcon.performClick();
        assertEquals(2, game.currentMove);
        assertEquals(1, game.pieceTypes[sq("c3")]);
        assertEquals(2, game.pieceSides[sq("c4")]);
        assertNotNull(activity.gameView.pieceViews[sq("c3")]);
        assertArrayEquals(at2, new long[] {game.choTimeUsed, game.hanTimeUsed});
        assertEquals("move 2's comment", activity.gameView.statusText.getText().toString());

        // Forward replays move 4 with its clocks; the new move after it gets a reply at move 6, so
        // play goes on from the replayed position.
        game.forward();
        assertEquals(4, game.currentMove);
        assertEquals(1, game.pieceTypes[sq("c4")]);
        assertNotNull(activity.gameView.pieceViews[sq("c4")]);
        assertArrayEquals(at4, new long[] {game.choTimeUsed, game.hanTimeUsed});
        move(activity, "e3", "e4");
        awaitMove(activity, 6);
    }

    @Test
    public void takeBackDropsTheEnginesPendingReplyAndIsRefusedUnderATimeLimit() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        // At move 0 there is nothing to take back, and the move count stays at 0.
        activity.gameView.undoIcon.performClick();
        assertEquals(0, game.currentMove);
        move(activity, "a3", "a4");
        assertTrue(game.engineThinking);
        // Taking back while the engine thinks drops its reply; the wait until pngReceived equals
        // pngSent lets the engine's pending exchange finish before the board is checked.
        activity.gameView.undoIcon.performClick();
        assertTrue(until(() -> game.pngReceived == game.pngSent));
        assertEquals(0, game.currentMove);
        assertEquals(1, game.pieceTypes[sq("a3")]);
        // A different first move is then answered normally as move 2.
        move(activity, "c3", "c4");
        awaitMove(activity, 2);

        // With the time limit on the human side, take-back is refused: the move stays at 2 and a
        // toast explains why.
        game.timeLimitToHuman = true;
        activity.gameView.undoIcon.performClick();
        assertEquals(2, game.currentMove);
        assertEquals(game.getString(R.string.notakeback_timelimittohuman), ShadowToast.getTextOfLatestToast());
    }
}
