package welviren.janggidosa;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The open .gib or .pan file and the game record in it. Files are EUC-KR text holding records back
 * to back, each addressed by its byte offset. A .gib record is bracketed tags ([대회 "..."]), then
 * numbered moves, one a line, each optionally followed by its times (cho,han), its comment {...}
 * and its annotation {{...}}; a blank line ends it. A .pan entry is one position-text line.
 */
public class GameRecord {

	static final Charset EUC_KR = Charset.forName("EUC-KR");
	// Pojin codes 0..3 are msms, smsm, mssm, smms (ma = 마, sang = 상).
	static final String[] POJIN = {"마상마상", "상마상마", "마상상마", "상마마상"};
	// Piece letters by type 1..7: cho and han in Korean, then cho and han in Chinese.
	static final String[] PIECES = {"졸상사마포차장", "병상사마포차장", "卒象士馬包車楚", "兵象士馬包車漢"};
	static final String PASS = "한수쉼";
	static final Pattern TAG = Pattern.compile("\\[(\\S+)\\s+\"?(.*?)\"?\\]");
	static final Pattern MOVE = Pattern.compile("([a-i]\\d|\\d\\d)(\\D)([a-i]\\d|\\d\\d)");

	Dosa dosa;
	RandomAccessFile gibFile;
	int gameCount;
	int currentGameIndex;
	int currentOffset;
	String contentText;
	String[] moveComments = new String[401];
	String[] moveAnnotations = new String[401];
	// For a search, the file of each hit, parallel to gameList.
	ArrayList<String> filePaths;

	GameRecord(Dosa dosa) {
		this.dosa = dosa;
	}

	/** Indexes the open .gib into gameList, refilling it. */
	void loadGib() {
		try {
			index(readAll(gibFile), null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Adds the games of a .gib that match the search criteria, with their file in filePaths. */
	void addFile(String path) {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			byte[] bytes = readAll(file);
			file.close();
			index(bytes, path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Indexes the open .pan, one entry a non-empty line, into gameList, refilling it. */
	void loadPan() {
		try {
			byte[] b = readAll(gibFile);
			dosa.gameList.clear();
			int end;
			for (int p = 0; p < b.length; p = end + 1) {
				end = p;
				while (end < b.length && b[end] != '\n') end++;
				String[] tokens = new String(b, p, end - p, EUC_KR).trim().split(" ");
				if (tokens[0].isEmpty()) continue;
				HashMap<String, String> entry = new HashMap<>();
				entry.put(dosa.getString(R.string.pan), dosa.getString(R.string.pan) + " " + (dosa.gameList.size() + 1));
				entry.put(dosa.getString(R.string.order), tokens.length > 1 ? tokens[1] : "");
				if (tokens.length > 2) entry.put(dosa.getString(R.string.kind), tokens[2]);
				entry.put("offset", "" + p);
				dosa.gameList.add(entry);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads the .pan entry at offset into positionText; false when it is no position. */
	boolean loadBoardAt(int offset) {
		try {
			gibFile.seek(offset);
			String line = gibFile.readLine();
			if (line == null || line.trim().isEmpty()) return false;
			dosa.positionText = new String(line.getBytes("ISO-8859-1"), EUC_KR).trim();
			return dosa.rules.setupFromPosition();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Loads the game at offset: header, start board, moves with their piece, capture and check
	 * bits, times and comments, ending at move 0. False for a malformed record.
	 */
	boolean loadGame(long offset) {
		try {
			byte[] b = readAll(gibFile);
			int end = b.length;
			for (int start : recordStarts(b)) {
				if (start > offset) {
					end = start;
					break;
				}
			}
			String record = new String(b, (int) offset, end - (int) offset, EUC_KR);
			// Digit squares are read in the notation inputFormat names first, then in the other.
			int first = dosa.inputFormat == 1 ? 1 : 0;
			return readGame(record, first) || readGame(record, 1 - first);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Appends the current game to name in the app folder, or overwrites it when append is false. */
	boolean saveGibo(String name, boolean append) {
		return write(name, recordText(), append);
	}

	/** Appends positionText, which ends in CRLF, to the .pan name in the app folder. */
	boolean savePan(Context context, String name) {
		return write(name, dosa.positionText, true);
	}

	private boolean write(String name, String text, boolean append) {
		try {
			FileOutputStream out = new FileOutputStream(new File(dosa.externalFilesDir, name), append);
			out.write(text.getBytes(EUC_KR));
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Builds the current record's text, separator included, into contentText. */
	void flushRecord() {
		contentText = recordText();
	}

	/**
	 * Removes record index of the open file from targetGibName in the app folder, closing the
	 * file; the file goes with its last record.
	 */
	boolean deleteGame(int index) {
		try {
			byte[] b = readAll(gibFile);
			gibFile.close();
			int start = Integer.parseInt(dosa.gameList.get(index).get("offset"));
			int end = index + 1 < dosa.gameList.size() ? Integer.parseInt(dosa.gameList.get(index + 1).get("offset")) : b.length;
			dosa.gameList.remove(index);
			gameCount = dosa.gameList.size();
			File file = new File(dosa.externalFilesDir, dosa.targetGibName);
			if (gameCount == 0) {
				dosa.gibFileDeleted = true;
				return file.delete();
			}
			FileOutputStream out = new FileOutputStream(file);
			out.write(b, 0, start);
			out.write(b, end, b.length - end);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Writes the search hits, in order, as the search-result .gib of the app folder. */
	void writeSearchResult() {
		try {
			FileOutputStream out = new FileOutputStream(new File(dosa.externalFilesDir, dosa.getString(R.string.search_result) + ".gib"));
			String path = null;
			byte[] b = null;
			ArrayList<Integer> starts = null;
			for (int i = 0; i < filePaths.size(); i++) {
				if (!filePaths.get(i).equals(path)) {
					path = filePaths.get(i);
					RandomAccessFile file = new RandomAccessFile(path, "r");
					b = readAll(file);
					file.close();
					starts = recordStarts(b);
				}
				int start = Integer.parseInt(dosa.gameList.get(i).get("offset"));
				int end = starts.get(starts.indexOf(start) + 1);
				out.write(b, start, end - start);
				if (b[end - 1] != '\n') out.write("\r\n".getBytes(EUC_KR));
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static byte[] readAll(RandomAccessFile file) throws IOException {
		byte[] b = new byte[(int) file.length()];
		file.seek(0);
		file.readFully(b);
		return b;
	}

	/**
	 * Byte offsets of the records, then the file length. A record starts at a tag line that
	 * follows no tag line; lines inside comments are skipped. EUC-KR bytes of '\n', '[', '{' and
	 * '}' never occur inside a Korean character.
	 */
	static ArrayList<Integer> recordStarts(byte[] b) {
		ArrayList<Integer> starts = new ArrayList<>();
		int depth = 0;
		boolean previousTag = false;
		int end;
		for (int p = 0; p < b.length; p = end + 1) {
			int q = p;
			while (q < b.length && (b[q] == ' ' || b[q] == '\t')) q++;
			boolean tag = depth == 0 && q < b.length && b[q] == '[';
			if (tag && !previousTag) starts.add(p);
			if (depth == 0) previousTag = tag;
			for (end = p; end < b.length && b[end] != '\n'; end++) {
				if (tag) continue;
				if (b[end] == '{') depth++;
				else if (b[end] == '}' && depth > 0) depth--;
			}
		}
		starts.add(b.length);
		return starts;
	}

	/** Adds an index entry per record to gameList: all of them, or for a search the matching ones. */
	void index(byte[] b, String path) {
		if (path == null) dosa.gameList.clear();
		ArrayList<Integer> starts = recordStarts(b);
		for (int i = 0; i + 1 < starts.size(); i++) {
			HashMap<String, String> tags = new HashMap<>();
			readTags(new String(b, starts.get(i), starts.get(i + 1) - starts.get(i), EUC_KR), tags);
			if (path != null && !matches(tags)) continue;
			HashMap<String, String> entry = new HashMap<>();
			entry.put(dosa.getString(R.string.event), tag(tags, "대회"));
			entry.put(dosa.getString(R.string.round), tag(tags, "회전"));
			entry.put(dosa.getString(R.string.blue_player), tag(tags, "초"));
			entry.put(dosa.getString(R.string.blue_setting), tag(tags, "초차림"));
			entry.put(dosa.getString(R.string.red_player), tag(tags, "한"));
			entry.put(dosa.getString(R.string.red_setting), tag(tags, "한차림"));
			entry.put(dosa.getString(R.string.last_move), tag(tags, "총수"));
			entry.put(dosa.getString(R.string.result), tag(tags, "결과"));
			entry.put(dosa.getString(R.string.date), tag(tags, "날짜"));
			entry.put("offset", "" + starts.get(i));
			dosa.gameList.add(entry);
			if (path != null) {
				filePaths.add(path);
				gameCount++;
			}
		}
	}

	/** Event, players (on either side when colour is ignored) and pojins as SearchGibo set them. */
	boolean matches(HashMap<String, String> tags) {
		String cho = tag(tags, "초");
		String han = tag(tags, "한");
		return tag(tags, "대회").contains(dosa.searchEvent)
				&& (cho.contains(dosa.searchChoPlayer) && han.contains(dosa.searchHanPlayer)
						|| dosa.searchIgnoreColor && cho.contains(dosa.searchHanPlayer) && han.contains(dosa.searchChoPlayer))
				&& (dosa.searchIgnoreChoPojin || pojin(tags.get("초차림")) == dosa.searchChoPojin)
				&& (dosa.searchIgnoreHanPojin || pojin(tags.get("한차림")) == dosa.searchHanPojin);
	}

	String tag(HashMap<String, String> tags, String name) {
		String value = tags.get(name);
		return value == null ? dosa.getString(R.string.unknown) : value;
	}

	static int pojin(String text) {
		return Arrays.asList(POJIN).indexOf(text);
	}

	/** Puts the record's tags into tags and returns the text after them. */
	static String readTags(String record, HashMap<String, String> tags) {
		int p = 0;
		while (p < record.length()) {
			int end = record.indexOf('\n', p);
			if (end < 0) end = record.length();
			String line = record.substring(p, end).trim();
			if (!line.isEmpty() && !line.startsWith("[")) break;
			Matcher m = TAG.matcher(line);
			if (m.matches()) tags.put(m.group(1), m.group(2));
			p = end + 1;
		}
		return p < record.length() ? record.substring(p) : "";
	}

	/** Parses one record into Dosa, reading digit squares in notation digits (0 new, 1 old). */
	boolean readGame(String record, int digits) {
		HashMap<String, String> tags = new HashMap<>();
		String body = readTags(record, tags);
		if (tags.isEmpty()) return false;
		Dosa.GameInfo info = dosa.gameInfo;
		info.event = tag(tags, "대회");
		info.round = tag(tags, "회전");
		info.date = tag(tags, "날짜");
		info.site = tag(tags, "장소");
		info.choPlayer = tag(tags, "초");
		info.hanPlayer = tag(tags, "한");
		info.timeControl = tag(tags, "제한시간");
		info.result = tag(tags, "결과");
		info.choTimeText = tags.containsKey("초시간") ? tags.get("초시간") : "";
		info.hanTimeText = tags.containsKey("한시간") ? tags.get("한시간") : "";
		dosa.giboCustomPosition = info.customPosition = tags.containsKey("판");
		if (info.customPosition) {
			dosa.positionText = info.position = tags.get("판");
		} else {
			dosa.giboChoPojin = info.choPojin = pojin(tags.get("초차림"));
			dosa.giboHanPojin = info.hanPojin = pojin(tags.get("한차림"));
			if (info.choPojin < 0 || info.hanPojin < 0) return false;
		}
		if (!startBoard()) return false;
		Arrays.fill(moveComments, null);
		Arrays.fill(moveAnnotations, null);
		for (long[] side : dosa.timeHistory) Arrays.fill(side, 0);
		boolean cho = dosa.choToMove;
		boolean times = false;
		int n = 0;
		int p = 0;
		while (p < body.length()) {
			char c = body.charAt(p);
			int end;
			if (Character.isWhitespace(c)) {
				p++;
			} else if (body.startsWith("{{", p)) {
				end = body.indexOf("}}", p);
				moveAnnotations[n] = body.substring(p + 2, end);
				p = end + 2;
			} else if (c == '{') {
				end = body.indexOf('}', p);
				moveComments[n] = body.substring(p + 1, end);
				p = end + 1;
			} else if (c == '(') {
				end = body.indexOf(')', p);
				String[] pair = body.substring(p + 1, end).split(",");
				dosa.timeHistory[0][n] = Long.parseLong(pair[0].trim());
				dosa.timeHistory[1][n] = Long.parseLong(pair[1].trim());
				times = true;
				p = end + 1;
			} else {
				for (end = p; end < body.length() && !Character.isWhitespace(body.charAt(end)) && "{(".indexOf(body.charAt(end)) < 0; end++);
				String token = body.substring(p, end);
				p = end;
				if (token.endsWith(".")) continue;
				int move = n < 400 ? readMove(token, cho, digits) : -1;
				if (move < 0) return false;
				dosa.moves[++n] = move;
				cho = !cho;
			}
		}
		dosa.totalMoves = info.moveCount = n;
		dosa.currentMove = 0;
		dosa.timeRecordLoaded = times;
		// continuingGibo: a game from a record keeps its formations and move times (resetBoardState, GiboInfo).
		dosa.viewingGibo = dosa.continuingGibo = true;
		// Back to the start board, as the callers replay from move 0.
		return startBoard();
	}

	/** Sets up the start board and side to move from the gibo's pojins or position. */
	boolean startBoard() {
		if (dosa.giboCustomPosition) return dosa.rules.setupFromPosition();
		dosa.rules.setupPojin(dosa.giboChoPojin, dosa.giboHanPojin);
		dosa.choToMove = true;
		return true;
	}

	/** Reads one move and plays it on the rules board; -1 when it is not a legal move. */
	int readMove(String token, boolean cho, int digits) {
		int from, to, type;
		if (token.equals(PASS)) {
			from = to = cho ? dosa.rules.choKingSquare : dosa.rules.hanKingSquare;
			type = 7;
		} else {
			Matcher m = MOVE.matcher(token);
			if (!m.matches()) return -1;
			from = square(m.group(1), digits);
			to = square(m.group(3), digits);
			type = pieceType(m.group(2).charAt(0));
			if (from < 0 || to < 0 || from == to || type != dosa.pieceTypes[from]) return -1;
		}
		int move = to << 7 | type << 14 | (from != to ? dosa.pieceTypes[to] : 0) << 17 | from;
		if (from != to) {
			if (dosa.rules.checkMove(cho, move) >= 2) return -1;
			dosa.rules.makeMove(cho, move);
		}
		// Bit 21 marks a move that gives check, bit 20 a cho move.
		if (dosa.rules.isInCheck(!cho)) move |= 0x200000;
		return cho ? move | 0x100000 : move;
	}

	/** Square of a two-character coordinate: a letter means English, digits new (0) or old (1) gibo. */
	static int square(String text, int digits) {
		int a = text.charAt(0), b = text.charAt(1) - '0';
		int file, rank;
		if (a >= 'a') {
			file = a - 'a';
			rank = b;
		} else if (digits == 1) {
			file = a - '1';
			rank = (b + 9) % 10;
		} else {
			rank = (10 - (a - '0')) % 10;
			file = b - 1;
		}
		return file < 0 ? -1 : rank * 9 + file;
	}

	static String squareText(int square, int format) {
		int rank = square / 9, file = square % 9;
		if (format == 2) return "" + (char) ('a' + file) + rank;
		if (format == 1) return "" + (file + 1) + (rank + 1) % 10;
		return "" + (10 - rank) % 10 + (file + 1);
	}

	static int pieceType(char c) {
		for (String set : PIECES) {
			if (set.indexOf(c) >= 0) return set.indexOf(c) + 1;
		}
		return 0;
	}

	/** A move in gameInfo.saveFormat squares and charFormat letters, e.g. 79졸78. */
	String moveText(int move) {
		int from = dosa.moveFrom(move), to = dosa.moveTo(move);
		if (from == to) return PASS;
		boolean cho = dosa.moveSide(move) == 1;
		int chars = dosa.charFormat;
		int set = chars == 1 ? (cho ? 2 : 3) : cho ? 0 : chars == 2 ? 3 : 1;
		int format = dosa.gameInfo.saveFormat;
		return squareText(from, format) + PIECES[set].charAt(dosa.movedPiece(move) - 1) + squareText(to, format);
	}

	/**
	 * The current game as a .gib record: gameInfo tags, then moves[1..gameInfo.moveCount]. A record
	 * being viewed keeps the move times it was read with; a played game writes its clock times.
	 */
	String recordText() {
		Dosa.GameInfo info = dosa.gameInfo;
		StringBuilder s = new StringBuilder();
		appendTag(s, "대회", info.event);
		appendTag(s, "회전", info.round);
		appendTag(s, "날짜", info.date);
		appendTag(s, "장소", info.site);
		appendTag(s, "초", info.choPlayer);
		appendTag(s, "한", info.hanPlayer);
		appendTag(s, "제한시간", info.timeControl);
		boolean times = !info.choTimeText.equals("");
		if (times) {
			appendTag(s, "초시간", info.choTimeText);
			appendTag(s, "한시간", info.hanTimeText);
		}
		appendTag(s, "결과", info.result);
		appendTag(s, "총수", "" + info.moveCount);
		if (info.customPosition) {
			appendTag(s, "판", info.position.trim());
		} else {
			appendTag(s, "초차림", POJIN[info.choPojin]);
			appendTag(s, "한차림", POJIN[info.hanPojin]);
		}
		s.append("\r\n");
		for (int i = 0; i <= info.moveCount; i++) {
			if (i > 0) {
				s.append(i).append(". ").append(moveText(dosa.moves[i]));
				if (dosa.timeRecordLoaded || times && !dosa.viewingGibo) s.append(" (").append(dosa.timeHistory[0][i]).append(',').append(dosa.timeHistory[1][i]).append(')');
			}
			if (moveComments[i] != null) s.append(" {").append(moveComments[i]).append('}');
			if (moveAnnotations[i] != null) s.append(" {{").append(moveAnnotations[i]).append("}}");
			if (s.charAt(s.length() - 1) != '\n') s.append("\r\n");
		}
		return s.append("\r\n").toString();
	}

	static void appendTag(StringBuilder s, String name, String value) {
		s.append('[').append(name).append(" \"").append(value).append("\"]\r\n");
	}
}
