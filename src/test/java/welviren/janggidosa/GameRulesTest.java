/*
 * Tests GameRules on the shared Dosa board arrays, which are written directly: clear() empties the
 * 90 squares, put() places one piece by square name through sq(), and move() builds a move word.
 * targets() asks checkMove about all 90 destinations and lists the accepted ones sorted by name,
 * so each expected string is a full legal-move set. The tests cover each piece's moves, check,
 * mate, a position-text round trip and refused positions.
 */
package welviren.janggidosa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static welviren.janggidosa.AppSupport.*;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GameRules: each piece's moves, check, mate, position text set up again, refused positions. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    /**
     * Side and type codes as stored in pieceSides and pieceTypes; side 2 with type 0 is an empty
     * square.
     */
    static final int HAN = 0, CHO = 1;
    static final int JOL = 1, SANG = 2, SA = 3, MA = 4, PO = 5, CHA = 6, JANG = 7;

    final Dosa dosa = dosa();
    final GameRules rules = dosa.rules;

    void clear() {
        for (int square = 0; square < 90; square++) {
            dosa.pieceTypes[square] = 0;
            dosa.pieceSides[square] = 2;
        }
    }

    void put(String square, int side, int type) {
        dosa.pieceTypes[sq(square)] = type;
        dosa.pieceSides[sq(square)] = side;
    }

    int move(String from, String to) {
        // The captured piece's type is read from the target square; the moved-type bits from 14 up
        // stay 0.
        return sq(from) | sq(to) << 7 | dosa.pieceTypes[sq(to)] << 17;
    }

    // the squares checkMove accepts for the piece on from, as "a7 b7 ..."
    String targets(String from) {
        boolean cho = dosa.pieceSides[sq(from)] == CHO;
        TreeSet<String> names = new TreeSet<>();
        for (int to = 0; to < 90; to++) {
            // checkMove returns 0 for a legal move; checkAndMovesIntoCheck shows 2 for one leaving
            // the own general in check and 3 for a move the piece cannot make.
            if (rules.checkMove(cho, sq(from) | to << 7 | dosa.pieceTypes[to] << 17) == 0) {
                // File letter then rank digit: to = 13 gives 'a' + 4 = 'e' and rank 1, "e1".
                names.add("" + (char) ('a' + to % 9) + to / 9);
            }
        }
        return String.join(" ", names);
    }

    @Test
    public void startPositions() {
        rules.init();
        assertEquals(13, rules.choKingSquare);
        assertEquals(76, rules.hanKingSquare);
        // Index 95 lies past the 90 board squares and is empty after init.
        assertEquals(2, dosa.pieceSides[95]);
        // msms, smsm, mssm, smms from each side's own left: files b, c, g, h for cho, h, g, c, b for han
        int[][] ranks = {{MA, SANG, MA, SANG}, {SANG, MA, SANG, MA}, {MA, SANG, SANG, MA}, {SANG, MA, MA, SANG}};
        // Cho's files b, c, g, h are squares 1, 2, 6, 7; han's mirror is 89 minus each, e.g. 88 is
        // h9, so both sides get the same pattern from their own left.
        for (int pojin = 0; pojin < 4; pojin++) {
            rules.setupPojin(pojin, pojin);
            int[] files = {1, 2, 6, 7};
            for (int i = 0; i < 4; i++) {
                assertEquals(ranks[pojin][i], dosa.pieceTypes[files[i]]);
                assertEquals(ranks[pojin][i], dosa.pieceTypes[89 - files[i]]);
            }
        }
        // The cha on a0 stops below cho's own jol on a3, and the po on b2 has no move from the
        // start.
        assertEquals("a1 a2", targets("a0"));
        assertEquals("", targets("b2"));
        // From the palace centre the general steps along every palace line except onto its own sas
        // on d0 and f0.
        assertEquals("d1 d2 e0 e2 f1 f2", targets("e1"));
    }

    @Test
    public void chaAndPoMoves() {
        clear();
        put("d0", CHO, JANG);
        put("e9", HAN, JANG);
        put("d7", CHO, CHA);
        put("g7", HAN, JOL);
        put("f9", HAN, SA);
        // straight lines up to the first piece, and the palace diagonal d7-e8-f9
        assertEquals("a7 b7 c7 d1 d2 d3 d4 d5 d6 d8 d9 e7 e8 f7 f9 g7", targets("d7"));
        put("e8", CHO, JOL);
        // A cho jol on e8 blocks the diagonal, so e8 and f9 both drop out.
        assertEquals("a7 b7 c7 d1 d2 d3 d4 d5 d6 d8 d9 e7 f7 g7", targets("d7"));

        clear();
        put("e1", CHO, JANG);
        put("f8", HAN, JANG);
        put("d7", CHO, PO);
        put("e8", HAN, SA);
        put("f9", HAN, CHA);
        put("f7", CHO, JOL);
        put("h7", HAN, PO);
        put("d5", HAN, PO);
        // over one screen only, never over or onto a po, also along the palace diagonal
        assertEquals("f9 g7", targets("d7"));
        put("e8", HAN, PO);
        // A po cannot jump a po, so the diagonal closes.
        assertEquals("g7", targets("d7"));
    }

    @Test
    public void maSangJolJangSaMoves() {
        clear();
        put("e1", CHO, JANG);
        put("e9", HAN, JANG);
        put("e4", CHO, MA);
        put("e5", CHO, JOL);
        put("g3", HAN, JOL);
        // From e4 the ma steps one square straight, then one diagonally; e5 holds cho's own jol,
        // so d6 and f6 are gone, and g3 is a capture.
        assertEquals("c3 c5 d2 f2 g3 g5", targets("e4"));
        put("e4", CHO, SANG);
        put("g5", HAN, JOL);
        put("b6", HAN, JOL);
        // e5 blocks both moves upward, g5 and g3 the second step towards h6 and h2
        assertEquals("b2 b6 c1 g1", targets("e4"));
        // jol: forward and sideways, in the enemy palace also forward along its lines
        assertEquals("d5 e6 f5", targets("e5"));
        put("d7", CHO, JOL);
        // From d7 inside han's palace a cho jol also moves forward along the palace diagonal to
        // e8.
        assertEquals("c7 d8 e7 e8", targets("d7"));
        put("c4", HAN, JOL);
        // Han's forward is towards rank 0, so its jol on c4 goes to c3 and sideways.
        assertEquals("b4 c3 d4", targets("c4"));

        clear();
        put("d1", CHO, JANG);
        put("f2", CHO, SA);
        put("e9", HAN, JANG);
        // d1 is on no palace diagonal, so the general moves straight only; the sa on f2 stays
        // inside the palace.
        assertEquals("d0 d2 e1", targets("d1"));
        assertEquals("e1 e2 f1", targets("f2"));
    }

    @Test
    public void checkAndMovesIntoCheck() {
        clear();
        put("e1", CHO, JANG);
        put("e3", CHO, CHA);
        put("f9", HAN, JANG);
        put("e7", HAN, CHA);
        put("d8", HAN, CHA);
        int[] types = dosa.pieceTypes.clone();
        assertFalse(rules.isInCheck(true));
        // Moving the cha off the e-file opens it to the han cha on e7, so code 2.
        assertEquals(2, rules.checkMove(true, move("e3", "c3")));
        // d1 lies on the d-file of the han cha on d8, so code 2.
        assertEquals(2, rules.checkMove(true, move("e1", "d1")));
        assertEquals(0, rules.checkMove(true, move("e3", "e7")));
        assertEquals(0, rules.checkMove(true, move("e1", "f1")));
        // Code 3 covers a han piece moved for cho, no move at all, a move off the cha's lines and
        // a move onto an own piece.
        assertEquals(3, rules.checkMove(true, move("e7", "e6")));
        assertEquals(3, rules.checkMove(true, move("e3", "e3")));
        assertEquals(3, rules.checkMove(true, move("e3", "f4")));
        assertEquals(3, rules.checkMove(true, move("e3", "e1")));
        // checkMove leaves the board as it found it.
        assertArrayEquals(types, dosa.pieceTypes);
        int[] sides = dosa.pieceSides.clone();
        int capture = move("e3", "e7");
        // Make then unmake brings back the captured cha and both arrays.
        rules.makeMove(true, capture);
        rules.unmakeMove(true, capture);
        assertArrayEquals(types, dosa.pieceTypes);
        assertArrayEquals(sides, dosa.pieceSides);
        // The cha leaves e3 and opens the e-file between the han cha on e7 and the general on e1.
        rules.makeMove(true, move("e3", "a3"));
        assertTrue(rules.isInCheck(true));
        // a po checks over a screen; facing kings are no check
        clear();
        put("e1", CHO, JANG);
        put("e8", HAN, JANG);
        assertFalse(rules.isInCheck(true) || rules.isInCheck(false));
        put("e4", CHO, JOL);
        put("e6", HAN, PO);
        assertTrue(rules.isInCheck(true));
    }

    @Test
    public void checkmate() {
        // The cha on a0 checks along rank 0 and the one on a1 covers rank 1, so the general on e0
        // has no square.
        clear();
        put("e0", CHO, JANG);
        put("d9", HAN, JANG);
        put("a0", HAN, CHA);
        put("a1", HAN, CHA);
        assertTrue(rules.isCheckmate(true));
        put("b5", CHO, CHA);
        // The cho cha can drop from b5 to b0, between a0 and e0, so no mate.
        assertFalse(rules.isCheckmate(true));
        // no move left but not in check: no mate
        put("b5", 2, 0);
        put("a0", 2, 0);
        put("d5", HAN, CHA);
        put("f5", HAN, CHA);
        assertFalse(rules.isCheckmate(true));
    }

    @Test
    public void positionTextSetsUpTheSameBoard() {
        // Two moves, han to move and the check flag set, then the text is built from that board.
        rules.setupPojin(0, 3);
        rules.makeMove(true, move("c3", "d3"));
        rules.makeMove(false, move("b7", "b2"));
        dosa.choToMove = false;
        dosa.panInCheck = true;
        dosa.buildPositionText(false);
        int[] types = dosa.pieceTypes.clone();
        int[] sides = dosa.pieceSides.clone();
        // A different setup and flags, all of which setupFromPosition must overwrite from the
        // text.
        rules.setupPojin(1, 1);
        dosa.choToMove = true;
        dosa.panInCheck = false;
        assertTrue(rules.setupFromPosition());
        assertArrayEquals(types, dosa.pieceTypes);
        assertArrayEquals(sides, dosa.pieceSides);
        assertFalse(dosa.choToMove);
        assertTrue(dosa.panHanToMove);
        assertTrue(dosa.panInCheck);
        assertEquals(sq("e8"), rules.hanKingSquare);
    }

    @Test
    public void impossiblePositionsAreRefused() {
        // Each edit breaks the start position: a second cho general, no han general, cho's general
        // off to e4, a sa out on c1, a jol moved back to a2, a sixth jol, a third ma, and a cha on
        // e7 checking han's general with cho to move.
        Runnable[] edits = {
                () -> put("d1", CHO, JANG),
                () -> put("e8", 2, 0),
                () -> { put("e1", 2, 0); put("e4", CHO, JANG); },
                () -> { put("d0", 2, 0); put("c1", CHO, SA); },
                () -> { put("a3", 2, 0); put("a2", CHO, JOL); },
                () -> put("b4", CHO, JOL),
                () -> put("b4", CHO, MA),
                () -> { put("a0", 2, 0); put("e7", CHO, CHA); }};
        for (Runnable edit : edits) {
            rules.setupPojin(1, 2);
            edit.run();
            dosa.choToMove = true;
            assertFalse(rules.validatePosition(false));
            dosa.buildPositionText(false);
            refused(dosa.positionText);
        }
        // the last one only fails because han, not to move, is in check
        assertTrue(rules.validatePosition(true));

        rules.setupPojin(1, 2);
        dosa.buildPositionText(false);
        // tokens[0] is the board, ranks joined by '/', and tokens[1] the side label.
        String[] tokens = dosa.positionText.split(" ");
        String board = tokens[0];
        String label = " " + tokens[1];
        // No label, an unknown label, an extra token, three labels, a rank dropped, a leading 1
        // lengthening the first rank, a bad first character, and a trailing slash.
        refused(board);
        refused(board + " x");
        refused(board + label + " x");
        refused(board + label + label + label);
        refused(board.substring(board.indexOf('/') + 1) + label);
        refused("1" + board + label);
        refused("x" + board.substring(1) + label);
        refused(board + "/" + label);
    }

    // refused, and the board stays as it was
    void refused(String text) {
        int[] types = dosa.pieceTypes.clone();
        int[] sides = dosa.pieceSides.clone();
        dosa.positionText = text;
        // A refused text leaves both board arrays as they were.
        assertFalse(text, rules.setupFromPosition());
        assertArrayEquals(types, dosa.pieceTypes);
        assertArrayEquals(sides, dosa.pieceSides);
    }
}
