/*
 * Replays one game from a game record file and lets the user step through its moves. onCreate
 * picks the game entry, seeks to that entry's byte offset, loads it through gameRecord, builds
 * GiboView and starts the engine. The view draws a two-line header with event and players on the
 * left and material score and move counter on the right, plus the board, a scrolling comment area,
 * icons and a seek bar. Taps, the seek bar and a delayed handler move through the game with
 * game.forward, backward and gotoMove. Shared state lives on the game object, and giboNavigated,
 * set before leaving, makes onResume reload the record and rebuild the pieces.
 */
package welviren.janggidosa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class GiboActivity extends BaseActivity {
    /**
     * Assigned in onCreate only after the record has loaded; onActivityResult, reloadGibo and
     * onResume all dereference it.
     */
    GiboView boardView;
    /**
     * Header strings: built in the GiboView constructor, rebuilt in onActivityResult, and read by
     * onDraw and by the font-fitting loops in computeLayout.
     */
    String topText;
    String bottomText;
    /**
     * Score and move-count strings are rebuilt on every onDraw, so their values between draws
     * carry no meaning.
     */
    String scoreText;
    String moveCountText;
    /**
     * Created in the GiboView constructor; every message it uses has what = 0, which stopAutoMove
     * removes.
     */
    Handler autoMoveHandler;
    /**
     * True while auto play is active. stopAutoMove clears it together with the queued step message
     * and the keep-screen-on window flag.
     */
    boolean autoMoving = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result leaves the header text and sizes as they were.
        if (resultCode != RESULT_OK) return;

        topText = game.gameInfo.event;
        topText += " ";
        // The site is left out when it equals the localized "unknown" placeholder that the view
        // constructor puts in for an empty site. The round is always appended, even when it is the
        // placeholder.
        if (!game.gameInfo.site.equals(getString(R.string.unknown))) {
            topText += game.gameInfo.site;
            topText += " ";
        }
        topText += game.gameInfo.round;

        bottomText = game.gameInfo.choPlayer;
        bottomText += " ";
        bottomText += getString(R.string.versus);
        bottomText += " ";
        bottomText += game.gameInfo.hanPlayer;

        // Fitting starts from the size stored last time, not from edgeHeight * 0.7, so here text
        // can only shrink. For example, a stored size of 30 that is two steps too wide ends at 28.
        int displaySize = (int) boardView.titleTextSize;
        float gapSpace = boardView.measurePaint.measureText("72:72 ");
        // Shrinks one unit per pass until the header line fits left of infoRight. That leaves room
        // for the right-hand text, sized by the widest expected score string "72:72 ". This must
        // match the same loop in computeLayout.
        while (boardView.topPaint.measureText(topText) > boardView.infoRight - gapSpace) {
            boardView.topPaint.setTextSize(--displaySize);
        }
        boardView.titleTextSize = displaySize;

        displaySize = (int) boardView.bottomTextSize;
        // The player line reserves room for the widest expected move counter, "999/999 ", drawn at
        // infoRight on the same row.
        gapSpace = boardView.measurePaint.measureText("999/999 ");
        while (boardView.bottomPaint.measureText(bottomText) > boardView.infoRight - gapSpace) {
            boardView.bottomPaint.setTextSize(--displaySize);
        }
        boardView.bottomTextSize = displaySize;

        // Forces onDraw to run again with the new strings and paint sizes.
        boardView.invalidate();
    }

    /**
     * 편집 상태를 해제하고 저장된 설정으로 기보를 처음부터 다시 재생한다.
     */
    void reloadGibo()
    {
        // Does nothing outside study mode, so a second call right after the first returns at once.
        if (!game.studyMode) return;
        game.studyMode = false;

        // Restores the settings saved as studySaved* fields before study mode began, and clears
        // the move-highlight flags left over from study play.
        game.gameOver = game.studySavedGameOver;
        game.humanPlays = game.studySavedHumanPlays;
        game.level = game.studySavedLevel;
        game.isMistakeOn = game.studySavedMistakeOn;
        game.lastMoveByEngine = false;
        game.humanBothHighlighted = false;

        // The engine is reconfigured before the board is unwound: resign option, "bigjang off",
        // the restored level and the time control, each sent as a text command.
        game.sendResignOption();

        game.viewingGibo = true;
        game.sendCommand("bigjang off\n");
        game.sendCommand("level " + game.level + "\n");
        game.sendTimeControl();

        if (game.isMistakeOn)
        {
            // The mistake command is sent only when mistakes are enabled and the level is not 4,
            // and it always uses mistakeLevel 5.
            if (game.level != 4)
            {
                game.mistakeLevel = 5;
                game.sendCommand("mistake " + game.mistakeLevel + "\n");
            }
        }

        // Takes back every move down to 0, so the board is at the start position before the move
        // list is replaced with the saved one.
        while (game.currentMove > 0)
            game.takeBackMove();

        game.syncEngine();
        game.stopEngine();

        game.lastPlayedMove = -1;

        // Moves played in study mode beyond the saved total are dropped when the count is
        // restored.
        game.totalMoves = game.savedTotalMoves;

        // Copies moves 1 through totalMoves inclusive, and slot 0 is untouched. Per-move times are
        // copied only when timeRecordLoaded is set.
        for (int idx = 1; idx <= game.totalMoves; ++idx)
        {
            game.moves[idx] = game.studySavedMoves[idx];
            if (game.timeRecordLoaded)
            {
                game.timeHistory[0][idx] = game.timeHistoryCopy[0][idx];
                game.timeHistory[1][idx] = game.timeHistoryCopy[1][idx];
            }
        }

        // Replay restarts from move 0, and the engine is sent the restored move list before the
        // board steps forward again.
        game.currentMove = 0;
        game.sendRemainingMoves();

        // replaying is true only while the loop below re-steps to markedMove, and it is cleared
        // before the engine is synced.
        game.replaying = true;

        // 현재 수의 주석을 표시한다.
        if (game.gameRecord.moveComments[game.currentMove] != null)
            boardView.statusText.setText(game.gameRecord.moveComments[game.currentMove]);
        else
            boardView.statusText.setText("");

        // Each replayed move is also applied to the board view, so pieces match currentMove when
        // the loop stops at markedMove.
        while(game.currentMove < game.markedMove)
        {
            game.stepForward();
            boardView.movePiece(game.moves[game.currentMove]);
        }
        game.replaying = false;
        game.syncEngine();

        // With per-move times loaded, the clocks are rebuilt from the restored time history;
        // without them, the clocks start fresh.
        if (game.timeRecordLoaded) {
            game.restoreClocksBackward();
        } else {
            game.resetClocks();
        }

        // Clears any piece selection left over from study mode, so the next touch does not act on
        // an old square.
        if (game.pieceSelected) {
            game.pieceSelected = false;
            game.selectedSquare = -1;
        }
    }

    /**
     * 이곳에서 재생기를 시작한다.
     * @param savedInstanceState 화면 상태에 대한 번들 데이터(세션 복원용)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loading order matters here: autosave, reset, choose the entry, optionally reopen its
        // file, load the record, then create the view and start the engine.
        super.onCreate(savedInstanceState);

        // 기보에 게임이 없으면 재생기를 닫는다.
        if (game.gameRecord.gameCount == 0)
        {
            setResult(RESULT_CANCELED);
            this.finish();
            return;
        }

        // 볼륨 버튼이 음악 스트림 음량을 조절하게 한다.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        game.isWaitingEngine = true;

        // The engine is stopped here unless an outside file is being viewed; initEngine restarts
        // it once the view exists.
        if (!game.viewingOutsideFile)
            game.stopEngine();

        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Autosave runs before resetGame, so it works on the game state as it stood on entry.
        if (game.autoGiboSave)
            game.autoSaveGib();

        game.resetGame();

        int gameIndex;
        // With several games in the file, currentGameIndex selects both the file path and the gameList
        // entry. A single game always uses entry 0.
        if (game.gameRecord.gameCount > 1)
        {
            // 여러 게임이 담긴 기보 파일이면 현재 선택된 게임의 순서를 쓴다.
            gameIndex = game.gameRecord.currentGameIndex;
        }
        else gameIndex = 0;

        // In search mode each game has its own file. filePaths is indexed the same way as
        // gameList, so the chosen entry's file is opened read-only as gibFile. If it cannot be
        // opened, the activity closes without setting a result.
        if (game.inSearch)
        {
            String filePath = game.gameRecord.filePaths.get(gameIndex);
            try {
                game.gameRecord.gibFile = new RandomAccessFile(filePath, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                game.giboNavigated = true;
                this.finish();
                return;
            }
        }

        GameRecord record = game.gameRecord;
        // Each gameList entry keeps its start position as a decimal string under "offset".
        // loadGame reads the record starting at that byte position of gibFile.
        record.currentOffset = Integer.parseInt(game.gameList.get(gameIndex).get("offset"));

        // If the record fails to load, giboNavigated is set before finishing, the same as a back
        // press.
        if (!record.loadGame(record.currentOffset)) {
            Toast.makeText(this, getString(R.string.wrong_gibo), Toast.LENGTH_SHORT).show();
            game.giboNavigated = true;
            setResult(RESULT_CANCELED);
            this.finish();
            return;
        }

        game.resetBoardState();
        game.stopTimer();

        // game keeps its own reference to the view, and it is set before initEngine and
        // sendRemainingMoves run.
        boardView = new GiboView(this);
        game.boardView = boardView;
        this.setContentView(boardView);
        // This only registers a one-shot global layout listener; sizes, fonts and icon positions
        // are set after the first layout pass.
        boardView.computeLayout();
        game.initEngine();
        game.sendRemainingMoves();
        game.startAnalysis();

        // Shows the comment for the starting position right after loading. The annotation sound
        // plays only when both annotSound and soundOn are set.
        if (game.gameRecord.moveComments[game.currentMove] != null) {
            boardView.statusText.setText(game.gameRecord.moveComments[game.currentMove]);
            if (game.annotSound) {
                if (game.soundOn)
                    game.soundPool.play(game.annotationSoundId, 0.99f, 0.99f, 0, 0, 1.0f);
            }
        } else {
            boardView.statusText.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; the flags set afterwards are read by whichever screen
        // resumes next.
        super.onBackPressed();
        game.giboNavigated = true; // 복귀시 재생기화면을 다시 그리도록 하기 위해 true로 값을 강제한다.
        game.currentMove = 0;
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onPause() {
        // Stopping auto play here keeps step messages from advancing the game while the screen is
        // hidden, and clears keep-screen-on.
        super.onPause();
        if(autoMoving) stopAutoMove();
    }

    /**
     * 다른 화면에서 돌아왔을 때 필요하면 기보와 화면을 다시 구성한다.
     */
    @Override
    public void onResume() {
        // Runs a full rebuild only when giboNavigated is set. The flag is set by back press, by
        // menu items that leave the screen, and by load failures; the view constructor clears it.
        super.onResume();
        if (game.giboNavigated) {
            game.boardView = boardView;

            GameRecord record = game.gameRecord;
            // Reloads the same game from currentOffset, because another screen may have changed
            // the shared game state.
            record.loadGame(record.currentOffset);
            game.initEngine();
            game.sendRemainingMoves();
            game.startAnalysis();
            game.resetBoardState();
            game.stopTimer();

            // Piece views are thrown away and created again from the freshly reset board, then
            // laid out.
            boardView.removeAllPieces();
            boardView.createPieceViews();
            boardView.refreshPieceLayout();

            // Study mode survived the other screen, so the saved record is replayed back to
            // markedMove.
            if(game.studyMode)
                reloadGibo();

            // Cleared so a later resume that follows no navigation skips the rebuild.
            game.giboNavigated = false;
        }
    }

    /**
     * 현재 게임의 기록을 새로 써서 기보 파일을 다시 만든다.
     */
    boolean saveGibo() {
        int gameCount = game.gameRecord.gameCount;
        String targetPath = game.sourceGibPath;
        // The record is written to a fixed temporary name in the app's files directory. The
        // original at sourceGibPath is replaced only after writing finishes.
        String outputPath = game.externalFilesDir + "/DosaTmpD.gib";
        RandomAccessFile outputFile;

        try {
            outputFile = new RandomAccessFile(outputPath, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        int currentRecord = 0;
        int offset = 0;
        int nextOffset = 0;
        // offset and nextOffset stay 0 for a single-game file. For the last game of a file,
        // nextOffset stays 0 and the tail copy is skipped.
        if(gameCount > 1)
        {
            currentRecord = game.gameRecord.currentGameIndex;
            offset = Integer.parseInt(game.gameList.get(currentRecord).get("offset"));
            if(currentRecord != gameCount - 1)
                nextOffset = Integer.parseInt(game.gameList.get(currentRecord + 1).get("offset"));
        }

        int bytesRead;
        int totalBytes;

        try {
            game.gameRecord.gibFile.seek(0);
            byte[] buffer = new byte[4096];
            if(gameCount > 1)
            {
                totalBytes = 0;
                // Copies in 4096-byte blocks, so the last block can overshoot the offset. For
                // example, with offset 5000, two reads write 8192 bytes, and setLength then cuts
                // the output back to 5000.
                while (totalBytes < offset) {
                    bytesRead = game.gameRecord.gibFile.read(buffer);
                    outputFile.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                    if (totalBytes >= offset) break;
                }
                // The output position is moved back to offset, so the record text is written right
                // after the copied prefix.
                game.gameRecord.gibFile.seek(offset);
                outputFile.seek(offset);
                outputFile.setLength(offset);
            }
            // contentText is read only after flushRecord has run, and it is encoded as EUC-KR
            // bytes for the file.
            game.gameRecord.flushRecord();
            // The serialised record text is written encoded in EUC-KR.
            String recordText = String.valueOf(game.gameRecord.contentText);
            byte[] strBytes = recordText.getBytes("euc-kr");
            outputFile.write(strBytes);

            if(gameCount > 1 && currentRecord != (gameCount - 1))
            {
                game.gameRecord.gibFile.seek(nextOffset);
                // The tail copy reuses the encoded-text array as its buffer and reads until read
                // returns 0 or -1.
                while ((bytesRead = game.gameRecord.gibFile.read(strBytes)) > 0) {
                    outputFile.write(strBytes, 0, bytesRead);
                }
            }
            // Both handles are closed before the original is deleted and the temporary file is
            // renamed over it.
            outputFile.close();
            game.gameRecord.gibFile.close();

            File old = new File(targetPath);
            File newFile = new File(outputPath);
            old.delete();
            newFile.renameTo(old); // 임시 파일을 원래 기보 파일 이름으로 바꾼다.

            // The original path is reopened read-only so gameRecord has an open file again after
            // both handles were closed above.
            game.gameRecord.gibFile = new RandomAccessFile(targetPath, "r");

            // Later games' offsets shift by the change in record length, so the game list is
            // cleared and rebuilt from the rewritten file. For example, a record that grows by 40
            // bytes moves the next game from 2500 to 2540.
            if(gameCount > 1) {
                game.gameList.clear();
                game.gameRecord.loadGib();
            }

        } catch (IOException e) {
            e.printStackTrace();
            // When the failure happens during writing, the original file has not yet been deleted;
            // only the temporary output is closed.
            try { outputFile.close(); } catch (IOException closeError) { closeError.printStackTrace(); }
            return false;
        }
        return true;
    }

    void stopAutoMove() {
        // Removing the queued what = 0 message breaks the handler's self-rescheduling chain.
        autoMoveHandler.removeMessages(0);
        autoMoving = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_game_menu:
                if (autoMoving) { stopAutoMove(); }
                // Closes with RESULT_OK and giboNavigated set; what happens next is up to the
                // activity that started this one.
                game.giboNavigated = true;
                setResult(RESULT_OK);
                this.finish();
                break;
            case R.id.show_giboinfo_menu:
                if (autoMoving) { stopAutoMove(); }
                // Request code 0 brings the header refresh in onActivityResult when the info
                // screen returns RESULT_OK.
                startActivityForResult(new Intent(GiboActivity.this, ShowGiboInfo.class), 0);
                break;
            case R.id.open_menu:
                if (autoMoving) { stopAutoMove(); }
                game.giboNavigated = true;
                // This activity finishes first and then starts the file picker, so the picker is
                // not stacked on top of this screen.
                game.currentMove = 0;
                setResult(RESULT_OK);
                this.finish();
                startActivity(new Intent(GiboActivity.this, OpenFileActivity.class));
                break;
            case R.id.gibo_share_menu:
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/plain");
                // Shares the file named targetGibName in the app's external files directory
                // through the FileProvider authority. The chooser starts only if some activity can
                // take ACTION_SEND.
                File shareFile = new File(game.externalFilesDir + "/" +game.targetGibName);
                Uri fileUri = FileProvider.getUriForFile(this, "welviren.janggidosa.fileprovider", shareFile);
                share.putExtra(Intent.EXTRA_STREAM, fileUri);
                Intent chooser = Intent.createChooser(share, this.getResources().getString(R.string.gibo_chooser_title)); // 선택창 제목
                // Verify the intent will resolve to at least one activity
                if (share.resolveActivity(this.getPackageManager()) != null) {
                    startActivity(chooser);
                }
                break;
            case R.id.gibo_save_menu:
                if (autoMoving) { stopAutoMove(); }
                // While loading, the file is copied. Otherwise a pending edit is written in place
                // with saveGibo, and without one the save screen opens. gameModified is cleared
                // only after a successful write.
                if (game.viewingOutsideFile) {
                    game.copyGibToExternal();
                } else {
                    // 기보 수정 저장
                    if (game.gameModified) {
                        if (!saveGibo()) {
                            Toast.makeText(this, getString(R.string.commentsave_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            game.gameModified = false;
                            Toast.makeText(this, getString(R.string.commentsave), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else startActivity(new Intent(GiboActivity.this, SaveGiboActivity.class));
                }
                break;

            case R.id.tryvar_menu:
                // Without an active session the variation screen is refused with a toast. The
                // stored touch event is cleared before it opens.
                if (!game.isSessionActive) {
                    Toast.makeText(this, getString(R.string.demo_notryvar), Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (autoMoving) { stopAutoMove(); }
                game.lastTouchEvent = null;
                startActivity(new Intent(GiboActivity.this, TryVarActivity.class));
                overridePendingTransition(0, 0);
                break;
            case R.id.automove_start_menu:
                // The first step is sent with no delay; each later step is scheduled by the
                // handler itself.
                autoMoveHandler.sendEmptyMessage(0);
                autoMoving = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case R.id.automove_stop_menu:
                if (autoMoving) stopAutoMove();
                break;
            case R.id.pan_save_menu:
                if (autoMoving) { stopAutoMove(); }
                startActivity(new Intent(GiboActivity.this, SaveBakboActivity.class));
                // panEdited is cleared as soon as the save screen is launched, not when that
                // screen finishes saving.
                game.panEdited = false;
                break;
            case R.id.comment_input_menu:
                if (autoMoving) { stopAutoMove(); }
                startActivity(new Intent (GiboActivity.this, EditCommentActivity.class));
                break;
            case R.id.rotate_vertical_menu:
                if (autoMoving) { stopAutoMove(); }
                game.flipBoard();
                break;
            case R.id.rotate_horizontal_menu:
                if (autoMoving) { stopAutoMove(); }
                game.mirrorBoard();
                break;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        if (v.getId() == R.id.home_button) {
            if (game.viewingOutsideFile) {
                inflater.inflate(R.menu.gibo_home2, menu);
            } else {
                inflater.inflate(R.menu.gibo_home, menu);
            }
        } else if (v.getId() == R.id.action_button) {
            if (autoMoving)
                inflater.inflate(R.menu.gibo_action_automove, menu);
            else
                inflater.inflate(R.menu.gibo_action, menu);
        }
    }
    /**
     * 재생기에 대한 View 클래스를 구성한다.
     */
    public class GiboView extends JanggiBoardView implements View.OnClickListener {
        // 상단 두 줄(대회 정보, 대국자)의 글자 크기
        float titleTextSize, bottomTextSize;
        // 우측 텍스트를 그리는 x 위치값을 나타낸다.
        int infoRight;
        /**
         * Its maximum is totalMoves, and its progress is set to currentMove after each step made
         * from a tap or from the handler.
         */
        SeekBar progressBar;
        Paint topPaint;
        Paint bottomPaint;
        Paint measurePaint;
        /**
         * Two material totals filled by countMaterial on every draw; index 1 is shown first.
         */
        int[] scoreValues;
        /**
         * touchStartY and scrolled tell a drag in the comment area apart from a tap that should
         * advance the game.
         */
        int touchStartY;
        boolean scrolled = false;
        /**
         * 게임 재생기의 객체를 생성한다.
         * @param context 이 View가 만들어진 Activity의 Activity.CONTEXT
         */
        public GiboView(Context context) {
            super(context);
            // A view group normally skips its own onDraw; this turns drawing back on so the header
            // and board are painted.
            setWillNotDraw(false);
            // 재생기 객체를 구성한다.
            createPieceViews();
            topPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            topPaint.setColor(Color.WHITE);
            topPaint.setFakeBoldText(true);

            bottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bottomPaint.setColor(Color.WHITE);
            bottomPaint.setFakeBoldText(true);

            measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            measurePaint.setColor(Color.WHITE);
            measurePaint.setFakeBoldText(true);

            topText = new String();
            // Empty gameInfo fields are replaced in place with localized placeholders. Later
            // header rebuilds in onActivityResult therefore see the placeholders, not empty
            // strings.
            if (game.gameInfo.event.equals("")) {
                game.gameInfo.event = getString(R.string.casual_game);
            }
            if (game.gameInfo.site.equals("")) {
                game.gameInfo.site = getString(R.string.unknown);
            }
            if (game.gameInfo.round.equals("")) {
                game.gameInfo.round = getString(R.string.unknown);
            }
            bottomText = new String();
            if (game.gameInfo.choPlayer.equals("")) {
                game.gameInfo.choPlayer = getString(R.string.unknown);
            }
            if (game.gameInfo.hanPlayer.equals("")) {
                game.gameInfo.hanPlayer = getString(R.string.unknown);
            }

            // This header assembly matches the one in onActivityResult; both must produce the same
            // text for the fit loops to agree.
            topText = game.gameInfo.event;
            topText += " ";
            if (!game.gameInfo.site.equals(getString(R.string.unknown))) {
                topText += game.gameInfo.site;
                topText += " ";
            }
            topText += game.gameInfo.round;

            bottomText = game.gameInfo.choPlayer;
            bottomText += " ";
            bottomText += getString(R.string.versus);
            bottomText += " ";
            bottomText += game.gameInfo.hanPlayer;

            final ViewConfiguration configuration = ViewConfiguration.get(context);
            scoreValues = new int[2];

            scoreText = new String();
            moveCountText = new String();

            homeIcon = createIconView(context, this, R.id.home_button, R.drawable.home);
            undoIcon = createIconView(context, this, R.id.backward_button, R.drawable.backward);
            redoIcon = createIconView(context, this, R.id.forward_button, R.drawable.forward);
            actionIcon = createIconView(context, this, R.id.action_button, R.drawable.action);

            // 앞으로 버튼을 길게 누르면 자동 재생을 켜거나 끈다.
            redoIcon.setOnLongClickListener(new View.OnLongClickListener() {
                // Long-pressing forward toggles auto play. Returning true keeps the normal click
                // from also stepping a move.
                @Override
                public boolean onLongClick(View v) {
                    if (v.getId() == R.id.forward_button) {
                        if (autoMoving) {
                            autoMoveHandler.removeMessages(0);
                            autoMoving = false;
                        }
                        else {
                            autoMoveHandler.sendEmptyMessage(0);
                            autoMoving =  true;
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Built on the UI thread during onCreate, so its messages run on the main looper
            // alongside the views they update.
            autoMoveHandler = new AutoMoveHandler();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; addView attaches it, and layoutChild later sets its width
            // and vertical position.
            progressBar = (SeekBar)inflater.inflate(R.layout.seekbar, null);
            progressBar.setMax(game.totalMoves);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);

            Drawable progressDrawable = resources.getDrawable(R.drawable.progress);
            progressBar.setProgressDrawable(progressDrawable);
            addView(progressBar);

            registerForContextMenu(homeIcon);
            registerForContextMenu(actionIcon);

            statusText = new TextView(context);
            scrollView = new ScrollView(context);
            scrollView.setBackgroundColor(0xFF777777);
            scrollView.addView(statusText);
            addView(scrollView);
            final int touchSlop = configuration.getScaledTouchSlop();
            // A down event records Y; a move larger than touchSlop marks a drag; on release a drag
            // only resets the flag, while a tap advances one move. For example, with a 16 px slop
            // a 10 px wobble still counts as a tap. Down and move events return false so the
            // ScrollView can still scroll.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                        touchStartY = (int)event.getY();
                    else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                        int difference = Math.abs(touchStartY - (int) event.getY());
                        if(difference > touchSlop) {
                            scrolled = true;
                        }
                    } else if(event.getAction() == MotionEvent.ACTION_UP){
                        if(scrolled){
                            scrolled = false;
                        } else {
                            game.forward(); // 다음 수로 이동하게 한다.
                            progressBar.setProgress(game.currentMove);
                        }
                        return true; // 상위 레이아웃의 기본 터치 처리를 막는다.
                    }
                    return false;
                }
            });
            // true 값은 onResume에서 재생기를 다시 구성해야 함을 의미한다.
            game.giboNavigated = false;

            // Only user drags jump with gotoMove. Calls to setProgress made after forward or
            // backward report fromUser false and are ignored here.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser)
                    {
                        game.gotoMove(progress);
                        seekBar.setProgress(progress);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Starting a drag stops auto play and cancels any pending animation; the
                    // engine position is synced once when the drag ends, not on every step.
                    if (autoMoving) { stopAutoMove(); }
                    if (game.pendingViewUpdate) { cancelAnimation(); }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    game.syncEnginePosition();
                }
            });
        }

        /**
         * 아이콘등 하위 View에 대한 레이아웃을 구성한다. RelativeLayout 규칙을 따른다.
         * @param child  Layout 적용을 진행할  View 객체
         * @param widthPixel 가로 너비 (px)
         * @param heightPixel 세로 높이 (px)
         * @param startPixel 축에서의 시작점 위치 값 (px)
         */
        private void layoutChild(View child, int widthPixel, int heightPixel, int startPixel) {
            // Only width and left margin are shared. The seek bar is vertically centred in the
            // gutter band below the board and comment area, and heightPixel is ignored for it. For
            // example, a 120 px gutter and a 40 px bar give a top margin 40 px past that band's
            // top. Other children are bottom-aligned with the given height.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)child.getLayoutParams();
            layoutParams.width = widthPixel;
            layoutParams.leftMargin = startPixel;

            if (child == progressBar) {
                progressBar.measure(0, 0);
                int height = progressBar.getMeasuredHeight();
                layoutParams.topMargin = edgeHeight * 2 + boardHeight + remainingHeight + (gutter -  height) / 2;
            }
            else {
                layoutParams.height  = heightPixel;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            child.setLayoutParams(layoutParams);
        }
        /**
         * 재생기 아이콘의 화면 레이아웃을 구성한다.
         */
        @Override
        protected void computeLayout() {
            // The listener removes itself first, so this sizing runs once per computeLayout call
            // and not on every later layout pass.
            super.computeLayout();
            ViewTreeObserver viewTreeObserver = getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int viewWidth = getWidth();
                    refreshPieceLayout();
                    // Unlike onActivityResult, fitting here restarts from edgeHeight * 0.7, so
                    // text shrunk earlier can grow again.
                    titleTextSize = edgeHeight * 0.7f;
                    bottomTextSize = edgeHeight * 0.7f;
                    topPaint.setTextSize(titleTextSize);
                    bottomPaint.setTextSize(bottomTextSize);
                    measurePaint.setTextSize(largeTextSize);
                    statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                    // 우측 텍스트의 시작 위치
                    infoRight = viewWidth - pieceWidth * 2 - (int)whiteTextPaint.measureText(" ");
                    // 우측 텍스트와 겹치지 않을 때까지 글자 크기를 줄인다.
                    int displaySize = (int) titleTextSize;
                    float gapSpace = measurePaint.measureText("72:72 ");
                    while (topPaint.measureText(outerActivity().topText) > infoRight - gapSpace) {
                        topPaint.setTextSize(--displaySize);
                    }
                    titleTextSize = displaySize;
                    displaySize = (int) bottomTextSize;
                    gapSpace = measurePaint.measureText("999/999 ");
                    while (bottomPaint.measureText(outerActivity().bottomText) > infoRight - gapSpace) {
                        bottomPaint.setTextSize(--displaySize);
                    }
                    bottomTextSize = displaySize;

                    RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
                    scrollParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    scrollParams.height = remainingHeight;
                    scrollParams.leftMargin = 0;
                    // The comment area sits directly under the two-row header and the board and
                    // takes the leftover height.
                    scrollParams.topMargin = edgeHeight * 2 + boardHeight;
                    scrollView.setLayoutParams(scrollParams);
                    int padding = viewWidth / 100;
                    scrollView.setPadding(padding, padding, padding, 0);

                    int iconSize = gutter;
                    int leftMargin = viewWidth / 50;
                    // Spreads five slots over the width. For example, at 1080 px wide with 120 px
                    // icons, the margin is 21 and the gap is (1080 - 120 - 42) / 5 = 183, so the
                    // icons start at 21, 204, 387 and 570 and the seek bar at 753, 240 px wide.
                    int gap = (viewWidth - iconSize- leftMargin * 2) / 5;
                    addBottomView(homeIcon, iconSize, iconSize, leftMargin);
                    addBottomView(undoIcon, iconSize, iconSize, leftMargin + gap);
                    addBottomView(redoIcon, iconSize, iconSize, leftMargin + gap * 2);
                    addBottomView(actionIcon, iconSize, iconSize, leftMargin + gap * 3);
                    layoutChild(progressBar, iconSize * 2, iconSize, leftMargin + gap * 4);
                }
            });
        }

        /**
         * 대국 재생기 화면을 그려 낸다.
         * @param canvas 실제 화면을 그릴 때 사용하는 그리기 객체
         */
        @Override
        public void onDraw(Canvas canvas) {
            // 상단 정보 영역의 배경
            canvas.drawRect(0, 0, viewWidth, edgeHeight * 2, this.fillPaint);

            // 대회 정보와 대국자 정보
            canvas.drawText(topText, textUnit, gapHeight + largeTextSize, topPaint);
            // The second header row is one edgeHeight below the first and uses the same baseline
            // offset.
            canvas.drawText(bottomText, textUnit, gapHeight + edgeHeight + largeTextSize, bottomPaint);

            game.countMaterial(scoreValues);

            // scoreValues[1] is drawn before scoreValues[0]. The "72:72 " reserve in the fit loops
            // assumes two digits on each side.
            scoreText = scoreValues[1] + ":" + scoreValues[0];
            canvas.drawText(scoreText, infoRight, gapHeight + largeTextSize, rightTextPaint);
            // For example, "12/85" while on move 12 of 85.
            moveCountText = game.currentMove + "/" + game.totalMoves;
            canvas.drawText(moveCountText, infoRight, gapHeight + edgeHeight + largeTextSize, rightTextPaint);

            drawBoard(canvas);

            // 아래쪽 하단부로 공간 확보
            canvas.drawRect(0, edgeHeight * 2 + boardHeight + remainingHeight, viewWidth, viewHeight, blackPaint);
        }

        @Override
        public void onClick(View v) {
            // Home and action open their context menus after any pending animation is cancelled.
            // Backward stops auto play, cancels the animation, and then steps back.
            switch(v.getId()) {
                case R.id.home_button:
                    if (game.pendingViewUpdate) { cancelAnimation(); }
                    openContextMenu(v);
                    break;
                case R.id.action_button:
                    if (game.pendingViewUpdate) { cancelAnimation(); }
                    openContextMenu(v);
                    break;
                case R.id.backward_button:
                    if (autoMoving) { stopAutoMove(); }
                    if (game.pendingViewUpdate) { cancelAnimation(); }
                    game.backward();
                    progressBar.setProgress(game.currentMove);
                    break;
                case R.id.forward_button:
                    if(autoMoving) { stopAutoMove(); }
                    // 애니메이션 중에는 다음 수로 넘어가지 않는다.
                    if (game.pendingViewUpdate) return;

                    game.forward(); // 다음 수로 이동하게 한다.
                    progressBar.setProgress(game.currentMove);
                    break;
            }
        }

        /**
         * 자동 재생 시 일정 간격으로 다음 수를 두는 핸들러이다.
         */
        class AutoMoveHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                // Auto play ends on its own at the last move. Otherwise it steps and reschedules
                // itself after autoMoveTimeSpan seconds, for example 3000 ms for a span of 3.
                if (game.currentMove >= game.totalMoves) {
                    if (autoMoving) { stopAutoMove(); }
                    return;
                }
                game.forward();
                progressBar.setProgress(game.currentMove);
                outerActivity().autoMoveHandler.sendEmptyMessageDelayed(0, game.autoMoveTimeSpan * 1000);
            }
        }
        final GiboActivity outerActivity() {
            // Gives the inner listener and handler explicit access to the activity's header
            // strings and handler.
            return GiboActivity.this;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the down event is handled. Touches inside backgroundRect open the variation
            // screen when a session is active, and touches anywhere else advance one move.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                game.lastTouchEvent = event;
                game.touchDownX = event.getX();
                game.touchDownY = event.getY();
                // 이 영역을 누르면 변화수 시험 화면을 연다.
                if(backgroundRect.contains((int)game.touchDownX, (int)game.touchDownY)) {
                    if (!game.isSessionActive) {
                        Toast.makeText(GiboActivity.this, getString(R.string.demo_notryvar), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if (autoMoving) { stopAutoMove(); }
                    startActivity(new Intent(GiboActivity.this, TryVarActivity.class));
                    overridePendingTransition(0, 0);
                }
                // 그 밖의 곳을 누르면 바로 다음 수로 이동한다.
                else {
                    game.forward(); // 다음 수로 이동하게 한다.
                    progressBar.setProgress(game.currentMove);
                }
            }
            // Returning false from a down event also means this view receives no further events of
            // that gesture.
            return false; // 보드 외의 아이콘들의 터치 이벤트가 넘어가도록 한다.
        }
    }
}
