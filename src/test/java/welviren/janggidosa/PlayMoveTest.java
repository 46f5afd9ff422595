/*
 * Robolectric tests of moving on the board view. One tap selects a square and a second tap moves
 * there, and the engine answers. Illegal or off-board taps change nothing, pass and move now hand
 * over the turn, and flip and mirror change where pieces, labels and taps land. Results are read
 * from the shared Dosa's pieceTypes, pieceSides and moves arrays and from the view's pieceViews,
 * all indexed by the square numbers from sq.
 */
package welviren.janggidosa;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.PlayStartTest.*;

/** A move by taps, its refusals and the engine's answer; pass and move now; flip and mirror. */
@RunWith(RobolectricTestRunner.class)
public class PlayMoveTest {

    @Test
    public void tapPieceThenTargetMovesItAndTheEngineAnswers() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        // The piece's view is kept so the test can see the move reuse the same view at a4 rather
        // than build a new one.
        View jol = activity.gameView.pieceViews[sq("a3")];
        tap(activity, "a3");
        assertEquals(sq("a3"), game.selectedSquare);
        tap(activity, "a4");
        assertEquals(1, game.currentMove);
        assertFalse(game.choToMove);
        assertEquals(1, game.pieceTypes[sq("a4")]);
        assertEquals(2, game.pieceSides[sq("a3")]);
        assertSame(jol, activity.gameView.pieceViews[sq("a4")]);

        // The engine starts thinking, with the loading bar shown, only after the frames run; move
        // 2 is then awaited.
        frames(activity);
        assertTrue(game.engineThinking);
        assertEquals(View.VISIBLE, activity.gameView.loadingBar.getVisibility());
        awaitMove(activity, 2);
        int to = game.moveTo(game.moves[2]);
        assertEquals(0, game.pieceSides[to]);
        // The reply's to square holds side 0, and its from square holds 2, as a3 did after the
        // user's move.
        assertEquals(2, game.pieceSides[game.moveFrom(game.moves[2])]);
        assertNotNull(activity.gameView.pieceViews[to]);
        assertTrue(game.choToMove);
        assertFalse(game.engineThinking);
    }

    @Test
    public void unreachableSquaresOtherSidesPiecesAndTapsOffTheBoardMoveNothing() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        // a5 is out of the piece's reach and a9 holds the other side's piece, so after these taps
        // nothing stays selected; a touch at (1, 1), off the board, also clears a selection.
        tap(activity, "a3");
        tap(activity, "a5");
        tap(activity, "a9");
        assertEquals(-1, game.selectedSquare);
        tap(activity, "e1");
        activity.gameView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        assertEquals(-1, game.selectedSquare);
        // e1 followed by b3 also moves nothing, and none of these refusals shows a toast.
        tap(activity, "e1");
        tap(activity, "b3");
        assertEquals(0, game.currentMove);
        assertEquals(1, game.pieceTypes[sq("a3")]);
        assertEquals(7, game.pieceTypes[sq("e1")]);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Right after the user's move it is the engine's turn, so a tap on the user's piece at c3
        // selects nothing.
        move(activity, "a3", "a4");
        tap(activity, "c3");
        assertEquals(-1, game.selectedSquare);
    }

    @Test
    public void moveLeavingOwnKingInCheckIsRefusedWithItsSoundAndToast() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        // The piece on e3 stands between the king on e1 and the other side's piece on e7, so e3 to
        // a3 is refused. e3 to e5 stays on the file and is allowed.
        position(activity, "9/4K4/9/4R4/9/9/9/4r4/9/3k5");
        tap(activity, "e3");
        tap(activity, "a3");
        assertEquals(0, game.currentMove);
        assertEquals(6, game.pieceTypes[sq("e3")]);
        assertEquals(game.getString(R.string.incheck_move), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.error));

        move(activity, "e3", "e5");
        assertEquals(6, game.pieceTypes[sq("e5")]);
        awaitMove(activity, 2);
    }

    @Test
    public void flipAndMirrorTurnThePiecesTheLabelsAndTheTaps() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        JanggiBoardView view = activity.gameView;
        // middle is the board's vertical centre in view pixels; e1's top margin crosses it when
        // the board flips.
        int middle = view.boardTop + view.boardHeight / 2;
        // After both turns the 19 labels read in exactly reverse order.
        assertEquals("1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9", String.join(" ", texts(activity, view.labelPaint)));
        assertTrue(margins(view, "e1").topMargin > middle);
        menu(activity, view.actionIcon, R.id.rotate_vertical_menu);
        assertTrue(game.flipped);
        assertTrue(margins(view, "e1").topMargin < middle);
        assertTrue(margins(view, "a0").leftMargin < view.viewWidth / 2);
        menu(activity, view.actionIcon, R.id.rotate_horizontal_menu);
        assertTrue(game.mirrored);
        assertTrue(margins(view, "a0").leftMargin > view.viewWidth / 2);
        // i9's view sits where squareToPointForType places that square, and after the turns a3 to
        // a4 still lands on a4.
        assertEquals(view.squareToPointForType(sq("i9"), 6).x, margins(view, "i9").leftMargin);
        assertEquals("0 9 8 7 6 5 4 3 2 1 9 8 7 6 5 4 3 2 1", String.join(" ", texts(activity, view.labelPaint)));
        move(activity, "a3", "a4");
        assertEquals(1, game.pieceTypes[sq("a4")]);
    }

    /**
     * Pass records move 1 with e1 as both its from and to square, leaving the piece there, and
     * hands the turn over. After the frames the engine thinks, and move now is followed by its
     * reply.
     */
    @Test
    public void passHandsTheTurnToTheEngine() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        menu(activity, activity.gameView.actionIcon, R.id.pass_menu);
        assertEquals(1, game.currentMove);
        assertEquals(sq("e1"), game.moveFrom(game.moves[1]));
        assertEquals(sq("e1"), game.moveTo(game.moves[1]));
        assertEquals(7, game.pieceTypes[sq("e1")]);
        assertFalse(game.choToMove);
        frames(activity);
        assertTrue(game.engineThinking);
        // move now cuts the stand-in's short wall-clock pause: only that the reply still comes is checked
        menu(activity, activity.gameView.actionIcon, R.id.move_now_menu);
        awaitMove(activity, 2);
        assertEquals(0, game.pieceSides[game.moveTo(game.moves[2])]);
        assertTrue(game.choToMove);
    }

    /**
     * With the king on e1 in check from e7, pass is refused with the in-check toast and the error
     * sound, leaving move 0 and cho to move.
     */
    @Test
    public void passInCheckIsRefusedWithItsSoundAndToast() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        position(activity, "9/4K4/9/9/9/9/9/4r4/9/3k5");
        menu(activity, activity.gameView.actionIcon, R.id.pass_menu);
        assertEquals(0, game.currentMove);
        assertTrue(game.choToMove);
        assertEquals(game.getString(R.string.incheck_move), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(game.soundPool).wasResourcePlayed(R.raw.error));
    }

    /**
     * The cast to RelativeLayout.LayoutParams gives the piece view's margins, which the flip test
     * reads as its pixel position.
     */
    static RelativeLayout.LayoutParams margins(JanggiBoardView view, String square) {
        return (RelativeLayout.LayoutParams) view.pieceViews[sq(square)].getLayoutParams();
    }
}
