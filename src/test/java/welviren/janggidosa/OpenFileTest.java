package welviren.janggidosa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The file list: the .gib and .pan files with their count, the four sort orders kept, a delete. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
    // Shared by the file-screen tests: a one-move record, a start position, and the moves of the app.
    static final String PAN = "차상마사1사상마차/4장/1포5포/졸1졸1졸1졸1졸///兵1兵1兵1兵1兵/1包5包/4漢/車馬象士1士象馬車";

    static String gib(String event, String cho, String han, String choPojin) {
        return "[대회 \"" + event + "\"]\r\n[초 \"" + cho + "\"]\r\n[한 \"" + han + "\"]\r\n[초차림 \"" + choPojin
                + "\"]\r\n[한차림 \"마상마상\"]\r\n\r\n1. 79졸78\r\n\r\n";
    }

    static String gib(String event) {
        return gib(event, "김초", "이한", "마상마상");
    }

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

    // One field (a gameList key) of each game in a .gib, as the app indexes them; its open file and list are kept.
    static ArrayList<String> column(String name, int key) throws IOException {
        Dosa dosa = dosa();
        ArrayList<HashMap<String, String>> games = dosa.gameList;
        RandomAccessFile open = dosa.gameRecord.gibFile;
        dosa.gameList = new ArrayList<>();
        dosa.gameRecord.gibFile = new RandomAccessFile(file(name), "r");
        dosa.gameRecord.loadGib();
        dosa.gameRecord.gibFile.close();
        ArrayList<String> values = new ArrayList<>();
        for (HashMap<String, String> game : dosa.gameList) values.add(game.get(dosa.getString(key)));
        dosa.gameList = games;
        dosa.gameRecord.gibFile = open;
        return values;
    }

    static ArrayList<String> events(String name) throws IOException {
        return column(name, R.string.event);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PlayActivity play() {
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        idle();
        return play;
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
        assertTrue(Idle.until(() -> shadowOf(from).peekNextStartedActivity() != null));
        return next(from, type);
    }

    static <T extends Activity> T menu(Activity from, int id, Class<T> type) {
        from.onContextItemSelected(new RoboMenuItem(id));
        return next(from, type).get();
    }

    // The child's result, handed back to the activity that started it for a result.
    static void result(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
        idle();
    }

    static ActivityController<OpenFileActivity> fileList(PlayActivity play) {
        play.onContextItemSelected(new RoboMenuItem(R.id.open_menu));
        return next(play, OpenFileActivity.class);
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    static void tap(Activity activity, int row) {
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    // Long-presses a row, picks Delete in its menu and answers the dialog (OK or Cancel).
    static void delete(Activity activity, int row, boolean ok) {
        list(activity).getChildAt(row).performLongClick();
        activity.onContextItemSelected(new RoboMenuItem(R.id.gibo_delete_menu));
        button(ok);
    }

    // The dialogs here carry OK on their negative button.
    static void button(boolean ok) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(ok ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String notice() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void enter(Activity activity, String name) {
        EditText field = activity.findViewById(R.id.filename);
        field.setText(name);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    @Test
    public void listedSortedKeptAndDeleted() throws Exception {
        PlayActivity play = play();
        write(file("b.gib"), gib("B"));
        write(file("a.pan"), PAN + " 초\r\n");
        write(file("c.txt"), "x");
        file("b.gib").setLastModified(3_000_000L);
        file("opening.gib").setLastModified(2_000_000L);
        file("a.pan").setLastModified(1_000_000L);
        OpenFileActivity open = fileList(play).get();
        assertEquals("Files (3)", title(open));
        assertEquals(Arrays.asList("b.gib", "opening.gib", "a.pan"), open.fileNames);
        int[] menus = {R.id.date_asdsort_menu, R.id.name_dsdsort_menu, R.id.name_asdsort_menu};
        String[][] orders = {{"a.pan", "opening.gib", "b.gib"}, {"opening.gib", "b.gib", "a.pan"}, {"a.pan", "b.gib", "opening.gib"}};
        for (int i = 0; i < menus.length; i++) {
            open.findViewById(R.id.done).performClick();
            open.onContextItemSelected(new RoboMenuItem(menus[i]));
            assertEquals(Arrays.asList(orders[i]), open.fileNames);
            assertEquals(Arrays.asList(orders[i]), fileList(play).get().fileNames);
        }
        assertEquals(3, dosa().getSharedPreferences("Dosa", 0).getInt("FileSort", -1));
        delete(open, 1, false);
        assertTrue(file("b.gib").exists());
        delete(open, 1, true);
        assertFalse(file("b.gib").exists());
        assertEquals(Arrays.asList("a.pan", "opening.gib"), open.fileNames);
        assertEquals("Files (2)", title(open));
    }
}
