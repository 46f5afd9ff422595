/*
 * Holds the whole state of a janggi game for the app: board arrays, the packed move list, clocks,
 * settings read from SharedPreferences, bitmaps and sounds, shared by the activities and the board
 * view. Commands reach a native engine as newline-ended text through sendCommand, and the engine
 * thread's replies come back as strings to engineHandler, which plays engine moves, shows analysis
 * lines and ends games. Human moves are checked in humanMove before reaching makeMove, which with
 * unmakeMove keeps currentMove in step with GameRules while boardView redraws pieces. A counter
 * sent with each png command lets the handler drop moves computed for an older engine position,
 * and timerHandler reposts itself each second to run the clocks. onCreate loads preferences,
 * starts the engine thread and builds the rules and record objects that most other methods use.
 */
package welviren.janggidosa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;

public class Dosa extends Application {

	// lock handed to the native command buffer
	static Object engineLock;

	/**
	 * 0 sends a tc total-time control with countdowns, 1 a fixed st time per move, and any other
	 * value an sd depth limit at level 4; fillTimeAndResult picks the clock text by the same
	 * value.
	 */
	int timeLimitMode;
	boolean boardLocked;
	String externalStoragePath;
	int selectedCaptureSoundId;
	int engineStyle;
	boolean menuOpen;
	String tempDirPath;
	int captureSound0Id;
	int saveFormat;
	boolean dialogShown;
	boolean engineThinking;
	int captureSound1Id;
	int inputFormat;
	boolean helpShown;
	boolean humanBothHighlighted;
	int captureSound2Id;
	int charFormat;
	boolean aboutShown;
	boolean studySavedGameOver;
	int janggunMaleSoundId;
	boolean continuingGibo;
	int giboSetting;
	int touchCount;
	boolean timerRunning;
	int munggunMaleSoundId;
	boolean giboNavigated;
	boolean engineLogging;
	int dragSquare;
	boolean countdownStarted;
	int bigjangMaleSoundId;
	boolean giboCustomPosition;
	boolean longGibo;
	int candidateCount;
	boolean hintShown;
	int janggunFemaleSoundId;
	int giboChoPojin;
	boolean isHanDownSide;
	boolean pausedAfterUndo;
	boolean coordsShown;
	int munggunFemaleSoundId;
	int giboHanPojin;
	int skin;
	boolean pieceSelected;
	boolean arrowsShown;
	int bigjangFemaleSoundId;
	/**
	 * Move index at the last save, -1 after resetGame; isModified reports no change while
	 * currentMove equals it.
	 */
	int savedAtMove;
	int boardImageIndex;
	boolean viewPrepared;
	boolean pendingViewUpdate;
	int clapSoundId;
	/**
	 * Count of png commands sent. Each bump makes the engine handler ignore move lines until a
	 * png2 reply brings the same number back into pngReceived.
	 */
	int pngSent;
	boolean resignAllowed;
	boolean fullScreen;
	boolean timeRecordLoaded;
	int errorSoundId;
	int pngReceived;
	boolean autoPlayPaused;
	boolean startupSession;
	boolean soundPending;
	int annotationSoundId;
	/**
	 * 0 means the human plays cho and the engine han, 1 the reverse, 2 the human plays both sides
	 * while the engine only analyses, 3 the engine plays both; canSelect, canMove and
	 * updatePlayerNames all branch on it.
	 */
	int humanPlays;
	int fileSortOrder;
	boolean panEdited;
	boolean notationShown;
	int oneSoundId;
	int blueSetting;
	boolean pieceMoving;
	int twoSoundId;
	int redSetting;
	boolean tryVarHumanBoth;
	boolean layoutDone;
	int threeSoundId;
	int studySavedLevel;
	boolean autoRotate;
	boolean hintPending;
	Bitmap boardBitmap;
	int fourSoundId;
	int studySavedHumanPlays;
	boolean savedGameExists;
	boolean timerRestartPending;
	Bitmap choKingBitmap;
	int fiveSoundId;
	int autoMoveTimeSpan;
	boolean restoringGame;
	/**
	 * Mode saved the first time play switches away from it, -1 while nothing is saved; resetGame
	 * puts it back.
	 */
	int humanPlaysBeforeSwitch;
	Bitmap choChaBitmap;
	int sixSoundId;
	boolean autoGiboSave;
	boolean clockPaused;
	boolean sendGoOnNextMove;
	Bitmap choPoBitmap;
	int sevenSoundId;
	boolean autoSaving;
	boolean gameModified;
	boolean switchToAutoPlay;
	Bitmap choMaBitmap;
	int eightSoundId;
	boolean autoOpenedGiboSave;
	boolean swapSidesOnGo;
	boolean panHanToMove;
	Bitmap choSangBitmap;
	int nineSoundId;
	boolean keepScreenOn;
	boolean editingExistingPan;
	boolean panInCheck;
	Bitmap choSaBitmap;
	int tenSoundId;
	int totalTimeMinutes;
	boolean customPosition;
	boolean handicapped;
	Bitmap choJolBitmap;
	int oneLeftSoundId;
	int moveTimeSeconds;
	boolean giboTimerActive;
	boolean moveMadeSinceUndo;
	Bitmap choKingHighlightBitmap;
	int twoLeftSoundId;
	int mistakeLevel;
	int pieceForm;
	boolean lastMoveByEngine;
	Bitmap choChaHighlightBitmap;
	int threeLeftSoundId;
	boolean isMistakeOn;
	int janggunVoice;
	boolean animating;
	Bitmap choPoHighlightBitmap;
	int fourLeftSoundId;
	boolean ready;
	boolean timeLimitToHuman;
	int moveSoundChoice;
	boolean autoSaved;
	Bitmap choMaHighlightBitmap;
	int lastSoundId;
	boolean bigjangAllowed;
	int captureSoundChoice;
	int hashSizeMb;
	Bitmap choSangHighlightBitmap;
	MotionEvent lastTouchEvent;
	boolean repetitionAllowed;
	long choMoveTime;
	boolean randomPojin;
	Bitmap choSaHighlightBitmap;
	float touchDownX;
	int startSquare;
	boolean pojinBook;
	long hanMoveTime;
	boolean timeWarned;
	Bitmap choJolHighlightBitmap;
	float touchDownY;
	boolean choToMove;
	boolean ponder;
	long choTimeUsed;
	boolean countSoundsLoaded;
	Bitmap hanKingBitmap;
	Engine engine;
	boolean navigating;
	boolean showThinking;
	long hanTimeUsed;
	Bitmap hanChaBitmap;
	GameRules rules;
	boolean showThinkingInView;
	Bitmap hanPoBitmap;
	GameRecord gameRecord;
	boolean learn;
	Bitmap hanMaBitmap;
	JanggiBoardView boardView;
	int totalMoves;
	boolean humanUpside;
	int choCountdownUsed;
	Bitmap hanSangBitmap;
	JanggiBoardView backupBoardView;
	int markSquare;
	boolean soundOn;
	int countdownSeconds;
	Bitmap hanSaBitmap;
	File externalFilesDir;
	int markedMove;
	boolean highlightMoves;
	int hanCountdownUsed;
	Bitmap hanJolBitmap;
	boolean coordinatesShown;
	int countdownUsed;
	Bitmap hanKingHighlightBitmap;
	int markSide;
	boolean showCaptured;
	int hanCountdownLeft;
	Bitmap hanChaHighlightBitmap;
	ArrayList<HashMap<String, String>> gameList;
	int markType;
	boolean showMateCount;
	int countdownTimes;
	Bitmap hanPoHighlightBitmap;
	boolean showLastForm;
	int countdownTick;
	Bitmap hanMaHighlightBitmap;
	int listPosition;
	boolean firstMove;
	boolean replaying;
	Bitmap hanSangHighlightBitmap;
	int listTop;
	boolean confirmExit;
	boolean editDirty;
	Bitmap hanSaHighlightBitmap;
	int listCount;
	boolean recordTimeBoth;
	Bitmap hanJolHighlightBitmap;
	long engineTimeSeconds;
	boolean timeLimitToHumanBoth;
	int editSquare;
	Bitmap humanBothBitmap;
	boolean annotSound;
	Bitmap humanBothHighlightBitmap;
	boolean showScore;
	int editPiece;
	SoundPool soundPool;
	int lastCaptured;
	int selectedMoveSoundId;
	boolean isWaitingEngine;
	/**
	 * 2 when the last move captured nothing, 1 when it took a piece of type 1, 0 for any other
	 * capture, as restoreSavedGame sets it.
	 */
	int captureState;
	int moveSound0Id;
	boolean inCheck;
	int level;
	int moveSound1Id;
	boolean gameOver;
	int searchDepth;
	boolean resumed;
	int moveSound2Id;
	/**
	 * Piece type per square, 1 to 7 in the order buildPositionText names them and 0 for none;
	 * squares 0 to 89 are the board as rank*9+file, so square 20 is file c, rank 2.
	 */
	int[] pieceTypes = new int[102];
	/**
	 * Owner per square: 1 cho, 0 han, 2 empty.
	 */
	int[] pieceSides = new int[102];
	/**
	 * Number of plies played; move k of the game sits in moves[k], so moves[0] is never a played
	 * move and moves[currentMove + 1] is the next one to replay.
	 */
	int currentMove = 0;
	/**
	 * Furthest move reached by play, -1 before any; forward redoes undone moves only up to it.
	 */
	int lastPlayedMove = -1;
	int previousMove = 0;
	/**
	 * flipped and mirrored give the drawn orientation, while flipBase and mirrorBase keep the
	 * user's own flips so resetBoardState can recompute flipped relative to them.
	 */
	boolean flipped = false;
	boolean mirrored = false;
	boolean flipBase = false;
	boolean mirrorBase = false;
	/**
	 * 401 slots cover the 400-move cap that makeMove enforces plus the unused slot 0.
	 */
	int[] moves = new int[401];
	/**
	 * Board snapshot that isModified compares square by square with the live arrays while a
	 * position is being edited.
	 */
	int[] savedSides = new int[90];
	int[] savedTypes = new int[90];
	boolean analyzing = false;
	boolean viewingGibo = false;
	boolean editingPan = false;
	boolean studyMode = false;
	boolean freePlay = false;
	boolean thinkingSuppressed = false;
	/**
	 * Seconds used by cho (row 0) and han (row 1) at each move index, read back by the
	 * restoreClocks methods when stepping through a game.
	 */
	long[][] timeHistory;
	long[][] timeHistoryCopy;
	int touchedSquare;
	int selectedSquare;
	String fileName;
	String filePath;
	String moveLabelText;
	String pvHeader;
	/**
	 * Last hint from the engine, put in front of pv lines when it is the human's turn.
	 */
	String hintMove;
	int[] scoreTotals;
	int[] studySavedMoves;
	String eventName;
	String roundName;
	String dateText;
	String siteText;
	String resultText;
	String timeControlText;
	String choPlayerName;
	String hanPlayerName;
	String choTeam;
	String hanTeam;
	String hanScoreText;
	String choScoreText;
	String sourceGibPath;
	String targetGibName;
	String lastDirectory;
	String panFilePath;
	String searchEvent;
	String positionText;
	boolean savingFile;
	boolean probOn;
	/**
	 * Material value by piece type index; countMaterial skips type 7, so the king never counts. A
	 * cho cha and po together give 13 + 7 = 20.
	 */
	int[] pieceScores;
	boolean alwaysUndoOnce;
	PlayerInfo playerInfo;
	GameInfo gameInfo;
	boolean alertsEnabled;
	boolean isSessionActive, viewingOutsideFile, positionEdited;
	boolean capturedPieceShown, isAutoNoteEnabled, isCountdownStarted, voiceCallsOn = true;
	boolean isMoveLocked, isWaitingAnalysis, isCheckShown;
	int flaggedMove, spokenCount, lastMoveSound, lastSearchDepth;
	int screenWidth, screenHeight, edgeHeight;
	boolean inSearch, loadCancelled, gibFileDeleted, giboInfoChanged, savingGibo, savingBakbo, isFirstMoveDone, isWaitingForTimer;
	boolean searchIgnoreColor, searchIgnoreChoPojin, searchIgnoreHanPojin, saveSearchResult;
	int searchChoPojin, searchHanPojin;
	boolean studySavedMistakeOn;
	int savedTotalMoves;
	String giboSaveName, searchChoPlayer, searchHanPlayer;
	private Activity activity;
	Handler engineHandler;
	Handler timerHandler;

	/**
	 * Only sets defaults and builds the two handlers; preferences, engine, rules and record are
	 * created later in onCreate. The Application is constructed on the main thread, so both
	 * handlers run their messages there and may touch views.
	 */
	public Dosa() {
		super();
		timeHistory = (long[][]) Array.newInstance(long.class, 2, 401);
		timeHistoryCopy = (long[][]) Array.newInstance(long.class, 2, 401);
		// -1 means no square touched or selected.
		touchedSquare = -1;
		selectedSquare = -1;
		fileName = "";
		filePath = "";
		moveLabelText = "";
		pvHeader = "";
		hintMove = "";
		scoreTotals = new int[2];
		studySavedMoves = new int[401];
		eventName = "";
		roundName = "";
		dateText = "";
		siteText = "";
		resultText = "";
		timeControlText = "";
		choPlayerName = "";
		hanPlayerName = "";
		choTeam = "";
		hanTeam = "";
		hanScoreText = "";
		choScoreText = "";
		sourceGibPath = "";
		targetGibName = "";
		lastDirectory = "";
		panFilePath = "";
		searchEvent = "";
		positionText = "";
		savingFile = false;
		probOn = true;
		pieceScores = new int[]{0, 2, 3, 3, 5, 7, 13};
		// Overwritten in onCreate by the Always Undo Once preference, whose default there is
		// false.
		alwaysUndoOnce = true;
		playerInfo = new PlayerInfo();
		gameInfo = new GameInfo();
		alertsEnabled = false;
		activity = null;
		// handles the lines the engine thread reports
		engineHandler = new Handler() {
			// Packed code of the engine's latest move, built from the four square characters of
			// its move line.
			int engineMove;
			// Set when this handler itself sent go after the engine's move, so the progress
			// display is left alone for that move.
			boolean goSent = false;

			// Handles one engine line per message, carried in message.obj. Move lines are played
			// on the board; png2, error, decline and result lines are consumed next; the remaining
			// lines only change the status text, and only while thinking display is on and no
			// position is being edited.
			@Override
			public void handleMessage(Message message) {
				Activity activity = getActivity();
				String obj = (String) message.obj;
				// Lines that arrive before a board view exists are dropped.
				if (boardView == null) {
					return;
				}
				TextView statusText = boardView.statusText;
				String prefix = "";
				if (obj.startsWith("move")) {
					// A move line is move, a space and four square characters, so move b0c2 yields
					// b0c2.
					String moveText = obj.substring(5, 9);
					// Moves computed for a position the app has since replaced are ignored: every
					// png sent raises pngSent, and only the matching png2 reply lets moves through
					// again.
					if (pngSent != pngReceived) {
						return;
					}
					// A pending view update is cut short so the board is settled before the
					// engine's move is drawn.
					if (pendingViewUpdate) {
						boardView.cancelAnimation();
					}
					engineMove = parseMove(choToMove, moveText);
					makeMove(choToMove, engineMove);
					// At the 400-move cap makeMove ends the game instead of moving, so nothing
					// after it may run.
					if (gameOver) {
						return;
					}
					choToMove ^= true;
					moveMadeSinceUndo = true;
					lastPlayedMove = currentMove;
					lastMoveByEngine = true;
					boardView.movePiece(engineMove);
					if (!ponder) {
						statusText.setText("");
					}
					goSent = false;
					// startEngine sets sendGoOnNextMove. When sides are not swapped the engine
					// keeps working after its reply: analysis or frc in mode 2, another go in the
					// other modes.
					if (sendGoOnNextMove) {
						sendGoOnNextMove = false;
						if (!swapSidesOnGo) {
							if (humanPlays == 2) {
								if (showThinking && !thinkingSuppressed) {
									if (!analyzing) {
										sendCommand("analyze\n");
										analyzing = true;
									}
								} else {
									sendCommand("frc\n");
								}
							} else {
								sendCommand("go\n");
								goSent = true;
							}
						}
					}
					// In mode 3 the engine answers itself, so go follows each of its moves until
					// stopEngine marks auto play paused.
					if (humanPlays == 3) {
						if (!autoPlayPaused) {
							sendCommand("go\n");
							boardView.setProgressVisible(false);
						}
					} else if (!goSent) {
						boardView.setProgressVisible(true);
					}
				} else {
					// png2 carries the number of the latest png command the engine has handled.
					if (obj.startsWith("png2")) {
						Scanner scanner = new Scanner(obj);
						scanner.next();
						pngReceived = scanner.nextInt();
						return;
					}
					if (obj.startsWith("error")) {
						showNotice(activity, getString(R.string.error_occured));
						return;
					}
					if (obj.startsWith("decline")) {
						showNotice(activity, getString(R.string.draw_declined));
						return;
					}
					// Result lines end the game only when the engine is a player; in mode 2 and
					// while viewing a record they fall through to the display code below.
					if (obj.startsWith("1-0")) {
						if (humanPlays != 2 && !viewingGibo) {
							endGame(activity, obj);
							return;
						}
					}
					if (obj.startsWith("0-1")) {
						if (humanPlays != 2 && !viewingGibo) {
							endGame(activity, obj);
							return;
						}
					}
					if (obj.startsWith("1/2")) {
						if (humanPlays != 2 && !viewingGibo) {
							endGame(activity, obj);
							return;
						}
					}
				}
				if (gameOver) {
					return;
				}
				// A line such as mate in 3 gives 3 as its third token.
				if (showMateCount && obj.startsWith("mate in")) {
					Scanner scanner = new Scanner(obj);
					scanner.next();
					scanner.next();
					int mateMoves = scanner.nextInt();
					showToast(mateMoves + getString(R.string.mate_infewmoves));
					return;
				}
				// When viewing a record, the current move's comment, or else its annotation, heads
				// every status text.
				if (viewingGibo) {
					if (gameRecord.moveComments[currentMove] != null) {
						prefix = gameRecord.moveComments[currentMove] + "\n\n";
					} else if (gameRecord.moveAnnotations[currentMove] != null) {
						prefix = gameRecord.moveAnnotations[currentMove] + "\n\n";
					}
				}
				if (!editingPan) {
					if ((!viewingGibo && showThinking || viewingGibo && showThinkingInView) && !thinkingSuppressed) {
						if (obj.startsWith("hint")) {
							hintMove = obj.substring(4);
							return;
						}
						// True only when the human is to move: cho in mode 0, han in mode 1, never
						// in modes 2 and 3 or during analysis.
						boolean humanTurn = humanPlays != 0 ? humanPlays == 1 && !choToMove : choToMove;
						if (analyzing) {
							humanTurn = false;
						}
						// pvhead must be tested before pv, since every pvhead line also starts
						// with pv.
						if (obj.startsWith("pvhead")) {
							pvHeader = obj.substring(7);
							return;
						}
						if (obj.startsWith("pv")) {
							String line;
							if (humanTurn) {
								line = String.format("%s %s%s", pvHeader, hintMove, obj.substring(3));
							} else {
								line = String.format("%s%s", pvHeader, obj.substring(3));
							}
							statusText.setText(prefix + line);
							return;
						}
						if (obj.startsWith("show")) {
							prefix = prefix + obj.substring(5);
							statusText.setText(prefix);
						}
						// Outside record viewing and mode 2 the book text itself is hidden and
						// only the prefix shows.
						if (obj.startsWith("book")) {
							if (!viewingGibo && humanPlays != 2) {
								statusText.setText(prefix);
							} else {
								statusText.setText(prefix + obj.substring(5));
							}
						}
					}
				}
			}
		};
		// ticks the clocks once a second
		timerHandler = new Handler() {
			// Each tick adds one second to the moving side's per-move time and total, redraws that
			// side's clock row (1 for cho, 0 for han) and posts the next tick a second later. A
			// tick that fails the checks below, or returns early, posts nothing, so the clock
			// stands still until a new tick is posted.
			@Override
			public void handleMessage(Message message) {
				// Clocks run in play, or in a record only with giboTimerActive, and in mode 2 only
				// when time is recorded or limited for both sides.
				if (timerRunning && (!viewingGibo || giboTimerActive)
						&& (humanPlays != 2 || recordTimeBoth || giboTimerActive || timeLimitToHumanBoth)) {
					// After an undo under a human time limit the clock waits until a move clears
					// pausedAfterUndo.
					if (timeLimitToHuman && !studyMode && pausedAfterUndo) {
						return;
					}
					if (choToMove) {
						choMoveTime += 1L;
						long used = choTimeUsed += 1L;
						if (boardView != null && used < 360000L) {
							boardView.invalidateRow(1);
						}
					} else {
						hanMoveTime += 1L;
						long used = hanTimeUsed += 1L;
						if (boardView != null && used < 360000L) {
							boardView.invalidateRow(0);
						}
					}
					// Timeouts are checked only while a time limit is in force and outside study
					// mode.
					if (!gameOver && !studyMode
							&& (timeLimitToHuman && !giboTimerActive || humanPlays == 2 && timeLimitToHumanBoth)) {
						// When checkTimeout reports a timeout, the tick is not reposted, so the
						// clock stops.
						if (boardView != null && boardView.checkTimeout()) {
							return;
						}
					}
					timerHandler.sendEmptyMessageDelayed(0, 1000L);
				}
			}
		};
	}

	/**
	 * Hands both sides to the human; does nothing in mode 2. Otherwise it drops any selection,
	 * saves the old mode once so resetGame can restore it, stops the engine and starts analysis
	 * with mode already 2, so the pndr choice depends only on the ponder setting.
	 */
	void switchToHumanBoth() {
		if (humanPlays == 2) {
			return;
		}
		boardView.humanBothIcon.setImageBitmap(humanBothHighlightBitmap);
		humanBothHighlighted = true;
		if (pieceSelected) {
			pieceSelected = false;
			selectedSquare = -1;
			boardView.clearSelection();
		}
		if (!studyMode && humanPlaysBeforeSwitch == -1) {
			humanPlaysBeforeSwitch = humanPlays;
		}
		stopEngine();
		humanPlays = 2;
		startAnalysis();
		if (ponder && (humanPlays != 3 || viewingGibo)) {
			sendCommand("pndr on\n");
		} else {
			sendCommand("pndr off\n");
		}
		updatePlayerNames();
		boardView.invalidate(boardView.boardRect);
		// The next startEngine restarts the clocks.
		timerRestartPending = true;
	}

	/**
	 * Sorts in place by order: 0 newest modified first, 1 oldest first, 2 name descending and 3
	 * name ascending, both names compared ignoring case. Any other order leaves the array as it
	 * was.
	 */
	void sortFiles(File[] files, int order) {
		if (order == 0) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File file, File other) {
					long lastModified = file.lastModified();
					if (lastModified > other.lastModified()) {
						return -1;
					}
					if (file.lastModified() < other.lastModified()) {
						return 1;
					}
					return 0;
				}
			});
		} else if (order == 1) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File file, File other) {
					long lastModified = file.lastModified();
					if (lastModified > other.lastModified()) {
						return 1;
					}
					if (file.lastModified() < other.lastModified()) {
						return -1;
					}
					return 0;
				}
			});
		} else if (order == 2) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File file, File other) {
					int result = file.getName().compareToIgnoreCase(other.getName());
					if (result > 0) {
						return -1;
					}
					if (result < 0) {
						return 1;
					}
					return 0;
				}
			});
		} else if (order == 3) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File file, File other) {
					int result = file.getName().compareToIgnoreCase(other.getName());
					if (result > 0) {
						return 1;
					}
					if (result < 0) {
						return -1;
					}
					return 0;
				}
			});
		}
	}

	/**
	 * Lets the engine take the side to move; skipped in mode 3, while the engine thinks, while
	 * editing a position and after the game ends. With swapSidesOnGo the human gives the engine
	 * the side to move: mode 0 becomes 1, 1 becomes 0, and mode 2 becomes whichever of them leaves
	 * the side to move to the engine.
	 */
	void startEngine() {
		if (!editingPan && !gameOver) {
			int mode = humanPlays;
			if (mode != 3 && !engineThinking) {
				if (mode == 2 || humanBothHighlighted) {
					boardView.humanBothIcon.setImageBitmap(humanBothBitmap);
					humanBothHighlighted = false;
				}
				if (pieceSelected) {
					pieceSelected = false;
					selectedSquare = -1;
				}
				if (analyzing) {
					sendCommand("exit\n");
					analyzing = false;
				}
				if (!studyMode && humanPlaysBeforeSwitch == -1) {
					humanPlaysBeforeSwitch = humanPlays;
				}
				if (switchToAutoPlay) {
					humanPlays = 3;
					autoPlayPaused = false;
					sendCommand("go\n");
					updatePlayerNames();
					boardView.invalidate(boardView.boardRect);
					switchToAutoPlay = false;
				} else if (swapSidesOnGo) {
					int current = humanPlays;
					if (current == 0) {
						humanPlays = 1;
						sendCommand("go\n");
					} else if (current == 1) {
						humanPlays = 0;
						sendCommand("go\n");
					} else if (current == 2) {
						if (choToMove) {
							humanPlays = 1;
						} else {
							humanPlays = 0;
						}
						sendCommand("go\n");
					}
					updatePlayerNames();
					boardView.invalidate(boardView.boardRect);
				} else {
					sendCommand("go\n");
				}
				boardView.setProgressVisible(false);
				if (timerRestartPending) {
					boardView.updateClocks();
					startTimer();
					timerRestartPending = false;
				}
				pausedAfterUndo = false;
				// Tells the engine handler that its next move is the reply to this go.
				sendGoOnNextMove = true;
			}
		}
	}

	/**
	 * Asks the thinking engine to play at once. In mode 2 the engine only thinks for a hint, so
	 * movenow is sent there only while a hint is pending.
	 */
	void moveNow() {
		if (!engineThinking) {
			return;
		}
		int mode = humanPlays;
		if (mode == 0 || mode == 1 || mode == 3) {
			sendCommand("movenow\n");
		} else if (mode == 2 && hintPending) {
			sendCommand("movenow\n");
		}
	}

	/**
	 * A pass is the side's king moving to its own square. canSelect checks the king belongs to a
	 * side the human may move, and humanMove refuses the pass when that side is in check.
	 */
	void pass() {
		if (!editingPan && !gameOver && humanPlays != 3 && !engineThinking) {
			if (pieceSelected) {
				pieceSelected = false;
				selectedSquare = -1;
			}
			int kingSquare;
			if (choToMove) {
				kingSquare = rules.choKingSquare;
			} else {
				kingSquare = rules.hanKingSquare;
			}
			if (!canSelect(kingSquare)) {
				return;
			}
			humanMove(kingSquare, kingSquare, true);
		}
	}

	/**
	 * Steps one ply back. In a record only the engine's position moves, by moveto; in play
	 * undoLastMove may take back two plies, the engine resyncs, the clocks return to their
	 * recorded values and the new move's comment, if any, replaces the status text.
	 */
	void backward() {
		int move = currentMove;
		if (move <= 0) {
			return;
		}
		previousMove = move;
		if (viewingGibo) {
			takeBackMove();
			syncEnginePosition();
			if (timeRecordLoaded) {
				restoreClocksBackward();
			}
			boardView.advancePieces();
		} else {
			boardView.clearSelection();
			undoLastMove();
			if (analyzing) {
				syncEnginePosition();
			} else {
				syncEngine();
			}
			restoreClocks();
			if (!studyMode) {
				String[] comments = gameRecord.moveComments;
				int current = currentMove;
				if (comments[current] != null) {
					boardView.statusText.setText(comments[current]);
					return;
				}
			}
			boardView.statusText.setText("");
		}
	}

	/**
	 * flipBase toggles with flipped so the user's flip survives the recomputation in
	 * resetBoardState.
	 */
	void flipBoard() {
		flipped ^= true;
		flipBase ^= true;
		boardView.layoutPieces();
	}

	void mirrorBoard() {
		mirrorBase = mirrored ^= true;
		boardView.layoutPieces();
	}

	/**
	 * In a record, plays moves[currentMove + 1] if the record has it. In play, redoes only undone
	 * moves up to lastPlayedMove, then resyncs the engine and clocks even when nothing was redone.
	 */
	void forward() {
		int move = currentMove;
		previousMove = move;
		if (viewingGibo) {
			if (move < totalMoves) {
				int nextMove = moves[move + 1];
				makeMove(choToMove, nextMove);
				choToMove ^= true;
				boardView.movePiece(moves[currentMove]);
				if (timeRecordLoaded) {
					restoreClocksForward();
				}
			}
		} else {
			if (move < lastPlayedMove) {
				replayNextMove();
			}
			if (analyzing) {
				syncEnginePosition();
			} else {
				syncEngine();
			}
			restoreClocks();
			boardView.invalidate(boardView.boardRect);
		}
	}

	/**
	 * Jumps to a move index by single steps, bounded by totalMoves going forward and stopping at 0
	 * going back; an equal target does nothing. Clocks are restored once at the end, not per step.
	 */
	void gotoMove(int target) {
		int move = currentMove;
		previousMove = move;
		if (target > move) {
			replaying = true;
			while (currentMove < target && currentMove < totalMoves) {
				makeMove(choToMove, moves[currentMove + 1]);
				choToMove ^= true;
				boardView.movePiece(moves[currentMove]);
			}
			if (timeRecordLoaded) {
				restoreClocksForward();
			}
			replaying = false;
			return;
		}
		if (target < move) {
			while (currentMove > target && currentMove >= 1) {
				takeBackMove();
				boardView.advancePieces();
			}
			if (timeRecordLoaded) {
				restoreClocksBackward();
			}
		}
	}

	// move code: bits 0-6 from, 7-13 to, 14-16 moved piece, 17-19 captured piece, bit 20 cho
	int parseMove(boolean cho, String text) {
		// The file is a letter counted from a and the rank a digit counted from 0: b0c2 gives from
		// 0*9+1 = 1 and to 2*9+2 = 20.
		int fromFile = text.charAt(0) - 97;
		int fromRank = text.charAt(1) - 48;
		int toFile = text.charAt(2) - 97;
		int toRank = text.charAt(3) - 48;
		int from = fromRank * 9 + fromFile;
		int to = toRank * 9 + toFile;
		int piece = pieceTypes[from];
		// A cho ma (type 4) from 1 to 20 with nothing captured is 20<<7 | 4<<14 | 1 = 68097, and
		// 1116673 with bit 20 set. A pass has equal squares and records no capture.
		int move = to << 7 | ((from != to ? pieceTypes[to] : 0) << 17 | piece << 14) | from;
		return cho ? 0x100000 | move : move;
	}

	/**
	 * Fills the record header from the current game, using the unknown string for empty fields and
	 * today's date as yyyy-MM-dd, also kept in dateText. The user's name goes to the human's side
	 * by mode, to both sides in mode 2, and the stored player names fill the rest.
	 */
	void fillGameInfo() {
		gameInfo.event = eventName.equals("") ? getString(R.string.casual_game) : eventName;
		gameInfo.round = roundName.equals("") ? getString(R.string.unknown) : roundName;
		Date date = new Date();
		String today = dateText = new SimpleDateFormat("yyyy-MM-dd").format(date);
		gameInfo.date = today;
		if (siteText.equals("")) {
			gameInfo.site = playerInfo.siteName.equals("") ? getString(R.string.unknown) : playerInfo.siteName;
		} else {
			gameInfo.site = siteText;
		}
		int mode = humanPlays;
		if (mode == 0) {
			gameInfo.choPlayer = playerInfo.userName.equals("") ? getString(R.string.unknown) : playerInfo.userName;
			gameInfo.hanPlayer = hanPlayerName;
		} else if (mode == 1) {
			gameInfo.choPlayer = choPlayerName;
			gameInfo.hanPlayer = playerInfo.userName.equals("") ? getString(R.string.unknown) : playerInfo.userName;
		} else if (mode == 2) {
			if (playerInfo.userName.equals("")) {
				gameInfo.choPlayer = getString(R.string.unknown);
				gameInfo.hanPlayer = getString(R.string.unknown);
			} else {
				gameInfo.hanPlayer = gameInfo.choPlayer = playerInfo.userName;
			}
		} else {
			gameInfo.choPlayer = choPlayerName;
			gameInfo.hanPlayer = hanPlayerName;
		}
		gameInfo.timeControl = getString(R.string.unknown);
		gameInfo.choPojin = blueSetting;
		gameInfo.hanPojin = redSetting;
		gameInfo.moveCount = currentMove;
		fillTimeAndResult();
		if (!customPosition && !giboCustomPosition) {
			gameInfo.customPosition = false;
		} else {
			gameInfo.customPosition = true;
			gameInfo.position = positionText;
		}
		gameInfo.saveFormat = saveFormat;
	}

	/**
	 * Redoes one undone ply and, in modes 0 and 1, the engine's reply too when the engine is now
	 * to move and lastPlayedMove is not yet reached, so each redo hands the turn back to the
	 * human. Passes only advance currentMove.
	 */
	void replayNextMove() {
		replaying = true;
		int move = moves[currentMove + 1];
		if (moveFrom(move) == moveTo(move)) {
			currentMove++;
		} else {
			makeMove(choToMove, move);
		}
		choToMove ^= true;
		boardView.movePiece(moves[currentMove]);
		int mode = humanPlays;
		if (mode == 0 || mode == 1) {
			int current = currentMove;
			// In a custom position with the human as han, redo stops after move 1 without pairing.
			if (current != lastPlayedMove && (!customPosition || mode != 1 || current != 1) && (mode != 0 || !choToMove)
					&& (mode != 1 || choToMove)) {
				int nextMove = moves[current + 1];
				if (moveFrom(nextMove) == moveTo(nextMove)) {
					currentMove++;
				} else {
					makeMove(choToMove, nextMove);
				}
				choToMove = !choToMove;
				boardView.movePiece(moves[currentMove]);
			}
		}
		replaying = false;
	}

	// squares 90..101 are outside the board
	void clearReserve() {
		// Side 2 and type 0 are the same empty values the board squares use.
		for (int square = 90; square < 102; square++) {
			pieceSides[square] = 2;
			pieceTypes[square] = 0;
		}
	}

	/**
	 * Zeroes per-move times, totals and countdown state; the view refresh is skipped before a
	 * board view exists.
	 */
	void resetClocks() {
		hanMoveTime = 0L;
		choMoveTime = 0L;
		countdownTick = 0;
		choTimeUsed = hanTimeUsed = 0;
		spokenCount = 0;
		choCountdownUsed = 0;
		hanCountdownUsed = 0;
		hanCountdownLeft = 0;
		countdownUsed = 0;
		timeWarned = false;
		countdownStarted = false;
		pausedAfterUndo = false;
		if (boardView != null) {
			boardView.updateClocks();
		}
	}

	boolean checkModified() {
		isModified();
		return true;
	}

	/**
	 * Every command goes through the native buffer together with engineLock; callers end each
	 * command with a newline.
	 */
	void sendCommand(String command) {
		setCmdBuffer(command, engineLock);
	}

	/**
	 * Sends the engine its whole setup for a game: new, then position, time control, formats and
	 * options, and last a png with a fresh number so moves still queued from the old game are
	 * dropped. A standard game sends formations, taken from the record when one is viewed or
	 * continued; a custom position sends setboard with positionText instead.
	 */
	void initEngine() {
		sendCommand("new\n");
		sendCommand("nc " + candidateCount + "\n");
		sendCommand("level " + level + "\n");
		sendCommand("style " + engineStyle + " " + engineStyle + "\n");
		if (!customPosition && !giboCustomPosition) {
			if (!viewingGibo && !continuingGibo) {
				sendPojin(blueSetting, redSetting);
			} else {
				sendPojin(giboChoPojin, giboHanPojin);
			}
		} else {
			if (handicapped) {
				sendCommand("bakbo off\n");
			} else {
				sendCommand("bakbo on\n");
			}
			sendCommand(String.format("setboard %s\n", positionText));
		}
		sendCommand("ht " + hashSizeMb + "M\n");
		if (learn) {
			sendCommand("learn on\n");
		} else {
			sendCommand("learn off\n");
		}
		sendTimeControl();
		int input = inputFormat;
		if (input == 0) {
			sendCommand("inputformat newgibo\n");
		} else if (input == 1) {
			sendCommand("inputformat oldgibo\n");
		} else if (input == 2) {
			sendCommand("inputformat english\n");
		}
		int save = saveFormat;
		if (save == 0) {
			sendCommand("saveformat newgibo\n");
		} else if (save == 1) {
			sendCommand("saveformat oldgibo\n");
		} else if (save == 2) {
			sendCommand("saveformat english\n");
		}
		int chars = charFormat;
		if (chars == 0) {
			sendCommand("gibocharformat korean\n");
		} else if (chars == 1) {
			sendCommand("gibocharformat chinese\n");
		} else {
			sendCommand("gibocharformat mixed\n");
		}
		if (longGibo) {
			sendCommand("longgibo on\n");
		} else {
			sendCommand("longgibo off\n");
		}
		if (ponder && (humanPlays != 3 || viewingGibo)) {
			sendCommand("pndr on\n");
		} else {
			sendCommand("pndr off\n");
		}
		if (resignAllowed) {
			sendCommand("resign on\n");
		} else {
			sendCommand("resign off\n");
		}
		if (bigjangAllowed) {
			sendCommand("bigjang on\n");
		} else {
			sendCommand("bigjang off\n");
		}
		if (repetitionAllowed) {
			sendCommand("repetition on\n");
		} else {
			sendCommand("repetition off\n");
		}
		if (showThinking && !thinkingSuppressed) {
			sendCommand("post on\n");
		} else {
			sendCommand("post off\n");
		}
		sendCommand(String.format("hp %d\n", humanPlays));
		if (pojinBook) {
			sendBookOption();
		} else {
			sendCommand("book off\n");
		}
		// Mistakes are enabled only below level 4, and then always at mistakeLevel 5.
		if (isMistakeOn) {
			if (level != 4) {
				mistakeLevel = 5;
				sendCommand("mistake " + mistakeLevel + "\n");
			} else {
				sendCommand("mistake 0\n");
			}
		} else {
			sendCommand("mistake 0\n");
		}
		sendCommand("book numberoff\n");
		// Level 4 also switches verbose output on.
		if (level != 4) {
			sendCommand("verbose 0\n");
		} else {
			sendCommand("verbose 10000\n");
		}
		if (probOn) {
			sendCommand("prob on\n");
		} else {
			sendCommand("prob off\n");
		}
		sendCommand("png " + ++pngSent + "\n");
	}

	/**
	 * Inverse of parseMove: square 20 gives file 20 % 9 = 2, letter c, and rank 20 / 9 = 2, so the
	 * square text is c2.
	 */
	void sendMove(int move) {
		int fromFile = moveFrom(move) % 9;
		int fromRank = moveFrom(move) / 9;
		int toFile = moveTo(move) % 9;
		int toRank = moveTo(move) / 9;
		sendCommand(String.format("%c%c%c%c\n", fromFile + 97, fromRank + 48, toFile + 97, toRank + 48));
	}

	/**
	 * Feeds the engine every move after currentMove in frc mode so it holds the whole line, then
	 * sends moveto 0; restoreSavedGame calls it right after initEngine, and syncEngine later moves
	 * the engine to the current move. Analysis, if on, is left first and restarted at the end.
	 */
	void sendRemainingMoves() {
		boolean wasAnalyzing;
		if (analyzing) {
			sendCommand("exit\n");
			wasAnalyzing = true;
		} else {
			wasAnalyzing = false;
		}
		sendCommand("frc\n");
		int index = currentMove;
		while (index < totalMoves) {
			index++;
			int move = moves[index];
			int from = moveFrom(move);
			int to = moveTo(move);
			sendCommand(String.format("%c%c%c%c\n", from % 9 + 97, from / 9 + 48, to % 9 + 97, to / 9 + 48));
		}
		sendCommand("moveto 0\n");
		if (wasAnalyzing) {
			sendCommand("analyze\n");
		}
	}

	/**
	 * Sends the current engineStyle together with the new style, with book jdpd switched off
	 * around it; engineStyle itself is not changed here.
	 */
	void setStyle(int style) {
		sendCommand("book jdpdoff\n");
		sendCommand(String.format("style %d %d\n", engineStyle, style));
		sendCommand("book jdpdon\n");
	}

	/**
	 * Formation numbers 0 to 3 map to msms, smsm, mssm and smms for either side and any other
	 * number to an empty word, so cho 1 and han 2 send pojin smsm mssm.
	 */
	void sendPojin(int choPojin, int hanPojin) {
		String hanText = "smms";
		String choText = choPojin != 0 ? choPojin != 1 ? choPojin != 2 ? choPojin != 3 ? "" : "smms" : "mssm" : "smsm" : "msms";
		if (hanPojin != 0) {
			if (hanPojin != 1) {
				if (hanPojin != 2) {
					if (hanPojin != 3) {
						hanText = "";
					}
				} else {
					hanText = "mssm";
				}
			} else {
				hanText = "smsm";
			}
		} else {
			hanText = "msms";
		}
		sendCommand(String.format("pojin %s %s\n", choText, hanText));
	}

	void sendResignOption() {
		if (resignAllowed) {
			sendCommand("resign on\n");
		} else {
			sendCommand("resign off\n");
		}
	}

	/**
	 * Level 4 follows timeLimitMode alone. Lower levels send tc or st and then a depth cap: level
	 * 0 gives 1, 1 gives 2, 2 keeps 4, 3 gives 6 and any other level 0. engineTimeSeconds follows
	 * the time sent, in seconds.
	 */
	void sendTimeControl() {
		int currentLevel = level;
		if (currentLevel == 4) {
			int mode = timeLimitMode;
			String command;
			if (mode == 0) {
				// Restoring at startup gives the engine only its remaining whole minutes: 5
				// minutes total with 130 s used gives 130 / 60 = 2 used, tc 3 and
				// engineTimeSeconds 180. In mode 0 the engine is han, so han's time is read.
				if (startupSession && restoringGame) {
					long total;
					long used;
					if (humanPlays == 0) {
						total = totalTimeMinutes;
						used = hanTimeUsed / 60L;
					} else {
						total = totalTimeMinutes;
						used = choTimeUsed / 60L;
					}
					long remaining = total - used;
					command = String.format("tc %d %d %d\n", remaining, countdownSeconds, countdownTimes);
					engineTimeSeconds = remaining * 60L;
				} else {
					command = String.format("tc %d %d %d\n", totalTimeMinutes, countdownSeconds, countdownTimes);
					engineTimeSeconds = totalTimeMinutes * 60;
				}
			} else if (mode == 1) {
				command = String.format("st %d\n", moveTimeSeconds);
				engineTimeSeconds = moveTimeSeconds;
			} else {
				// Here moveTimeSeconds is sent as a depth and engineTimeSeconds keeps its old
				// value.
				command = String.format("sd %d\n", moveTimeSeconds);
			}
			sendCommand(command);
		} else {
			int depth = 4;
			if (currentLevel == 0) {
				depth = 1;
			} else if (currentLevel == 1) {
				depth = 2;
			} else if (currentLevel != 2) {
				depth = currentLevel == 3 ? 6 : 0;
			}
			String command;
			if (timeLimitMode == 0) {
				if (startupSession && restoringGame) {
					long total;
					long used;
					if (humanPlays == 0) {
						total = totalTimeMinutes;
						used = hanTimeUsed / 60L;
					} else {
						total = totalTimeMinutes;
						used = choTimeUsed / 60L;
					}
					long remaining = total - used;
					command = String.format("tc %d %d %d\n", remaining, countdownSeconds, countdownTimes);
					engineTimeSeconds = remaining * 60L;
				} else {
					command = String.format("tc %d %d %d\n", totalTimeMinutes, countdownSeconds, countdownTimes);
					engineTimeSeconds = totalTimeMinutes * 60;
				}
			} else {
				command = String.format("st %d\n", moveTimeSeconds);
				engineTimeSeconds = moveTimeSeconds;
			}
			sendCommand(command);
			sendCommand(String.format("sd %d\n", depth));
		}
	}

	/**
	 * The opening book is used only from the standard start, never from a custom position.
	 */
	void sendBookOption() {
		if (!customPosition && !giboCustomPosition) {
			sendCommand("book updoff\n");
			sendCommand("book jdpdon\n");
		} else {
			sendCommand("book off\n");
		}
	}

	/**
	 * Sets the stored player names from the mode: the user's name, or unknown when blank, for
	 * human sides and the level's name for engine sides. Record viewing keeps the names loaded
	 * from the record, and a level outside 0 to 4 keeps the generic computer name.
	 */
	void updatePlayerNames() {
		String computerName = getString(R.string.computer_player_name);
		getString(R.string.unknown);
		if (viewingGibo) {
			return;
		}
		int currentLevel = level;
		if (currentLevel == 0) {
			computerName = getString(R.string.lowest_level);
		} else if (currentLevel == 1) {
			computerName = getString(R.string.low_level);
		} else if (currentLevel == 2) {
			computerName = getString(R.string.middle_level);
		} else if (currentLevel == 3) {
			computerName = getString(R.string.high_level);
		} else if (currentLevel == 4) {
			computerName = getString(R.string.highest_level);
		}
		String userName;
		if (playerInfo.userName.equals("")) {
			userName = getString(R.string.unknown);
		} else {
			userName = playerInfo.userName;
		}
		int mode = humanPlays;
		if (mode == 0) {
			choPlayerName = userName;
			hanPlayerName = computerName;
		} else if (mode == 1) {
			choPlayerName = computerName;
			hanPlayerName = userName;
		} else if (mode == 2) {
			choPlayerName = userName;
			hanPlayerName = userName;
		} else if (mode == 3) {
			choPlayerName = computerName;
			hanPlayerName = computerName;
		}
	}

	/**
	 * The side flag is toggled first so unmakeMove receives the side that made the move. A pass
	 * only lowers currentMove, since it never changed the board.
	 */
	void takeBackMove() {
		int move = moves[currentMove];
		choToMove ^= true;
		if (moveFrom(move) == moveTo(move)) {
			currentMove--;
		} else {
			unmakeMove(choToMove, move);
		}
	}

	void randomizePojin() {
		int[] pojinWeights = {0, 0, 0, 0};
		int[] styleWeights = {75, 15, 10};
		int mode = humanPlays;
		if (mode != 2 && mode != 3) {
			int style = 0;
			int humanPojin = -1;
			if (mode == 0) {
				humanPojin = blueSetting;
			} else if (mode == 1) {
				humanPojin = redSetting;
			}
			if (humanPojin == 0) {
				pojinWeights[0] = 50;
				pojinWeights[1] = 10;
				pojinWeights[2] = 25;
				pojinWeights[3] = 15;
			} else if (humanPojin == 1) {
				pojinWeights[0] = 10;
				pojinWeights[1] = 50;
				pojinWeights[2] = 25;
				pojinWeights[3] = 15;
			} else if (humanPojin == 2) {
				pojinWeights[0] = 35;
				pojinWeights[1] = 35;
				pojinWeights[2] = 10;
				pojinWeights[3] = 20;
			} else if (humanPojin == 3) {
				pojinWeights[0] = 30;
				pojinWeights[1] = 30;
				pojinWeights[2] = 30;
				pojinWeights[3] = 10;
			}
			// Each roll is 0 to 99 and weights are subtracted until it goes negative: with human
			// formation 0 the weights are 50, 10, 25, 15, so a roll of 62 gives 12, then 2, then
			// below 0 at formation 2. Style weights 75, 15, 10 turn a roll of 80 into style 1.
			int roll = (int) (Math.random() * 100.0) % 100;
			int pojin;
			for (pojin = 0; pojin < 4; pojin++) {
				roll -= pojinWeights[pojin];
				if (roll < 0) {
					break;
				}
			}
			int styleRoll = (int) (Math.random() * 100.0) % 100;
			for (; style < 3; style++) {
				styleRoll -= styleWeights[style];
				if (styleRoll < 0) {
					break;
				}
			}
			// The pick goes to the engine's side: han in mode 0, cho in mode 1; modes 2 and 3
			// change nothing.
			if (mode == 0) {
				redSetting = pojin;
			} else if (mode == 1) {
				blueSetting = pojin;
			}
			engineStyle = style;
		}
	}

	/**
	 * Posts the first tick at once; the timerRunning check keeps a second call from starting a
	 * second tick chain.
	 */
	void startTimer() {
		if (!timerRunning && !editingPan && !viewingGibo
				&& (humanPlays != 2 || recordTimeBoth || giboTimerActive || timeLimitToHumanBoth)) {
			timerRunning = true;
			timerHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Restarts play after a pause or sync. On the human's turn it sends break and runs the clock,
	 * though at startup only under a human time limit; on the engine's turn it sends go. Mode 2
	 * analyses and mode 3 always sends go, while a record outside study mode only restarts
	 * analysis.
	 */
	void resumeGame() {
		if (!editingPan && !gameOver) {
			if (viewingGibo && !studyMode) {
				startAnalysis();
				return;
			}
			if (humanPlays == 3) {
				autoPlayPaused = false;
			}
			if (boardView != null) {
				boardView.updateClocks();
			}
			int mode = humanPlays;
			if (mode == 0) {
				if (choToMove) {
					sendCommand("break\n");
					if (!startupSession || timeLimitToHuman) {
						startTimer();
					}
					return;
				}
				sendCommand("go\n");
			} else if (mode == 1) {
				if (!choToMove) {
					sendCommand("break\n");
					if (!startupSession || timeLimitToHuman) {
						startTimer();
					}
					return;
				}
				sendCommand("go\n");
			} else if (mode == 2) {
				sendCommand("break\n");
				startAnalysis();
				// A finished mode 2 game keeps its clock still when time is recorded or limited
				// for both sides, unless a record's timer runs.
				if (!gameOver || !recordTimeBoth && !timeLimitToHumanBoth || giboTimerActive) {
					startTimer();
				}
				return;
			} else if (mode == 3) {
				sendCommand("go\n");
			}
			if (boardView != null) {
				boardView.setProgressVisible(false);
			}
			startTimer();
		}
	}

	/**
	 * Removes the pending tick and redraws the clock row of the side to move, 1 for cho and 0 for
	 * han, so it shows the stopped value.
	 */
	void stopTimer() {
		if (!timerRunning) {
			return;
		}
		timerHandler.removeMessages(0);
		timerRunning = false;
		if (boardView != null) {
			if (choToMove) {
				boardView.invalidateRow(1);
			} else {
				boardView.invalidateRow(0);
			}
		}
	}

	/**
	 * Ends the game once; a second call returns at once. It bumps the png counter so a late engine
	 * move is dropped and stops the engine and clocks. Outside record view the message becomes
	 * resultText and a notice, then auto-save runs if enabled; a null message, as from the move
	 * cap or a new game, sets no result.
	 */
	void endGame(Activity activity, String message) {
		if (gameOver) {
			return;
		}
		sendCommand("png " + ++pngSent + "\n");
		stopEngine();
		gameOver = true;
		pieceSelected = false;
		if (viewingGibo) {
			return;
		}
		if (message != null) {
			// The clap plays only when the human won: humanPlays 1 means the human is han, so cho
			// resigning counts.
			if (message.contains("cho resign")) {
				GameResult outcome = GameResult.choResign;
				resultText = getString(R.string.hanWin);
				if (soundOn && humanPlays == 1) {
					soundPool.play(clapSoundId, 0.99F, 0.99F, 0, 0, 1.0F);
				}
				showNotice(activity, getString(R.string.choResigned));
			} else if (message.contains("han resign")) {
				GameResult outcome = GameResult.hanResign;
				resultText = getString(R.string.choWin);
				if (soundOn && humanPlays == 0) {
					soundPool.play(clapSoundId, 0.99F, 0.99F, 0, 0, 1.0F);
				}
				showNotice(activity, getString(R.string.hanResigned));
			} else if (message.contains("cho time out")) {
				GameResult outcome = GameResult.choTimeout;
				resultText = getString(R.string.hanWin);
				if (soundOn && humanPlays == 1) {
					soundPool.play(clapSoundId, 0.99F, 0.99F, 0, 0, 1.0F);
				}
				showNotice(activity, getString(R.string.choTimeout));
			} else if (message.contains("han time out")) {
				GameResult outcome = GameResult.hanTimeout;
				resultText = getString(R.string.choWin);
				if (soundOn && humanPlays == 0) {
					soundPool.play(clapSoundId, 0.99F, 0.99F, 0, 0, 1.0F);
				}
				showNotice(activity, getString(R.string.hanTimeout));
			} else if (message.contains("repetition")) {
				if (message.contains("1-0")) {
					GameResult outcome = GameResult.repHanLose;
					resultText = getString(R.string.choWin);
					if (soundOn && humanPlays == 0) {
						soundPool.play(clapSoundId, 0.99F, 0.99F, 0, 0, 1.0F);
					}
					showNotice(activity, getString(R.string.choWon));
				} else if (message.contains("0-1")) {
					GameResult outcome = GameResult.repChoLose;
					resultText = getString(R.string.hanWin);
					if (soundOn && humanPlays == 1) {
						soundPool.play(clapSoundId, 0.99F, 0.99F, 0, 0, 1.0F);
					}
					showNotice(activity, getString(R.string.hanWon));
				} else {
					GameResult outcome = GameResult.repDraw;
					resultText = getString(R.string.draw);
					showNotice(activity, getString(R.string.repDraw));
				}
			} else if (message.contains("1-0")) {
				GameResult outcome = GameResult.choWin;
				resultText = getString(R.string.choWin);
				if (soundOn && humanPlays == 0) {
					soundPool.play(clapSoundId, 0.99F, 0.99F, 0, 0, 1.0F);
				}
				showNotice(activity, getString(R.string.choWon));
			} else if (message.contains("0-1")) {
				GameResult outcome = GameResult.hanWin;
				resultText = getString(R.string.hanWin);
				if (soundOn && humanPlays == 1) {
					soundPool.play(clapSoundId, 0.99F, 0.99F, 0, 0, 1.0F);
				}
				showNotice(activity, getString(R.string.hanWon));
			} else if (message.contains("bigjang")) {
				GameResult outcome = GameResult.bigjangDraw;
				resultText = getString(R.string.draw);
				showNotice(activity, getString(R.string.bigjangDraw));
			} else if (message.contains("1/2-1/2")) {
				GameResult outcome = GameResult.draw;
				resultText = getString(R.string.draw);
				showNotice(activity, getString(R.string.drawn));
			} else {
				GameResult outcome = GameResult.unknown;
				resultText = getString(R.string.unknown);
				showNotice(activity, getString(R.string.result_unknown));
			}
		}
		if (autoGiboSave) {
			autoSaveGib();
		}
	}

	/**
	 * Leaves analysis, sends frc so the engine stops playing, and stops the clock. In mode 3 it
	 * marks auto play paused, which keeps the engine handler from sending the next go.
	 */
	void stopEngine() {
		if (analyzing) {
			sendCommand("exit\n");
			analyzing = false;
		}
		sendCommand("frc\n");
		stopTimer();
		if (boardView != null) {
			boardView.setProgressVisible(true);
		}
		if (humanPlays == 3) {
			autoPlayPaused = true;
		}
	}

	/**
	 * Plays the next stored move without touching the view or clocks; callers draw it.
	 */
	void stepForward() {
		makeMove(choToMove, moves[currentMove + 1]);
		choToMove ^= true;
	}

	/**
	 * currentMove is lowered before GameRules restores the board.
	 */
	void unmakeMove(boolean cho, int move) {
		currentMove--;
		rules.unmakeMove(cho, move);
	}

	/**
	 * Writes the board as text into positionText: ten rows of nine squares from square 0, rows
	 * joined by /, each piece as its cho or han character and a run of empty squares before a
	 * piece as its count, then the side to move and a check or handicap word. forPan takes the
	 * side from panHanToMove instead of choToMove.
	 */
	void buildPositionText(boolean forPan) {
		int[] rowStarts = {0, 9, 18, 27, 36, 45, 54, 63, 72, 81};
		positionText = "";
		int row = 0;
		while (row < 10) {
			int square = rowStarts[row];
			int emptyCount = 0;
			for (int column = 0; column < 9; column++) {
				if (pieceSides[square] != 2) {
					if (emptyCount != 0) {
						positionText = positionText + emptyCount;
						emptyCount = 0;
					}
					if (pieceSides[square] == 1) {
						switch (pieceTypes[square]) {
							case 1:
								positionText = positionText + getString(R.string.korean_cho_jol);
								break;
							case 2:
								positionText = positionText + getString(R.string.korean_cho_sang);
								break;
							case 3:
								positionText = positionText + getString(R.string.korean_cho_sa);
								break;
							case 4:
								positionText = positionText + getString(R.string.korean_cho_ma);
								break;
							case 5:
								positionText = positionText + getString(R.string.korean_cho_po);
								break;
							case 6:
								positionText = positionText + getString(R.string.korean_cho_cha);
								break;
							case 7:
								positionText = positionText + getString(R.string.korean_cho_jang);
								break;
							default:
								break;
						}
					} else if (pieceSides[square] == 0) {
						switch (pieceTypes[square]) {
							case 1:
								positionText = positionText + getString(R.string.chinese_han_jol);
								break;
							case 2:
								positionText = positionText + getString(R.string.chinese_han_sang);
								break;
							case 3:
								positionText = positionText + getString(R.string.chinese_han_sa);
								break;
							case 4:
								positionText = positionText + getString(R.string.chinese_han_ma);
								break;
							case 5:
								positionText = positionText + getString(R.string.chinese_han_po);
								break;
							case 6:
								positionText = positionText + getString(R.string.chinese_han_cha);
								break;
							case 7:
								positionText = positionText + getString(R.string.chinese_han_jang);
								break;
							default:
								break;
						}
					}
				} else {
					emptyCount++;
				}
				square++;
			}
			if (++row != 10) {
				positionText = positionText + "/";
			}
		}
		if (forPan) {
			if (panHanToMove) {
				positionText = positionText + " " + getString(R.string.korean_han);
			} else {
				positionText = positionText + " " + getString(R.string.korean_cho);
			}
		} else if (!choToMove) {
			positionText = positionText + " " + getString(R.string.korean_han);
		} else {
			positionText = positionText + " " + getString(R.string.korean_cho);
		}
		// Check takes precedence; at most one of the two words is added.
		if (panInCheck) {
			positionText = positionText + " " + getString(R.string.ccheck);
		} else if (handicapped) {
			positionText = positionText + " " + getString(R.string.handicapped);
		}
	}

	/**
	 * Takes back one ply, and in modes 0 and 1 a second one when the engine would now be to move,
	 * unless alwaysUndoOnce. Mode 0 with cho to move at move 4: undoing move 4 leaves han to move,
	 * so move 3 is undone too and cho is to move at move 2.
	 */
	void undoLastMove() {
		// The first undo after a move records how far play went, so forward can redo up to there,
		// resets the per-move times and pauses a human time-limit clock until the next move. With
		// a hint pending lastPlayedMove drops by one instead.
		if (moveMadeSinceUndo) {
			if (hintPending) {
				lastPlayedMove--;
			} else {
				lastPlayedMove = currentMove;
			}
			moveMadeSinceUndo = false;
			hanMoveTime = 0L;
			choMoveTime = 0L;
			pausedAfterUndo = true;
		}
		// Undoing a finished game reopens it with an unknown result.
		if (gameOver) {
			GameResult outcome = GameResult.unknown;
			resultText = getString(R.string.unknown);
			gameOver = false;
		}
		int move = moves[currentMove];
		choToMove ^= true;
		if (moveFrom(move) == moveTo(move)) {
			currentMove--;
		} else {
			unmakeMove(choToMove, move);
		}
		boardView.advancePieces();
		if (alwaysUndoOnce) {
			return;
		}
		int mode = humanPlays;
		if (mode == 0 || mode == 1) {
			int current = currentMove;
			if (current != 0 && (mode != 0 || !choToMove) && (mode != 1 || choToMove)) {
				int previous = moves[current];
				choToMove ^= true;
				if (moveFrom(previous) == moveTo(previous)) {
					currentMove--;
				} else {
					unmakeMove(choToMove, previous);
				}
				boardView.advancePieces();
			}
		}
	}

	/**
	 * Writes the time control text whenever the engine plays or mode 2 has a time limit, and the
	 * used times at moveCount when times are recorded. A finished game with a known result keeps
	 * it; any other game is judged by material.
	 */
	void fillTimeAndResult() {
		gameInfo.choTimeText = "";
		gameInfo.hanTimeText = "";
		int mode = humanPlays;
		if (mode == 0 || mode == 1 || mode == 2 && timeLimitToHumanBoth || mode == 3) {
			int limitMode = timeLimitMode;
			String text;
			if (limitMode == 0) {
				if (!studyMode) {
					text = String.format("%d" + getString(R.string.count) + " %d" + getString(R.string.second) + " %d"
							+ getString(R.string.times), totalTimeMinutes, countdownSeconds, countdownTimes);
				} else {
					text = String.format(getString(R.string.permove) + " %d" + getString(R.string.second),
							moveTimeSeconds);
				}
			} else if (limitMode == 1) {
				text = String.format(getString(R.string.permove) + " %d" + getString(R.string.second), moveTimeSeconds);
			} else {
				text = String.format("%d" + getString(R.string.move), searchDepth);
			}
			timeControlText = text;
			gameInfo.timeControl = text;
		}
		if (recordTimeBoth || (humanPlays == 0 || humanPlays == 1) && timeLimitToHuman) {
			gameInfo.choTimeText = String.format("%d", timeHistory[0][gameInfo.moveCount]);
			gameInfo.hanTimeText = String.format("%d", timeHistory[1][gameInfo.moveCount]);
		}
		if (!resultText.equals("") && !resultText.equals(getString(R.string.unknown)) && gameOver) {
			gameInfo.result = resultText;
		} else {
			// countMaterial puts cho in scores[1]; cho wins on score only when ahead by more than
			// 1.5, so cho 72 against han 71 gives 1 - 1.5 < 0 and han wins.
			int[] scores = new int[2];
			countMaterial(scores);
			double difference = scores[1] - scores[0];
			gameInfo.result = getString(difference - 1.5 > 0.0 ? R.string.choWinByScore : R.string.hanWinByScore);
		}
	}

	/**
	 * Sets both totals from timeHistory at currentMove; the view is refreshed only in play.
	 */
	void restoreClocks() {
		choTimeUsed = timeHistory[0][currentMove];
		hanTimeUsed = timeHistory[1][currentMove];
		if (viewingGibo) {
			return;
		}
		if (boardView != null) {
			boardView.updateClocks();
		}
	}

	/**
	 * Sums pieceScores per side over the 90 board squares; kings and empty squares, whose side is
	 * 2, add nothing.
	 */
	void countMaterial(int[] scores) {
		scores[0] = 0;
		scores[1] = 0;
		for (int square = 0; square < 90; square++) {
			if (pieceTypes[square] != 7) {
				if (pieceSides[square] == 1) {
					scores[1] += pieceScores[pieceTypes[square]];
				} else if (pieceSides[square] == 0) {
					scores[0] += pieceScores[pieceTypes[square]];
				}
			}
		}
	}

	/**
	 * Same values as restoreClocks, used when stepping back through a record.
	 */
	void restoreClocksBackward() {
		choTimeUsed = timeHistory[0][currentMove];
		hanTimeUsed = timeHistory[1][currentMove];
		if (viewingGibo) {
			return;
		}
		if (boardView != null) {
			boardView.updateClocks();
		}
	}

	/**
	 * Puts the game state back to a fresh start without touching the board view, and the engine
	 * only by leaving analysis. Study mode's saved result, mode and level come back first, then
	 * any mode saved before a switch. All 401 move slots, comments and annotations are cleared.
	 */
	void resetGame() {
		if (studyMode) {
			gameOver = studySavedGameOver;
			humanPlays = studySavedHumanPlays;
			level = studySavedLevel;
			studyMode = false;
		}
		if (freePlay) {
			freePlay = false;
		}
		int previousMode = humanPlaysBeforeSwitch;
		if (previousMode != -1) {
			humanPlays = previousMode;
			humanPlaysBeforeSwitch = -1;
		}
		choToMove = true;
		totalMoves = 0;
		currentMove = 0;
		savedAtMove = -1;
		lastPlayedMove = -1;
		markedMove = -1;
		viewingGibo = false;
		hintPending = false;
		inCheck = false;
		gameOver = false;
		editingPan = false;
		if (analyzing) {
			sendCommand("exit\n");
			analyzing = false;
		}
		giboTimerActive = false;
		editingExistingPan = false;
		giboCustomPosition = false;
		customPosition = false;
		analyzing = false;
		firstMove = true;
		panHanToMove = true;
		// handicapped starts as the opposite of showLastForm.
		handicapped = !showLastForm;
		panInCheck = false;
		for (int index = 0; index < 401; index++) {
			moves[index] = 0;
			gameRecord.moveComments[index] = null;
			gameRecord.moveAnnotations[index] = null;
		}
		gameModified = false;
		timerRestartPending = false;
		switchToAutoPlay = false;
		replaying = false;
		lastMoveByEngine = false;
		autoSaved = false;
	}

	void restoreClocksForward() {
		choTimeUsed = timeHistory[0][currentMove];
		hanTimeUsed = timeHistory[1][currentMove];
		if (viewingGibo) {
			return;
		}
		if (boardView != null) {
			boardView.updateClocks();
		}
	}

	/**
	 * Empties the header fields, sets the result to the unknown string and clears
	 * timeRecordLoaded, so stepping no longer reads recorded times.
	 */
	void clearGameInfo() {
		gameInfo.event = "";
		gameInfo.round = "";
		gameInfo.date = "";
		gameInfo.site = "";
		gameInfo.choPlayer = "";
		gameInfo.hanPlayer = "";
		gameInfo.timeControl = "";
		gameInfo.choTimeText = "";
		gameInfo.hanTimeText = "";
		gameInfo.result = getString(R.string.unknown);
		timeRecordLoaded = false;
	}

	/**
	 * Saves under the autosave name at most once per game, never in record view or study mode and
	 * not before move 10. autoSaving is true only during the save call.
	 */
	void autoSaveGib() {
		if (!autoSaved && !viewingGibo && !studyMode && currentMove >= 10) {
			autoSaving = true;
			fillGameInfo();
			if (!gameRecord.saveGibo(getString(R.string.autosave_gib), true)) {
				Toast.makeText(this, getString(R.string.auto_gibosave_fail), Toast.LENGTH_SHORT).show();
			} else {
				autoSaved = true;
				Toast.makeText(this, getString(R.string.auto_gibosave), Toast.LENGTH_SHORT).show();
			}
			autoSaving = false;
		}
	}

	/**
	 * Resets selection, capture display and per-game clocks and works out the board orientation.
	 * Outside study and record view the user's flips are cleared first. flipped is then set from
	 * flipBase: in a record by isHanDownSide, in a custom position by who is to move and
	 * humanUpside, otherwise by which side the human plays and humanUpside.
	 */
	void resetBoardState() {
		if (!studyMode && !viewingGibo) {
			mirrorBase = false;
			flipBase = false;
			mirrored = false;
			flipped = false;
		}
		touchedSquare = -1;
		replaying = false;
		pieceSelected = false;
		selectedSquare = -1;
		// A continued record keeps its time history.
		if (!continuingGibo) {
			for (int index = 0; index < 401; index++) {
				timeHistory[1][index] = 0L;
				timeHistory[0][index] = 0L;
			}
		}
		lastCaptured = 0;
		// 2 is the no-capture value of captureState.
		captureState = 2;
		moveMadeSinceUndo = true;
		if (!mirrorBase) {
			mirrored = false;
		}
		if (viewingGibo) {
			// A record from the standard start is mirrored when giboSetting 2 meets cho formation
			// 0 or giboSetting 1 meets cho formation 1; for other cho formations han's formation
			// decides the same way.
			if (!giboCustomPosition) {
				int choPojin = giboChoPojin;
				if (choPojin == 0) {
					if (giboSetting == 2) {
						mirrored = true;
					}
				} else if (choPojin == 1) {
					if (giboSetting == 1) {
						mirrored = true;
					}
				} else {
					int hanPojin = giboHanPojin;
					if (hanPojin == 0) {
						if (giboSetting == 2) {
							mirrored = true;
						}
					} else if (hanPojin == 1 && giboSetting == 1) {
						mirrored = true;
					}
				}
			}
			if (isHanDownSide) {
				flipBase = true;
			}
			flipped = flipBase;
		} else if (customPosition) {
			if (panHanToMove) {
				if (humanUpside) {
					flipped = flipBase;
				} else {
					flipped = !flipBase;
				}
			} else if (humanUpside) {
				flipped = !flipBase;
			} else {
				flipped = flipBase;
			}
		} else {
			int mode = humanPlays;
			if (mode == 1) {
				if (humanUpside) {
					flipped = flipBase;
				} else {
					flipped = !flipBase;
				}
			} else if (mode == 0 || mode == 2 || mode == 3) {
				if (humanUpside) {
					flipped = !flipBase;
				} else {
					flipped = flipBase;
				}
			}
		}
		engineThinking = false;
		if (boardView != null) {
			resetClocks();
			boardView.invalidate(boardView.boardRect);
			boardView.statusText.setText("");
			if (!studyMode && humanBothHighlighted) {
				boardView.humanBothIcon.setImageBitmap(humanBothBitmap);
				humanBothHighlighted = false;
			}
		}
	}

	void deleteTempDir() {
		String path = tempDirPath;
		File dir = new File(path);
		for (String name : dir.list()) {
			new File(dir.getPath(), name).delete();
		}
		new File(path).delete();
	}

	/**
	 * In play a game counts as changed when gameModified is set or when moves exist past the last
	 * save; a record viewed without changes never counts. While a position is edited it compares
	 * the 90 squares with savedSides and savedTypes.
	 */
	boolean isModified() {
		if (!editingPan && !editingExistingPan) {
			if (!gameModified) {
				if (viewingGibo) {
					return false;
				}
				int move = currentMove;
				if (move == 0 || savedAtMove == move) {
					return false;
				}
			}
			return true;
		}
		for (int square = 0; square < 90; square++) {
			if (savedSides[square] != pieceSides[square] || savedTypes[square] != pieceTypes[square]) {
				return true;
			}
		}
		return false;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Checks only that the piece on from belongs to a side the human may move: cho in mode 0, han
	 * in mode 1, the side to move in mode 2, none in mode 3. Move legality is not checked here.
	 */
	boolean canMove(int from, int to) {
		if (gameOver) {
			return false;
		}
		if (from >= 0 && to >= 0) {
			boolean choPiece = pieceSides[from] == 1;
			int mode = humanPlays;
			if (mode == 0) {
				if (!choPiece) {
					return false;
				}
			} else if (mode == 1) {
				if (choPiece) {
					return false;
				}
			} else if (mode == 2) {
				if (!choPiece && choToMove) {
					return false;
				}
				if (choPiece && !choToMove) {
					return false;
				}
			} else if (mode == 3) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Copies sourceGibPath into the external files directory under targetGibName in 4 KB chunks,
	 * then reports success or failure with a toast.
	 */
	void copyGibToExternal() {
		File source = new File(sourceGibPath);
		File target = new File(externalFilesDir + "/" + targetGibName);
		try {
			InputStream input = new FileInputStream(source);
			OutputStream output = new FileOutputStream(target);
			byte[] buffer = new byte[4096];
			while (true) {
				int read = input.read(buffer);
				if (read <= 0) {
					break;
				}
				output.write(buffer, 0, read);
			}
			input.close();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.gibosave_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, targetGibName + getString(R.string.saved_to), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sets up the app state once per process. Preferences are read first, since initEngine and
	 * loadResources use them; the engine thread starts before any command is sent, and the data
	 * directory is set before rules.init and the book copies. A fresh game is then built and the
	 * engine initialised for it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences preferences = getSharedPreferences("Dosa", MODE_PRIVATE);
		ready = false;
		blueSetting = preferences.getInt("Blue Setting", 1);
		redSetting = preferences.getInt("Red Setting", 2);
		level = preferences.getInt("Level", 1);
		humanPlays = preferences.getInt("Human Plays", 0);
		randomPojin = preferences.getBoolean("Random Pojin", false);
		engineStyle = preferences.getInt("Style", 0);
		timeLimitMode = preferences.getInt("Time Limit", 1);
		totalTimeMinutes = preferences.getInt("Total Time", 5);
		countdownSeconds = preferences.getInt("Max CountDown", 20);
		countdownTimes = preferences.getInt("Max CountDown Number", 3);
		moveTimeSeconds = preferences.getInt("Move Time", 3);
		ponder = preferences.getBoolean("Ponder", true);
		timeLimitToHuman = preferences.getBoolean("Time Limit To Human", false);
		isMistakeOn = preferences.getBoolean("Mistake", false);
		pojinBook = preferences.getBoolean("Pojin Book", true);
		giboSetting = preferences.getInt("GiboSetting", 0);
		isHanDownSide = preferences.getBoolean("HanDownSide", false);
		inputFormat = preferences.getInt("GiboInputFormat", 0);
		autoMoveTimeSpan = preferences.getInt("AutoMoveTimeSpan", 5);
		autoGiboSave = preferences.getBoolean("AutoGiboSave", false);
		autoOpenedGiboSave = preferences.getBoolean("AutoOpenedGiboSave", false);
		playerInfo.userName = preferences.getString("UserName", getString(R.string.unknown));
		playerInfo.siteName = preferences.getString("Site", getString(R.string.unknown));
		skin = preferences.getInt("Skin", 0);
		boardImageIndex = preferences.getInt("Board", 0);
		pieceForm = preferences.getInt("Piece Form", 0);
		janggunVoice = preferences.getInt("Janggun Voice", 0);
		moveSoundChoice = preferences.getInt("Move Sound", 0);
		captureSoundChoice = preferences.getInt("Capture Sound", 0);
		showScore = preferences.getBoolean("Show Score", true);
		resignAllowed = preferences.getBoolean("Resign Allowed", true);
		bigjangAllowed = preferences.getBoolean("BigJang Allowed", true);
		repetitionAllowed = preferences.getBoolean("Repetition Allowed", true);
		alwaysUndoOnce = preferences.getBoolean("Always Undo Once", false);
		showThinking = preferences.getBoolean("Show Thinking", true);
		showThinkingInView = preferences.getBoolean("Show Thinking In View Mode", true);
		tryVarHumanBoth = preferences.getBoolean("Try Var HumanBoth", true);
		soundOn = preferences.getBoolean("Sound", true);
		showLastForm = preferences.getBoolean("Show Last Form", true);
		humanUpside = preferences.getBoolean("Human Upside", false);
		showMateCount = preferences.getBoolean("Show Mate Count", true);
		annotSound = preferences.getBoolean("Annot Sound", true);
		// One preference drives both recordTimeBoth and timeLimitToHumanBoth.
		recordTimeBoth = timeLimitToHumanBoth = preferences.getBoolean("Time Limit To HumanBoth", false);
		fileSortOrder = preferences.getInt("FileSort", 0);
		choToMove = true;
		startupSession = true;
		pngReceived = 0;
		pngSent = 0;
		humanPlaysBeforeSwitch = -1;
		aboutShown = false;
		helpShown = false;
		sendGoOnNextMove = false;
		mirrorBase = false;
		flipBase = false;
		mirrored = false;
		flipped = false;
		autoSaving = false;
		clockPaused = false;
		restoringGame = false;
		learn = true;
		mistakeLevel = 5;
		candidateCount = 1;
		// Hash size follows free memory: 3000 MB available is at least 2048, so 256 MB is used.
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		long availableMb = memoryInfo.availMem / 1048576L;
		if (availableMb >= 4096L) {
			hashSizeMb = 512;
		} else if (availableMb >= 2048L) {
			hashSizeMb = 256;
		} else if (availableMb >= 1024L) {
			hashSizeMb = 128;
		} else if (availableMb >= 512L) {
			hashSizeMb = 64;
		} else if (availableMb >= 256L) {
			hashSizeMb = 32;
		} else {
			hashSizeMb = 16;
		}
		saveFormat = 0;
		charFormat = 0;
		longGibo = false;
		engineLogging = false;
		autoRotate = false;
		confirmExit = true;
		swapSidesOnGo = true;
		highlightMoves = true;
		coordinatesShown = false;
		showCaptured = true;
		humanBothHighlighted = false;
		notationShown = false;
		engineLock = new Object();
		rules = new GameRules(this);
		gameRecord = new GameRecord(this);
		// The engine thread reports to engineHandler; as a daemon thread it does not keep the
		// process alive.
		engine = new Engine(engineHandler);
		engine.setDaemon(true);
		engine.start();
		setDataDir(getFilesDir().toString());
		rules.init();
		// copy the opening books to the app's files directory
		try {
			// All three books share one buffer sized by the first book's available bytes.
			FileOutputStream bookOutput = openFileOutput("jdpd.dat", MODE_PRIVATE);
			InputStream bookInput = getResources().openRawResource(R.raw.jdpd);
			byte[] buffer = new byte[bookInput.available()];
			while (true) {
				int read = bookInput.read(buffer);
				if (read == -1) {
					break;
				}
				bookOutput.write(buffer, 0, read);
			}
			bookInput.close();
			bookOutput.close();
			FileOutputStream book2Output = openFileOutput("jdpd2.dat", MODE_PRIVATE);
			InputStream book2Input = getResources().openRawResource(R.raw.jdpd2);
			while (true) {
				int read = book2Input.read(buffer);
				if (read == -1) {
					break;
				}
				book2Output.write(buffer, 0, read);
			}
			book2Input.close();
			book2Output.close();
			FileOutputStream book3Output = openFileOutput("jdpd3.dat", MODE_PRIVATE);
			InputStream book3Input = getResources().openRawResource(R.raw.jdpd3);
			while (true) {
				int read = book3Input.read(buffer);
				if (read == -1) {
					break;
				}
				book3Output.write(buffer, 0, read);
			}
			book3Input.close();
			book3Output.flush();
			book3Output.close();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.bookcopy_fail), Toast.LENGTH_SHORT).show();
		}
		sendCommand("dosa\n");
		resetGame();
		clearGameInfo();
		updatePlayerNames();
		fillGameInfo();
		giboNavigated = false;
		continuingGibo = false;
		if (randomPojin) {
			randomizePojin();
		}
		initEngine();
		savedGameExists = false;
		pendingViewUpdate = false;
		navigating = false;
		loadResources(this);
		externalFilesDir = getExternalFilesDir(null);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			externalStoragePath = "unmounted";
		}
		tempDirPath = externalFilesDir + "/TmpJanggiDosa";
		// A leftover rg.tmp marks a game saved to be restored; newGame restores it and then
		// deletes the file.
		savedGameExists = new File(externalFilesDir + "/rg.tmp").exists();
		// copy the help and opening files once per version
		if (preferences.getInt("versionCode", 0) != 19405) {
			// The version code is stored only after both files copy, so a failed copy is tried
			// again on the next launch.
			try {
				InputStream helpInput = getResources().openRawResource(R.raw.help);
				OutputStream helpOutput = new FileOutputStream(externalFilesDir + getString(R.string.help_file));
				byte[] buffer = new byte[4096];
				while (true) {
					int read = helpInput.read(buffer);
					if (read == -1) {
						break;
					}
					helpOutput.write(buffer, 0, read);
				}
				helpInput.close();
				helpOutput.close();
				InputStream openingInput = getResources().openRawResource(R.raw.opening);
				OutputStream openingOutput = new FileOutputStream(externalFilesDir + getString(R.string.opening_file));
				while (true) {
					int read = openingInput.read(buffer);
					if (read == -1) {
						break;
					}
					openingOutput.write(buffer, 0, read);
				}
				openingInput.close();
				openingOutput.flush();
				openingOutput.close();
				preferences.edit().putInt("versionCode", 19405).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Replaces the VM policy with a default-built one, which enables no checks.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	}

	/**
	 * Loads the spoken counts one to ten, one to four left and last; loadResources calls it only
	 * when a time limit is on.
	 */
	void loadCountSounds(Context context) {
		oneSoundId = soundPool.load(context, R.raw.one, 1);
		twoSoundId = soundPool.load(context, R.raw.two, 1);
		threeSoundId = soundPool.load(context, R.raw.three, 1);
		fourSoundId = soundPool.load(context, R.raw.four, 1);
		fiveSoundId = soundPool.load(context, R.raw.five, 1);
		sixSoundId = soundPool.load(context, R.raw.six, 1);
		sevenSoundId = soundPool.load(context, R.raw.seven, 1);
		eightSoundId = soundPool.load(context, R.raw.eight, 1);
		nineSoundId = soundPool.load(context, R.raw.nine, 1);
		tenSoundId = soundPool.load(context, R.raw.ten, 1);
		oneLeftSoundId = soundPool.load(context, R.raw.oneleft, 1);
		twoLeftSoundId = soundPool.load(context, R.raw.twoleft, 1);
		threeLeftSoundId = soundPool.load(context, R.raw.threeleft, 1);
		fourLeftSoundId = soundPool.load(context, R.raw.fourleft, 1);
		lastSoundId = soundPool.load(context, R.raw.last, 1);
		countSoundsLoaded = true;
	}

	/**
	 * Skins 0 to 5 each have one background colour; any other value leaves the layout's background
	 * as it was.
	 */
	void applySkin(LinearLayout layout) {
		int currentSkin = skin;
		if (currentSkin == 0) {
			layout.setBackgroundColor(Color.rgb(255, 255, 240));
		} else if (currentSkin == 1) {
			layout.setBackgroundColor(Color.rgb(189, 183, 107));
		} else if (currentSkin == 2) {
			layout.setBackgroundColor(Color.rgb(160, 176, 192));
		} else if (currentSkin == 3) {
			layout.setBackgroundColor(Color.rgb(135, 206, 250));
		} else if (currentSkin == 4) {
			layout.setBackgroundColor(Color.rgb(47, 79, 79));
		} else if (currentSkin == 5) {
			layout.setBackgroundColor(Color.rgb(0, 51, 102));
		}
	}

	/**
	 * Decodes the board chosen by boardImageIndex (0 to 5), every piece in plain and highlighted
	 * form and the mode 2 icons, then creates the sound pool and loads the sounds. Only the
	 * selected voice's three calls are loaded, so the other voice's ids stay 0.
	 */
	void loadResources(Context context) {
		Resources resources = getResources();
		int board = boardImageIndex;
		if (board == 0) {
			boardBitmap = BitmapFactory.decodeResource(resources, R.drawable.board1);
		} else if (board == 1) {
			boardBitmap = BitmapFactory.decodeResource(resources, R.drawable.board2);
		} else if (board == 2) {
			boardBitmap = BitmapFactory.decodeResource(resources, R.drawable.board3);
		} else if (board == 3) {
			boardBitmap = BitmapFactory.decodeResource(resources, R.drawable.board4);
		} else if (board == 4) {
			boardBitmap = BitmapFactory.decodeResource(resources, R.drawable.board5);
		} else if (board == 5) {
			boardBitmap = BitmapFactory.decodeResource(resources, R.drawable.board6);
		}
		choKingBitmap = BitmapFactory.decodeResource(resources, R.drawable.cwang);
		choKingHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.cwangh);
		choChaBitmap = BitmapFactory.decodeResource(resources, R.drawable.ccha);
		choChaHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.cchah);
		choPoBitmap = BitmapFactory.decodeResource(resources, R.drawable.cpo);
		choPoHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.cpoh);
		choMaBitmap = BitmapFactory.decodeResource(resources, R.drawable.cma);
		choMaHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.cmah);
		choSangBitmap = BitmapFactory.decodeResource(resources, R.drawable.csang);
		choSangHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.csangh);
		choSaBitmap = BitmapFactory.decodeResource(resources, R.drawable.csa);
		choSaHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.csah);
		choJolBitmap = BitmapFactory.decodeResource(resources, R.drawable.cjol);
		choJolHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.cjolh);
		hanKingBitmap = BitmapFactory.decodeResource(resources, R.drawable.hwang);
		hanKingHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.hwangh);
		hanChaBitmap = BitmapFactory.decodeResource(resources, R.drawable.hcha);
		hanChaHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.hchah);
		hanPoBitmap = BitmapFactory.decodeResource(resources, R.drawable.hpo);
		hanPoHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.hpoh);
		hanMaBitmap = BitmapFactory.decodeResource(resources, R.drawable.hma);
		hanMaHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.hmah);
		hanSangBitmap = BitmapFactory.decodeResource(resources, R.drawable.hsang);
		hanSangHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.hsangh);
		hanSaBitmap = BitmapFactory.decodeResource(resources, R.drawable.hsa);
		hanSaHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.hsah);
		hanJolBitmap = BitmapFactory.decodeResource(resources, R.drawable.hjol);
		hanJolHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.hjolh);
		humanBothBitmap = BitmapFactory.decodeResource(resources, R.drawable.humanboth);
		humanBothHighlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.humanbothh);
		// One stream at a time on the music stream, so a new sound stops one that is still playing.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		moveSound0Id = soundPool.load(context, R.raw.move0, 1);
		moveSound1Id = soundPool.load(context, R.raw.move1, 1);
		moveSound2Id = soundPool.load(context, R.raw.move2, 1);
		// Choices 0 and 1 pick their own sound and any other value the third, for both move and
		// capture sounds.
		int moveChoice = moveSoundChoice;
		if (moveChoice == 0) {
			selectedMoveSoundId = moveSound0Id;
		} else if (moveChoice == 1) {
			selectedMoveSoundId = moveSound1Id;
		} else {
			selectedMoveSoundId = moveSound2Id;
		}
		captureSound0Id = soundPool.load(context, R.raw.capture0, 1);
		captureSound1Id = soundPool.load(context, R.raw.capture1, 1);
		captureSound2Id = soundPool.load(context, R.raw.capture2, 1);
		int captureChoice = captureSoundChoice;
		if (captureChoice == 0) {
			selectedCaptureSoundId = captureSound0Id;
		} else if (captureChoice == 1) {
			selectedCaptureSoundId = captureSound1Id;
		} else {
			selectedCaptureSoundId = captureSound2Id;
		}
		if (janggunVoice == 0) {
			janggunMaleSoundId = soundPool.load(context, R.raw.janggun_m, 1);
			munggunMaleSoundId = soundPool.load(context, R.raw.munggun_m, 1);
			bigjangMaleSoundId = soundPool.load(context, R.raw.bigjang_m, 1);
		} else {
			janggunFemaleSoundId = soundPool.load(context, R.raw.janggun_f, 1);
			munggunFemaleSoundId = soundPool.load(context, R.raw.munggun_f, 1);
			bigjangFemaleSoundId = soundPool.load(context, R.raw.bigjang_f, 1);
		}
		clapSoundId = soundPool.load(context, R.raw.clap, 1);
		errorSoundId = soundPool.load(context, R.raw.error, 1);
		annotationSoundId = soundPool.load(context, R.raw.annotation, 1);
		if (!timeLimitToHuman && !timeLimitToHumanBoth) {
			countSoundsLoaded = false;
		} else {
			loadCountSounds(this);
			countSoundsLoaded = true;
		}
	}

	/**
	 * Uses the same colours as applySkin and sets the cache colour hint to match, so the list's
	 * scrolling cache is drawn over the same colour.
	 */
	void applyListBackground(ListView view) {
		int currentSkin = skin;
		if (currentSkin == 0) {
			view.setBackgroundColor(Color.rgb(255, 255, 240));
			view.setCacheColorHint(Color.rgb(255, 255, 240));
		} else if (currentSkin == 1) {
			view.setBackgroundColor(Color.rgb(189, 183, 107));
			view.setCacheColorHint(Color.rgb(189, 183, 107));
		} else if (currentSkin == 2) {
			view.setBackgroundColor(Color.rgb(160, 176, 192));
			view.setCacheColorHint(Color.rgb(160, 176, 192));
		} else if (currentSkin == 3) {
			view.setBackgroundColor(Color.rgb(135, 206, 250));
			view.setCacheColorHint(Color.rgb(135, 206, 250));
		} else if (currentSkin == 4) {
			view.setBackgroundColor(Color.rgb(47, 79, 79));
			view.setCacheColorHint(Color.rgb(47, 79, 79));
		} else if (currentSkin == 5) {
			view.setBackgroundColor(Color.rgb(0, 51, 102));
			view.setCacheColorHint(Color.rgb(0, 51, 102));
		}
	}

	/**
	 * Rebuilds a game from rg.tmp and returns false when the file is missing, cannot be loaded or
	 * cannot be closed. restoringGame is set before loading so sendTimeControl, reached through
	 * initEngine, sends only the remaining time. The engine receives the whole line, the board
	 * views are rebuilt, and every move is replayed with replaying set before syncEngine moves the
	 * engine to the current move.
	 */
	boolean restoreSavedGame() {
		String path = externalFilesDir + "/rg.tmp";
		try {
			gameRecord.gibFile = new RandomAccessFile(path, "r");
		} catch (FileNotFoundException e) {
			return false;
		}
		clearGameInfo();
		updatePlayerNames();
		fillGameInfo();
		giboNavigated = false;
		continuingGibo = false;
		resetBoardState();
		stopTimer();
		restoringGame = true;
		if (!gameRecord.loadGame(0L)) {
			restoringGame = false;
			return false;
		}
		if (giboCustomPosition) {
			customPosition = true;
		}
		viewingGibo = false;
		try {
			gameRecord.gibFile.close();
		} catch (IOException e) {
			e.printStackTrace();
			restoringGame = false;
			return false;
		}
		initEngine();
		sendRemainingMoves();
		boardView.removeAllPieces();
		boardView.createPieceViews();
		boardView.refreshPieceLayout();
		replaying = true;
		while (currentMove < totalMoves) {
			stepForward();
			boardView.movePiece(moves[currentMove]);
		}
		restoreClocks();
		replaying = false;
		syncEngine();
		// captureState follows the last move's capture: none gives 2, type 1 gives 1, any other
		// type 0.
		int captured = capturedPiece(moves[currentMove]);
		lastCaptured = captured;
		if (captured == 0) {
			captureState = 2;
		} else if (captured == 1) {
			captureState = 1;
		} else {
			captureState = 0;
		}
		return true;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Starts analyze when thinking is shown, in record view only with showThinkingInView, and
	 * sends frc otherwise. The analyzing flag keeps analyze from being sent twice.
	 */
	void startAnalysis() {
		if (showThinking) {
			if (viewingGibo) {
				if (showThinkingInView) {
					if (!analyzing) {
						sendCommand("analyze\n");
						analyzing = true;
					}
				} else {
					sendCommand("frc\n");
				}
			} else if (!analyzing) {
				sendCommand("analyze\n");
				analyzing = true;
			}
		} else {
			sendCommand("frc\n");
		}
	}

	/**
	 * Adds a clear icon at the right of the field, shown only while it holds text. Its size comes
	 * from the measured height: 100 px gives a 72 by 50 icon.
	 */
	void attachClearButton(EditText editText, String text) {
		Drawable clearIcon = getResources().getDrawable(R.drawable.clear);
		editText.measure(0, 0);
		float height = editText.getMeasuredHeight();
		int iconHeight = (int) (height * 0.5F);
		clearIcon.setBounds(0, 0, (int) (0.72F * height), iconHeight);
		editText.setCompoundDrawables(null, null, text.equals("") ? null : clearIcon, null);
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (editText.getCompoundDrawables()[2] == null) {
					return false;
				}
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// With width 500, right padding 10 and iconHeight 50, a release past x = 440
				// clears the text. Returning false leaves the touch to the field.
				if (event.getX() > editText.getWidth() - editText.getPaddingRight() - iconHeight) {
					editText.setText("");
					editText.setCompoundDrawables(null, null, null, null);
				}
				return false;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				editText.setCompoundDrawables(null, null, editText.getText().toString().equals("") ? null : clearIcon,
						null);
			}

			@Override
			public void afterTextChanged(Editable editable) {}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
		});
	}

	/**
	 * Advances currentMove and plays the move in GameRules; a pass only advances the counter.
	 * Outside record view, with 400 moves already played it shows a notice and ends the game
	 * instead, so callers check gameOver afterwards.
	 */
	void makeMove(boolean cho, int move) {
		int current = currentMove;
		if (current > 399 && !viewingGibo) {
			new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.notice))
					.setPositiveButton(getString(R.string.ok), null)
					.setMessage(getString(R.string.maxmoves_exceeded)).show();
			endGame(activity, null);
			return;
		}
		current++;
		currentMove = current;
		if (moveFrom(move) != moveTo(move)) {
			rules.makeMove(cho, move);
		}
	}

	/**
	 * Shows the mode 2 icon highlighted only in mode 2 and clears the temporary highlight flag
	 * that switchToHumanBoth sets.
	 */
	void updateHumanBothIcon() {
		if (humanPlays == 2) {
			boardView.humanBothIcon.setImageBitmap(humanBothHighlightBitmap);
		} else {
			boardView.humanBothIcon.setImageBitmap(humanBothBitmap);
		}
		if (humanBothHighlighted) {
			humanBothHighlighted = false;
		}
	}

	/**
	 * Plays a move for the side to move; refused after the game ends or while a hint is pending.
	 * The move is packed as in parseMove; a checkMove result of 2 plays the error sound and shows
	 * the in-check message, 3 rejects it silently. Returns true only when the move was played.
	 */
	boolean humanMove(int from, int to, boolean isPass) {
		if (gameOver) {
			return false;
		}
		if (hintPending) {
			return false;
		}
		int move;
		if (isPass) {
			if (rules.isInCheck(choToMove)) {
				if (soundOn) {
					soundPool.play(errorSoundId, 0.99F, 0.99F, 0, 0, 1.0F);
				}
				Toast.makeText(this, getString(R.string.incheck_move), Toast.LENGTH_SHORT).show();
				return false;
			}
			move = from | (to << 7 | pieceTypes[from] << 14);
		} else {
			int captured = pieceTypes[to] << 17;
			move = from | (to << 7 | (pieceTypes[from] << 14 | captured));
			int check = rules.checkMove(choToMove, move);
			if (check == 2) {
				if (soundOn) {
					soundPool.play(errorSoundId, 0.99F, 0.99F, 0, 0, 1.0F);
				}
				Toast.makeText(this, getString(R.string.incheck_move), Toast.LENGTH_SHORT).show();
				return false;
			}
			if (check == 3) {
				return false;
			}
		}
		boolean cho = choToMove;
		int fullMove;
		if (cho) {
			fullMove = move | 0x100000;
		} else {
			fullMove = move;
		}
		makeMove(cho, fullMove);
		// At the move limit makeMove ends the game without playing the move, as for the engine's.
		if (gameOver) {
			return false;
		}
		choToMove ^= true;
		moveMadeSinceUndo = true;
		lastPlayedMove = currentMove;
		lastMoveByEngine = false;
		boardView.movePiece(fullMove);
		// During analysis a mate of the side now to move ends the game: cho to move gives 0-1, han
		// to move 1-0.
		if (analyzing && inCheck && rules.isCheckmate(choToMove)) {
			if (choToMove) {
				endGame(activity, "0-1");
			} else {
				endGame(activity, "1-0");
			}
		}
		pausedAfterUndo = false;
		return true;
	}

	/**
	 * Starts play from the edited position. The old game ends first so its engine moves are
	 * dropped; a failed setupFromPosition returns false with the game already reset. The engine is
	 * set up before the board views are rebuilt and play resumes.
	 */
	boolean startFromPosition() {
		endGame(activity, null);
		resetGame();
		if (!rules.setupFromPosition()) {
			return false;
		}
		customPosition = true;
		initEngine();
		updatePlayerNames();
		resetBoardState();
		stopTimer();
		boardView.removeAllPieces();
		boardView.createPieceViews();
		boardView.refreshPieceLayout();
		resumeGame();
		updateHumanBothIcon();
		return true;
	}

	/**
	 * Moves the engine to currentMove after a step and resumes play, updating inCheck first. While
	 * a hint is pending nothing is sent. The png bump drops moves the engine computed for the old
	 * position.
	 */
	void syncEngine() {
		boardView.setProgressVisible(true);
		if (rules.isInCheck(choToMove)) {
			inCheck = true;
		} else {
			inCheck = false;
		}
		if (!hintPending) {
			sendCommand("png " + ++pngSent + "\n");
			sendCommand("frc\n");
			sendCommand("moveto " + currentMove + "\n");
			resumeGame();
		}
	}

	/**
	 * Restores a saved game once if one exists, deleting its file whether or not the restore
	 * worked. Otherwise it ends the current game and sets up a new one with the chosen formations,
	 * engine first and board views after. Refused while editing a position.
	 */
	boolean newGame() {
		if (editingPan) {
			return false;
		}
		boolean restored;
		if (savedGameExists) {
			restored = restoreSavedGame();
			new File(externalFilesDir + "/rg.tmp").delete();
			savedGameExists = false;
		} else {
			restored = false;
		}
		if (!restored) {
			endGame(activity, null);
			resetGame();
			clearGameInfo();
			updatePlayerNames();
			fillGameInfo();
			giboNavigated = false;
			continuingGibo = false;
			if (randomPojin) {
				randomizePojin();
			}
			initEngine();
			rules.setupPojin(blueSetting, redSetting);
			resetBoardState();
			stopTimer();
			boardView.removeAllPieces();
			boardView.createPieceViews();
			boardView.refreshPieceLayout();
			resumeGame();
		}
		updateHumanBothIcon();
		startupSession = false;
		pendingViewUpdate = false;
		navigating = false;
		autoSaved = false;
		return true;
	}

	/**
	 * Lighter than syncEngine: sends only moveto, with no png or resume, and in play with analysis
	 * refreshes inCheck.
	 */
	void syncEnginePosition() {
		if (!hintPending) {
			sendCommand("moveto " + currentMove + "\n");
		}
		if (!viewingGibo && analyzing) {
			if (rules.isInCheck(choToMove)) {
				inCheck = true;
			} else {
				inCheck = false;
			}
		}
	}

	/**
	 * Sizes a title bar from the board's edge height: the bar is twice edgeHeight and the button
	 * margins 1/50 of the view width. A resource of -1 hides the matching button, and the method
	 * returns early when the bar has no layout params.
	 */
	void setupTitleBar(Activity activity, View.OnClickListener listener, int titleRes, int cancelRes, int doneRes) {
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		LinearLayout titleBar = (LinearLayout) activity.findViewById(R.id.title_bar);
		LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
		if (titleParams == null) {
			return;
		}
		titleParams.height = boardView.edgeHeight * 2;
		titleBar.setLayoutParams(titleParams);
		TextView title = (TextView) activity.findViewById(R.id.title);
		// setTextSize takes sp, so pixel sizes are divided by scaledDensity. edgeHeight 30 at
		// density 2 gives a 13.5 sp title.
		title.setTextSize(boardView.edgeHeight * 0.9F / scaledDensity);
		title.setText(titleRes);
		ColorStateList textColors = title.getTextColors();
		float buttonTextSize = boardView.edgeHeight * 0.7F / scaledDensity;
		Button cancelButton = (Button) activity.findViewById(R.id.cancel);
		LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
		cancelParams.leftMargin = boardView.viewWidth / 50;
		cancelButton.setLayoutParams(cancelParams);
		// Padding scales with the button text size: edgeHeight 30 at density 2 gives 10.5 sp, so
		// 21 px across and 4 px up and down.
		int horizontalPadding = (int) (2.0F * buttonTextSize);
		int verticalPadding = (int) (0.4F * buttonTextSize);
		cancelButton.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		cancelButton.setTextColor(textColors);
		if (cancelRes != -1) {
			cancelButton.setTextSize(buttonTextSize);
			cancelButton.setOnClickListener(listener);
		} else {
			cancelButton.setVisibility(View.INVISIBLE);
		}
		Button doneButton = (Button) activity.findViewById(R.id.done);
		LinearLayout.LayoutParams doneParams = (LinearLayout.LayoutParams) doneButton.getLayoutParams();
		doneParams.rightMargin = boardView.viewWidth / 50;
		doneButton.setLayoutParams(doneParams);
		doneButton.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		doneButton.setTextColor(textColors);
		doneButton.setTextSize(buttonTextSize);
		if (doneRes != -1) {
			doneButton.setText(doneRes);
			doneButton.setOnClickListener(listener);
		} else {
			doneButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Like canMove, but also refuses empty squares, record viewing and any time the engine is
	 * thinking; while editing a position any piece may be picked.
	 */
	boolean canSelect(int square) {
		if (!gameOver && square != -1) {
			if (pieceSides[square] != 2 && !viewingGibo && !engineThinking) {
				if (editingPan) {
					return true;
				}
				boolean choPiece = pieceSides[square] == 1;
				int mode = humanPlays;
				if (mode == 0) {
					if (!choPiece) {
						return false;
					}
				} else if (mode == 1) {
					if (choPiece) {
						return false;
					}
				} else if (mode == 2) {
					if (!choPiece && choToMove) {
						return false;
					}
					if (choPiece && !choToMove) {
						return false;
					}
				} else if (mode == 3) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks for the side to move, check and handicap of an edited position, then validates it and
	 * saves or applies it.
	 */
	void showBakboOption(Context context) {
		int width = boardView.viewWidth;
		int left = width / 50;
		int top = boardView.edgeHeight;
		int right = width / 50;
		LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.paninfo, null);
		layout.setPadding(left, top, right, 0);
		TextView label = (TextView) layout.findViewById(R.id.paninfo_label);
		CheckBox hanToMoveBox = (CheckBox) layout.findViewById(R.id.checkbox1);
		CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox2);
		CheckBox handicapBox = (CheckBox) layout.findViewById(R.id.checkbox3);
		label.setText(getString(R.string.check_handicap));
		// Editing a new position with showLastForm starts with han to move and no handicap.
		// Otherwise the boxes start from the current game.
		if (editingPan && showLastForm) {
			panHanToMove = true;
		} else {
			panHanToMove = !choToMove;
		}
		if (panHanToMove) {
			hanToMoveBox.setChecked(true);
		}
		if (panInCheck) {
			checkBox.setChecked(true);
		}
		if (editingPan && showLastForm) {
			handicapBox.setChecked(false);
		} else {
			handicapBox.setChecked(true);
		}
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The choices are stored before validation; an invalid position only shows a toast
				// and the activity stays open. positionText is built for the pan with a CRLF
				// ending, and the earlier text is put back when the game itself started from a
				// custom position, so saving a pan does not replace that start.
				panHanToMove = hanToMoveBox.isChecked();
				panInCheck = checkBox.isChecked();
				handicapped = handicapBox.isChecked();
				if (!rules.validatePosition(panHanToMove)) {
					Toast.makeText(context, getString(R.string.wrong_pan), Toast.LENGTH_SHORT).show();
					return;
				}
				String savedPosition = !customPosition && !giboCustomPosition ? "" : new String(positionText);
				buildPositionText(true);
				positionText = positionText + "\r\n";
				if (editingPan) {
					if (editingExistingPan) {
						gameRecord.savePan(context, panFilePath);
					} else if (!applyPan()) {
						Toast.makeText(context, getString(R.string.wrong_pan), Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					gameRecord.savePan(context, panFilePath);
					if (customPosition || giboCustomPosition) {
						positionText = savedPosition;
					}
				}
				((Activity) context).finish();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.bakbo_option));
		builder.setView(layout);
		builder.setNegativeButton(getString(R.string.ok), okListener);
		builder.setPositiveButton(getString(R.string.cancel), null);
		builder.show();
	}

	/**
	 * Sets the board up from the edited position, leaves edit mode and clears the off-board
	 * reserve squares. Returns false when GameRules rejects the position.
	 */
	boolean applyPan() {
		if (panEdited || isModified()) {
			panEdited = false;
		}
		buildPositionText(true);
		if (!rules.setupFromPosition()) {
			return false;
		}
		if (!checkModified()) {
			return true;
		}
		editingPan = false;
		clearReserve();
		return true;
	}

	/**
	 * Shows an OK dialog only when alerts are on and the activity is alive, since a dialog needs a
	 * live activity window.
	 */
	void showNotice(Activity activity, String message) {
		if (alertsEnabled && activity != null && !activity.isFinishing()) {
			new AlertDialog.Builder(activity).setTitle(getString(R.string.notice))
					.setPositiveButton(getString(R.string.ok), null).setMessage(message).show();
		}
	}

	/**
	 * Refused under a human time limit. Otherwise asks the engine for a hint on the human's turn,
	 * or on any turn in mode 2, and sets hintPending, which blocks human moves and engine syncs
	 * while set.
	 */
	void requestHint() {
		boolean limited = timeLimitToHuman;
		if (limited) {
			Toast.makeText(this, getString(R.string.nohint_timelimittohuman), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!editingPan && !gameOver && humanPlays != 3 && !engineThinking && !limited) {
			if (pieceSelected) {
				pieceSelected = false;
				selectedSquare = -1;
			}
			if (analyzing) {
				sendCommand("exit\n");
				analyzing = false;
			}
			int mode = humanPlays;
			if (mode == 0) {
				if (!choToMove) {
					return;
				}
				sendCommand("hint\n");
			} else if (mode == 1) {
				if (choToMove) {
					return;
				}
				sendCommand("hint\n");
			} else if (mode == 2) {
				sendCommand("hint\n");
			}
			hintPending = true;
			boardView.setProgressVisible(false);
		}
	}

	void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Bits 14 to 16: 1116673 gives 4.
	 */
	public int movedPiece(int move) {
		return move >> 14 & 7;
	}

	/**
	 * Bits 17 to 19, 0 when nothing was captured.
	 */
	public int capturedPiece(int move) {
		return move >> 17 & 7;
	}

	/**
	 * Bit 21, above the fields parseMove fills.
	 */
	public boolean givesCheck(int move) {
		return (move >> 21 & 1) == 1;
	}

	/**
	 * Bit 20: 1 for a cho move, 0 for han.
	 */
	public int moveSide(int move) {
		return move >> 20 & 1;
	}

	/**
	 * Seven bits, enough for squares 0 to 101: 1116673 gives 20.
	 */
	public int moveTo(int move) {
		return move >> 7 & 0x7f;
	}

	/**
	 * Low seven bits: 1116673 gives 1.
	 */
	public int moveFrom(int move) {
		return move & 0x7f;
	}

	native void setCmdBuffer(String command, Object lock);

	/**
	 * onCreate points it at the app's files directory, where the opening books are copied.
	 */
	native void setDataDir(String path);

	/**
	 * Record header that fillGameInfo fills and clearGameInfo empties; the time fields hold
	 * seconds used as text.
	 */
	class GameInfo {
		int choPojin;
		int hanPojin;
		int moveCount;
		int saveFormat;
		boolean customPosition;
		String event;
		String round;
		String date;
		String site;
		String choPlayer;
		String hanPlayer;
		String result;
		String timeControl;
		String choTimeText;
		String hanTimeText;
		String position;
	}

	/**
	 * User and site names read from preferences; blank names are shown as unknown.
	 */
	class PlayerInfo {
		String userName = "";
		String siteName = "";
	}

	/**
	 * Outcome kinds that endGame picks from the engine's result message.
	 */
	enum GameResult {
		choResign,
		hanResign,
		choTimeout,
		hanTimeout,
		choWin,
		hanWin,
		bigjangDraw,
		repDraw,
		draw,
		repChoLose,
		repHanLose,
		unknown
	}
}
