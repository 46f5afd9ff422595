/*
 * Robolectric tests of the game clocks. limit puts a one-minute base, two 10-second byo-yomi
 * periods and a limit on the user into the shared Dosa, loads the count voices, and starts a new
 * game so the limit applies. Each test then advances time with idle and checks the used seconds,
 * which voices the sound pool has played, and the time-out notice.
 */
package welviren.janggidosa;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welviren.janggidosa.AppSupport.*;
import static welviren.janggidosa.PlayStartTest.*;

/** Each side's clock, the byo-yomi countdown with its voices, time-out. */
@RunWith(RobolectricTestRunner.class)
public class PlayClockTest {

    /** What the options screen leaves for a limit on the user, then a new game that applies it. */
    static Dosa limit(PlayActivity activity, int mode) {
        Dosa game = dosa();
        game.timeLimitToHuman = true;
        game.timeLimitMode = mode;
        game.totalTimeMinutes = 1;
        game.countdownSeconds = 10;
        game.countdownTimes = 2;
        game.loadCountSounds(activity);
        menu(activity, activity.gameView.homeIcon, R.id.new_game_menu);
        return game;
    }

    /**
     * A timed-out game shows choTimeout, and its clock stops: three more seconds of idling leave
     * choTimeUsed unchanged.
     */
    static void assertTimedOut(Dosa game) {
        assertTrue(game.gameOver);
        assertEquals(game.getString(R.string.choTimeout), notice());
        long stopped = game.choTimeUsed;
        idle(3000);
        assertEquals(stopped, game.choTimeUsed);
    }

    /**
     * After the engine's reply it is cho's turn, so 5 s of idling adds 5 to choTimeUsed only. Each
     * header shows its total as 00:00:ss; for example, 3 s used before the idle shows 00:00:08 for
     * cho.
     */
    @Test
    public void eachSideHasItsOwnClockInTheHeader() {
        PlayActivity activity = launch();
        Dosa game = dosa();
        move(activity, "a3", "a4");
        awaitMove(activity, 2);
        long cho = game.choTimeUsed;
        long han = game.hanTimeUsed;
        idle(5000);
        assertEquals(cho + 5, game.choTimeUsed);
        assertEquals(han, game.hanTimeUsed);
        assertEquals(List.of(String.format("00:00:%02d", cho + 5)), texts(activity, activity.gameView.blueTextPaint));
        assertEquals(List.of(String.format("00:00:%02d", han)), texts(activity, activity.gameView.redTextPaint));
    }

    /**
     * In mode 0 the one-minute base gives 60 s. After 60 s of idling the count has said one, after
     * 69 s ten, and after 71 s one-left and last for the second period; the game still runs at 80
     * s and times out at 81 s.
     */
    @Test
    public void byoyomiCountsItsPeriodsAloudAndTheLastOneTimesOut() {
        PlayActivity activity = launch();
        Dosa game = limit(activity, 0);
        assertEquals(60, game.engineTimeSeconds);
        ShadowSoundPool sounds = shadowOf(game.soundPool);
        idle(60_000);
        // 61 s: the first period's first second
        assertTrue(sounds.wasResourcePlayed(R.raw.one));
        idle(9000);
        assertTrue(sounds.wasResourcePlayed(R.raw.ten));
        assertFalse(sounds.wasResourcePlayed(R.raw.oneleft));
        idle(2000);
        assertTrue(sounds.wasResourcePlayed(R.raw.oneleft));
        assertTrue(sounds.wasResourcePlayed(R.raw.last));
        idle(9000);
        assertFalse(game.gameOver);
        idle(1000);
        assertTimedOut(game);
    }

    /**
     * After 64 s the first period's count has reached five. The user's move restarts it, so 2 s
     * later one has played a second time and six never.
     */
    @Test
    public void theUsersMoveStartsTheCountAgain() {
        PlayActivity activity = launch();
        Dosa game = limit(activity, 0);
        ShadowSoundPool sounds = shadowOf(game.soundPool);
        idle(64_000);
        assertTrue(sounds.wasResourcePlayed(R.raw.five));
        move(activity, "a3", "a4");
        awaitMove(activity, 2);
        idle(2000);
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.one).size());
        assertFalse(sounds.wasResourcePlayed(R.raw.six));
    }

    /**
     * Mode 1 makes the engine time equal the per-move limit: one second short of it the game runs,
     * and the next second times it out.
     */
    @Test
    public void aMoveOverThePerMoveLimitTimesOut() {
        PlayActivity activity = launch();
        Dosa game = limit(activity, 1);
        assertEquals(game.moveTimeSeconds, game.engineTimeSeconds);
        idle((game.moveTimeSeconds - 1) * 1000L);
        assertFalse(game.gameOver);
        idle(1000);
        assertTimedOut(game);
    }
}
