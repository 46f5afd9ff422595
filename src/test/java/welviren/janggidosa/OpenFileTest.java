/*
 * Lists the app folder's files, sorts them and deletes one, using OpenFileActivity opened from
 * Play. PAN, gib, column, events, title and delete are shared with the other file-screen tests by
 * static import. column reads a .gib with the app's own loader: it swaps in its own game list and
 * file and puts the app's back afterwards.
 */
package welviren.janggidosa;

import android.app.Activity;
import android.widget.TextView;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.*;
import static welviren.janggidosa.AppSupport.*;

/** The file list: the .gib and .pan files with their count, the four sort orders kept, a delete. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
    // Shared by the file-screen tests: a one-move record, a start position, and the moves of the app.
    static final String PAN = "차상마사1사상마차/4장/1포5포/졸1졸1졸1졸1졸///兵1兵1兵1兵1兵/1包5包/4漢/車馬象士1士象馬車";

    /**
     * A minimal record with CRLF line ends: five tags, a blank line and the single move 79졸78; the
     * one-argument form fixes both players and the cho formation.
     */
    static String gib(String event, String cho, String han, String choPojin) {
        return "[대회 \"" + event + "\"]\r\n[초 \"" + cho + "\"]\r\n[한 \"" + han + "\"]\r\n[초차림 \"" + choPojin
                + "\"]\r\n[한차림 \"마상마상\"]\r\n\r\n1. 79졸78\r\n\r\n";
    }

    static String gib(String event) {
        return gib(event, "김초", "이한", "마상마상");
    }

    // One field (a gameList key) of each game in a .gib, as the app indexes them; its open file and list are kept.
    static ArrayList<String> column(String name, int key) throws IOException {
        Dosa dosa = dosa();
        ArrayList<HashMap<String, String>> games = dosa.gameList;
        RandomAccessFile open = dosa.gameRecord.gibFile;
        // loadGib fills dosa.gameList from dosa.gameRecord.gibFile, so both are swapped in before
        // it runs.
        dosa.gameList = new ArrayList<>();
        dosa.gameRecord.gibFile = new RandomAccessFile(file(name), "r");
        dosa.gameRecord.loadGib();
        dosa.gameRecord.gibFile.close();
        ArrayList<String> values = new ArrayList<>();
        for (HashMap<String, String> game : dosa.gameList) values.add(game.get(dosa.getString(key)));
        // Both are restored, so a screen still holding the earlier list and file keeps them.
        dosa.gameList = games;
        dosa.gameRecord.gibFile = open;
        return values;
    }

    static ArrayList<String> events(String name) throws IOException {
        return column(name, R.string.event);
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    // Long-presses a row, picks Delete in its menu and answers the dialog (OK or Cancel).
    static void delete(Activity activity, int row, boolean ok) {
        list(activity).getChildAt(row).performLongClick();
        activity.onContextItemSelected(new RoboMenuItem(R.id.gibo_delete_menu));
        button(ok);
    }

    @Test
    public void listedSortedKeptAndDeleted() throws Exception {
        PlayActivity play = play();
        write(file("b.gib"), gib("B"));
        write(file("a.pan"), PAN + " 초\r\n");
        write(file("c.txt"), "x");
        // The timestamps give newest-first order b.gib (3,000,000), opening.gib (2,000,000), a.pan
        // (1,000,000); c.txt is not listed, hence a count of 3.
        file("b.gib").setLastModified(3_000_000L);
        file("opening.gib").setLastModified(2_000_000L);
        file("a.pan").setLastModified(1_000_000L);
        OpenFileActivity open = fileList(play).get();
        assertEquals("Files (3)", title(open));
        assertEquals(Arrays.asList("b.gib", "opening.gib", "a.pan"), open.fileNames);
        int[] menus = {R.id.date_asdsort_menu, R.id.name_dsdsort_menu, R.id.name_asdsort_menu};
        String[][] orders = {{"a.pan", "opening.gib", "b.gib"}, {"opening.gib", "b.gib", "a.pan"}, {"a.pan", "b.gib", "opening.gib"}};
        // Each sort is checked on this list and on a freshly opened list, so the chosen order is
        // kept between openings.
        for (int i = 0; i < menus.length; i++) {
            open.findViewById(R.id.done).performClick();
            open.onContextItemSelected(new RoboMenuItem(menus[i]));
            assertEquals(Arrays.asList(orders[i]), open.fileNames);
            assertEquals(Arrays.asList(orders[i]), fileList(play).get().fileNames);
        }
        // The last choice, name ascending, is stored as FileSort 3.
        assertEquals(3, dosa().getSharedPreferences("Dosa", Activity.MODE_PRIVATE).getInt("FileSort", -1));
        // Row 1 in name order is b.gib: Cancel keeps it, and OK deletes both the file and its row.
        delete(open, 1, false);
        assertTrue(file("b.gib").exists());
        delete(open, 1, true);
        assertFalse(file("b.gib").exists());
        assertEquals(Arrays.asList("a.pan", "opening.gib"), open.fileNames);
        assertEquals("Files (2)", title(open));
    }
}
