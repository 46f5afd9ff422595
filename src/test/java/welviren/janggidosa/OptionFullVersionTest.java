/*
 * With a purchase recorded, the settings screen opened from Play enables rows the demo refuses and
 * steps level, players, style and formation with each row's greater-than button. Done stores the
 * choices in the Dosa preferences and starts a new game with them. Once Play resumes, the engine
 * makes the moves for both sides.
 */
package welviren.janggidosa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.OptionTest.box;
import static welviren.janggidosa.OptionTest.row;
import static welviren.janggidosa.OptionTest.shown;

import android.content.Context;
import android.content.SharedPreferences;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screen with the full version bought: the rows the demo refuses. */
@RunWith(RobolectricTestRunner.class)
public class OptionFullVersionTest {

    @Test
    public void boughtVersionSetsLevelStyleFormationAndComputerBoth() {
        // Added before Play is built so the app starts in the full version.
        BillingClient.addPurchaseForTest(new Purchase("t"));
        Dosa dosa = dosa();
        ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class);
        Option option = OptionTest.openOption(launched(play));
        // Boxes 4 and 38 are enabled with the purchase.
        assertTrue(box(option, 4).isEnabled());
        assertTrue(box(option, 38).isEnabled());
        // Three taps on rows 6 and 1 and one tap on rows 7 and 2 reach the highest level, computer
        // on both sides, the sang style and the mssm formation.
        for (int tap = 0; tap < 3; tap++) {
            row(option, 6).findViewById(R.id.greaterthan).performClick();
            row(option, 1).findViewById(R.id.greaterthan).performClick();
        }
        row(option, 7).findViewById(R.id.greaterthan).performClick();
        row(option, 2).findViewById(R.id.greaterthan).performClick();
        assertEquals(option.getString(R.string.highest_level), shown(option, 6));
        assertEquals(option.getString(R.string.player_computer_both), shown(option, 1));
        assertEquals(option.getString(R.string.level_style_sang), shown(option, 7));
        assertEquals(option.getString(R.string.mssm), shown(option, 2));
        // no mistakes at the top level
        assertFalse(box(option, 11).isEnabled());

        option.findViewById(R.id.done).performClick();
        SharedPreferences prefs = dosa.getSharedPreferences("Dosa", Context.MODE_PRIVATE);
        // The choices are stored as Level 4, Human Plays 3, Style 1 and Blue Setting 2.
        assertEquals(4, prefs.getInt("Level", 0));
        assertEquals(3, prefs.getInt("Human Plays", 0));
        assertEquals(1, prefs.getInt("Style", 0));
        assertEquals(2, prefs.getInt("Blue Setting", 0));
        // a new game in cho's new formation, ma-sang-sang-ma on files b, c, g, h
        int[] pieces = {dosa.pieceTypes[1], dosa.pieceTypes[2], dosa.pieceTypes[6], dosa.pieceTypes[7]};
        assertEquals("[4, 2, 2, 4]", java.util.Arrays.toString(pieces));
        // With the computer on both sides, both player names are set to the highest-level name.
        assertEquals(option.getString(R.string.highest_level), dosa.choPlayerName);
        assertEquals(option.getString(R.string.highest_level), dosa.hanPlayerName);
        // back on the board the engine plays both sides
        play.resume();
        // Waits until the move count reaches 2, one move for each side.
        assertTrue(until(() -> dosa.currentMove >= 2));
    }
}
