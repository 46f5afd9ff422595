package welviren.janggidosa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The steps the tests share: the app folder, the main looper, PlayActivity and the screens it starts. */
final class AppSupport {
    static Dosa dosa() {
        return (Dosa) RuntimeEnvironment.getApplication();
    }

    static File file(String name) {
        return new File(dosa().externalFilesDir, name);
    }

    static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("EUC-KR"));
        }
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), "EUC-KR");
    }

    // "e1" is file e, rank 1: square 13
    static int sq(String name) {
        return (name.charAt(1) - '0') * 9 + name.charAt(0) - 'a';
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the paused main looper, where the engine thread's replies arrive, until a condition holds. */
    static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Sets PlayActivity up and waits for its first layout, which starts the game. */
    static ActivityController<PlayActivity> launched(ActivityController<PlayActivity> play) {
        play.setup();
        assertTrue(until(() -> play.get().gameView.floatingPieceView != null));
        return play;
    }

    static PlayActivity play() {
        return launched(Robolectric.buildActivity(PlayActivity.class)).get();
    }

    // Launches the activity the given one has just started, checking its class.
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // As on a device, an activity that finishes in onCreate is neither started nor resumed.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    // The same, for an activity started from a worker thread's message.
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        assertTrue(until(() -> shadowOf(from).peekNextStartedActivity() != null));
        return next(from, type);
    }

    static <T extends Activity> T menu(Activity from, int id, Class<T> type) {
        from.onContextItemSelected(new RoboMenuItem(id));
        return next(from, type).get();
    }

    static ActivityController<OpenFileActivity> fileList(PlayActivity play) {
        play.onContextItemSelected(new RoboMenuItem(R.id.open_menu));
        return next(play, OpenFileActivity.class);
    }

    // The child's result, handed back to the activity that started it for a result.
    static void result(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    static void tap(Activity activity, int row) {
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** A tap on a board square; the board view reads the touch-down only. */
    static void tapSquare(JanggiBoardView view, int square) {
        Point p = view.squareToPoint(square);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, p.x, p.y));
    }

    // Types into a file-name field and presses Enter.
    static void enter(Activity activity, String name) {
        EditText field = activity.findViewById(R.id.filename);
        field.setText(name);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    // The dialogs here carry OK on their negative button, Cancel on the positive one.
    static void button(boolean ok) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(ok ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String notice() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
