/*
 * Tests GameRecord against .gib files in the app folder. playGame fills Dosa.moves with packed
 * move words, times, comments and gameInfo; saveGibo writes the game, and loadGib indexes a file
 * into gameList while loadGame(offset) reads one record back. open() must come before loadGib or
 * loadGame, since both read through record.gibFile, and setUp gives each test a fresh gameList.
 */
package welviren.janggidosa;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static welviren.janggidosa.AppSupport.*;

/** GameRecord: .gib save and load in each notation, indexing and deleting, search, a bad record. */
@RunWith(RobolectricTestRunner.class)
public class GameRecordTest {
    final Dosa dosa = dosa();
    final GameRecord record = dosa.gameRecord;

    @Before
    public void setUp() {
        dosa.gameList = new ArrayList<>();
    }

    // Plays a short game (a capture, a check-free pass, comments, times) and fills gameInfo.
    void playGame(String event, String cho, String han) {
        dosa.resetGame();
        dosa.giboCustomPosition = false;
        dosa.rules.setupPojin(1, 2);
        int[][] squares = {{31, 40}, {58, 49}, {40, 49}, {-1, -1}, {0, 9}};
        boolean side = true;
        for (int i = 1; i <= squares.length; i++, side = !side) {
            int from = squares[i - 1][0], to = squares[i - 1][1];
            // The fourth entry is a pass, encoded as the han general moving onto its own square;
            // makeMove is skipped for it.
            if (from < 0) from = to = dosa.rules.hanKingSquare;
            // Word layout: from in bits 0-6, to from bit 7, moved type from bit 14, captured type
            // from bit 17; e.g. the jol 31→40 gives 31 | 40<<7 | 1<<14 = 21535.
            int move = to << 7 | dosa.pieceTypes[from] << 14 | (from != to ? dosa.pieceTypes[to] : 0) << 17 | from;
            if (from != to) dosa.rules.makeMove(side, move);
            // 0x200000 flags a move that leaves the opponent in check, and 0x100000 is added for
            // cho's moves, side starting true for move 1.
            if (dosa.rules.isInCheck(!side)) move |= 0x200000;
            dosa.moves[i] = side ? move | 0x100000 : move;
            // Times grow per move, so move 4 holds 40 for cho's clock and move 5 holds 35 for
            // han's.
            dosa.timeHistory[0][i] = 10 * i;
            dosa.timeHistory[1][i] = 7 * i;
        }
        // Comments are indexed by move number, 0 being before the first move.
        record.moveComments[0] = "시작";
        record.moveComments[3] = "잡음\n두 줄";
        record.moveAnnotations[2] = "주석";
        Dosa.GameInfo info = dosa.gameInfo;
        info.event = event;
        info.round = "1";
        info.date = "2024-05-06";
        info.site = "서울";
        info.choPlayer = cho;
        info.hanPlayer = han;
        info.timeControl = "10분";
        info.result = "초 승";
        info.choTimeText = "50";
        info.hanTimeText = "35";
        info.choPojin = 1;
        info.hanPojin = 2;
        info.moveCount = squares.length;
        info.customPosition = false;
    }

    void open(String name) throws Exception {
        record.gibFile = new RandomAccessFile(file(name), "r");
    }

    @Test
    public void savedGameLoadsBackInEachNotation() throws Exception {
        // Three save formats by three character formats make nine round trips of the same game.
        for (int format = 0; format < 3; format++) {
            for (int chars = 0; chars < 3; chars++) {
                playGame("대회", "김초", "이한");
                dosa.gameInfo.saveFormat = format;
                dosa.charFormat = chars;
                int[] moves = dosa.moves.clone();
                // playGame left the board at its last position; setting the handicap up again
                // records the start board, which a load at move 0 must show.
                dosa.rules.setupPojin(1, 2);
                int[] start = dosa.pieceTypes.clone();
                // With false the file holds only this game afterwards; the multi-game test appends
                // with true.
                assertTrue(record.saveGibo("n.gib", false));
                dosa.resetGame();
                dosa.clearGameInfo();
                open("n.gib");
                assertTrue(record.loadGame(0L));
                String at = "format " + format + " chars " + chars;
                assertEquals(at, 5, dosa.totalMoves);
                assertEquals(0, dosa.currentMove);
                assertTrue(dosa.choToMove && dosa.viewingGibo && dosa.timeRecordLoaded);
                for (int i = 1; i <= 5; i++) assertEquals(at + " move " + i, moves[i], dosa.moves[i]);
                assertArrayEquals(start, dosa.pieceTypes);
                assertEquals("시작", record.moveComments[0]);
                assertEquals("잡음\n두 줄", record.moveComments[3]);
                assertEquals("주석", record.moveAnnotations[2]);
                assertNull(record.moveComments[1]);
                assertEquals(40, dosa.timeHistory[0][4]);
                assertEquals(35, dosa.timeHistory[1][5]);
                Dosa.GameInfo info = dosa.gameInfo;
                // The handicaps are read from giboChoPojin and giboHanPojin, where loading puts
                // them.
                assertEquals("대회|1|2024-05-06|서울|김초|이한|10분|초 승|50|35|1|2|5",
                        info.event + "|" + info.round + "|" + info.date + "|" + info.site + "|" + info.choPlayer + "|"
                                + info.hanPlayer + "|" + info.timeControl + "|" + info.result + "|" + info.choTimeText
                                + "|" + info.hanTimeText + "|" + dosa.giboChoPojin + "|" + dosa.giboHanPojin + "|"
                                + info.moveCount);
                record.gibFile.close();
            }
        }
    }

    @Test
    public void multiGameFileIndexedAndOneDeleted() throws Exception {
        // Deleted first because the saves below append.
        file("m.gib").delete();
        for (String event : new String[]{"A", "B", "C"}) {
            playGame(event, "김초", "이한");
            assertTrue(record.saveGibo("m.gib", true));
        }
        open("m.gib");
        record.loadGib();
        // Each gameList entry maps tag names, looked up by string resource, plus "offset", the
        // record's start in the file.
        assertEquals(3, dosa.gameList.size());
        assertEquals("B", dosa.gameList.get(1).get(dosa.getString(R.string.event)));
        assertEquals("5", dosa.gameList.get(1).get(dosa.getString(R.string.last_move)));
        // deleteGame works on the file named in targetGibName.
        dosa.targetGibName = "m.gib";
        assertTrue(record.deleteGame(1));
        assertEquals(2, record.gameCount);
        // The file changed, so it is opened and indexed again before offsets are used.
        open("m.gib");
        record.loadGib();
        assertEquals("C", dosa.gameList.get(1).get(dosa.getString(R.string.event)));
        assertTrue(record.loadGame(Long.parseLong(dosa.gameList.get(1).get("offset"))));
        assertEquals("C", dosa.gameInfo.event);
        // Deleting A leaves C alone; deleting that last game removes the file itself and sets
        // gibFileDeleted.
        assertTrue(record.deleteGame(0));
        open("m.gib");
        record.loadGib();
        assertTrue(record.deleteGame(0));
        assertFalse(file("m.gib").exists());
        assertTrue(dosa.gibFileDeleted);
    }

    @Test
    public void searchOverTwoFiles() throws Exception {
        file("a.gib").delete();
        file("b.gib").delete();
        playGame("A1", "김초", "이한");
        record.saveGibo("a.gib", true);
        playGame("A2", "박초", "최한");
        record.saveGibo("a.gib", true);
        playGame("B1", "이한", "김초");
        record.saveGibo("b.gib", true);
        dosa.searchEvent = "";
        dosa.searchChoPlayer = "김";
        dosa.searchHanPlayer = "";
        dosa.searchIgnoreChoPojin = dosa.searchIgnoreHanPojin = true;
        // With colours kept only A1 has 김 as cho; ignoring colour adds B1, where 김초 plays han,
        // giving 1 then 2.
        for (boolean eitherColour : new boolean[]{false, true}) {
            dosa.searchIgnoreColor = eitherColour;
            dosa.gameList = new ArrayList<>();
            // addFile adds to the game list, path list and count, so each pass starts them empty.
            record.filePaths = new ArrayList<>();
            record.gameCount = 0;
            record.addFile(file("a.gib").getPath());
            record.addFile(file("b.gib").getPath());
            assertEquals(eitherColour ? 2 : 1, record.gameCount);
        }
        assertEquals(file("b.gib").getPath(), record.filePaths.get(1));
        // The matches are written into a new search-result .gib, in which B1 comes second.
        record.writeSearchResult();
        open(dosa.getString(R.string.search_result) + ".gib");
        dosa.gameList = new ArrayList<>();
        record.loadGib();
        assertEquals("B1", dosa.gameList.get(1).get(dosa.getString(R.string.event)));
        // Every game in a.gib was saved with han handicap 2, so asking for 0 matches none.
        dosa.searchIgnoreHanPojin = false;
        dosa.searchHanPojin = 0;
        record.gameCount = 0;
        record.addFile(file("a.gib").getPath());
        assertEquals(0, record.gameCount);
    }

    @Test
    public void loadedMoveTimesKeptWithoutTimeTags() throws Exception {
        // Record 0 has move times and no time tags; record 1 has time tags and no move times.
        String pojin = "[초차림 \"마상상마\"]\r\n[한차림 \"마상상마\"]\r\n\r\n";
        // Record 0 has move times and no time tags; record 1 has time tags and no move times.
        write(file("t.gib"), pojin + "1. 71졸61 (15,0)\r\n2. 41병51 (15,9)\r\n\r\n[초시간 \"10\"]\r\n[한시간 \"10\"]\r\n"
                + pojin + "1. 71졸61\r\n2. 41병51\r\n\r\n");
        open("t.gib");
        record.loadGib();
        assertTrue(record.loadGame(0L));
        // Loading record 1 after record 0 must drop record 0's move times, so d.gib holds plain
        // moves with record 1's tags.
        assertTrue(record.loadGame(Long.parseLong(dosa.gameList.get(1).get("offset"))));
        assertTrue(record.saveGibo("d.gib", false));
        String d = read("d.gib");
        assertTrue(d, d.contains("[초시간 \"10\"]\r\n[한시간 \"10\"]") && d.contains("1. 71졸61\r\n2. 41병51\r\n"));
        // Record 0 saved back keeps its move times, writes the new comment in braces and takes no
        // time tags from record 1.
        assertTrue(record.loadGame(0L));
        record.moveComments[2] = "새 주석";
        assertTrue(record.saveGibo("t.gib", false));
        String text = read("t.gib");
        assertTrue(text, text.contains("1. 71졸61 (15,0)") && text.contains("2. 41병51 (15,9) {새 주석}"));
        assertFalse(text.contains("[초시간") || text.contains("[한시간"));
    }

    @Test
    public void malformedRecordRefused() throws Exception {
        write(file("bad.gib"), "[대회 \"x\"]\r\n[초차림 \"마상상마\"]\r\n[한차림 \"마상상마\"]\r\n\r\n1. 79졸77\r\n\r\n");
        open("bad.gib");
        // loadGame returns false for this record.
        assertFalse(record.loadGame(0L));
    }
}
