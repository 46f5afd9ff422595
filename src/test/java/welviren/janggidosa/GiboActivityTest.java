package welviren.janggidosa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The record viewer, opened from a .gib in the app folder as the file list opens it. */
@RunWith(RobolectricTestRunner.class)
public class GiboActivityTest {
    // A record as GameRecord.saveGibo writes it: a capture, a pass, notes and per-move times.
    static final String RECORD = "[대회 \"명인전\"]\r\n[회전 \"3\"]\r\n[날짜 \"2024-05-06\"]\r\n[장소 \"서울\"]\r\n"
            + "[초 \"김초\"]\r\n[한 \"이한\"]\r\n[제한시간 \"10분\"]\r\n[초시간 \"50\"]\r\n[한시간 \"35\"]\r\n[결과 \"초 승\"]\r\n"
            + "[총수 \"5\"]\r\n[초차림 \"마상마상\"]\r\n[한차림 \"상마마상\"]\r\n\r\n {시작}\r\n1. 75졸65 (10,0) {첫수}\r\n"
            + "2. 45병55 (10,7)\r\n3. 65졸55 (20,7) {잡음}\r\n4. 한수쉼 (20,14)\r\n5. 01차91 (30,14)\r\n\r\n";

    static Dosa dosa;
    static PlayActivity play;

    /** Writes name into the app folder and opens it from Play as the user does. */
    static GiboActivity open(String name, String text, int index) throws Exception {
        start();
        write(name, text);
        return openFile(GiboActivity.class, name, index);
    }

    static void start() {
        play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        dosa = (Dosa) play.getApplication();
    }

    static void write(String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(text.getBytes("EUC-KR"));
        }
    }

    /** Play's open menu, a tap in the file list and, in a file of several entries, a tap on entry index. */
    static <T extends Activity> T openFile(Class<T> type, String name, int index) {
        play.onContextItemSelected(new RoboMenuItem(R.id.open_menu));
        OpenFileActivity files = launch(OpenFileActivity.class, play);
        tap(files, files.fileNames.indexOf(name));
        assertTrue(Idle.until(() -> shadowOf(files).peekNextStartedActivity() != null));
        Class<? extends Activity> entries = type == GiboActivity.class ? OpenGiboActivity.class : OpenBakboActivity.class;
        Activity list = index < 0 ? files : launch(entries, files);
        if (index >= 0) tap(list, index);
        return launch(type, list);
    }

    static File file(String name) {
        return new File(dosa.externalFilesDir, name);
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), "EUC-KR");
    }

    static void tap(Activity list, int position) {
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, position, 0);
    }

    /** Starts the activity that from started, as Android would: one that finishes in onCreate goes no further. */
    static <T extends Activity> T launch(Class<T> type, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    static void enter(View field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Ends the move animation, as the app's own navigation does (Robolectric calls no View.onAnimationEnd). */
    static void settle() {
        idle(10);
        if (dosa.isHighlightOn) dosa.boardView.cancelAnimation();
    }

    /** Picks the share item with an app that takes text, and gives the file address handed to it. */
    static String shared(Activity activity, int item) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "mail";
        app.activityInfo.name = "Mail";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
        activity.onContextItemSelected(new RoboMenuItem(item));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
    }

    /** Every piece of the board is drawn on its point. */
    static void assertDrawn(JanggiBoardView view) {
        for (int i = 0; i < 90; i++) {
            if (dosa.pieceSides[i] == 2) continue;
            Point p = view.squareToPointForType(i, dosa.pieceTypes[i]);
            RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) view.pieceViews[i].getLayoutParams();
            assertEquals("point " + i, p, new Point(at.leftMargin, at.topMargin));
        }
    }

    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    static boolean keptOn(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    String shown(GiboActivity gibo) {
        gibo.boardView.onDraw(new Canvas());
        return gibo.boardView.statusText.getText() + "|" + gibo.clockText + "|" + gibo.moveCountText + "|" + gibo.boardView.progressBar.getProgress();
    }

    @Test
    public void openedAtMoveZeroAndStepped() throws Exception {
        GiboActivity gibo = open("g.gib", RECORD, -1);
        GiboActivity.GiboView view = gibo.boardView;
        assertEquals("명인전 서울 3|김초 vs 이한", gibo.topText + "|" + gibo.bottomText);
        assertEquals("시작|72:72|0/5|0", shown(gibo));
        view.onClick(view.redoIcon);
        view.onClick(view.redoIcon);
        assertEquals("one step while the move is drawn", "첫수|72:72|1/5|1", shown(gibo));
        settle();
        view.onClick(view.redoIcon);
        view.scrollView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        view.scrollView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertEquals("a tap on the notes steps", "잡음|72:70|3/5|3", shown(gibo));
        assertEquals("the jol that took", 1, dosa.pieceSides[49]);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        assertEquals("a tap beside the board steps", 4, dosa.currentMove);
        view.onClick(view.undoIcon);
        view.onClick(view.undoIcon);
        assertEquals("|72:72|2/5|2", shown(gibo));
        assertEquals("the han jol put back", 0, dosa.pieceSides[49]);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(view.progressBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(view.progressBar);
        seek.onProgressChanged(view.progressBar, 5, true);
        seek.onStopTrackingTouch(view.progressBar);
        assertEquals(5, dosa.currentMove);
        assertEquals("the cha moved", 6, dosa.pieceTypes[9]);
        assertDrawn(view);
        seek.onProgressChanged(view.progressBar, 0, true);
        assertEquals("시작|72:72|0/5|0", shown(gibo));
        assertEquals(6, dosa.pieceTypes[0]);
        assertDrawn(view);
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
        String other = RECORD.replace("명인전", "다른판");
        GiboActivity gibo = open("m.gib", other + RECORD + other, 1);
        assertEquals("명인전 서울 3", gibo.topText);
        gibo.boardView.onClick(gibo.boardView.redoIcon);
        settle();
        gibo.boardView.onClick(gibo.boardView.redoIcon);
        gibo.onContextItemSelected(new RoboMenuItem(R.id.comment_input_menu));
        EditCommentActivity edit = launch(EditCommentActivity.class, gibo);
        edit.commentField.setText("좋은 수");
        edit.findViewById(R.id.done).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("좋은 수", gibo.boardView.statusText.getText().toString());
        gibo.onContextItemSelected(new RoboMenuItem(R.id.gibo_save_menu));
        assertEquals(gibo.getString(R.string.commentsave), ShadowToast.getTextOfLatestToast());
        assertEquals(other + RECORD.replace("(10,7)", "(10,7) {좋은 수}") + other, read("m.gib"));
        assertEquals(3, dosa.gameList.size());
    }

    @Test
    public void gameInfoEditedAndRecordRewritten() throws Exception {
        GiboActivity gibo = open("g.gib", RECORD, -1);
        gibo.onContextItemSelected(new RoboMenuItem(R.id.show_giboinfo_menu));
        Intent showIntent = shadowOf(gibo).peekNextStartedActivity();
        ShowGiboInfo info = launch(ShowGiboInfo.class, gibo);
        tap(info, 0);
        Intent editIntent = shadowOf(info).peekNextStartedActivity();
        assertEquals("명인전", editIntent.getStringExtra("info"));
        EditGiboInfo edit = launch(EditGiboInfo.class, info);
        edit.infoField.setText("왕위전");
        enter(edit.infoField);
        shadowOf(info).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        tap(info, 7);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(4);
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        info.findViewById(R.id.done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        shadowOf(gibo).receiveResult(showIntent, Activity.RESULT_OK, null);
        assertEquals("왕위전 서울 3", gibo.topText);
        assertEquals(RECORD.replace("명인전", "왕위전").replace("초 승", gibo.getString(R.string.draw)), read("g.gib"));
    }

    @Test
    public void savedAsGibAndPanAndShared() throws Exception {
        GiboActivity gibo = open("g.gib", RECORD, -1);
        SeekBar bar = gibo.boardView.progressBar;
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
        gibo.onContextItemSelected(new RoboMenuItem(R.id.gibo_save_menu));
        SaveGiboActivity gibs = launch(SaveGiboActivity.class, gibo);
        gibs.findViewById(R.id.done).performClick();
        SaveToNewFile name = launch(SaveToNewFile.class, gibs);
        EditText field = name.findViewById(R.id.filename);
        field.setText("copy");
        enter(field);
        launch(GiboInfo.class, name).findViewById(R.id.done).performClick();
        assertEquals(RECORD, read("copy.gib"));

        gibo.onContextItemSelected(new RoboMenuItem(R.id.pan_save_menu));
        SaveBakboActivity pans = launch(SaveBakboActivity.class, gibo);
        pans.findViewById(R.id.done).performClick();
        name = launch(SaveToNewFile.class, pans);
        field = name.findViewById(R.id.filename);
        field.setText("pos");
        enter(field);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(name.isFinishing());
        int[] types = dosa.pieceTypes.clone();
        assertEquals(dosa.positionText, read("pos.pan"));
        assertTrue(dosa.rules.setupFromPosition());
        assertArrayEquals(types, dosa.pieceTypes);

        assertEquals("content://welviren.janggidosa.fileprovider/files/g.gib", shared(gibo, R.id.gibo_share_menu));
    }

    @Test
    public void flippedMirroredAndLeft() throws Exception {
        GiboActivity gibo = open("g.gib", RECORD, -1);
        View cha = gibo.boardView.pieceViews[0];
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
        gibo.onContextItemSelected(new RoboMenuItem(R.id.new_game_menu));
        assertTrue(gibo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gibo).getResultCode());
        play.onResume();
        assertFalse(dosa.viewingGibo);
        assertEquals(6, dosa.pieceTypes[0]);
    }

    @Test
    public void refused() throws Exception {
        GiboActivity gibo = open("bad.gib", RECORD.replace("01차91", "01차92"), -1);
        assertTrue(gibo.isFinishing());
        assertEquals(gibo.getString(R.string.wrong_gibo), ShadowToast.getTextOfLatestToast());
        gibo = open("empty.gib", "", -1);
        assertTrue(gibo.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gibo).getResultCode());

        gibo = open("g.gib", RECORD, -1);
        String demo = gibo.getString(R.string.demo_notryvar);
        gibo.onContextItemSelected(new RoboMenuItem(R.id.tryvar_menu));
        assertEquals(demo, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Point board = gibo.boardView.squareToPoint(40);
        gibo.boardView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, board.x, board.y));
        assertEquals(demo, ShadowToast.getTextOfLatestToast());
        assertNull("no variation in the demo", shadowOf(gibo).getNextStartedActivity());
        write("p.pan", "4장4/9/9/9/9/9/9/9/9/4漢4 초\r\n");
        BakboActivity bakbo = openFile(BakboActivity.class, "p.pan", -1);
        assertTrue(bakbo.isFinishing());
        assertEquals(gibo.getString(R.string.demo_nobakbo_open), ShadowToast.getTextOfLatestToast());
    }
}
