/*
 * Saves the current position through pan_save_menu. SaveBakboActivity lists only the .pan files.
 * Tapping one opens the position-option dialog, whose OK appends a CRLF line to that file. The
 * done button instead goes to SaveToNewFile, which checks the name's extension before the same
 * dialog runs, and its result finishes the list.
 */
package welviren.janggidosa;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.OpenFileTest.*;

/** Saving the position into an existing .pan or a new one, through the position-option dialog. */
@RunWith(RobolectricTestRunner.class)
public class SaveBakboTest {
    @Test
    public void positionAddedToFile() throws Exception {
        PlayActivity play = play();
        write(file("p.pan"), PAN + " 한\r\n");
        write(file("x.gib"), gib("X"));
        SaveBakboActivity files = menu(play, R.id.pan_save_menu, SaveBakboActivity.class);
        // The .gib file written beside it is not listed.
        assertEquals(Arrays.asList("p.pan"), files.panFiles);
        tap(files, 0);
        // Ticking checkbox2 is what puts the check tag on the appended line, after the file's
        // existing line.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkbox2).performClick();
        button(true);
        assertTrue(files.isFinishing());
        assertEquals(PAN + " 한\r\n" + PAN + " 초 check\r\n", read("p.pan"));
    }

    @Test
    public void positionSavedToNewFileNameChecked() throws Exception {
        PlayActivity play = play();
        SaveBakboActivity files = menu(play, R.id.pan_save_menu, SaveBakboActivity.class);
        files.findViewById(R.id.done).performClick();
        SaveToNewFile newFile = next(files, SaveToNewFile.class).get();
        // A name ending in .pan, or in any other extension, only brings a notice; the bare name is
        // given .pan by the app.
        enter(newFile, "np.pan");
        assertEquals(dosa().getString(R.string.ext_pan_not_necessary), notice());
        enter(newFile, "np.x");
        assertEquals(dosa().getString(R.string.ext_must_pan), notice());
        // The options dialog cancelled, then Back: nothing is saved and the list stays.
        enter(newFile, "np");
        // The dialog is cancelled, then Back is pressed.
        button(false);
        newFile.onBackPressed();
        result(files, newFile);
        assertFalse(files.isFinishing());
        assertFalse(file("np.pan").exists());
        files.findViewById(R.id.done).performClick();
        newFile = next(files, SaveToNewFile.class).get();
        enter(newFile, "np");
        button(true);
        assertTrue(newFile.isFinishing());
        result(files, newFile);
        assertTrue(files.isFinishing());
        // The line written from the untouched dialog ends in the handicap tag.
        assertEquals(PAN + " 초 handicap\r\n", read("np.pan"));
    }
}
