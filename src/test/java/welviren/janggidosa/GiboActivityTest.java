/*
 * Drives the record viewer through the same screens a user would: a record is written into the app
 * folder, chosen in the file list and, when the file holds several games, picked from the game
 * list. The helpers open, openFile, saveAs and shared chain those screens. start refills the
 * static dosa and play fields on every open, so each test reads the state reached by its latest
 * open. Moves are stepped with the view's icons, taps and seek bar, and shown and assertDrawn read
 * back the texts and piece positions after each step.
 */
package welviren.janggidosa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welviren.janggidosa.AppSupport.*;

/** The record viewer, opened from a .gib in the app folder as the file list opens it. */
@RunWith(RobolectricTestRunner.class)
public class GiboActivityTest {
    // A record as GameRecord.saveGibo writes it: a capture, a pass, notes and per-move times.
    static final String RECORD = "[대회 \"명인전\"]\r\n[회전 \"3\"]\r\n[날짜 \"2024-05-06\"]\r\n[장소 \"서울\"]\r\n"
            + "[초 \"김초\"]\r\n[한 \"이한\"]\r\n[제한시간 \"10분\"]\r\n[초시간 \"50\"]\r\n[한시간 \"35\"]\r\n[결과 \"초 승\"]\r\n"
            + "[총수 \"5\"]\r\n[초차림 \"마상마상\"]\r\n[한차림 \"상마마상\"]\r\n\r\n {시작}\r\n1. 75졸65 (10,0) {첫수}\r\n"
            + "2. 45병55 (10,7)\r\n3. 65졸55 (20,7) {잡음}\r\n4. 한수쉼 (20,14)\r\n5. 01차91 (30,14)\r\n\r\n";

    /**
     * Application state read by the assertions; it is reassigned by start on every open, so it is
     * only set once open or start has run.
     */
    static Dosa dosa;
    static PlayActivity play;

    /** Writes name into the app folder and opens it from Play as the user does. */
    static GiboActivity open(String name, String text, int index) throws Exception {
        start();
        write(file(name), text);
        return openFile(GiboActivity.class, name, index);
    }

    static void start() {
        play = play();
        dosa = dosa();
    }

    /** Play's open menu, a tap in the file list and, in a file of several entries, a tap on entry index. */
    static <T extends Activity> T openFile(Class<T> type, String name, int index) {
        OpenFileActivity files = fileList(play).get();
        tap(files, files.fileNames.indexOf(name));
        // A negative index means the file opens straight in the target screen, as a one-game .gib
        // or a one-position .pan does; any other index goes through the entry list first and taps
        // that row there.
        if (index < 0) return started(files, type).get();
        // The entry list is the game list when the target is the viewer, and the position list for
        // any other target type.
        Class<? extends Activity> entries = type == GiboActivity.class ? OpenGiboActivity.class : OpenBakboActivity.class;
        Activity list = started(files, entries).get();
        tap(list, index);
        return next(list, type).get();
    }

    /** A save item, Done in its file list for a new file, and the name entered there. */
    static SaveToNewFile saveAs(Activity from, int item, Class<? extends Activity> type, String name) {
        // The save item opens a file list of the given type; Done there leads on to the new-file
        // screen, which then receives the name.
        Activity files = menu(from, item, type);
        files.findViewById(R.id.done).performClick();
        SaveToNewFile newFile = next(files, SaveToNewFile.class).get();
        enter(newFile, name);
        return newFile;
    }

    /** Ends the move animation, as the app's own navigation does (Robolectric calls no View.onAnimationEnd). */
    static void settle() {
        // Lets queued work run for 10 ms first; the animation is then cancelled only while dosa
        // still reports a pending view update.
        idle(10);
        if (dosa.pendingViewUpdate) dosa.boardView.cancelAnimation();
    }

    /** Picks the share item with an app that takes text, and gives the file address handed to it. */
    static String shared(Activity activity, int item) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "mail";
        app.activityInfo.name = "Mail";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
        activity.onContextItemSelected(new RoboMenuItem(item));
        // The started intent is a chooser whose EXTRA_INTENT is the send intent, and the file
        // address is that intent's EXTRA_STREAM.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
    }

    /** Every piece of the board is drawn on its point. */
    static void assertDrawn(JanggiBoardView view) {
        // Walks all 90 squares and compares each piece view's left and top margins with the point
        // the board computes for that square and piece type; squares whose side is 2 are skipped.
        for (int i = 0; i < 90; i++) {
            if (dosa.pieceSides[i] == 2) continue;
            Point p = view.squareToPointForType(i, dosa.pieceTypes[i]);
            RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) view.pieceViews[i].getLayoutParams();
            assertEquals("point " + i, p, new Point(at.leftMargin, at.topMargin));
        }
    }

    /**
     * True while the window carries FLAG_KEEP_SCREEN_ON, which the auto-play test expects set
     * during auto play and cleared after it stops.
     */
    static boolean keptOn(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Joins status note, score, move counter and seek-bar progress with "|"; onDraw runs first on
     * a bare Canvas so whatever the draw pass sets is current. At the start of RECORD this gives
     * "시작|72:72|0/5|0".
     */
    String shown(GiboActivity gibo) {
        gibo.boardView.onDraw(new Canvas());
        return gibo.boardView.statusText.getText() + "|" + gibo.scoreText + "|" + gibo.moveCountText + "|" + gibo.boardView.progressBar.getProgress();
    }

    @Test
    public void openedAtMoveZeroAndStepped() throws Exception {
        // Index -1 opens g.gib, a one-game file, directly in the viewer.
        GiboActivity gibo = open("g.gib", RECORD, -1);
        GiboActivity.GiboView view = gibo.boardView;
        assertEquals("명인전 서울 3|김초 vs 이한", gibo.topText + "|" + gibo.bottomText);
        assertEquals("시작|72:72|0/5|0", shown(gibo));
        // The second tap lands while the first step's move is still being drawn, and the counter
        // shows only one step.
        view.onClick(view.redoIcon);
        view.onClick(view.redoIcon);
        assertEquals("one step while the move is drawn", "첫수|72:72|1/5|1", shown(gibo));
        // Ending the animation here lets the next redo take effect.
        settle();
        view.onClick(view.redoIcon);
        // A down and an up on the notes at (10,10) count as a tap and advance from move 2 to move
        // 3, whose note is 잡음; that capture takes the second score from 72 to 70.
        view.scrollView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        view.scrollView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertEquals("a tap on the notes steps", "잡음|72:70|3/5|3", shown(gibo));
        assertEquals("the jol that took", 1, dosa.pieceSides[49]);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        assertEquals("a tap beside the board steps", 4, dosa.currentMove);
        // Two undos from move 4 land on move 2, which has no note, so the status is empty and the
        // score is back at 72:72.
        view.onClick(view.undoIcon);
        view.onClick(view.undoIcon);
        assertEquals("|72:72|2/5|2", shown(gibo));
        assertEquals("the han jol put back", 0, dosa.pieceSides[49]);
        // The seek bar is driven through its listener with start, change to 5 and stop, as a drag
        // would send them.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(view.progressBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(view.progressBar);
        seek.onProgressChanged(view.progressBar, 5, true);
        seek.onStopTrackingTouch(view.progressBar);
        assertEquals(5, dosa.currentMove);
        assertEquals("the cha moved", 6, dosa.pieceTypes[9]);
        assertDrawn(view);
        // A change with no start or stop tracking also moves the board, here back to move 0 with
        // type 6 on square 0 again.
        seek.onProgressChanged(view.progressBar, 0, true);
        assertEquals("시작|72:72|0/5|0", shown(gibo));
        assertEquals(6, dosa.pieceTypes[0]);
        assertDrawn(view);
        // Auto play steps once within 10 ms and then once per autoMoveTimeSpan seconds; after
        // stop, three more spans pass without a step.
        gibo.onContextItemSelected(new RoboMenuItem(R.id.automove_start_menu));
        idle(10);
        assertEquals(1, dosa.currentMove);
        assertTrue(keptOn(gibo));
        idle(dosa.autoMoveTimeSpan * 1000L);
        assertEquals(2, dosa.currentMove);
        gibo.onContextItemSelected(new RoboMenuItem(R.id.automove_stop_menu));
        idle(dosa.autoMoveTimeSpan * 3000L);
        assertEquals(2, dosa.currentMove);
        assertFalse(keptOn(gibo));
    }

    @Test
    public void noteEditedAndWrittenIntoTheFile() throws Exception {
        // The same record under another event name, so the three games differ only in their 대회
        // tag.
        String other = RECORD.replace("명인전", "다른판");
        // Index 1 picks the middle game, which is RECORD, as the top text confirms.
        GiboActivity gibo = open("m.gib", other + RECORD + other, 1);
        assertEquals("명인전 서울 3", gibo.topText);
        gibo.boardView.onClick(gibo.boardView.redoIcon);
        settle();
        gibo.boardView.onClick(gibo.boardView.redoIcon);
        EditCommentActivity edit = menu(gibo, R.id.comment_input_menu, EditCommentActivity.class);
        edit.commentField.setText("좋은 수");
        edit.findViewById(R.id.done).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("좋은 수", gibo.boardView.statusText.getText().toString());
        // The record save item writes the note into the open file and reports it with the
        // commentsave toast.
        gibo.onContextItemSelected(new RoboMenuItem(R.id.gibo_save_menu));
        assertEquals(gibo.getString(R.string.commentsave), ShadowToast.getTextOfLatestToast());
        // Only " {좋은 수}" is added after move 2's time; the games before and after are written back
        // unchanged and the list still holds three games.
        assertEquals(other + RECORD.replace("(10,7)", "(10,7) {좋은 수}") + other, read("m.gib"));
        assertEquals(3, dosa.gameList.size());
    }

    @Test
    public void gameInfoEditedAndRecordRewritten() throws Exception {
        GiboActivity gibo = open("g.gib", RECORD, -1);
        ShowGiboInfo info = menu(gibo, R.id.show_giboinfo_menu, ShowGiboInfo.class);
        // Row 0 is the event: its value 명인전 is passed to the editor as the info extra, and Enter
        // in the field ends the edit with the new value.
        tap(info, 0);
        assertEquals("명인전", shadowOf(info).peekNextStartedActivity().getStringExtra("info"));
        EditGiboInfo edit = next(info, EditGiboInfo.class).get();
        edit.infoField.setText("왕위전");
        edit.infoField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        result(info, edit);
        // Row 7 with choice 4, confirmed in the dialog, turns the result into the draw string, as
        // the expected file text shows.
        tap(info, 7);
        pick(4);
        button(true);
        // Done returns RESULT_OK to the viewer, which shows the new event and rewrites g.gib with
        // both changes and nothing else.
        info.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        result(gibo, info);
        assertEquals("왕위전 서울 3", gibo.topText);
        assertEquals(RECORD.replace("명인전", "왕위전").replace("초 승", gibo.getString(R.string.draw)), read("g.gib"));
    }

    @Test
    public void savedAsGibAndPanAndShared() throws Exception {
        GiboActivity gibo = open("g.gib", RECORD, -1);
        SeekBar bar = gibo.boardView.progressBar;
        // Moved to move 3 first, so the check below shows that the .gib copy still holds all five
        // moves.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
        SaveToNewFile name = saveAs(gibo, R.id.gibo_save_menu, SaveGiboActivity.class, "copy");
        next(name, GiboInfo.class).get().findViewById(R.id.done).performClick();
        // The GiboInfo screen follows the name, and its Done writes copy.gib equal to RECORD.
        assertEquals(RECORD, read("copy.gib"));

        // The position save writes dosa.positionText as pos.pan; answering the dialog with OK ends
        // the name screen.
        name = saveAs(gibo, R.id.pan_save_menu, SaveBakboActivity.class, "pos");
        button(true);
        assertTrue(name.isFinishing());
        // Copied before setupFromPosition so the board rebuilt from the saved text can be compared
        // with the one at move 3.
        int[] types = dosa.pieceTypes.clone();
        assertEquals(dosa.positionText, read("pos.pan"));
        assertTrue(dosa.rules.setupFromPosition());
        assertArrayEquals(types, dosa.pieceTypes);

        // Sharing passes the open file through the app's file provider as a content address, not
        // as a file path.
        assertEquals("content://welviren.janggidosa.fileprovider/files/g.gib", shared(gibo, R.id.gibo_share_menu));
    }

    @Test
    public void flippedMirroredAndLeft() throws Exception {
        GiboActivity gibo = open("g.gib", RECORD, -1);
        View cha = gibo.boardView.pieceViews[0];
        // Screen position of the piece view on square 0 before flipping; each flip must move it
        // along its own axis.
        int x = cha.getLeft(), y = cha.getTop();
        gibo.onContextItemSelected(new RoboMenuItem(R.id.rotate_vertical_menu));
        idle(10);
        assertNotEquals(y, cha.getTop());
        gibo.onContextItemSelected(new RoboMenuItem(R.id.rotate_horizontal_menu));
        idle(10);
        assertNotEquals(x, cha.getLeft());
        gibo.onContextItemSelected(new RoboMenuItem(R.id.open_menu));
        assertTrue(gibo.isFinishing());
        assertEquals(OpenFileActivity.class.getName(), shadowOf(gibo).getNextStartedActivity().getComponent().getClassName());
        gibo = open("g.gib", RECORD, -1);
        // New game finishes with RESULT_OK; after Play resumes it has left viewing mode and set up
        // a fresh board.
        gibo.onContextItemSelected(new RoboMenuItem(R.id.new_game_menu));
        assertTrue(gibo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gibo).getResultCode());
        play.onResume();
        assertFalse(dosa.viewingGibo);
        assertEquals(6, dosa.pieceTypes[0]);
    }

    @Test
    public void refused() throws Exception {
        // An empty file finishes the viewer with RESULT_CANCELED.
        GiboActivity gibo = open("empty.gib", "", -1);
        assertTrue(gibo.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gibo).getResultCode());

        gibo = open("g.gib", RECORD, -1);
        String demo = gibo.getString(R.string.demo_notryvar);
        gibo.onContextItemSelected(new RoboMenuItem(R.id.tryvar_menu));
        assertEquals(demo, ShadowToast.getTextOfLatestToast());
        // Cleared so the check after the square tap cannot pass on the menu's toast.
        ShadowToast.reset();
        tapSquare(gibo.boardView, 40);
        assertEquals(demo, ShadowToast.getTextOfLatestToast());
        assertNull("no variation in the demo", shadowOf(gibo).getNextStartedActivity());
    }
}
