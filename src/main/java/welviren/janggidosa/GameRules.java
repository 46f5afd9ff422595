package welviren.janggidosa;

/**
 * Janggi rules on Dosa's own board (pieceTypes/pieceSides, square = row * 9 + file, cho on rows
 * 0..2). Types: 1 jol, 2 sang, 3 sa, 4 ma, 5 po, 6 cha, 7 jang. Sides: 1 cho, 0 han, 2 empty.
 */
class GameRules {

	// pojin codes 0..3, each read from its owner's left: files 1, 2, 6, 7 for cho, 7, 6, 2, 1 for han
	private static final String[] POJINS = {"msms", "smsm", "mssm", "smms"};
	private static final int[] POJIN_FILES = {1, 2, 6, 7};
	// glyph of side * 8 + type in the position text, as buildPositionText writes it
	private static final int[] GLYPHS = {0, R.string.chinese_han_jol, R.string.chinese_han_sang, R.string.chinese_han_sa,
			R.string.chinese_han_ma, R.string.chinese_han_po, R.string.chinese_han_cha, R.string.chinese_han_jang, 0,
			R.string.korean_cho_jol, R.string.korean_cho_sang, R.string.korean_cho_sa, R.string.korean_cho_ma,
			R.string.korean_cho_po, R.string.korean_cho_cha, R.string.korean_cho_jang};

	private final Dosa dosa;
	// Kept current after every change to the board; -1 when that side has no king in its palace.
	int choKingSquare;
	int hanKingSquare;

	GameRules(Dosa dosa) {
		this.dosa = dosa;
	}

	void init() {
		setupPojin(dosa.blueSetting, dosa.redSetting);
		dosa.clearReserve();
	}

	/** The standard start on squares 0..89; the reserve squares are left alone. */
	void setupPojin(int choPojin, int hanPojin) {
		for (int square = 0; square < 90; square++) {
			dosa.pieceTypes[square] = 0;
			dosa.pieceSides[square] = 2;
		}
		for (int side = 0; side < 2; side++) {
			int[] backRank = {6, 0, 0, 3, 0, 3, 0, 0, 6};
			String pojin = POJINS[side == 1 ? choPojin : hanPojin];
			for (int i = 0; i < 4; i++) {
				backRank[side == 1 ? POJIN_FILES[i] : 8 - POJIN_FILES[i]] = pojin.charAt(i) == 'm' ? 4 : 2;
			}
			for (int file = 0; file < 9; file++) {
				if (backRank[file] != 0) {
					place(side, 0, file, backRank[file]);
				}
				if (file % 2 == 0) {
					place(side, 3, file, 1);
				}
			}
			place(side, 1, 4, 7);
			place(side, 2, 1, 5);
			place(side, 2, 7, 5);
		}
		findKings();
	}

	// row counts from the side's own back rank
	private void place(int side, int row, int file, int type) {
		int square = (side == 1 ? row : 9 - row) * 9 + file;
		dosa.pieceTypes[square] = type;
		dosa.pieceSides[square] = side;
	}

	/**
	 * Sets up dosa.positionText: the board, the side to move and an optional check or handicap
	 * word. A malformed text or an impossible position leaves the board as it was and gives false.
	 */
	boolean setupFromPosition() {
		int[] types = dosa.pieceTypes.clone();
		int[] sides = dosa.pieceSides.clone();
		String[] tokens = dosa.positionText.trim().split(" ");
		String word = tokens.length > 2 ? tokens[2] : "";
		boolean cho = tokens.length > 1 && tokens[1].equals(dosa.getString(R.string.korean_cho));
		boolean inCheck = word.equals(dosa.getString(R.string.ccheck));
		if (tokens.length < 2 || tokens.length > 3 || !cho && !tokens[1].equals(dosa.getString(R.string.korean_han))
				|| !inCheck && !word.equals("") && !word.equals(dosa.getString(R.string.handicapped))
				|| !readBoard(tokens[0]) || !validatePosition(!cho)) {
			System.arraycopy(types, 0, dosa.pieceTypes, 0, 90);
			System.arraycopy(sides, 0, dosa.pieceSides, 0, 90);
			findKings();
			return false;
		}
		dosa.choToMove = cho;
		dosa.panHanToMove = !cho;
		dosa.panInCheck = inCheck;
		// The check word stands in place of the handicap word, so it leaves handicapped alone.
		if (!inCheck) {
			dosa.handicapped = !word.equals("");
		}
		return true;
	}

	// Rows from row 0, split by '/'; a digit is a run of empty squares, and a row may stop early.
	private boolean readBoard(String board) {
		String[] rows = board.split("/", -1);
		if (rows.length != 10) {
			return false;
		}
		for (int square = 0; square < 90; square++) {
			dosa.pieceTypes[square] = 0;
			dosa.pieceSides[square] = 2;
		}
		for (int row = 0; row < 10; row++) {
			String text = rows[row];
			int file = 0;
			int index = 0;
			while (index < text.length()) {
				char c = text.charAt(index);
				if (c >= '1' && c <= '9') {
					file += c - '0';
					index++;
					continue;
				}
				int code = 1;
				while (code < 16 && (code % 8 == 0 || !text.startsWith(dosa.getString(GLYPHS[code]), index))) {
					code++;
				}
				if (code == 16 || file > 8) {
					return false;
				}
				dosa.pieceTypes[row * 9 + file] = code % 8;
				dosa.pieceSides[row * 9 + file] = code / 8;
				index += dosa.getString(GLYPHS[code]).length();
				file++;
			}
			if (file > 9) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the board can start a game: one king a side, kings and sa in their palace, no jol on
	 * its own three back rows, at most 5 jol and 2 of each other piece a side, and the side not to
	 * move (cho when hanToMove) not in check.
	 */
	boolean validatePosition(boolean hanToMove) {
		int[][] counts = new int[2][8];
		for (int square = 0; square < 90; square++) {
			int side = dosa.pieceSides[square];
			int type = dosa.pieceTypes[square];
			if (side == 2) {
				continue;
			}
			if ((type == 3 || type == 7) && !inPalace(side, square)
					|| type == 1 && (side == 1 ? square < 27 : square > 62)) {
				return false;
			}
			counts[side][type]++;
		}
		for (int side = 0; side < 2; side++) {
			if (counts[side][7] != 1 || counts[side][1] > 5) {
				return false;
			}
			for (int type = 2; type < 7; type++) {
				if (counts[side][type] > 2) {
					return false;
				}
			}
		}
		findKings();
		return !isInCheck(hanToMove);
	}

	/** Plays a move on the board without checking it; a pass never comes here. */
	void makeMove(boolean cho, int move) {
		int from = dosa.moveFrom(move);
		int to = dosa.moveTo(move);
		dosa.pieceTypes[to] = dosa.pieceTypes[from];
		dosa.pieceSides[to] = dosa.pieceSides[from];
		dosa.pieceTypes[from] = 0;
		dosa.pieceSides[from] = 2;
		findKings();
	}

	/** Takes back a move made by makeMove, putting back the piece it captured. */
	void unmakeMove(boolean cho, int move) {
		int from = dosa.moveFrom(move);
		int to = dosa.moveTo(move);
		int captured = dosa.capturedPiece(move);
		dosa.pieceTypes[from] = dosa.pieceTypes[to];
		dosa.pieceSides[from] = dosa.pieceSides[to];
		dosa.pieceTypes[to] = captured;
		dosa.pieceSides[to] = captured == 0 ? 2 : 1 - dosa.pieceSides[from];
		findKings();
	}

	/** Whether an enemy piece attacks the king of cho (or han). Facing kings are not check. */
	boolean isInCheck(boolean cho) {
		int king = kingSquare(cho ? 1 : 0);
		if (king < 0) {
			return false;
		}
		int enemy = cho ? 0 : 1;
		for (int square = 0; square < 90; square++) {
			if (dosa.pieceSides[square] == enemy && reaches(square, king)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 3: not a move of cho's (or han's) piece; 2: it leaves that side's king in check; 0: legal.
	 * The board is left as it was.
	 */
	int checkMove(boolean cho, int move) {
		int from = dosa.moveFrom(move);
		int to = dosa.moveTo(move);
		if (from > 89 || to > 89 || dosa.pieceSides[from] != (cho ? 1 : 0) || !reaches(from, to)) {
			return 3;
		}
		move = from | to << 7 | dosa.pieceTypes[to] << 17;
		makeMove(cho, move);
		boolean check = isInCheck(cho);
		unmakeMove(cho, move);
		return check ? 2 : 0;
	}

	/** In check with no legal move; a pass does not get out of check. */
	boolean isCheckmate(boolean cho) {
		if (!isInCheck(cho)) {
			return false;
		}
		for (int from = 0; from < 90; from++) {
			if (dosa.pieceSides[from] != (cho ? 1 : 0)) {
				continue;
			}
			for (int to = 0; to < 90; to++) {
				if (checkMove(cho, from | to << 7) == 0) {
					return false;
				}
			}
		}
		return true;
	}

	/** Whether the piece on from may go to to, leaving aside its own king's safety. */
	private boolean reaches(int from, int to) {
		int[] types = dosa.pieceTypes;
		int[] sides = dosa.pieceSides;
		int side = sides[from];
		if (sides[to] == side) {
			return false;
		}
		int dr = to / 9 - from / 9;
		int dc = to % 9 - from % 9;
		int rows = Math.abs(dr);
		int files = Math.abs(dc);
		// along a palace diagonal: corner to centre or corner to corner
		boolean diagonal = rows == files && rows > 0 && inPalace(to) && inPalace(from)
				&& (rows == 2 || from == 13 || from == 76 || to == 13 || to == 76);
		switch (types[from]) {
			case 1:
				return dr == (side == 1 ? 1 : -1) && (dc == 0 || diagonal) || dr == 0 && files == 1;
			case 3:
			case 7:
				return inPalace(side, to) && (rows + files == 1 || diagonal && rows == 1);
			case 4:
				if (rows + files != 3 || rows == 0 || files == 0) {
					return false;
				}
				return sides[rows == 2 ? from + dr / 2 * 9 : from + dc / 2] == 2;
			case 2: {
				if (rows + files != 5 || rows < 2 || files < 2) {
					return false;
				}
				int first = rows == 3 ? from + Integer.signum(dr) * 9 : from + Integer.signum(dc);
				return sides[first] == 2 && sides[first + Integer.signum(dr) * 9 + Integer.signum(dc)] == 2;
			}
			case 5:
			case 6: {
				int step;
				if (dr == 0) {
					step = Integer.signum(dc);
				} else if (dc == 0) {
					step = Integer.signum(dr) * 9;
				} else if (diagonal) {
					step = (to - from) / rows;
				} else {
					return false;
				}
				int screens = 0;
				int screen = 0;
				for (int square = from + step; square != to; square += step) {
					if (sides[square] != 2) {
						screens++;
						screen = square;
					}
				}
				if (types[from] == 6) {
					return screens == 0;
				}
				// A po jumps exactly one piece, never another po, and never takes a po.
				return screens == 1 && types[screen] != 5 && types[to] != 5;
			}
			default:
				return false;
		}
	}

	private void findKings() {
		choKingSquare = kingSquare(1);
		hanKingSquare = kingSquare(0);
	}

	private int kingSquare(int side) {
		for (int square = 0; square < 90; square++) {
			if (inPalace(side, square) && dosa.pieceSides[square] == side && dosa.pieceTypes[square] == 7) {
				return square;
			}
		}
		return -1;
	}

	private static boolean inPalace(int square) {
		return inPalace(0, square) || inPalace(1, square);
	}

	// cho's palace is rows 0..2, han's rows 7..9, files 3..5
	private static boolean inPalace(int side, int square) {
		return square % 9 >= 3 && square % 9 <= 5 && (side == 1 ? square < 27 : square >= 63);
	}
}
