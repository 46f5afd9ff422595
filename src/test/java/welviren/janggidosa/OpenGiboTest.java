/*
 * Opens .gib files from the file list: a file of three games goes to the game list, where a tap
 * views a game and a delete rewrites the file, while a one-game file goes straight to the viewer.
 * events reads back, with the app's own loader, what remains in the file. The second test checks
 * that a bad record is refused without closing the file list, and that the viewer's new game
 * closes it.
 */
package welviren.janggidosa;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.OpenFileTest.*;

/** Opening a .gib: several games go to the game list, where one is viewed or deleted; one game to the viewer. */
@RunWith(RobolectricTestRunner.class)
public class OpenGiboTest {
    @Test
    public void gamesListedViewedAndDeleted() throws Exception {
        PlayActivity play = play();
        write(file("m.gib"), gib("A") + gib("B") + gib("C"));
        ActivityController<OpenFileActivity> files = fileList(play);
        OpenFileActivity open = files.get();
        tap(open, open.fileNames.indexOf("m.gib"));
        OpenGiboActivity games = started(open, OpenGiboActivity.class).get();
        assertEquals("m (3)", title(games));
        tap(games, 1);
        GiboActivity viewer = next(games, GiboActivity.class).get();
        assertFalse(viewer.isFinishing());
        assertEquals("B", dosa().gameInfo.event);
        // B's record holds one move.
        assertEquals(1, dosa().totalMoves);
        // Deleting row 1 with OK removes B and leaves A and C in the file.
        delete(games, 1, true);
        assertEquals("m (2)", title(games));
        assertEquals(Arrays.asList("A", "C"), events("m.gib"));
        // Deleting the last games removes the file, and the file list drops it on return.
        files.pause();
        // After each delete the remaining game moves up to row 0.
        delete(games, 0, true);
        delete(games, 0, true);
        assertEquals("m (0)", title(games));
        assertFalse(file("m.gib").exists());
        files.resume();
        assertEquals(Arrays.asList("opening.gib"), open.fileNames);
        assertEquals("Files (1)", title(open));
    }

    @Test
    public void oneGameToViewerMalformedRefused() throws Exception {
        PlayActivity play = play();
        write(file("one.gib"), gib("S"));
        // Changing the move to 79졸77 makes the record invalid, so the viewer finishes with the
        // wrong_gibo toast.
        write(file("bad.gib"), gib("X").replace("79졸78", "79졸77"));
        OpenFileActivity open = fileList(play).get();
        tap(open, open.fileNames.indexOf("bad.gib"));
        GiboActivity viewer = started(open, GiboActivity.class).get();
        assertTrue(viewer.isFinishing());
        assertEquals(dosa().getString(R.string.wrong_gibo), ShadowToast.getTextOfLatestToast());
        // The refusal comes back to the file list without closing it, so another file can be
        // picked.
        result(open, viewer);
        assertFalse(open.isFinishing());
        tap(open, open.fileNames.indexOf("one.gib"));
        viewer = started(open, GiboActivity.class).get();
        assertFalse(viewer.isFinishing());
        assertEquals("S", dosa().gameInfo.event);
        // The viewer's new game closes the file list as well.
        viewer.onContextItemSelected(new RoboMenuItem(R.id.new_game_menu));
        result(open, viewer);
        assertTrue(open.isFinishing());
    }
}
