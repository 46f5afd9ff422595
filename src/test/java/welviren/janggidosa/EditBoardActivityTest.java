/*
 * Drives the board editor opened from the play screen's menu: placing pieces from the two reserve
 * rows, moving and removing them, the placements it refuses, the side-to-move dialog, saving as
 * .pan and cancelling. tap() turns a square number into a touch point, and place() is two taps,
 * pick then drop. edit() registers a purchase, calls start(), snapshots the board into before and
 * then opens the editor, so the tests rely on that order.
 */
package welviren.janggidosa;

import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.CheckBox;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.GiboActivityTest.*;

/** The board editor, opened from the play screen's menu (full version). */
@RunWith(RobolectricTestRunner.class)
public class EditBoardActivityTest {
    /** Taps a board square, a reserve slot (90..101) or, for -1, beside the board. */
    static void tap(EditBoardActivity edit, int square) {
        JanggiBoardView view = edit.boardView;
        // Slots 90..95 sit in row 10 under the grid and 96..101 in row 11, column (square - 90) %
        // 6; slot 96 gives column 0, at gridLeft and half a cell into row 11.
        Point p = square < 0 ? new Point(5, 5) : square < 90 ? view.squareToPoint(square)
                : new Point(view.gridLeft + view.cellWidth * ((square - 90) % 6), view.gridTop + view.cellHeight * (square < 96 ? 10 : 11) + view.cellHeight / 2);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, p.x, p.y));
    }

    static void place(EditBoardActivity edit, int from, int to) {
        tap(edit, from);
        tap(edit, to);
    }

    /**
     * The board as it was before the editor opened, compared after a cancel.
     */
    static int[] before;

    static EditBoardActivity edit() {
        BillingClient.addPurchaseForTest(new Purchase("t"));
        start();
        before = dosa.pieceTypes.clone();
        return menu(play, R.id.board_edit_menu, EditBoardActivity.class);
    }

    /** Done, then the side to move in the position dialog, then its OK. */
    static void done(EditBoardActivity edit, boolean hanToMove) {
        edit.findViewById(R.id.done).performClick();
        sideToMove(hanToMove);
    }

    static void sideToMove(boolean hanToMove) {
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkbox1)).setChecked(hanToMove);
        button(true);
    }

    @Test
    public void positionSetUpAndPlayed() throws Exception {
        EditBoardActivity edit = edit();
        // Square 13 (e1) holds cho's general (7) and square 0 is empty, so the sum is 7.
        assertEquals("an empty board with the generals", 7, dosa.pieceTypes[13] + dosa.pieceTypes[0]);
        edit.boardView.onClick(edit.boardView.initFormButton);
        assertEquals(6, dosa.pieceTypes[0]);
        edit.boardView.onClick(edit.boardView.lastFormButton);
        assertEquals(0, dosa.pieceTypes[0]);
        // Slot 96 gives a han cha; moving it from 40 to 22 leaves 40 empty (side 2).
        place(edit, 96, 40);
        place(edit, 40, 22);
        assertEquals("a han cha moved", 6, dosa.pieceTypes[22]);
        assertEquals(2, dosa.pieceSides[40]);
        // Slot 90 gives a cho cha, and a drop beside the board takes it off again.
        place(edit, 90, 31);
        place(edit, 31, -1);
        assertEquals("a cho cha removed", 2, dosa.pieceSides[31]);
        place(edit, 95, 18);
        assertEquals("no jol on cho's home ranks", 2, dosa.pieceSides[18]);
        // Slot 94 gives a sa on 12, next to the general on 13, whose move onto it is refused.
        place(edit, 94, 12);
        place(edit, 13, 12);
        assertEquals("no general onto a sa", 13, dosa.rules.choKingSquare);
        assertEquals(3, dosa.pieceTypes[12]);
        // The han cha on e2 faces the cho general on e1, so with han to move cho, the side not to
        // move, is in check and the position is refused while the editor stays open.
        done(edit, true);
        assertEquals("the side not to move in check", edit.getString(R.string.wrong_pan), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        done(edit, false);
        assertTrue(edit.isFinishing());
        // The play screen is not resumed by the editor finishing here, so onResume is called by
        // hand.
        play.onResume();
        assertTrue(dosa.customPosition && dosa.choToMove && !dosa.editingPan);
        assertEquals(6, dosa.pieceTypes[22]);
        tapSquare(dosa.boardView, 13);
        tapSquare(dosa.boardView, 14);
        assertEquals("the general steps out of check", 1, dosa.currentMove);
    }

    @Test
    public void positionSavedAsPan() throws Exception {
        EditBoardActivity edit = edit();
        place(edit, 96, 22);
        // The side-to-move dialog follows the file-name screen, and the saved line ends with cho's
        // label.
        SaveToNewFile name = saveAs(edit, R.id.pan_save_menu, SaveBakboActivity.class, "e");
        sideToMove(false);
        assertTrue(name.isFinishing());
        String saved = read("e.pan");
        assertTrue(saved, saved.endsWith(" " + edit.getString(R.string.korean_cho) + "\r\n"));
        dosa.positionText = saved;
        dosa.rules.setupFromPosition();
        assertEquals(6, dosa.pieceTypes[22]);
        // Once the position has been saved, Done closes the editor without asking for the side to
        // move.
        edit.findViewById(R.id.done).performClick();
        assertTrue("a saved position starts at once", edit.isFinishing());
    }

    @Test
    public void cancelRestoresTheBoard() throws Exception {
        EditBoardActivity edit = edit();
        place(edit, 96, 22);
        // Back asks first; button(false) presses Cancel on the positive button, which drops the
        // edit and restores the board.
        edit.onBackPressed();
        button(false);
        assertTrue(edit.isFinishing());
        play.onResume();
        assertArrayEquals(before, dosa.pieceTypes);
        assertFalse(dosa.editingPan || dosa.positionEdited);
    }
}
