/*
 * Saves a game of two hand moves into a .gib file. SaveGiboActivity lists only .gib files, here
 * x.gib and opening.gib, never the .pan. Picking a file, or naming a new one in SaveToNewFile,
 * opens GiboInfo for the header. Its done result, passed back with result, finishes each activity
 * below it in turn and appends the game with its header.
 */
package welviren.janggidosa;

import android.widget.EditText;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.OpenFileTest.*;

/** Saving the game into an existing .gib or a new one, its header filled in GiboInfo. */
@RunWith(RobolectricTestRunner.class)
public class SaveGiboTest {
    /**
     * Both sides are made human first, so humanMove plays each side by square number without an
     * engine reply; both calls must succeed before the save menus are used.
     */
    PlayActivity playTwoMoves() {
        PlayActivity play = play();
        play.findViewById(R.id.human_both_button).performClick();
        assertTrue(dosa().humanMove(0, 9, false));
        assertTrue(dosa().humanMove(81, 72, false));
        idle();
        return play;
    }

    @Test
    public void gameAddedToFileWithHeader() throws Exception {
        PlayActivity play = playTwoMoves();
        write(file("x.gib"), gib("X"));
        write(file("y.pan"), PAN + " 초\r\n");
        SaveGiboActivity files = menu(play, R.id.gibo_save_menu, SaveGiboActivity.class);
        // Compared as sets, because the order of the listed names is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("x.gib", "opening.gib")), new HashSet<>(files.names));
        tap(files, files.names.indexOf("x.gib"));
        GiboInfo info = next(files, GiboInfo.class).get();
        ((EditText) info.findViewById(R.id.event)).setText("E");
        info.findViewById(R.id.result_arrow).performClick();
        // The result arrow opens a picker; item 1 followed by OK gives the hanWin text.
        pick(1);
        button(true);
        assertEquals(dosa().getString(R.string.hanWin), ((EditText) info.findViewById(R.id.result)).getText().toString());
        info.findViewById(R.id.done).performClick();
        result(files, info);
        assertTrue(files.isFinishing());
        // The saved game is appended after the file's own game X, so its header is row 1 in each
        // column.
        assertEquals(Arrays.asList("X", "E"), events("x.gib"));
        assertEquals(dosa().getString(R.string.hanWin), column("x.gib", R.string.result).get(1));
        // The last move column records 2, one for each of the two hand moves.
        assertEquals("2", column("x.gib", R.string.last_move).get(1));
    }

    @Test
    public void gameSavedToNewFileNameChecked() throws Exception {
        PlayActivity play = playTwoMoves();
        write(file("x.gib"), gib("X"));
        SaveGiboActivity files = menu(play, R.id.gibo_save_menu, SaveGiboActivity.class);
        tap(files, files.names.indexOf("x.gib"));
        GiboInfo info = next(files, GiboInfo.class).get();
        // Back from GiboInfo saves nothing and leaves the file list open.
        info.onBackPressed();
        result(files, info);
        assertFalse(files.isFinishing());
        files.findViewById(R.id.done).performClick();
        SaveToNewFile newFile = next(files, SaveToNewFile.class).get();
        // The new-file box starts with the tapped file's name, without its extension.
        assertEquals("x", ((EditText) newFile.findViewById(R.id.filename)).getText().toString());
        // An empty name gives a toast; a name ending in .gib, or in another extension, gives a
        // notice, and none of the three starts an activity.
        enter(newFile, "");
        assertEquals(dosa().getString(R.string.filename_must_exist), ShadowToast.getTextOfLatestToast());
        enter(newFile, "n.gib");
        assertEquals(dosa().getString(R.string.ext_gib_not_necessary), notice());
        enter(newFile, "n.v1");
        assertEquals(dosa().getString(R.string.ext_must_gib), notice());
        assertNull(shadowOf(newFile).peekNextStartedActivity());
        enter(newFile, "n");
        info = next(newFile, GiboInfo.class).get();
        info.findViewById(R.id.done).performClick();
        result(newFile, info);
        assertTrue(newFile.isFinishing());
        result(files, newFile);
        assertTrue(files.isFinishing());
        // A new file holds the game as row 0; with the event left untouched it becomes the
        // casual_game text.
        assertEquals("2", column("n.gib", R.string.last_move).get(0));
        assertEquals(dosa().getString(R.string.casual_game), events("n.gib").get(0));
    }
}
