/*
 * One Robolectric test walks the unpaid build and then the bought one through the shared Dosa.
 * Unpaid, the launch lowers level to 1 and clears random pojin, and take back, computer move, hint
 * and board edit are each refused with a toast; both sides human is allowed only before the first
 * move. BillingClient.addPurchaseForTest then records a purchase, and on the next launch the
 * session is active and the same features run.
 */
package welviren.janggidosa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.PlayStartTest.*;

/** Unpaid, the full-version features are refused; after a purchase they run. One test: the purchase stays. */
@RunWith(RobolectricTestRunner.class)
public class PlayDemoTest {

    @Test
    public void fullVersionJobsAreRefusedUntilBought() {
        Dosa game = dosa();
        game.level = 4;
        game.randomPojin = true;
        PlayActivity activity = launch();
        assertFalse(game.isSessionActive);
        assertEquals(1, game.level);
        assertFalse(game.randomPojin);

        activity.gameView.undoIcon.performClick();
        assertEquals(game.getString(R.string.demo_notakeback), ShadowToast.getTextOfLatestToast());
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.demo_buyfullversion), notice());
        // The buy dialog's negative button carries the yes label, so pressing it is the yes
        // answer.
        assertEquals(game.getString(R.string.yes), buy.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        buy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.gameView.computerMoveIcon.performClick();
        assertEquals(game.getString(R.string.demo_nocomputermove), ShadowToast.getTextOfLatestToast());
        // Once the buy dialog has been answered, the computer-move refusal does not leave it as
        // the latest dialog, and humanPlays stays 0.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != buy);
        assertEquals(0, game.humanPlays);
        menu(activity, activity.gameView.actionIcon, R.id.show_hint_menu);
        assertEquals(game.getString(R.string.demo_nohint), ShadowToast.getTextOfLatestToast());
        assertFalse(game.hintPending);
        menu(activity, activity.gameView.homeIcon, R.id.board_edit_menu);
        assertEquals(game.getString(R.string.demo_nobakbo_edit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // both sides human is free before the first move, and take back is free there
        activity.gameView.humanBothIcon.performClick();
        move(activity, "a3", "a4");
        // With both sides human, no engine reply is awaited, and this take back goes through even
        // unpaid, back to move 0.
        activity.gameView.undoIcon.performClick();
        assertEquals(0, game.currentMove);
        menu(activity, activity.gameView.homeIcon, R.id.new_game_menu);
        assertEquals(0, game.humanPlays);
        move(activity, "a3", "a4");
        awaitMove(activity, 2);
        activity.gameView.humanBothIcon.performClick();
        // After the first move and its reply, the same switch is refused with demo_noplayer and
        // humanPlays stays 0.
        assertEquals(game.getString(R.string.demo_noplayer), ShadowToast.getTextOfLatestToast());
        assertEquals(0, game.humanPlays);

        BillingClient.addPurchaseForTest(new Purchase("t"));
        activity = launch();
        assertTrue(game.isSessionActive);
        assertEquals(game.getString(R.string.demo_cvtfullversion), notice());
        menu(activity, activity.gameView.homeIcon, R.id.board_edit_menu);
        assertEquals(EditBoardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.gameView.computerMoveIcon.performClick();
        awaitMove(activity, 1);
        activity.gameView.undoIcon.performClick();
        assertEquals(0, game.currentMove);
        // After the take back to move 0, move 1 comes again without a tap.
        awaitMove(activity, 1);
        menu(activity, activity.gameView.actionIcon, R.id.show_hint_menu);
        assertTrue(game.hintPending);
    }
}
