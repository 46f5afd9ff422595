/*
 * Robolectric tests of what outlives an activity. A paused, unfinished game is written to rg.tmp
 * in the external files folder, and the next launch reads it back and deletes it. The first launch
 * copies the help and opening raw resources and moves the old JanggiDosa folder's files in, and
 * two back presses within two seconds finish the screen. State is read from dosa(), which returns
 * the same object across the activity instances a test builds.
 */
package welviren.janggidosa;

import android.app.AlertDialog;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.PlayStartTest.*;

/** Save on pause and resume (rg.tmp), the first-run copy of the help files, exit by two back presses. */
@RunWith(RobolectricTestRunner.class)
public class PlayLifecycleTest {

    @Test
    public void pauseSavesTheUnfinishedGameAndTheNextLaunchResumesIt() {
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class);
        PlayActivity activity = launch(controller);
        Dosa game = dosa();
        File saved = new File(game.externalFilesDir, "rg.tmp");
        move(activity, "a3", "a4");
        awaitMove(activity, 2);
        int reply = game.moves[2];
        // Pausing, stopping and destroying the activity stands for leaving the app; the unfinished
        // game must be on disk afterwards.
        controller.pause().stop().destroy();
        assertTrue(saved.exists());

        controller = Robolectric.buildActivity(PlayActivity.class);
        activity = launch(controller);
        // The new launch deletes rg.tmp after restoring the move count, the reply, the pieces,
        // their views and the turn.
        assertFalse(saved.exists());
        assertEquals(2, game.currentMove);
        assertEquals(reply, game.moves[2]);
        assertEquals(1, game.pieceTypes[sq("a4")]);
        assertEquals(0, game.pieceSides[game.moveTo(reply)]);
        assertNotNull(activity.gameView.pieceViews[game.moveTo(reply)]);
        assertTrue(game.choToMove);
        // Play goes on from the restored board, and the engine answers with move 4.
        move(activity, "c3", "c4");
        awaitMove(activity, 4);

        // a finished game leaves no rg.tmp
        controller.pause().resume();
        // A pause writes rg.tmp, and resuming the same activity leaves it in place.
        assertTrue(saved.exists());
        game.engine.receiveMessage("0-1 {cho resigns}");
        assertTrue(until(() -> game.gameOver));
        // Once the resignation line has ended the game, pausing leaves no rg.tmp behind.
        controller.pause();
        assertFalse(saved.exists());
    }

    @Test
    public void theFirstRunCopiesTheHelpFilesAndMovesTheOldFolderIn() throws Exception {
        // The two copies are deleted and an old folder holding a two-byte file is made, so the
        // launch below runs as a first run with a file to move.
        Dosa game = dosa();
        File help = new File(game.externalFilesDir + game.getString(R.string.help_file));
        File opening = new File(game.externalFilesDir + game.getString(R.string.opening_file));
        File old = new File(game.externalStoragePath + "/JanggiDosa/old.gib");
        help.delete();
        opening.delete();
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[] {1, 2});
        PlayActivity activity = launch();
        assertArrayEquals(raw(game, R.raw.help), Files.readAllBytes(help.toPath()));
        assertArrayEquals(raw(game, R.raw.opening), Files.readAllBytes(opening.toPath()));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(new File(game.externalFilesDir, "old.gib").toPath()));
        // Once its file has moved, the old folder is removed, and the delete_warning dialog is
        // shown.
        assertFalse(old.getParentFile().exists());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.delete_warning), notice());

        // With the help file gone again, a second launch neither copies it back nor shows another
        // dialog, so the copy happens on the first run only.
        help.delete();
        launch();
        assertFalse(help.exists());
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    static byte[] raw(Dosa game, int id) throws Exception {
        // The whole raw resource is read for a byte-by-byte comparison; try-with-resources closes
        // the stream.
        try (InputStream in = game.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aSecondBackPressWithinTwoSecondsExits() throws InterruptedException {
        PlayActivity activity = launch();
        Dosa game = dosa();
        move(activity, "a3", "a4");
        awaitMove(activity, 2);
        // The timer runs before the back presses, so the last assertion shows that exiting stops
        // it.
        assertTrue(game.timerRunning);
        activity.onBackPressed();
        assertEquals(game.getString(R.string.touchonemoretime), ShadowToast.getTextOfLatestToast());
        // the screen reads the wall clock (System.currentTimeMillis), not Robolectric's
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(game.timerRunning);
    }
}
