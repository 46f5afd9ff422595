package welviren.janggidosa;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.OpenFileTest.*;

/** With the setting on, a game of ten moves or more goes to the autosave file when a new game starts. */
@RunWith(RobolectricTestRunner.class)
public class AutoSaveTest {
    PlayActivity play;

    // Both sides' chariots step out and back; then a new game is started from the menu.
    void playThenNewGame(int moves) {
        play.findViewById(R.id.human_both_button).performClick();
        for (int i = 0; i < moves; i++) {
            int[] squares = i % 2 == 0 ? new int[]{0, 9} : new int[]{81, 72};
            int from = squares[i / 2 % 2], to = squares[1 - i / 2 % 2];
            assertTrue(dosa().humanMove(from, to, false));
        }
        idle();
        play.onContextItemSelected(new RoboMenuItem(R.id.new_game_menu));
        idle();
    }

    @Test
    public void gameAutosavedOnNewGame() throws Exception {
        play = play();
        dosa().autoGiboSave = true;
        playThenNewGame(10);
        String autosave = dosa().getString(R.string.autosave_gib);
        assertEquals(Arrays.asList("10"), column(autosave, R.string.last_move));
        assertEquals(dosa().getString(R.string.auto_gibosave), ShadowToast.getTextOfLatestToast());
        playThenNewGame(10);
        assertEquals(Arrays.asList("10", "10"), column(autosave, R.string.last_move));
    }

    @Test
    public void notSavedWhenOffOrShort() throws Exception {
        play = play();
        playThenNewGame(10);
        dosa().autoGiboSave = true;
        playThenNewGame(9);
        assertFalse(file(dosa().getString(R.string.autosave_gib)).exists());
    }
}
