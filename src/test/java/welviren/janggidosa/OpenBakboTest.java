/*
 * Opens position files in the full version: a .pan of several lines goes to the position list, a
 * single line goes to the board, and a malformed one is refused. paid records a purchase before
 * Play starts, so the session is active when each test opens the file list. Each line is a PAN
 * position followed by a side and optional text.
 */
package welviren.janggidosa;

import android.widget.TextView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.OpenFileTest.*;

/** Opening a .pan in the full version: several positions go to the position list, one to the board. */
@RunWith(RobolectricTestRunner.class)
public class OpenBakboTest {
    /**
     * PAN with its first 차 replaced by 1, so square 0 is empty while square 8 keeps type 6.
     */
    static final String NO_CHA = PAN.replaceFirst("차", "1");

    PlayActivity play;

    @Before
    public void paid() {
        // The purchase is added before play() so the app starts with it.
        BillingClient.addPurchaseForTest(new Purchase("t"));
        play = play();
        assertTrue(dosa().isSessionActive);
    }

    @Test
    public void positionsListedShownAndDeleted() throws Exception {
        write(file("p.pan"), PAN + " 초\r\n" + NO_CHA + " 한 check\r\n" + PAN + " 한\r\n");
        OpenFileActivity open = fileList(play).get();
        tap(open, open.fileNames.indexOf("p.pan"));
        OpenBakboActivity positions = started(open, OpenBakboActivity.class).get();
        assertEquals("p (3)", title(positions));
        // text2 shows what follows the position on that line, here "한 check".
        TextView order = list(positions).getChildAt(1).findViewById(R.id.text2);
        assertEquals("한 check", order.getText().toString());
        tap(positions, 1);
        BakboActivity board = next(positions, BakboActivity.class).get();
        assertFalse(board.isFinishing());
        assertEquals(NO_CHA + " 한 check", dosa().positionText);
        assertEquals(0, dosa().pieceTypes[0]);
        assertEquals(6, dosa().pieceTypes[8]);
        // Deleting row 0 with OK drops the first line, keeps the other two and updates the count
        // to 2.
        delete(positions, 0, true);
        assertEquals("p (2)", title(positions));
        assertEquals(NO_CHA + " 한 check\r\n" + PAN + " 한\r\n", read("p.pan"));
    }

    @Test
    public void onePositionToBoardMalformedRefused() throws Exception {
        write(file("one.pan"), NO_CHA + " 초\r\n");
        // "zzz" is not a position, so the board finishes with the wrong_bakbo toast.
        write(file("bad.pan"), "zzz 초\r\n");
        OpenFileActivity open = fileList(play).get();
        tap(open, open.fileNames.indexOf("one.pan"));
        BakboActivity board = started(open, BakboActivity.class).get();
        assertFalse(board.isFinishing());
        assertEquals(0, dosa().pieceTypes[0]);
        tap(open, open.fileNames.indexOf("bad.pan"));
        board = started(open, BakboActivity.class).get();
        assertTrue(board.isFinishing());
        assertEquals(dosa().getString(R.string.wrong_bakbo), ShadowToast.getTextOfLatestToast());
    }
}
