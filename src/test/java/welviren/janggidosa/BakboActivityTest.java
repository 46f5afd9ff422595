/*
 * Checks that a .pan position file in the app folder opens on its own board screen, can be played,
 * undone, saved and shared, and can be edited before play. pan() writes its small board straight
 * into the shared Dosa arrays and returns the text buildPositionText makes of it. Each test first
 * registers a purchase and calls start().
 */
package welviren.janggidosa;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.GiboActivityTest.*;

/** A position opened from a .pan in the app folder (full version). */
@RunWith(RobolectricTestRunner.class)
public class BakboActivityTest {
    /** A .pan entry as the app writes it: chas and generals only, cho to move, the save dialog's default handicap. */
    static String pan() {
        // Side 2 with type 0 marks an empty square; each row of pieces is {square, side, type}, so
        // 0 and 89 get chas (6) and 4 and 85 generals (7).
        Arrays.fill(dosa.pieceSides, 0, 90, 2);
        Arrays.fill(dosa.pieceTypes, 0, 90, 0);
        int[][] pieces = {{0, 1, 6}, {4, 1, 7}, {85, 0, 7}, {89, 0, 6}};
        for (int[] p : pieces) {
            dosa.pieceSides[p[0]] = p[1];
            dosa.pieceTypes[p[0]] = p[2];
        }
        // Cho to move and not in check, matching the " 초" label of the first entry's line.
        dosa.panHanToMove = dosa.panInCheck = false;
        dosa.handicapped = true;
        dosa.buildPositionText(true);
        return dosa.positionText + "\r\n";
    }

    @Before
    public void paid() {
        BillingClient.addPurchaseForTest(new Purchase("t"));
        start();
    }

    @Test
    public void positionShownPlayedSavedAndShared() throws Exception {
        write(file("p.pan"), "4장4/9/9/9/9/9/9/9/9/4漢4 초\r\n" + pan());
        // pan() has already run while the file text was built, so this snapshot is pan()'s board,
        // which opening entry 1 must reproduce exactly.
        int[] board = dosa.pieceTypes.clone();
        BakboActivity bakbo = openFile(BakboActivity.class, "p.pan", 1);
        assertArrayEquals(board, dosa.pieceTypes);
        assertTrue(dosa.customPosition && dosa.choToMove);
        assertDrawn(bakbo.boardView);
        // Square 0 then 9 moves cho's cha from a0 to a1; the engine's reply brings currentMove to
        // 2.
        tapSquare(bakbo.boardView, 0);
        tapSquare(bakbo.boardView, 9);
        settle();
        assertTrue("the engine answers", until(() -> dosa.currentMove == 2));
        settle();
        // One undo takes back both the engine's move and cho's, back to move 0 and the opened
        // board.
        bakbo.boardView.onClick(bakbo.boardView.undoIcon);
        assertEquals(0, dosa.currentMove);
        assertArrayEquals(board, dosa.pieceTypes);

        saveAs(bakbo, R.id.pan_save_menu, SaveBakboActivity.class, "q");
        button(true);
        assertEquals(pan(), read("q.pan"));
        // Sharing hands out p.pan, the opened file, and not q.pan.
        assertEquals("content://welviren.janggidosa.fileprovider/files/p.pan", shared(bakbo, R.id.pan_share_menu));
    }

    @Test
    public void positionEditedThenPlayed() throws Exception {
        write(file("p.pan"), pan());
        BakboActivity bakbo = openFile(BakboActivity.class, "p.pan", -1);
        EditBoardActivity edit = menu(bakbo, R.id.board_edit_menu, EditBoardActivity.class);
        // Reserve slot 90 holds a cho cha; it lands on square 18 (a2).
        EditBoardActivityTest.place(edit, 90, 18);
        EditBoardActivityTest.done(edit, false);
        assertTrue(edit.isFinishing());
        // The editor finishing does not resume this screen here, so onResume is called by hand.
        bakbo.onResume();
        assertEquals(6, dosa.pieceTypes[18]);
        assertDrawn(bakbo.boardView);
        tapSquare(bakbo.boardView, 18);
        tapSquare(bakbo.boardView, 27);
        assertEquals(1, dosa.currentMove);
        assertNotNull("the move is drawn on this screen", bakbo.boardView.pieceViews[27]);
    }
}
