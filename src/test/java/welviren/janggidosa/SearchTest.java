/*
 * Runs the .gib search form against files written before each test, then checks what opens. The
 * search helper fills the blue player box, clicks the given boxes and buttons, presses done and
 * waits for the progress dialog to close. With one hit a GiboActivity opens; with several an
 * OpenGiboActivity list opens, its title carrying the count; with none only a notice appears. The
 * earlier result file sits beside the others but is not searched again.
 */
package welviren.janggidosa;

import android.widget.EditText;
import java.util.Arrays;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.OpenFileTest.*;

/** Searching the .gib files by players, either colour and formations; the hits shown and saved. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    PlayActivity play;

    @Before
    public void files() throws Exception {
        play = play();
        // a.gib holds two games, the second with given players and formations; b.gib holds one
        // game whose formations are the other way round.
        write(file("a.gib"), gib("A1") + gib("A2", "박초", "최한", "마상마상"));
        write(file("b.gib"), gib("B1", "이한", "김초", "상마상마"));
        // The last search's result file is not searched again.
        write(file(dosa().getString(R.string.search_result) + ".gib"), gib("R"));
    }

    // Fills the form (blue player, then the boxes and buttons clicked) and runs the search.
    SearchGibo search(String blue, int... clicks) {
        SearchGibo search = menu(play, R.id.search_gibo_menu, SearchGibo.class);
        ((EditText) search.findViewById(R.id.blueplayer)).setText(blue);
        for (int id : clicks) search.findViewById(id).performClick();
        search.findViewById(R.id.done).performClick();
        assertTrue(until(() -> !search.progressDialog.isShowing()));
        return search;
    }

    @Test
    public void foundByPlayerOnEitherSideShownAndSaved() throws Exception {
        // The name matches games A1 and B1. With save_search_result ticked, those two games are
        // also written to the result file.
        SearchGibo search = search("김", R.id.save_search_result);
        OpenGiboActivity games = next(search, OpenGiboActivity.class).get();
        assertEquals(dosa().getString(R.string.search_result) + " (2)", title(games));
        assertEquals(new TreeSet<>(Arrays.asList("A1", "B1")), new TreeSet<>(events(dosa().getString(R.string.search_result) + ".gib")));
        // The list's order is not fixed, so B1's row is found from gameList before it is tapped.
        int b1 = dosa().gameList.get(0).get(dosa().getString(R.string.event)).equals("B1") ? 0 : 1;
        tap(games, b1);
        assertFalse(next(games, GiboActivity.class).get().isFinishing());
        assertEquals("B1|이한", dosa().gameInfo.event + "|" + dosa().gameInfo.choPlayer);
        // No game is deleted from a search result.
        list(games).getChildAt(b1).performLongClick();
        games.onContextItemSelected(new RoboMenuItem(R.id.gibo_delete_menu));
        assertEquals(dosa().getString(R.string.delete_insearch_notallowed), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("B1"), events("b.gib"));
    }

    @Test
    public void colourFormationAndNoHit() throws Exception {
        // Each of these searches has one hit, so it goes straight to GiboActivity with that game
        // loaded.
        next(search("김", R.id.ignore_color), GiboActivity.class);
        assertEquals("A1", dosa().gameInfo.event);
        next(search("", R.id.ignore_cho_setup, R.id.cho_smsm), GiboActivity.class);
        assertEquals("B1", dosa().gameInfo.event);
        // A name with no hit starts no activity and shows only the search_fail notice.
        SearchGibo search = search("없음");
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals(dosa().getString(R.string.search_fail), notice());
    }
}
