/*
 * Replays a stored game position on a custom board view with six icon buttons, a scrolling status
 * text and a small loading spinner. onCreate checks the game record and session, stops the engine
 * unless viewing an outside file, auto-saves if enabled and resets the game. It then loads the
 * board at the record's current offset, builds the view and starts play from that position. Icon
 * taps go through BoardView.onClick; the home and action icons open context menus whose items are
 * handled in onContextItemSelected. All state is shared through the inherited game object, whose
 * flags such as giboNavigated, pendingViewUpdate and positionEdited are read and set here.
 */
package welviren.janggidosa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class BakboActivity extends BaseActivity {

    /**
     * Board view for this screen: it also acts as click listener for its own icons, draws the
     * player header and move label around the board, and positions its child views once layout is
     * known.
     */
    protected class BoardView extends JanggiBoardView implements View.OnClickListener {

        /**
         * Icon ids passed here are the ones onClick and onCreateContextMenu switch on; the home
         * and action icons are registered for context menus so openContextMenu can show them.
         */
        public BoardView(Context context) {
            super(context);
            // Views that hold children skip onDraw by default, so drawing must be turned on for
            // the header and board to appear.
            setWillNotDraw(false);
            homeIcon = createIconView(context, this, R.id.home_button, R.drawable.home);
            undoIcon = createIconView(context, this, R.id.backward_button, R.drawable.backward);
            computerMoveIcon = createIconView(context, this, R.id.computer_move_button, R.drawable.computermove);
            humanBothIcon = createIconView(context, this, R.id.human_both_button, R.drawable.humanboth);
            actionIcon = createIconView(context, this, R.id.action_button, R.drawable.action);
            optionIcon = createIconView(context, this, R.id.option_button, R.drawable.option);
            registerForContextMenu(homeIcon);
            registerForContextMenu(actionIcon);

            statusText = new TextView(context);
            scrollView = new ScrollView(context);
            scrollView.setBackgroundColor(0xff777777);
            scrollView.addView(statusText);
            addView(scrollView);

            // Cleared when the screen opens; the back and exit paths set it true again.
            game.giboNavigated = false;
            loadingBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            // The spinner exists from the start but stays hidden; its size and place are set in
            // the layout pass.
            addView(loadingBar); loadingBar.setVisibility(View.INVISIBLE);
            handSquare = -1;
        }
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.action_button:
                    // Any running move animation is cancelled before the menu opens, so the board
                    // is settled.
                    if( game.pendingViewUpdate ) cancelAnimation();
                    BakboActivity.this.openContextMenu(v);
                    break;
                case R.id.backward_button:
                    // human side 2 means both sides are played by humans
                    if( !game.isSessionActive && game.humanPlays!=2 ) {
                        Toast.makeText(hostContext, getString(R.string.demo_notakeback), Toast.LENGTH_SHORT).show();
                    } else {
                        // Under a human time limit no takeback is allowed, even in an active
                        // session.
                        if ( game.timeLimitToHuman )
                            Toast.makeText(hostContext, getString(R.string.notakeback_timelimittohuman), Toast.LENGTH_SHORT).show();
                        else {
                            if( game.pendingViewUpdate ) cancelAnimation();
                            game.backward();
                        }
                    }
                    break;
                case R.id.computer_move_button:
                    if( !game.isSessionActive ) {
                        Toast.makeText(hostContext, getString(R.string.demo_nocomputermove), Toast.LENGTH_SHORT).show();
                    } else {
                        if( game.pendingViewUpdate ) cancelAnimation();
                        // Asks the engine to play the side to move; refused outside an active
                        // session.
                        game.startEngine();
                    }
                    break;
                case R.id.home_button:
                    if( game.pendingViewUpdate ) cancelAnimation();
                    BakboActivity.this.openContextMenu(v);
                    break;
                case R.id.human_both_button:
                    game.switchToHumanBoth();
                    break;
                case R.id.option_button:
                    if( game.pendingViewUpdate ) cancelAnimation();
                    startActivity(new Intent(BakboActivity.this, Option.class));
                    break;
            }
        }
        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, viewWidth, edgeHeight*2, fillPaint);
            canvas.drawText(game.choPlayerName, textUnit, gapHeight+largeTextSize, whiteTextPaint);
            canvas.drawText(game.hanPlayerName, textUnit, gapHeight+edgeHeight+largeTextSize, whiteTextPaint);
            // Seconds are split into hours, minutes and seconds, e.g. 3725 gives 3725/3600=1,
            // 3725%3600=125, 125/60=2, 125%60=5, drawn as "01:02:05".
            canvas.drawText(String.format("%02d:%02d:%02d", game.choTimeUsed/3600, game.choTimeUsed%3600/60, game.choTimeUsed%3600%60), timerX, gapHeight+mediumTextSize, blueTextPaint);
            canvas.drawText(String.format("%02d:%02d:%02d", game.hanTimeUsed/3600, game.hanTimeUsed%3600/60, game.hanTimeUsed%3600%60), timerX, gapHeight+edgeHeight+mediumTextSize, redTextPaint);
            if( game.showScore ) {
                // Material is recounted on every draw; index 1 of the totals is shown for cho and
                // index 0 for han.
                game.countMaterial(game.scoreTotals);
                game.choScoreText = game.scoreTotals[1] + hostContext.getString(R.string.score);
                game.hanScoreText = game.scoreTotals[0] + hostContext.getString(R.string.score);
                canvas.drawText(game.choScoreText, scoreX, gapHeight+largeTextSize, rightTextPaint);
                canvas.drawText(game.hanScoreText, scoreX, gapHeight+edgeHeight+largeTextSize, rightTextPaint);
            }

            game.moveLabelText = game.currentMove + hostContext.getString(R.string.move);
            canvas.drawText(game.moveLabelText, moveLabelX, edgeHeight+(int)largeTextSize/2, whiteTextPaint);
            drawBoard(canvas);
            // Paints black over everything below the status area, from board bottom plus
            // remainingHeight to the view's bottom edge.
            canvas.drawRect(0, edgeHeight*2 + boardHeight + remainingHeight, viewWidth, viewHeight, blackPaint);
        }
        @Override
        protected void computeLayout() {
            super.computeLayout();
            // Positions depend on the measured width, so they are set in a one-shot global layout
            // listener that removes itself first to avoid running on every later layout.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = getWidth(), squareSize, leftMargin, gap;
                    refreshPieceLayout();
                    statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                    RelativeLayout.LayoutParams statusParam = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
                    statusParam.width = ViewGroup.LayoutParams.MATCH_PARENT; statusParam.height = remainingHeight;
                    statusParam.leftMargin=0; statusParam.topMargin = edgeHeight*2+boardHeight;
                    scrollView.setLayoutParams(statusParam);
                    scrollView.setPadding(sizeUnit, sizeUnit, sizeUnit, 0);
                    RelativeLayout.LayoutParams loadingParam = (RelativeLayout.LayoutParams)loadingBar.getLayoutParams();
                    // The spinner is centred on one of two fixed squares chosen by the flipped
                    // flag, then lifted by half a cell.
                    Point centerPoint = game.flipped ? squareToPoint(49) : squareToPoint(40);
                    centerPoint.y -= cellHeight/2;
                    // Spinner is half a cell square and centred on that point, e.g. cellHeight 100
                    // gives size 50 and leftMargin x-25.
                    loadingParam.height = loadingParam.width = (int)(cellHeight*0.5f);
                    loadingParam.leftMargin = centerPoint.x- ((int)(cellHeight*0.5f)/2);
                    loadingParam.topMargin = centerPoint.y- ((int)(cellHeight*0.5f)/2);
                    loadingBar.setLayoutParams(loadingParam);

                    // Six icons span the width with equal gaps and equal outer margins, e.g. width
                    // 1000 and gutter 100 give leftMargin 20, gap (1000-100-40)/5=172, so icons
                    // start at 20, 192 and so on to 880, ending at 980.
                    squareSize = gutter; leftMargin = width/50; gap = (width-squareSize-leftMargin*2)/5;
                    addBottomView(homeIcon, squareSize, squareSize, leftMargin+gap*0);
                    addBottomView(undoIcon, squareSize, squareSize, leftMargin+gap*1);
                    addBottomView(computerMoveIcon, squareSize, squareSize, leftMargin+gap*2);
                    addBottomView(humanBothIcon, squareSize, squareSize, leftMargin+gap*3);
                    addBottomView(actionIcon, squareSize, squareSize, leftMargin+gap*4);
                    addBottomView(optionIcon, squareSize, squareSize, leftMargin+gap*5);
                }
            });
        }

    }

    BoardView boardView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no games in the record there is nothing to show, so the screen closes at once with
        // RESULT_OK.
        if( game.gameRecord.gameCount==0 ) {
            setResult(RESULT_OK); finish(); return;
        }
        game.isWaitingEngine = true;
        // Outside an active session the screen is refused and closed via the back path with
        // RESULT_CANCELED.
        if( !game.isSessionActive ) {
            Toast.makeText(this, getString(R.string.demo_nobakbo_open), Toast.LENGTH_SHORT).show();
            super.onBackPressed();
            setResult(RESULT_CANCELED); return;
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // When viewing an outside file the engine is left as it is; otherwise it is stopped before
        // the game is reset.
        if( !game.viewingOutsideFile ) game.stopEngine();
        if( game.autoGiboSave ) game.autoSaveGib();
        game.resetGame();

        // With more than one game the board is loaded at the record's current offset, otherwise at
        // offset 0; a failed load closes the screen with RESULT_CANCELED.
        if( game.gameRecord.loadBoardAt(game.gameRecord.gameCount>1 ? game.gameRecord.currentOffset:0)==false ) {
            Toast.makeText(this, getString(R.string.wrong_bakbo), Toast.LENGTH_SHORT).show();
            game.giboNavigated=true; setResult(RESULT_CANCELED); finish(); return;
        }

        // The view is handed to the game before layout and play start, so the game draws through
        // this screen's view.
        boardView = new BoardView(this); game.boardView = boardView;
        setContentView(boardView);
        boardView.computeLayout();
        game.startFromPosition();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the record as navigated and ends the game before reporting RESULT_CANCELED.
        game.giboNavigated=true; game.endGame(this, null);
        setResult(RESULT_CANCELED);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Alerts are shown only while this screen is in the foreground; onResume turns them back
        // on.
        game.alertsEnabled = false;
    }
    @Override
    public void onResume() {
        super.onResume();
        game.alertsEnabled = true;
        // Back from the board editor, which took the board view: an edited position starts here,
        // as on the play screen.
        game.boardView = boardView;
        // The flag is cleared after the restart, so later resumes do not restart the position
        // again.
        if (game.positionEdited) {
            game.startFromPosition();
            game.positionEdited = false;
        }
    }
    @Override
    public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The home menu has a separate layout when an outside file is being viewed.
        if( v.getId()==R.id.home_button ) {
            if( game.viewingOutsideFile ) inflater.inflate(R.menu.pan_home2, menu);
            else inflater.inflate(R.menu.pan_home, menu);
        } else if( v.getId()==R.id.action_button )
            inflater.inflate(R.menu.pan_action, menu);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_pan_menu:
                // Auto-save, when enabled, runs before the current position is discarded for a
                // restart.
                if( game.autoGiboSave ) game.autoSaveGib();
                game.startFromPosition();
                break;
            case R.id.new_game_menu:
                if( game.autoGiboSave ) game.autoSaveGib();
                // Leaving with RESULT_OK hands control back to the caller to begin a new game.
                game.giboNavigated=true; setResult(RESULT_OK); finish();
                break;
            case R.id.open_menu:
                // This screen closes and the file picker is started in its place.
                game.giboNavigated=true; setResult(RESULT_OK); finish();
                startActivity(new Intent(this, OpenFileActivity.class));
                break;
            case R.id.pan_save_menu:
                // An outside file is copied to external storage; otherwise the save screen opens
                // and the edited flag is cleared.
                if( game.viewingOutsideFile ) game.copyGibToExternal();
                else {
                    startActivity(new Intent(this, SaveBakboActivity.class));
                    game.panEdited = false;
                }
                break;
            case R.id.pan_share_menu:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The saved file under externalFilesDir is shared through a FileProvider URI for
                // the app's provider authority.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "welviren.janggidosa.fileprovider",
                        new File(game.externalFilesDir + "/" + game.targetGibName)));
                Intent chooserIntent = Intent.createChooser(shareIntent, getResources().getString(R.string.pan_chooser_title));
                // The chooser starts only if some activity can handle the send intent, avoiding a
                // launch with no target.
                if( shareIntent.resolveActivity(getPackageManager())!=null )
                    startActivity(chooserIntent);
                break;
            case R.id.move_now_menu:
                game.moveNow();
                break;
            case R.id.pass_menu:
                game.pass();
                break;
            case R.id.board_edit_menu:
                // Board editing needs an active session; otherwise a notice is shown and nothing
                // else happens.
                if( !game.isSessionActive ) {
                    Toast.makeText(this, getString(R.string.demo_nobakbo_edit), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Auto-save runs before the editor opens; onResume picks up any edited position
                // when the user returns.
                if( game.autoGiboSave ) game.autoSaveGib();
                startActivity(new Intent(this, EditBoardActivity.class));
                break;
            case R.id.rotate_vertical_menu:
                game.flipBoard();
                break;
            case R.id.rotate_horizontal_menu:
                game.mirrorBoard();
                break;
            case R.id.show_hint_menu:
                if( !game.isSessionActive ) {
                    Toast.makeText(this, getString(R.string.demo_nohint), Toast.LENGTH_SHORT).show();
                } else {
                    game.requestHint();
                }
                break;
            case R.id.gibo_save_menu:
                startActivity(new Intent(this, SaveGiboActivity.class));
                break;
        }
        // Every item, including ones not matched above, is reported as consumed.
        return true;
    }
}
