package welviren.janggidosa;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welviren.janggidosa.AppSupport.*;

/** The start, and the steps the other Play*Test classes drive the play screen with. */
@RunWith(RobolectricTestRunner.class)
public class PlayStartTest {

    @Test
    public void launchShowsTheStandardStartWithClocksAndToolbar() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        JanggiBoardView view = activity.gameView;
        // the demo formations (cho smsm, han mssm), rows from cho's back rank
        String[] rows = {"624303246", "000070000", "050000050", "101010101", "000000000",
                "000000000", "101010101", "050000050", "000070000", "642303246"};
        for (int square = 0; square < 90; square++) {
            int type = rows[square / 9].charAt(square % 9) - '0';
            assertEquals(type, game.pieceTypes[square]);
            assertEquals(type == 0 ? 2 : square < 45 ? 1 : 0, game.pieceSides[square]);
            assertEquals(type != 0, view.pieceViews[square] != null);
        }
        assertSame(game.choKingBitmap, view.pieceViews[13].normalBitmap);
        assertSame(game.hanChaBitmap, view.pieceViews[89].normalBitmap);
        Point corner = view.squareToPointForType(13, 7);
        assertEquals(corner.y, ((RelativeLayout.LayoutParams) view.pieceViews[13].getLayoutParams()).topMargin);
        assertTrue(game.choToMove);

        assertEquals(0, game.choTimeUsed + game.hanTimeUsed);
        List<String> texts = texts(activity, null);
        assertEquals(2, texts.stream().filter("00:00:00"::equals).count());
        assertTrue(texts.containsAll(List.of(game.choPlayerName, game.hanPlayerName, "0" + game.getString(R.string.move))));
        for (int id : new int[] {R.id.home_button, R.id.backward_button, R.id.computer_move_button,
                R.id.human_both_button, R.id.action_button, R.id.option_button}) {
            ImageView icon = activity.findViewById(id);
            assertSame(view, icon.getParent());
            assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
        }
    }

    /** Launches PlayActivity with real view animations and waits for the game to start. */
    static PlayActivity launch() {
        return launch(Robolectric.buildActivity(PlayActivity.class));
    }

    static PlayActivity launch(ActivityController<PlayActivity> controller) {
        // animations end as on a device, when frames() draws the screen
        ShadowView.setUseRealViewAnimations(true);
        return launched(controller).get();
    }

    static void tap(PlayActivity activity, String square) {
        tapSquare(activity.gameView, sq(square));
    }

    /** A move by two taps; the end of its animation sends it to the engine. */
    static void move(PlayActivity activity, String from, String to) {
        tap(activity, from);
        tap(activity, to);
        frames(activity);
    }

    /** Robolectric draws no frames: draw the screen as the display does, 500 ms apart, so animations end. */
    static void frames(PlayActivity activity) {
        View screen = activity.getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(screen, "mAttachInfo");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                idle(500);
            }
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            screen.draw(new Canvas(bitmap));
        }
    }

    /** Waits for the engine's reply to bring the game to move n, and lets its animation end. */
    static void awaitMove(PlayActivity activity, int n) {
        assertTrue(until(() -> dosa().currentMove == n));
        frames(activity);
    }

    /** A context-menu item picked as the user does: the icon opens the menu, a click picks the item. */
    static void menu(PlayActivity activity, View icon, int item) {
        icon.performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == item) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("item not in the menu");
    }

    /**
     * Starts a position, cho to move, as the board editor leaves it (positionText, customPosition), from
     * the home menu. Rows from cho's back rank; upper case cho, lower case han: p jol, s sang, a sa,
     * m ma, c po, r cha, k jang; digits are empty runs.
     */
    static void position(PlayActivity activity, String rows) {
        Dosa game = dosa();
        int[] cho = {R.string.korean_cho_jol, R.string.korean_cho_sang, R.string.korean_cho_sa, R.string.korean_cho_ma,
                R.string.korean_cho_po, R.string.korean_cho_cha, R.string.korean_cho_jang};
        int[] han = {R.string.chinese_han_jol, R.string.chinese_han_sang, R.string.chinese_han_sa, R.string.chinese_han_ma,
                R.string.chinese_han_po, R.string.chinese_han_cha, R.string.chinese_han_jang};
        StringBuilder text = new StringBuilder();
        for (char c : rows.toCharArray()) {
            int piece = "psamcrk".indexOf(Character.toLowerCase(c));
            text.append(piece < 0 ? String.valueOf(c) : game.getString(Character.isUpperCase(c) ? cho[piece] : han[piece]));
        }
        game.positionText = text + " " + game.getString(R.string.korean_cho);
        game.customPosition = true;
        menu(activity, activity.gameView.homeIcon, R.id.new_pan_menu);
    }

    /** The texts the play screen draws, all or those drawn with one paint. */
    static List<String> texts(PlayActivity activity, Paint only) {
        List<String> texts = new ArrayList<>();
        View view = activity.gameView;
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (only == null || paint == only) {
                    texts.add(text);
                }
            }
        });
        return texts;
    }
}
