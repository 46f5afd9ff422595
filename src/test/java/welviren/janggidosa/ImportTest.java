/*
 * Hands a .gib or position file to OpenFileActivity2 as a VIEW intent from another app, over a
 * content: address served by OtherApp or over a file: address, then follows the screens it starts.
 * view writes the file into a folder under the cache, registers a stream for its address with the
 * resolver and builds the activity. Passing null text writes no file and registers no stream. The
 * tests check when the file is copied into the app folder, that deletions in an imported list are
 * refused, and what the demo version refuses.
 */
package welviren.janggidosa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;
import java.io.File;
import java.io.FileInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.OpenFileTest.*;

/** A .gib or .pan handed in by another app (content: or file:), viewed, and copied into the app folder. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /** Another app's provider, naming the files of its folder; their content is registered with the resolver. */
    public static class OtherApp extends ContentProvider {
        static File folder() {
            return new File(dosa().getCacheDir(), "other");
        }

        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query with one row holding only DISPLAY_NAME, set to the address's last
         * segment, whatever columns are asked for; the content comes from the stream registered in
         * view.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static OpenFileActivity2 view(String name, String text, String scheme) throws Exception {
        // The authority other.app matches the content: addresses built below.
        Robolectric.setupContentProvider(OtherApp.class, "other.app");
        OtherApp.folder().mkdirs();
        File shared = new File(OtherApp.folder(), name);
        if (text != null) write(shared, text);
        Uri uri = scheme.equals("file") ? Uri.fromFile(shared) : Uri.parse("content://other.app/files/" + name);
        // Only when text is given is a stream registered, so with null text neither file nor
        // stream exists.
        if (text != null) shadowOf(dosa().getContentResolver()).registerInputStream(uri, new FileInputStream(shared));
        OpenFileActivity2 imported = Robolectric.buildActivity(OpenFileActivity2.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        idle();
        return imported;
    }

    @Test
    public void contentViewedAndCopiedBySetting() throws Exception {
        play();
        // With autoOpenedGiboSave set, the imported file is copied into the app folder under its
        // display name as soon as it is viewed.
        dosa().autoOpenedGiboSave = true;
        OpenFileActivity2 imported = view("g.gib", gib("A") + gib("B"), "content");
        OpenGiboActivity games = started(imported, OpenGiboActivity.class).get();
        assertEquals("g (2)", title(games));
        assertEquals(gib("A") + gib("B"), read("g.gib"));
        tap(games, 1);
        assertFalse(next(games, GiboActivity.class).get().isFinishing());
        assertEquals("B", dosa().gameInfo.event);
        // Games of an imported file cannot be deleted: the delete_outgibo_notallowed toast shows
        // and g.gib stays unchanged.
        list(games).getChildAt(1).performLongClick();
        games.onContextItemSelected(new RoboMenuItem(R.id.gibo_delete_menu));
        assertEquals(dosa().getString(R.string.delete_outgibo_notallowed), ShadowToast.getTextOfLatestToast());
        assertEquals(gib("A") + gib("B"), read("g.gib"));
    }

    @Test
    public void fileViewedSavedByMenuThenPlayGoesOn() throws Exception {
        ActivityController<PlayActivity> play = launched(Robolectric.buildActivity(PlayActivity.class));
        // Play is paused while the import runs, as it would be under another screen.
        play.pause();
        OpenFileActivity2 imported = view("h.gib", gib("H"), "file");
        GiboActivity viewer = started(imported, GiboActivity.class).get();
        assertEquals("H", dosa().gameInfo.event);
        // Without the setting the file is only viewed; h.gib appears once the save item writes it
        // and names it in the toast.
        assertFalse(file("h.gib").exists());
        viewer.onContextItemSelected(new RoboMenuItem(R.id.gibo_save_menu));
        assertEquals(gib("H"), read("h.gib"));
        assertEquals("h.gib" + dosa().getString(R.string.saved_to), ShadowToast.getTextOfLatestToast());
        // The viewer closed, the import ends and the game board takes moves again.
        viewer.onBackPressed();
        result(imported, viewer);
        assertTrue(imported.isFinishing());
        play.resume();
        idle();
        // canSelect(27) is the check that the board accepts a selection again.
        assertTrue(dosa().canSelect(27));
    }

    @Test
    public void missingFileAndUnpaidPositionsRefusedTheirNameOffered() throws Exception {
        PlayActivity play = play();
        // With null text the import finishes at once with the file_notexist toast.
        assertTrue(view("gone.gib", null, "file").isFinishing());
        assertEquals(dosa().getString(R.string.file_notexist), ShadowToast.getTextOfLatestToast());
        // A name without a dot is read as positions.
        OpenFileActivity2 imported = view("p", PAN + " 초\r\n" + PAN + " 한\r\n", "content");
        assertTrue(started(imported, OpenBakboActivity.class).get().isFinishing());
        assertEquals(dosa().getString(R.string.demo_nobakbo_open), ShadowToast.getTextOfLatestToast());
        // Play's position save then offers p, the imported name, in the new-file screen.
        SaveBakboActivity files = menu(play, R.id.pan_save_menu, SaveBakboActivity.class);
        files.findViewById(R.id.done).performClick();
        EditText name = next(files, SaveToNewFile.class).get().findViewById(R.id.filename);
        assertEquals("p", name.getText().toString());
    }
}
