/*
 * Opens a record in GiboActivity, moves to move 3 and taps a piece, which starts TryVarActivity at
 * that position with the piece selected. There the variation is played by hand and by the engine,
 * stepped back and forward, and saved as var.gib through SaveGiboActivity and GiboInfo. Stopping
 * it returns to the viewer with the record and board as they were. Reloading var.gib then shows
 * the variation's six moves.
 */
package welviren.janggidosa;

import android.widget.SeekBar;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import java.io.RandomAccessFile;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.GiboActivityTest.*;

/** A variation tried from a record's position (full version), saved, and left back to the viewer. */
@RunWith(RobolectricTestRunner.class)
public class TryVarActivityTest {
    @Test
    public void variationPlayedSavedAndLeft() throws Exception {
        BillingClient.addPurchaseForTest(new Purchase("t"));
        GiboActivity gibo = open("g.gib", RECORD, -1);
        SeekBar bar = gibo.boardView.progressBar;
        // The listener is called directly with fromUser true, as a drag to move 3 would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
        // Snapshots of the record and the board at move 3, which the viewer must show again after
        // the variation ends.
        int[] record = dosa.moves.clone();
        int[] board = dosa.pieceTypes.clone();
        tapSquare(gibo.boardView, 54);
        TryVarActivity var = next(gibo, TryVarActivity.class).get();
        idle(10);
        assertEquals("the tapped han jol is selected", 54, dosa.selectedSquare);
        assertEquals(3, dosa.currentMove);
        assertArrayEquals(board, dosa.pieceTypes);
        TryVarActivity.BoardView view = var.boardView;
        // With square 54 still selected from the viewer, this tap moves it, making move 4; then 29
        // to 38 makes move 5.
        tapSquare(view, 45);
        settle();
        tapSquare(view, 29);
        tapSquare(view, 38);
        settle();
        assertEquals("both sides by hand", 5, dosa.currentMove);
        view.onClick(view.computerMoveIcon);
        assertTrue("the engine answers", until(() -> dosa.currentMove == 6));
        settle();
        assertEquals("the user now plays cho against the engine", 0, dosa.humanPlays);
        // With humanPlays at 0 the engine's answer counts as part of the user's turn, so undo goes
        // from 6 to 4 and redo brings both moves back.
        view.onClick(view.undoIcon);
        assertEquals("the user's move taken back with the answer", 4, dosa.currentMove);
        view.onClick(view.redoIcon);
        assertEquals(6, dosa.currentMove);
        int[] variation = dosa.moves.clone();

        SaveToNewFile name = saveAs(var, R.id.gibo_save_menu, SaveGiboActivity.class, "var");
        next(name, GiboInfo.class).get().findViewById(R.id.done).performClick();

        var.onContextItemSelected(new RoboMenuItem(R.id.stopvar_menu));
        assertTrue(var.isFinishing());
        // The viewer is resumed by hand, so what it does on return runs before the checks.
        gibo.onResume();
        assertEquals("back at the move", 3, dosa.currentMove);
        assertEquals(5, dosa.totalMoves);
        // Moves 0 to 5 of the record are unchanged; the variation's moves did not overwrite them.
        assertArrayEquals(Arrays.copyOf(record, 6), Arrays.copyOf(dosa.moves, 6));
        assertArrayEquals(board, dosa.pieceTypes);
        assertDrawn(gibo.boardView);
        assertTrue(dosa.viewingGibo && !dosa.studyMode);

        dosa.gameRecord.gibFile = new RandomAccessFile(file("var.gib"), "r");
        // var.gib is opened directly and its game 0 loaded.
        assertTrue(dosa.gameRecord.loadGame(0));
        assertEquals(6, dosa.totalMoves);
        assertEquals("the record's formations", "0 3", dosa.giboChoPojin + " " + dosa.giboHanPojin);
        // Each move is compared under the 0x1fffff mask only, so higher bits may differ between
        // the played variation and the loaded record.
        for (int i = 1; i <= 6; i++) assertEquals(variation[i] & 0x1fffff, dosa.moves[i] & 0x1fffff);
    }
}
