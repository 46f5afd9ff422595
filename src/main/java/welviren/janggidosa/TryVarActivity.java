/*
 * Runs a variation from the position currently shown in a loaded record. onCreate builds a board
 * view, stores it in game.boardView, lays it out and calls startTryVar. startTryVar saves the game
 * state it will overwrite, replays the moves up to markedMove from the starting setup, and sets up
 * the engine with text commands before resuming play. The inner BoardView draws player names,
 * clocks, optional scores and the move number around the board, and its six bottom icons either
 * call game actions or open the context menus built in onCreateContextMenu. Leaving by back or by
 * the stop menu sets giboNavigated, and pause and resume switch alertsEnabled off and on.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TryVarActivity extends BaseActivity {

	BoardView		boardView;
	
	protected class BoardView extends JanggiBoardView implements View.OnClickListener {

	    /**
	     * Only the home and action icons are registered for context menus, because their clicks
	     * call openContextMenu; the other four act directly. An existing floatingPieceView is
	     * reused and added hidden, and the loading bar starts invisible but keeps its place in the
	     * layout.
	     */
	    public BoardView(Context context) {
	        super(context);
	        setWillNotDraw(false);
	        homeIcon = createIconView(context, this, R.id.home_button, R.drawable.home);
	        undoIcon = createIconView(context, this, R.id.backward_button, R.drawable.backward);
	        redoIcon = createIconView(context, this, R.id.forward_button, R.drawable.forward);
	        actionIcon = createIconView(context, this, R.id.action_button, R.drawable.action);
	        computerMoveIcon = createIconView(context, this, R.id.computer_move_button, R.drawable.computermove);
	        humanBothIcon = createIconView(context, this, R.id.human_both_button, R.drawable.humanboth);
	        registerForContextMenu(homeIcon);
 	        registerForContextMenu(actionIcon);
	        statusText = new TextView(context);
	        scrollView = new ScrollView(context);
	        scrollView.setBackgroundColor(0xff777777);
	        scrollView.addView(statusText);
	        addView(scrollView);
	        if(floatingPieceView == null)
	        	floatingPieceView = new ImageView(context);
	        addView(floatingPieceView);
	        floatingPieceView.setVisibility(View.GONE);
	        game.giboNavigated = false;
	        loadingBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
	        addView(loadingBar);
	        loadingBar.setVisibility(View.INVISIBLE);
	        handSquare = -1;
	    }
	    
		/**
		 * Home, backward, action and computer-move cancel a pending animation before acting;
		 * forward and human-both act without cancelling it.
		 */
		@Override
        public void onClick(View v) {
			
			switch(v.getId())
			{
			case R.id.home_button:
				if(game.pendingViewUpdate)
					cancelAnimation();
				openContextMenu(v);
				break;
			case R.id.backward_button:
				if(game.pendingViewUpdate)
					cancelAnimation();
				game.backward();
				break;
			case R.id.forward_button:
				game.forward();
				break;
			case R.id.action_button:
				if(game.pendingViewUpdate)
					cancelAnimation();
				openContextMenu(v);
				break;
			case R.id.computer_move_button:
				if(game.pendingViewUpdate)
					cancelAnimation();
				game.startEngine();
				break;				
			case R.id.human_both_button:
				game.switchToHumanBoth();
				break;				
			}
        }
		
		/**
		 * Clocks are split into hours, minutes and seconds: choTimeUsed 3725 gives 1, 125/60 = 2
		 * and 125%60 = 5, drawn as "01:02:05". Cho's score is scoreTotals[1] and Han's is
		 * scoreTotals[0], and the last rectangle blacks out the area below the status panel.
		 */
		@Override
	    public void onDraw(Canvas canvas) {
			
			canvas.drawRect(0, 0, viewWidth, edgeHeight*2, fillPaint);
			canvas.drawText(game.choPlayerName, textUnit, gapHeight+largeTextSize, whiteTextPaint);
			canvas.drawText(game.hanPlayerName, textUnit, gapHeight+edgeHeight+largeTextSize, whiteTextPaint);
			canvas.drawText(String.format("%02d:%02d:%02d", game.choTimeUsed / 3600L,
						(game.choTimeUsed % 3600L)/60, game.choTimeUsed%3600L%60), timerX, gapHeight + mediumTextSize, blueTextPaint);
			canvas.drawText(String.format("%02d:%02d:%02d", game.hanTimeUsed / 3600L,
						(game.hanTimeUsed % 3600L)/60, game.hanTimeUsed%3600L%60), timerX, gapHeight + edgeHeight +mediumTextSize, redTextPaint);
			if(game.showScore) {
				game.countMaterial(game.scoreTotals);
				game.choScoreText = game.scoreTotals[1]+hostContext.getString(R.string.score);
				game.hanScoreText = game.scoreTotals[0]+hostContext.getString(R.string.score);
				canvas.drawText(game.choScoreText,scoreX, gapHeight+largeTextSize, rightTextPaint);
				canvas.drawText(game.hanScoreText,scoreX, edgeHeight+gapHeight+largeTextSize, rightTextPaint);
			}
			game.moveLabelText = game.currentMove+hostContext.getString(R.string.move);
			canvas.drawText(game.moveLabelText, moveLabelX, edgeHeight+(int)largeTextSize/2, whiteTextPaint);
			drawBoard(canvas);
			canvas.drawRect(0, edgeHeight*2+boardHeight+remainingHeight, viewWidth, viewHeight, blackPaint);
		}

		/**
		 * The added listener removes itself on its first call, so the placement runs once per
		 * computeLayout, after the view has a measured width.
		 */
		@Override
		protected void computeLayout() {
			super.computeLayout();
	 		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

				@Override
				public void onGlobalLayout() {
					ViewTreeObserver	observer;
					RelativeLayout.LayoutParams	params;
					Point	point;
					int m, n, margin, step;
					
					observer = getViewTreeObserver();
					observer.removeOnGlobalLayoutListener(this);
					n = getWidth();
	    			refreshPieceLayout();
	    			statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
	    			params = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
	    			params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
	    			params.height = remainingHeight;
	    			params.leftMargin = 0;
	    			params.topMargin = edgeHeight*2+boardHeight;
	    			scrollView.setLayoutParams(params);
	    			scrollView.setPadding(sizeUnit, sizeUnit, sizeUnit, 0);
	    			params = (RelativeLayout.LayoutParams)loadingBar.getLayoutParams();
	    			// The loading bar is half a cell square, centred half a cell above square 49
	    			// or 40 depending on flipped.
	    			m = game.flipped ? 49 : 40;
	    			point = squareToPoint(m);
	    			point.y -= cellHeight/2;
	    			params.height = params.width = (int)(cellHeight*0.5f);
	    			params.leftMargin = point.x - (int)(params.width/2f);
	    			params.topMargin = point.y - (int)(params.height/2f);
	    			loadingBar.setLayoutParams(params);
					// Six bottom buttons spread evenly across the width
					m = gutter;
					margin = n/50;
					// Example: width 1000 and gutter 100 give margin 20 and step (1000-100-40)/5 =
					// 172, so the six offsets are 20, 192, 364, 536, 708 and 880.
					step = (n-m-margin*2)/5;
					addBottomView(homeIcon, m, m, margin);
					addBottomView(undoIcon, m, m, margin+step);
					addBottomView(redoIcon, m, m, step*2+margin);					
					addBottomView(actionIcon, m, m, step*3+margin);
					addBottomView(computerMoveIcon, m, m, step*4+margin);
					addBottomView(humanBothIcon, m, m, margin+step*5);
					// A touch saved in lastTouchEvent before layout is replayed as ACTION_DOWN at
					// touchDownX and touchDownY, then cleared so it is delivered only once.
					if(game.lastTouchEvent != null) {
						game.lastTouchEvent.setAction(MotionEvent.ACTION_DOWN);
						game.lastTouchEvent.setLocation(game.touchDownX, game.touchDownY);
						onTouchEvent(game.lastTouchEvent);
						game.lastTouchEvent = null;
					}
				}
				
			});
		}
	 
	}
	
	/**
	 * Starts a variation from the game's current move: copies the state it overwrites, restarts
	 * from the initial position, replays the moves up to markedMove and sets up the engine for
	 * play from there.
	 */
	void startTryVar()
	{
		int			n, depth;
		
		game.studySavedGameOver = game.gameOver;
		game.studySavedHumanPlays = game.humanPlays;
		game.studySavedLevel = game.level;
		game.studySavedMistakeOn = game.isMistakeOn;
		game.savedTotalMoves = game.totalMoves;
		game.markedMove = game.currentMove;
		//==============시간 영향을 끊고, 수간 이동을 복사
		for(n=1;n<=game.totalMoves;n++)	{			
			// Moves 1 to totalMoves are copied into studySavedMoves. When time records are loaded,
			// both sides' times are copied to timeHistoryCopy and then zeroed.
			game.studySavedMoves[n] = game.moves[n];
			if(game.timeRecordLoaded) {
				game.timeHistoryCopy[0][n] = game.timeHistory[0][n];
				game.timeHistoryCopy[1][n] = game.timeHistory[1][n];	
				game.timeHistory[0][n] = game.timeHistory[1][n] = 0;
			}
		}
		// Only the setup from choPojin and hanPojin sets choToMove to true; the custom-position
		// branch leaves it as setupFromPosition leaves it.
		if(game.giboCustomPosition)
			game.rules.setupFromPosition();
		else {
			game.rules.setupPojin(game.giboChoPojin, game.giboHanPojin);
			game.choToMove = true;
		}
		game.currentMove = 0;
		game.studyMode = true;
		game.viewingGibo = false;
		game.startAnalysis();
		boardView.createPieceViews();
		// Replay the moves up to the position being varied
		while(game.currentMove<game.markedMove) {
			// replaying is set only around each replayed push and piece move.
			game.replaying = true;
			n = game.moves[game.currentMove+1];
			// A move whose origin equals its destination is a pass and only advances currentMove;
			// the loop ends only if makeMove also advances currentMove.
			if(game.moveFrom(n) == game.moveTo(n))
				game.currentMove++;
			else
				game.makeMove(game.choToMove, n);
			// The side to move flips after every replayed move, passes included, and the piece
			// views are moved to match.
			game.choToMove = !game.choToMove;
			boardView.movePiece(game.moves[game.currentMove]);
			game.replaying = false;
		}
		game.syncEngine();
		game.restoreClocks();
		// Unless isCheckShown, the level becomes 4. Level 4 sends "sd" with searchDepth when
		// timeLimitMode is 2, otherwise "st" with moveTimeSeconds.
		if(game.isCheckShown == false)
			game.level = 4;
		if(game.isMistakeOn)
			game.sendCommand("mistake 0\n");
		game.giboTimerActive = true;
		if(game.bigjangAllowed)
			game.sendCommand("bigjang on\n");
		else
			game.sendCommand("bigjang off\n");
		if(game.timeRecordLoaded)
			game.resetClocks();
		// The engine is stopped before the level and limit commands are sent.
		game.stopEngine();
		game.sendCommand("level " + game.level + "\n"); 
		if(game.level == 4){
			if(game.timeLimitMode == 2)
				game.sendCommand("sd " + game.searchDepth +"\n");
			else				
				game.sendCommand("st " + game.moveTimeSeconds +"\n");
		}else{			
			// Below level 4 the depth is 1, 2 or 4 for levels 0, 1 and 2, and 6 for any other
			// level; both "st" and "sd" are then sent.
			switch(game.level){
			case 0:
				depth = 1;
				break;
			case 1:
				depth = 2;
				break;
			case 2:
				depth = 4;
				break;
			default:
				depth = 6;				
			}
			game.sendCommand("st " + game.moveTimeSeconds +"\n");
			game.sendCommand("sd " + depth +"\n");
		}
		game.sendCommand("resign off\n");
		// With tryVarHumanBoth humanPlays is 2; otherwise it takes the side to move after the
		// replay: 0 when choToMove, 1 when not.
		if(game.tryVarHumanBoth)
			game.humanPlays = 2;
		else{			
			if(game.choToMove)
				game.humanPlays = 0;
			else
				game.humanPlays = 1;
		}
		// inCheck reflects whether the side to move is in check in the replayed position.
		if(game.rules.isInCheck(game.choToMove))
			game.inCheck = true;
		else
			game.inCheck = false;
		game.resumeGame();
		game.updatePlayerNames();
		// lastPlayedMove is set to the move the variation branches from.
		game.lastPlayedMove = game.markedMove;
		game.updateHumanBothIcon();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by back or by the stop menu sets giboNavigated, which the board view's constructor
		// cleared.
		game.giboNavigated = true;
	}
	
    /**
     * Starting the bakbo save screen clears panEdited at once, before that screen finishes. Every
     * item, including an unmatched id, returns true, which marks the selection as handled.
     */
    @Override
   	public boolean onContextItemSelected(MenuItem item){
       	
       	switch(item.getItemId()){
       	case R.id.gibo_save_menu:
       		startActivity(new Intent(this, SaveGiboActivity.class));
       		break;
       	case R.id.pan_save_menu:
       		startActivity(new Intent(this, SaveBakboActivity.class));
       		game.panEdited = false;
       		break;
       	case R.id.comment_input_menu:
       		startActivity(new Intent(this, EditCommentActivity.class));
       		break;
       	case R.id.move_now_menu:
       		game.moveNow();
       		break;
       	case R.id.show_hint_menu:
       		game.requestHint();
       		break;
       	case R.id.pass_menu:
       		game.pass();
       		break;
       	case R.id.stopvar_menu:
       		game.giboNavigated = true;
       		finish();
       		break;
       	case R.id.rotate_horizontal_menu:
       		game.mirrorBoard();
       		break;
       	case R.id.rotate_vertical_menu:
       		game.flipBoard();
       		break;
       	}
       	return true;
       }
    
    /**
     * The menu is chosen by the icon's id; any other view gets only what the superclass adds.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
    	
    	super.onCreateContextMenu(menu, v, menuInfo);
    	MenuInflater		inflater;
    	
    	inflater = getMenuInflater();
    	if(v.getId() == R.id.home_button) {
    		inflater.inflate(R.menu.tryvar_home, menu);
    	}else if(v.getId() == R.id.action_button) {
    		inflater.inflate(R.menu.tryvar_action, menu);
    	}
    }

	/**
	 * The board view is stored both in the field and in game.boardView before startTryVar, which
	 * uses the field for createPieceViews and movePiece during the replay. The volume keys control
	 * the music stream.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		boardView = new BoardView(this);
		game.boardView = boardView;
		setContentView(boardView);
		boardView.computeLayout();
		startTryVar();
	}

	/**
	 * Switches off the screen transition animation, and keeps alertsEnabled false until onResume
	 * sets it true again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
		game.alertsEnabled = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		game.alertsEnabled = true;
	}

}
