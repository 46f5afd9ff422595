/*
 * Robolectric tests of the options screen on the unpaid build. Each test launches PlayActivity,
 * taps its option icon to start Option, then works the settings through freshly bound list rows,
 * the choice dialogs and the time-control dialogs, checking the shared Dosa object's fields and
 * the "Dosa" preferences. A row changes its Dosa field as soon as it is used. Done writes the
 * values to preferences and applies effects such as flipping the board, while Back restores the
 * earlier values without writing anything. The fixed list positions used here, such as 1, 8, 17,
 * 24, 34 to 40, must match the adapter's row order.
 */
package welviren.janggidosa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welviren.janggidosa.AppSupport.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The settings screen, unpaid: rows by kind, the time-control dialogs, Done, Back and the demo gate. */
@RunWith(RobolectricTestRunner.class)
public class OptionTest {

    final Dosa dosa = dosa();
    final ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class);

    /** Taps the option icon of the launched PlayActivity and launches the Intent it sends. */
    static Option openOption(ActivityController<PlayActivity> play) {
        play.get().findViewById(R.id.option_button).performClick();
        // The board is paused, as it is while the options screen covers it; the stepper test later
        // resumes it to see the saved side take effect.
        play.pause();
        return next(play.get(), Option.class).get();
    }

    /** A freshly bound view of one list row. */
    static View row(Option option, int position) {
        ListView list = option.findViewById(R.id.list);
        // Passing null as convertView makes the adapter inflate and bind a new view, so each call
        // shows Dosa's current values, and its controls carry the handlers the adapter binds.
        return list.getAdapter().getView(position, null, list);
    }

    static String shown(Option option, int position) {
        return ((TextView) row(option, position).findViewById(R.id.text3)).getText().toString();
    }

    static CheckBox box(Option option, int position) {
        return row(option, position).findViewById(R.id.checkbox);
    }

    /** Taps the time-control row in the list; it opens the context menu. */
    static AlertDialog timeMenu(Option option) {
        ListView list = option.findViewById(R.id.list);
        // Row 8 is scrolled to the top, and the test waits until the list has laid it out, so
        // getChildAt(0) is that row's attached child; its click goes through the ListView, unlike
        // a click on the detached views from row.
        list.setSelection(8);
        until(() -> list.getFirstVisiblePosition() == 8);
        list.getChildAt(0).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The menu dialog's adapter items are MenuItems; item 0 is the per-game control (spinners,
     * mode 0) and item 1 is the per-move limit (moveTimeSeconds).
     */
    static boolean checked(AlertDialog menu, int item) {
        return ((MenuItem) menu.getListView().getAdapter().getItem(item)).isChecked();
    }

    SharedPreferences prefs() {
        return dosa.getSharedPreferences("Dosa", Context.MODE_PRIVATE);
    }

    /**
     * One tap of greaterthan on row 1 takes humanPlays to 1 and the shown side from blue to red.
     * Done saves 1 under "Human Plays", and once the board resumes, the engine plays move 1.
     */
    @Test
    public void stepperShowsTheSideAndDoneHandsTheOtherSideToTheEngine() {
        Option option = openOption(launched(play));
        assertEquals(option.getString(R.string.player_blue), shown(option, 1));
        row(option, 1).findViewById(R.id.greaterthan).performClick();
        assertEquals(1, dosa.humanPlays);
        assertEquals(option.getString(R.string.player_red), shown(option, 1));

        option.findViewById(R.id.done).performClick();
        assertTrue(option.isFinishing());
        assertEquals(1, prefs().getInt("Human Plays", 0));
        // back on the board the engine now plays cho and makes the first move
        play.resume();
        assertTrue(until(() -> dosa.currentMove == 1));
        assertFalse(dosa.choToMove);
    }

    /**
     * Ticking human upside on row 39 sets dosa.humanUpside at once, but only Done turns the board,
     * so flipped is false until then.
     */
    @Test
    public void checkboxTicksAndDoneTurnsTheBoard() {
        Option option = openOption(launched(play));
        CheckBox humanUpside = box(option, 39);
        assertFalse(humanUpside.isChecked());
        humanUpside.performClick();
        assertTrue(dosa.humanUpside);
        assertTrue(box(option, 39).isChecked());
        assertFalse(dosa.flipped);
        // show thinking off: the list rebinds row 35 into its ticked view, shown off, value kept
        ListView list = option.findViewById(R.id.list);
        // The old view of row 35 is kept and passed back as convertView, so the recycled-view path
        // is checked to rebind it disabled and unticked.
        View thinkingInView = row(option, 35);
        box(option, 34).performClick();
        list.getAdapter().getView(35, thinkingInView, list);
        CheckBox rebound = thinkingInView.findViewById(R.id.checkbox);
        assertFalse(rebound.isEnabled());
        assertFalse(rebound.isChecked());
        assertTrue(dosa.showThinkingInView);

        option.findViewById(R.id.done).performClick();
        assertTrue(dosa.flipped);
        assertTrue(prefs().getBoolean("Human Upside", false));
    }

    /**
     * Picking item 7 of row 17's dialog and pressing OK sets autoMoveTimeSpan to 30, and reopening
     * the dialog checks item 7 for that value. Picking item 8 and cancelling leaves 30, and Done
     * saves it.
     */
    @Test
    public void choiceDialogSetsTheAutoMoveSpanOnOkOnly() {
        Option option = openOption(launched(play));
        row(option, 17).performClick();
        pick(7);
        button(true);
        assertEquals(30, dosa.autoMoveTimeSpan);
        row(option, 17).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(7, dialog.getListView().getCheckedItemPosition());
        pick(8);
        button(false);
        assertEquals(30, dosa.autoMoveTimeSpan);

        option.findViewById(R.id.done).performClick();
        assertEquals(30, prefs().getInt("AutoMoveTimeSpan", 0));
    }

    /**
     * The menu first checks item 1. Item 0 opens three spinners whose positions map to stored
     * values: positions 1, 1, 2 mean 5 minutes, 20 seconds and 3 periods, and positions 5, 3, 4
     * mean 30 minutes, 40 seconds and 5 periods.
     */
    @Test
    public void timeMenuAndPerGameDialogSetTheClocks() {
        Option option = openOption(launched(play));
        AlertDialog menu = timeMenu(option);
        assertFalse(checked(menu, 0));
        assertTrue(checked(menu, 1));
        pick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner minutes = dialog.findViewById(R.id.freetime);
        Spinner seconds = dialog.findViewById(R.id.maxcountdown);
        Spinner count = dialog.findViewById(R.id.maxcountdown_number);
        // the stored 5 minutes, 20 seconds, 3 periods
        assertEquals(1, minutes.getSelectedItemPosition());
        assertEquals(1, seconds.getSelectedItemPosition());
        assertEquals(2, count.getSelectedItemPosition());
        minutes.setSelection(5);
        seconds.setSelection(3);
        count.setSelection(4);
        // The test waits until Option's three index fields hold the new spinner positions before
        // pressing OK, since the saved times follow those indices.
        until(() -> option.freeTimeIndex == 5 && option.timeLimitIndex == 3 && option.countdownIndex == 4);
        button(true);
        assertEquals(0, dosa.timeLimitMode);
        assertEquals(30, dosa.totalTimeMinutes);
        assertEquals(40, dosa.countdownSeconds);
        assertEquals(5, dosa.countdownTimes);
        menu = timeMenu(option);
        assertTrue(checked(menu, 0));
        pick(1);
        button(false);
        assertEquals(0, dosa.timeLimitMode);

        option.findViewById(R.id.done).performClick();
        // the human's base time on the clock
        assertEquals(30 * 60, dosa.engineTimeSeconds);
        assertEquals(0, prefs().getInt("Time Limit", 1));
        assertEquals(5, prefs().getInt("Max CountDown Number", 0));
    }

    /** Every pref-backed field: Done writes it and a new Dosa's onCreate reads it back. */
    @Test
    public void doneSavesEveryValueUnderTheKeysDosaReads() {
        // Each listed field is moved off its current value, ints by one and booleans negated, so a
        // key that Done skips or onCreate fails to read leaves the fresh Dosa different, and the
        // assertion fails with the field's name.
        String[] ints = {"blueSetting", "redSetting", "level", "engineStyle", "timeLimitMode",
            "totalTimeMinutes", "countdownSeconds", "countdownTimes", "moveTimeSeconds", "giboSetting", "inputFormat",
            "autoMoveTimeSpan", "skin", "pieceForm", "janggunVoice", "moveSoundChoice", "captureSoundChoice"};
        String[] flags = {"randomPojin", "ponder", "timeLimitToHuman", "isMistakeOn", "pojinBook", "isHanDownSide",
            "autoGiboSave", "autoOpenedGiboSave", "annotSound", "resignAllowed", "bigjangAllowed", "repetitionAllowed",
            "alwaysUndoOnce", "showThinking", "showThinkingInView", "tryVarHumanBoth", "soundOn", "showLastForm",
            "humanUpside", "showMateCount", "showScore", "timeLimitToHumanBoth"};
        // Dosa is loaded by the launch before the fields change, and Option is opened only after
        // the changes, so Done writes the changed values.
        launched(play);
        for (String name : ints) {
            ReflectionHelpers.setField(dosa, name, (int) ReflectionHelpers.getField(dosa, name) + 1);
        }
        for (String name : flags) {
            ReflectionHelpers.setField(dosa, name, !(boolean) ReflectionHelpers.getField(dosa, name));
        }
        // both sides human, so the new Dosa below draws no random setups
        dosa.humanPlays = 2;
        dosa.playerInfo.userName = "Kim";
        dosa.playerInfo.siteName = "Seoul";
        Option option = openOption(play);
        // the board row: thumbnail now, full image on Done
        row(option, 24).findViewById(R.id.greaterthan).performClick();
        ImageView thumbnail = row(option, 24).findViewById(R.id.sboard);
        assertEquals(R.drawable.board2s, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        option.findViewById(R.id.done).performClick();
        // Row 24's greaterthan steps to board index 1: the row shows the board2s thumbnail, and
        // Done loads the full board2 image.
        assertEquals(R.drawable.board2, shadowOf(dosa.boardBitmap).getCreatedFromResId());

        // The second Dosa is attached to the same base context, so its onCreate reads the
        // preferences Done wrote; attachBaseContext is protected in ContextWrapper, so it is
        // called by reflection.
        Dosa fresh = new Dosa();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext",
            ClassParameter.from(Context.class, dosa.getBaseContext()));
        fresh.onCreate();
        for (String name : ints) {
            assertEquals(name, (int) ReflectionHelpers.getField(dosa, name), (int) ReflectionHelpers.getField(fresh, name));
        }
        for (String name : flags) {
            assertEquals(name, (boolean) ReflectionHelpers.getField(dosa, name), (boolean) ReflectionHelpers.getField(fresh, name));
        }
        assertEquals(2, fresh.humanPlays);
        assertEquals(1, fresh.boardImageIndex);
        assertEquals("Kim", fresh.playerInfo.userName);
        assertEquals("Seoul", fresh.playerInfo.siteName);
    }

    /**
     * Three edits are made live in Dosa: input format 0 to 1 on row 16, show mate count unticked
     * on row 40, and the per-move limit from 3 s (item 2) to 300 s (item 10). Back undoes all
     * three, shows option_cancel and writes no "Move Time" key.
     */
    @Test
    public void backPutsBackTheValuesFromBefore() {
        Option option = openOption(launched(play));
        row(option, 16).findViewById(R.id.greaterthan).performClick();
        box(option, 40).performClick();
        timeMenu(option);
        pick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the stored 3 seconds
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        pick(10);
        button(true);
        assertEquals(300, dosa.moveTimeSeconds);
        assertEquals(1, dosa.inputFormat);
        assertFalse(dosa.showMateCount);

        option.onBackPressed();
        assertTrue(option.isFinishing());
        assertEquals(option.getString(R.string.option_cancel), ShadowToast.getTextOfLatestToast());
        assertEquals(3, dosa.moveTimeSeconds);
        assertEquals(0, dosa.inputFormat);
        assertTrue(dosa.showMateCount);
        assertFalse(prefs().contains("Move Time"));
    }

    /**
     * Rows 2, 3, 6 and 7 refuse with their own toasts, leaving blueSetting 1, redSetting 2, level
     * 1 and engineStyle 0. The side stepper stops at both sides human, and it refuses any change
     * once the game is under way.
     */
    @Test
    public void unpaidRefusesTheFullVersionRows() {
        Option option = openOption(launched(play));
        int[][] refused = {{2, R.string.demo_nosetting}, {3, R.string.demo_nosetting}, {6, R.string.demo_nolevel},
            {7, R.string.demo_nostyle}};
        for (int[] rowAndToast : refused) {
            row(option, rowAndToast[0]).findViewById(R.id.greaterthan).performClick();
            assertEquals(option.getString(rowAndToast[1]), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, dosa.blueSetting);
        assertEquals(2, dosa.redSetting);
        assertEquals(1, dosa.level);
        assertEquals(0, dosa.engineStyle);
        assertEquals(option.getString(R.string.low_level), shown(option, 6));
        // both humans is the last side the demo offers
        for (int tap = 0; tap < 3; tap++) {
            row(option, 1).findViewById(R.id.greaterthan).performClick();
        }
        // The first two taps reach humanPlays 2; the third asks past it and is refused with
        // demo_nocomputer.
        assertEquals(2, dosa.humanPlays);
        assertEquals(option.getString(R.string.demo_nocomputer), ShadowToast.getTextOfLatestToast());
        // no side change once the game is under way
        dosa.currentMove = 2;
        row(option, 1).findViewById(R.id.lessthan).performClick();
        assertEquals(2, dosa.humanPlays);
        assertEquals(option.getString(R.string.demo_noplayer), ShadowToast.getTextOfLatestToast());
        // random pojin, mistakes and the last form are locked, each showing its own value
        assertFalse(box(option, 4).isEnabled());
        assertFalse(box(option, 11).isEnabled());
        assertFalse(box(option, 38).isEnabled());
        assertTrue(box(option, 38).isChecked());
    }
}
