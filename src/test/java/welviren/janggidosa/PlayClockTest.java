package welviren.janggidosa;

import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welviren.janggidosa.PlayStartTest.*;

/** Job 10: each side's clock, the byo-yomi countdown with its voices, time-out. */
@RunWith(RobolectricTestRunner.class)
public class PlayClockTest {

    static void seconds(long n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    /** What the options screen leaves for a limit on the user, then a new game that applies it. */
    static Dosa limit(PlayActivity activity, int mode) {
        Dosa game = game(activity);
        game.timeLimitToHuman = true;
        game.timeLimitMode = mode;
        game.totalTimeMinutes = 1;
        game.countdownSeconds = 10;
        game.countdownTimes = 2;
        game.loadCountSounds(activity);
        menu(activity, activity.gameView.promoteIcon, R.id.new_game_menu);
        return game;
    }

    static void assertTimedOut(Dosa game) {
        assertTrue(game.gameOver);
        assertEquals(game.getString(R.string.choTimeout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        long stopped = game.choTimeUsed;
        seconds(3);
        assertEquals(stopped, game.choTimeUsed);
    }

    @Test
    public void eachSideHasItsOwnClockInTheHeader() {
        PlayActivity activity = launch();
        Dosa game = game(activity);
        move(activity, "a3", "a4");
        awaitMove(activity, 2);
        long cho = game.choTimeUsed;
        long han = game.hanTimeUsed;
        seconds(5);
        assertEquals(cho + 5, game.choTimeUsed);
        assertEquals(han, game.hanTimeUsed);
        assertEquals(List.of(String.format("00:00:%02d", cho + 5)), texts(activity, activity.gameView.blueTextPaint));
        assertEquals(List.of(String.format("00:00:%02d", han)), texts(activity, activity.gameView.redTextPaint));
    }

    @Test
    public void byoyomiCountsItsPeriodsAloudAndTheLastOneTimesOut() {
        PlayActivity activity = launch();
        Dosa game = limit(activity, 0);
        assertEquals(60, game.engineTimeSeconds);
        ShadowSoundPool sounds = shadowOf(game.soundPool);
        seconds(60);
        // 61 s: the first period's first second
        assertTrue(sounds.wasResourcePlayed(R.raw.one));
        seconds(9);
        assertTrue(sounds.wasResourcePlayed(R.raw.ten));
        assertFalse(sounds.wasResourcePlayed(R.raw.oneleft));
        seconds(2);
        assertTrue(sounds.wasResourcePlayed(R.raw.oneleft));
        assertTrue(sounds.wasResourcePlayed(R.raw.last));
        seconds(9);
        assertFalse(game.gameOver);
        seconds(1);
        assertTimedOut(game);
    }

    @Test
    public void theUsersMoveStartsTheCountAgain() {
        PlayActivity activity = launch();
        Dosa game = limit(activity, 0);
        ShadowSoundPool sounds = shadowOf(game.soundPool);
        seconds(64);
        assertTrue(sounds.wasResourcePlayed(R.raw.five));
        move(activity, "a3", "a4");
        awaitMove(activity, 2);
        seconds(2);
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.one).size());
        assertFalse(sounds.wasResourcePlayed(R.raw.six));
    }

    @Test
    public void aMoveOverThePerMoveLimitTimesOut() {
        PlayActivity activity = launch();
        Dosa game = limit(activity, 1);
        assertEquals(game.moveTimeSeconds, game.engineTimeSeconds);
        seconds(game.moveTimeSeconds - 1);
        assertFalse(game.gameOver);
        seconds(1);
        assertTimedOut(game);
    }
}
