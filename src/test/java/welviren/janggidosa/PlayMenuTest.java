/*
 * Robolectric tests of the home and action menus on the full version. A purchase is recorded
 * before each test; new game, restart of a custom position and hint are then run through the menus
 * and checked on the shared Dosa's board arrays. The board is read one row at a time as nine
 * piece-type digits, where row 0 is cho's back rank and row 9 is han's.
 */
package welviren.janggidosa;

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

/** On the full version: new game with the chosen formations, restart a position, hint. */
@RunWith(RobolectricTestRunner.class)
public class PlayMenuTest {

    // han's back rank (row 9) for formations 0..3: msms, smsm, mssm, smms
    static final String[] HAN_ROW = {"624303246", "642303426", "642303246", "624303426"};

    @Before
    public void buy() {
        BillingClient.addPurchaseForTest(new Purchase("t"));
    }

    /**
     * Squares are numbered row by row with nine files each, so row 9 at file 0 is index 81.
     */
    static String row(Dosa game, int row) {
        StringBuilder types = new StringBuilder();
        for (int file = 0; file < 9; file++) {
            types.append(game.pieceTypes[row * 9 + file]);
        }
        return types.toString();
    }

    /**
     * After a move, formations 0 and 3 are set, and a new game clears the moves and both clocks
     * and lays out 642303426 for cho and HAN_ROW[3] for han. With random pojin on, the user's
     * formation stays 0 and han's row matches whichever HAN_ROW entry redSetting names.
     */
    @Test
    public void newGameSetsUpTheChosenFormationsAndARandomOneForTheEngine() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        move(activity, "a3", "a4");
        awaitMove(activity, 2);
        game.blueSetting = 0;
        game.redSetting = 3;
        menu(activity, activity.gameView.homeIcon, R.id.new_game_menu);
        assertEquals(0, game.currentMove);
        assertEquals(0, game.choTimeUsed + game.hanTimeUsed);
        assertEquals("642303426", row(game, 0));
        assertEquals(HAN_ROW[3], row(game, 9));
        assertEquals(1, game.pieceTypes[sq("a3")]);
        assertEquals(4, game.pieceTypes[sq("b0")]);
        // a ma move the engine accepts only on the same board
        move(activity, "b0", "c2");
        awaitMove(activity, 2);

        game.randomPojin = true;
        menu(activity, activity.gameView.homeIcon, R.id.new_game_menu);
        assertEquals(0, game.blueSetting);
        assertEquals("642303426", row(game, 0));
        // redSetting is read after the new game, so whatever formation was drawn must be the one
        // on the board.
        assertEquals(HAN_ROW[game.redSetting], row(game, 9));
        move(activity, "b0", "c2");
        awaitMove(activity, 2);
    }

    /**
     * The custom position is flagged. After a move and its reply, new_pan_menu restarts that same
     * position: move 0, the piece back on a3 with its view, a7 cleared, and play going on from
     * there.
     */
    @Test
    public void restartTheCustomPositionFromTheHomeMenu() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        position(activity, "3K5/9/9/R8/9/9/9/9/9/4k4");
        assertTrue(game.customPosition);
        assertEquals(6, game.pieceTypes[sq("a3")]);
        move(activity, "a3", "a7");
        awaitMove(activity, 2);
        menu(activity, activity.gameView.homeIcon, R.id.new_pan_menu);
        assertEquals(0, game.currentMove);
        assertEquals(6, game.pieceTypes[sq("a3")]);
        assertEquals(2, game.pieceSides[sq("a7")]);
        assertTrue(activity.gameView.pieceViews[sq("a3")] != null);
        move(activity, "a3", "a8");
        awaitMove(activity, 2);
    }

    @Test
    public void hintShowsTheHintedMoveAndTakesItBack() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        menu(activity, activity.gameView.actionIcon, R.id.show_hint_menu);
        assertTrue(game.hintPending);
        // The hint is played on the board as move 1 and taken back after the animation frames,
        // leaving move 0, no pending hint and cho to move.
        assertTrue(until(() -> game.currentMove == 1));
        int to = game.moveTo(game.moves[1]);
        assertEquals(1, game.pieceSides[to]);
        frames(activity);
        assertEquals(0, game.currentMove);
        assertFalse(game.hintPending);
        assertEquals(2, game.pieceSides[to]);
        assertTrue(game.choToMove);
        move(activity, "a3", "a4");
        awaitMove(activity, 2);

        // With a time limit on the user, hint is refused with nohint_timelimittohuman and nothing
        // is left pending.
        game.timeLimitToHuman = true;
        menu(activity, activity.gameView.actionIcon, R.id.show_hint_menu);
        assertEquals(game.getString(R.string.nohint_timelimittohuman), ShadowToast.getTextOfLatestToast());
        assertFalse(game.hintPending);
    }
}
