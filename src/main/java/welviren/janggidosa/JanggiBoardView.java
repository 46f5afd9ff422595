package welviren.janggidosa;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

public class JanggiBoardView extends RelativeLayout{
	float aspectRatio = (float)2.0;
  /**
   * Slots 0 to 89 hold the board squares as row * 9 + file. Slots 90 to 101 hold the two setup
   * rows of six hand cells that pointToSquare returns.
   */
  PieceView[] pieceViews = new PieceView[102];
  ImageView floatingPieceView;

  Paint fillPaint;
	Paint labelPaint;
	Paint whiteTextPaint;
	Paint redTextPaint;
	Paint blueTextPaint;
	Paint rightTextPaint;
	Paint blackPaint;
	Paint linePaint;
	int sizeUnit;
	int textUnit;
	int edgeHeight;
  int gutter;
	int cellWidth;
	int cellHeight;
	int gridLeft;
	int gridTop;
	Rect boardRect;
	Rect backgroundRect;
  Dosa game;
	float smallTextSize;
	int labelLeft;
  LinearGradient backgroundGradient;
	int handSquare;
	int viewWidth;
	int viewHeight;
  int boardWidth;
  int boardHeight;
	int boardLeft;
	int boardTop;
	int pieceWidth;
	int pieceHeight;
	int smallPieceWidth;
	int smallPieceHeight;
	int largePieceWidth;
	int largePieceHeight;
  int remainingHeight;
	int gapHeight;
  TextView statusText;
	ImageView undoIcon;
	ImageView redoIcon;
	ImageView actionIcon;
	ImageView optionIcon;
	ImageView homeIcon;
	ImageView computerMoveIcon;
	ImageView humanBothIcon;
	ProgressBar loadingBar;
  ScrollView scrollView;
  float mediumTextSize;
  float largeTextSize;
  float labelTextSize;
  float strokeWidth;
  int moveLabelX;
  int scoreX;
  int timerX;
  int labelPadding;
  Context hostContext;
  Resources resources;

  /**
   * The application context must be a Dosa; otherwise the cast throws ClassCastException.
   */
  public JanggiBoardView(Context context) {
		super(context);
    hostContext = context;
		game = (Dosa)context.getApplicationContext();
    resources = getResources();
		boardRect = new Rect();
		backgroundRect = new Rect();
		fillPaint = new Paint();
    whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    whiteTextPaint.setColor(Color.WHITE);
		whiteTextPaint.setFakeBoldText(true);
    blueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    blueTextPaint.setColor(Color.BLUE);
		blueTextPaint.setFakeBoldText(true);
    redTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    redTextPaint.setColor(Color.RED);
		redTextPaint.setFakeBoldText(true);
    rightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    rightTextPaint.setColor(Color.WHITE);
		rightTextPaint.setFakeBoldText(true);
		rightTextPaint.setTextAlign(Paint.Align.RIGHT);
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
	}

	/**
	 * Clears the highlight. When past the first move, it then highlights the destination of
	 * moves[currentMove] again.
	 */
	void clearSelection() {
		// Remove the current selection, if any.
    if (game.touchedSquare >= 0 && pieceViews[game.touchedSquare] != null)
      pieceViews[game.touchedSquare].setImageBitmap(pieceViews[game.touchedSquare].normalBitmap);
    game.touchedSquare = -1;

		// If we're displaying a move in the past,
		// display the selection for that move.
		if (game.currentMove > 0) {
			game.touchedSquare = game.moveTo(game.moves[game.currentMove]);
			if (game.touchedSquare >= 0 && pieceViews[game.touchedSquare] != null)
        pieceViews[game.touchedSquare].setImageBitmap(pieceViews[game.touchedSquare].selectedBitmap);
		}
  }

	/**
	 * Unlike clearSelection, this leaves nothing highlighted and also clears the pending and
	 * cancel state.
	 */
	void resetSelection() {
		// Remove the current selection, if any.
    if (game.touchedSquare >= 0 && pieceViews[game.touchedSquare] != null)
      pieceViews[game.touchedSquare].setImageBitmap(pieceViews[game.touchedSquare].normalBitmap);

		game.pieceSelected = false;
		game.lastMoveSound = -1;
		game.selectedSquare = -1;
		game.lastSearchDepth = -1;
		game.touchedSquare = -1;
	}

	void updateClocks() {
		// Mark both edges for screen update.
		invalidateRow(1);
		invalidateRow(0);
	}

	/**
	 * Centres a captured piece on (boardWidth - pieceWidth, edgeHeight). The vertical shift uses
	 * the width, which equals the height for every piece size.
	 */
	Point layoutPieceWithOffset(RelativeLayout.LayoutParams layout, int pieceType) {
		// Compute the drawing position of the captured piece beside the board.
		Point point = new Point();
		point.x = boardWidth - pieceWidth;
		point.y = edgeHeight;
		
		// Adjust the piece dimensions to match the ideal.
    switch (pieceType) {
		case 1:
		case 3:
			layout.width = pieceWidth;
			layout.height = pieceHeight;
			point.x -= pieceWidth / 2;
			point.y -= pieceWidth / 2;
			break;
		case 7:
			layout.width = largePieceWidth;
			layout.height = largePieceHeight;
			point.x -= largePieceWidth / 2;
			point.y -= largePieceWidth / 2;
			break;
		default:
			layout.width = smallPieceWidth;
			layout.height = smallPieceHeight;
			point.x -= smallPieceWidth / 2;
			point.y -= smallPieceWidth / 2;
			break;
		}
		return point;
	}

	/**
	 * Plays moveInt on the views and, unless a record or replay is running, records it with its
	 * times. Nothing at all happens when fromSquare has no view.
	 */
	void movePiece(int moveInt) {
		int fromSquare, toSquare, capturedType;
		fromSquare = game.moveFrom(moveInt);
		toSquare = game.moveTo(moveInt);
		capturedType = game.capturedPiece(moveInt);
		if (pieceViews[fromSquare] == null)
			return;

    // Flag the move if it gives check.
    if (game.rules.isInCheck(game.choToMove)) {
      game.inCheck = true;
      // Bit 0x200000 marks a checking move. flaggedMove keeps the flagged move, which is stored
      // in moves and later sent from onAnimationEnd.
      game.flaggedMove = moveInt | 0x200000;
    } else {
      game.inCheck = false;
      game.flaggedMove = moveInt | 0;
    }

    // Record the move unless a game record or moves are being replayed.
    if (!game.viewingGibo && !game.replaying) {
      game.moves[game.currentMove] = game.flaggedMove;
      if( game.recordTimeBoth
        || ((game.humanPlays == 0 || game.humanPlays == 1) && game.timeLimitToHuman)) {
        if (game.choToMove) {
          game.timeHistory[1][game.currentMove] = game.hanTimeUsed;
        } else {
          game.timeHistory[0][game.currentMove] = game.choTimeUsed;
        }
      }
    }

		// Hide the previously captured piece.
		if (game.capturedPieceShown) {
			floatingPieceView.setVisibility(View.GONE);
    }

		if (capturedType != 0) {
			// Show the captured piece beside the board.
			floatingPieceView.setImageBitmap(pieceViews[toSquare].normalBitmap);
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)floatingPieceView.getLayoutParams();
			Point point = layoutPieceWithOffset(layout, capturedType);
			layout.setMargins(point.x, point.y, 0, 0);
			floatingPieceView.setLayoutParams(layout);
			floatingPieceView.setVisibility(View.VISIBLE);
			removeView(pieceViews[toSquare]);
			game.capturedPieceShown = true;
		} else {
			game.capturedPieceShown = false;
		}
		
		// Determine the win status of the move.
		game.lastCaptured = game.capturedPiece(game.flaggedMove);

    // captureState 2 means no capture. onAnimationEnd plays the move sound for 2 and the capture
    // sound otherwise.
    if (game.lastCaptured == 0) {
      game.captureState = 2;
    } else if (game.lastCaptured == 1) {
      game.captureState = 1;
    } else {
      game.captureState = 0;
    }
		
		// Map the squares to display points.
		Point fromPoint = squareToPoint(fromSquare);
		Point toPoint = squareToPoint(toSquare);

		// Reduce the from-to move to an offset.
		pieceViews[fromSquare].offsetX = toPoint.x - fromPoint.x;
		pieceViews[fromSquare].offsetY = toPoint.y - fromPoint.y;
		
		// Inhibit animation in immediate replay.
    if (!game.replaying) {
			// Animate the piece to the determined position.
			Animation animation = new TranslateAnimation(0, pieceViews[fromSquare].offsetX, 0, pieceViews[fromSquare].offsetY);
      if (game.viewingGibo) {
				animation.setDuration(200);
			} else {
				animation.setDuration(400);
      }
			pieceViews[fromSquare].bringToFront();
    	// pendingViewUpdate stays true until this animation ends.
    	game.pendingViewUpdate = true;
			pieceViews[fromSquare].startAnimation(animation);
		} else {
			// Move the piece to the determined position.
    	RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)pieceViews[fromSquare].getLayoutParams();
			layout.leftMargin += pieceViews[fromSquare].offsetX;
			layout.topMargin += pieceViews[fromSquare].offsetY;
			pieceViews[fromSquare].setLayoutParams(layout);
		}

    if (fromSquare != toSquare) {
      pieceViews[toSquare] = pieceViews[fromSquare];
    }

		// Move the selection to the destination square.
    game.selectedSquare = -1;
    // onAnimationEnd tests moves[previousMove] for check, so this is set before the
    // animation can end.
    game.previousMove = game.currentMove - 1;
    if (game.touchedSquare >= 0) {
      if(pieceViews[game.touchedSquare] != null) {
        pieceViews[game.touchedSquare].setImageBitmap(pieceViews[game.touchedSquare].normalBitmap);
        game.touchedSquare = -1;
      }
    }
    game.touchedSquare = toSquare;
    if (game.touchedSquare >= 0){
      if (pieceViews[game.touchedSquare] != null)
        pieceViews[game.touchedSquare].setImageBitmap(pieceViews[game.touchedSquare].selectedBitmap);
    }

    invalidate(boardRect);

    if (game.viewingGibo) {
      if (game.gameRecord.moveComments[game.currentMove] != null) {
        statusText.setText(game.gameRecord.moveComments[game.currentMove]);
        if (game.annotSound && game.soundOn)
          game.soundPool.play(game.annotationSoundId, 0.99f, 0.99f, 0, 0, 1);
      } else if (game.gameRecord.moveAnnotations[game.currentMove] != null) {
        statusText.setText(game.gameRecord.moveAnnotations[game.currentMove]);
        if (game.annotSound && game.soundOn)
          game.soundPool.play(game.annotationSoundId, 0.99f, 0.99f, 0, 0, 1);
      } else {
        statusText.setText("");
      }
    } else {
      if (game.gameRecord.moveComments[game.currentMove-1] != null) {
        statusText.setText("");
      }
    }
    
		// Substitute the previous time measurement by the new one.
    if (!game.viewingGibo && !game.replaying) {
      game.timeHistory[0][game.currentMove] = game.choTimeUsed;
      game.timeHistory[1][game.currentMove] = game.hanTimeUsed;
    }
    if (game.choToMove) {
      game.hanMoveTime = 0;
    } else {
      game.choMoveTime = 0;
    }

    game.startTimer();
  }

	/**
	 * Returns j * 9 + i for a board intersection, 90 to 101 for the setup hand cells, or -1. Each
	 * intersection owns a half-open span of half a cell on either side: with gridLeft 60 and
	 * cellWidth 100, x from 110 to 209 gives file 1.
	 */
	int pointToSquare(Point point) {
		// Determine if the point belongs to the board part.
		int x = point.x;
		int y = point.y;
    int i, left, top;
    if (y >= boardTop && y < boardTop + boardHeight) {
			// Figure out the horizontal board offset.
			left = gridLeft;
			for (i = 0; i < 9; ++i) {
        if (x >= left - (cellWidth / 2) && x < left + (cellWidth / 2)) {
					break;
        }
				left += cellWidth;
			}
			if (i == 9) {
        return -1;
      }
			// Figure out the vertical board offset.
			int j;
			top = gridTop;
			for (j = 0; j < 10; ++j) {
        if (y >= top-(cellHeight/2) && y < top+(cellHeight/2)) {
					break;
        }
				top += cellHeight;
			}
			if (j == 10) {
        return -1;
      }
			// Adjust the board orientation.
			if (!game.flipped) j = 9 - j;
			if (game.mirrored) i = 8 - i;
			// Determine the board point.
      return j * 9 + i;

		} else if (game.editingPan){
			// Determine whether the user touched a captured piece.
			left = gridLeft - (cellWidth/2);
      // The hand rows start one row height below the last row line. Each cell is cellWidth wide,
      // starting half a cell left of the first file.
      top = gridTop + cellHeight * 10;
      if (y >= top && y < top + cellHeight) {
				for (i = 0; i < 6; ++i) {
          if (x >= left && x < left + cellWidth) {
            return 90 + i;
          }
					left += cellWidth;
				}
      } else if (y >= top + cellHeight && y < top + (cellHeight * 2)) {
				for (i = 0; i < 6; ++i) {
          if (x >= left && x < left + cellWidth) {
            return 96 + i;
          }
					left += cellWidth;
				}
			}
		} // end if board part
    return -1;
  }

	void layoutPieces() {
		for (int i = 0; i < 90; ++i) {
			if (game.pieceTypes[i] == 0)
				continue;
      // Adjust the position of the piece view.
      Point point = squareToPointForType(i, game.pieceTypes[i]);
      RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)pieceViews[i].getLayoutParams();
      p.setMargins(point.x, point.y, 0, 0);
			pieceViews[i].setLayoutParams(p);
		}
    if (game.touchedSquare >= 0 && pieceViews[game.touchedSquare] != null)
            pieceViews[game.touchedSquare].setImageBitmap(pieceViews[game.touchedSquare].selectedBitmap);
        invalidate();
  }
  
	void setProgressVisible(boolean flag)
	{
		// Does nothing while a record is viewed or before loadingBar is set.
		if(game.viewingGibo)
			return;

      if(loadingBar == null)
              return;
      
      // The flag hides the bar and unlocks the input.
      if (flag) {
              loadingBar.setVisibility(View.INVISIBLE);
              game.engineThinking = false;
      } else {
	      loadingBar.setVisibility(View.VISIBLE);
	      game.engineThinking = true;
      }
  }

  /**
   * Returns the intersection under the piece centre. Square 13 is row 1, file 4; unflipped, that
   * is (gridLeft + 4 * cellWidth, gridTop + cellHeight).
   */
  Point squareToPoint(int square) {
		// Convert a board point to a drawing point.
		Point point = new Point();
		int j = square / 9;
    if (!game.flipped) {
			j = 9 - j;
		}
		point.y = gridTop + j * cellHeight;

    // Determine the x coordinate.
    int i = square % 9;
    if (game.mirrored) {
			i = 8 - i;
		}
		point.x = gridLeft + i * cellWidth;
		return point;
	}

  /**
   * Uses the same mapping, moved up and left by half the piece size so the view centres on the
   * intersection. The size groups must match applyPieceSize.
   */
  Point squareToPointForType(int square, int pieceType) {
		// Convert a board point to the top-left corner of a piece of the given type.
		Point point = new Point();
		int j = square / 9;
    if (!game.flipped) {
			j = 9 - j;
		}
		point.y = gridTop + j * cellHeight;

    // Determine the x coordinate.
		int i = square % 9;
    if (game.mirrored) {
			i = 8 - i;
		}
		point.x = gridLeft + i * cellWidth;

    switch (pieceType) {
		case 1:
		case 3:
			point.x -= (pieceWidth / 2);
			point.y -= (pieceHeight / 2);
			break;
		case 7:
			point.x -= largePieceWidth / 2;
			point.y -= largePieceHeight / 2;
			break;
		default:
			point.x -= smallPieceWidth / 2;
			point.y -= smallPieceHeight / 2;
			break;
		}
		return point;
	}

  /**
   * Takes back moves[currentMove + 1], so currentMove must already point at the move that
   * stays. The model must already show the restored position: piece sizes come from
   * pieceTypes[from], and the restored capture takes its side from pieceSides[to].
   */
  void advancePieces() {
		int from, to, captured;
    int moveInt = game.moves[game.currentMove+1];
    from = game.moveFrom(moveInt);
    to = game.moveTo(moveInt);
		
		// Take the piece back to its source square.
    pieceViews[from] = pieceViews[to];
    if (pieceViews[from] != null)
      pieceViews[from].setImageBitmap(pieceViews[from].normalBitmap);
    if (from != to) {
			// Put the piece in the source square.
			Point point = squareToPointForType(from, game.pieceTypes[from]);
      if (pieceViews[from] != null) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) pieceViews[from].getLayoutParams();
        applyPieceSize(p, game.pieceTypes[from]);
        p.setMargins(point.x, point.y, 0, 0);
        pieceViews[from].setLayoutParams(p);
      }
      pieceViews[to] = null;
    }

		// Restore the piece captured by the move, if any.
    if ((captured = game.capturedPiece(moveInt)) != 0) {
      // Here pieceSides[to] is the side of the restored captured piece: 1 uses the cho bitmaps, 0
      // the han ones.
      if (game.pieceSides[to] == 1) {
				switch (captured) {
				case 1:
          pieceViews[to] = new PieceView(hostContext, game.choJolBitmap, game.choJolHighlightBitmap);
					break;
				case 2:
          pieceViews[to] = new PieceView(hostContext, game.choSangBitmap, game.choSangHighlightBitmap);
					break;
				case 3:
          pieceViews[to] = new PieceView(hostContext, game.choSaBitmap, game.choSaHighlightBitmap);
					break;
				case 4:
          pieceViews[to] = new PieceView(hostContext, game.choMaBitmap, game.choMaHighlightBitmap);
					break;
				case 5:
          pieceViews[to] = new PieceView(hostContext, game.choPoBitmap, game.choPoHighlightBitmap);
					break;
				case 6:
          pieceViews[to] = new PieceView(hostContext, game.choChaBitmap, game.choChaHighlightBitmap);
					break;
				case 7:
          pieceViews[to] = new PieceView(hostContext, game.choKingBitmap, game.choKingHighlightBitmap);
					break;
        }
      } else if (game.pieceSides[to] == 0) {
				switch (captured) {
				case 1:
          pieceViews[to] = new PieceView(hostContext, game.hanJolBitmap, game.hanJolHighlightBitmap);
					break;
				case 2:
          pieceViews[to] = new PieceView(hostContext, game.hanSangBitmap, game.hanSangHighlightBitmap);
					break;
				case 3:
          pieceViews[to] = new PieceView(hostContext, game.hanSaBitmap, game.hanSaHighlightBitmap);
					break;
				case 4:
          pieceViews[to] = new PieceView(hostContext, game.hanMaBitmap, game.hanMaHighlightBitmap);
					break;
				case 5:
          pieceViews[to] = new PieceView(hostContext, game.hanPoBitmap, game.hanPoHighlightBitmap);
					break;
				case 6:
          pieceViews[to] = new PieceView(hostContext, game.hanChaBitmap, game.hanChaHighlightBitmap);
					break;
				case 7:
          pieceViews[to] = new PieceView(hostContext, game.hanKingBitmap, game.hanKingHighlightBitmap);
					break;
        }
      }
      // addView must come before getLayoutParams, because it gives the new view the default
      // RelativeLayout params that the cast below needs.
      addView(pieceViews[to]);
    
			// Put the captured piece in the square.
			Point point = squareToPointForType(to, game.pieceTypes[to]);
      RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) pieceViews[to].getLayoutParams();
      applyPieceSize(p, game.pieceTypes[to]);
			p.setMargins(point.x, point.y, 0, 0);
      pieceViews[to].setLayoutParams(p);
    }
    
		// Show the piece captured by the now current move, if any.
    to = game.moveTo(game.moves[game.currentMove]);
    captured = game.capturedPiece(game.moves[game.currentMove]);

		if (game.capturedPieceShown) {
			floatingPieceView.setVisibility(View.GONE);
    }
    if (captured != 0) {
      // pieceSides[to] is now the side that made the capture, so the captured piece is drawn with
      // the other side's bitmaps.
      if(game.pieceSides[to] == 0) {
        switch (captured) {
        case 1:
          floatingPieceView.setImageBitmap(game.choJolBitmap);
          break;
        case 2:
          floatingPieceView.setImageBitmap(game.choSangBitmap);
          break;
        case 3:
          floatingPieceView.setImageBitmap(game.choSaBitmap);
          break;
        case 4:
          floatingPieceView.setImageBitmap(game.choMaBitmap);
          break;
        case 5:
          floatingPieceView.setImageBitmap(game.choPoBitmap);
          break;
        case 6:
          floatingPieceView.setImageBitmap(game.choChaBitmap);
          break;
        case 7:
          floatingPieceView.setImageBitmap(game.choKingBitmap);
          break;
        }
      } else if (game.pieceSides[to] == 1) {
        switch (captured) {
        case 1:
          floatingPieceView.setImageBitmap(game.hanJolBitmap);
          break;
        case 2:
          floatingPieceView.setImageBitmap(game.hanSangBitmap);
          break;
        case 3:
          floatingPieceView.setImageBitmap(game.hanSaBitmap);
          break;
        case 4:
          floatingPieceView.setImageBitmap(game.hanMaBitmap);
          break;
        case 5:
          floatingPieceView.setImageBitmap(game.hanPoBitmap);
          break;
        case 6:
          floatingPieceView.setImageBitmap(game.hanChaBitmap);
          break;
        case 7:
          floatingPieceView.setImageBitmap(game.hanKingBitmap);
          break;
        }
      }
      
			floatingPieceView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)floatingPieceView.getLayoutParams();
			Point point = layoutPieceWithOffset(p, captured);
			p.setMargins(point.x, point.y, 0, 0);
			floatingPieceView.setLayoutParams(p);
			game.capturedPieceShown = true;
		} else {
			game.capturedPieceShown = false;
		}

    invalidate(boardRect);
		
    if (game.viewingGibo) {
      if (game.gameRecord.moveComments[game.currentMove] != null) {
        statusText.setText(game.gameRecord.moveComments[game.currentMove]);
      } else if (game.gameRecord.moveAnnotations[game.currentMove] != null) {
        statusText.setText(game.gameRecord.moveAnnotations[game.currentMove]);
      } else {
        statusText.setText("");
      }
    }
    // At move 0 no move has been played, so nothing is highlighted.
    if (game.currentMove > 0) {
      if(pieceViews[to] != null)
        pieceViews[to].setImageBitmap(pieceViews[to].selectedBitmap);
    	game.touchedSquare = to;
    } else {
    	game.touchedSquare = -1;
    }
  }

  ImageView createIconView(Context context, OnClickListener listener, int iconID, int resourceID)
  {
    ImageView icon = new ImageView(context);
			icon.setId(iconID);
    icon.setImageBitmap(BitmapFactory.decodeResource(resources, resourceID));
    icon.setOnClickListener(listener);
    return icon;
  }

  /**
   * Builds one view per occupied square: pieceSides 1 uses cho bitmaps and 0 han bitmaps, while any
   * other side leaves the slot null. floatingPieceView is added first, so pieces added later draw
   * over it.
   */
  void createPieceViews() {
		floatingPieceView = new ImageView(hostContext);
		addView(floatingPieceView);

    for (int i = 0; i < 90; ++i) {
      if (game.pieceSides[i] == 1) {
        switch (game.pieceTypes[i]) {
        case 0:
          break;
        case 1:
          pieceViews[i] = new PieceView(hostContext, game.choJolBitmap, game.choJolHighlightBitmap);
          addView(pieceViews[i]);
          break;
        case 2:
          pieceViews[i] = new PieceView(hostContext, game.choSangBitmap, game.choSangHighlightBitmap);
          addView(pieceViews[i]);
          break;
        case 3:
          pieceViews[i] = new PieceView(hostContext, game.choSaBitmap, game.choSaHighlightBitmap);
          addView(pieceViews[i]);
          break;
        case 4:
          pieceViews[i] = new PieceView(hostContext, game.choMaBitmap, game.choMaHighlightBitmap);
          addView(pieceViews[i]);
          break;
        case 5:
          pieceViews[i] = new PieceView(hostContext, game.choPoBitmap, game.choPoHighlightBitmap);
          addView(pieceViews[i]);
          break;
        case 6:
          pieceViews[i] = new PieceView(hostContext, game.choChaBitmap, game.choChaHighlightBitmap);
          addView(pieceViews[i]);
          break;
        case 7:
          pieceViews[i] = new PieceView(hostContext, game.choKingBitmap, game.choKingHighlightBitmap);
          addView(pieceViews[i]);
          break;
        }  // end of switch
      } else if (game.pieceSides[i] == 0)  {
          switch (game.pieceTypes[i]) {
          case 0:
            break;
          case 1:
            pieceViews[i] = new PieceView(hostContext, game.hanJolBitmap, game.hanJolHighlightBitmap);
            addView(pieceViews[i]);
            break;
          case 2:
            pieceViews[i] = new PieceView(hostContext, game.hanSangBitmap, game.hanSangHighlightBitmap);
            addView(pieceViews[i]);
            break;
          case 3:
            pieceViews[i] = new PieceView(hostContext, game.hanSaBitmap, game.hanSaHighlightBitmap);
            addView(pieceViews[i]);
            break;
          case 4:
            pieceViews[i] = new PieceView(hostContext, game.hanMaBitmap, game.hanMaHighlightBitmap);
            addView(pieceViews[i]);
            break;
          case 5:
            pieceViews[i] = new PieceView(hostContext, game.hanPoBitmap, game.hanPoHighlightBitmap);
            addView(pieceViews[i]);
            break;
          case 6:
            pieceViews[i] = new PieceView(hostContext, game.hanChaBitmap, game.hanChaHighlightBitmap);
            addView(pieceViews[i]);
            break;
          case 7:
            pieceViews[i] = new PieceView(hostContext, game.hanKingBitmap, game.hanKingHighlightBitmap);
            addView(pieceViews[i]);
            break;
          }  // end of switch
      } else {
        pieceViews[i] = null;
      }
    }
    if (game.touchedSquare >= 0 && pieceViews[game.touchedSquare] != null)
      pieceViews[game.touchedSquare].setImageBitmap(pieceViews[game.touchedSquare].selectedBitmap);
  }

	/**
	 * Returns true only after it has shown a time-out result. humanPlays 0 and 1 name the single
	 * human side (cho, han), 2 means two humans and 3 two engines. Blue times belong to cho and
	 * red times to han.
	 */
	boolean checkTimeout() {
    Activity activity = game.getActivity();  // for endGame().

    // No check on the engine's turn or between two engines.
    if ((game.choToMove && game.humanPlays == 1)
        || (!game.choToMove && game.humanPlays == 0)
        ||  (game.humanPlays == 3)) {
			return false;
    }
    // In mode 0 a move within engineTimeSeconds ends the check early. Past the limit, each call adds one
    // step to countdownTick.
    if (game.timeLimitMode == 0) {
      if (game.choToMove && game.humanPlays == 0
          && game.choTimeUsed <= game.engineTimeSeconds) { // cho
				return false;
      }
      if ( ! game.choToMove && game.humanPlays == 1
          && game.hanTimeUsed <= game.engineTimeSeconds) { // han
				return false;
      }
      if (game.humanPlays == 2 && game.timeLimitToHumanBoth) {
        if (game.choToMove && game.choTimeUsed <= game.engineTimeSeconds) {
					return false;
        }
        if (!game.choToMove && game.hanTimeUsed <= game.engineTimeSeconds) {
					return false;
        }
      }
      if (game.choToMove && game.humanPlays == 0
          || !game.choToMove && game.humanPlays == 1
          || game.humanPlays == 2) {
				// Determine whether the current byo-yomi is over.
        game.countdownTick += 1;
        // Used periods are counted in countdownUsed for a single human side. With two humans
        // they are counted per side, in choCountdownUsed for cho and hanCountdownUsed for han. If
        // countdownSeconds or countdownTimes is 0, counting and announcements are skipped.
        int countdown = game.countdownSeconds;
        if (countdown != 0 && game.countdownTimes != 0) {
          // Announce the periods left at the start of a period.
          if (game.countdownStarted && game.countdownTick == 1) {
            game.countdownStarted = false;
            if (game.humanPlays != 2) {
              if (game.countdownUsed == game.countdownTimes - 1) {
                  game.soundPool.play(game.oneLeftSoundId, 0.99f, 0.99f, 0, 0, 1);
                  return false;
              } else if (game.countdownUsed == game.countdownTimes - 2) {
                  game.soundPool.play(game.twoLeftSoundId, 0.99f, 0.99f, 0, 0, 1);
                  return false;
              } else if (game.countdownUsed == game.countdownTimes - 3) {
                  game.soundPool.play(game.threeLeftSoundId, 0.99f, 0.99f, 0, 0, 1);
                  return false;
              } else if (game.countdownUsed == game.countdownTimes - 4) {
                  game.soundPool.play(game.fourLeftSoundId, 0.99f, 0.99f, 0, 0, 1);
                  return false;
              }
            }
            else {
              if (game.choToMove) {
                if (game.choCountdownUsed == game.countdownTimes - 1) {
                  game.soundPool.play(game.oneLeftSoundId, 0.99f, 0.99f, 0, 0, 1);
                  return false;
                }
                else if (game.choCountdownUsed == game.countdownTimes - 2) {
                  game.soundPool.play(game.twoLeftSoundId, 0.99f, 0.99f, 0, 0, 1);
                  return false;
                }
                else if (game.choCountdownUsed == game.countdownTimes - 3) {
                  game.soundPool.play(game.threeLeftSoundId, 0.99f, 0.99f, 0, 0, 1);
                  return false;
                }
                else if (game.choCountdownUsed == game.countdownTimes - 4) {
                  game.soundPool.play(game.fourLeftSoundId, 0.99f, 0.99f, 0, 0, 1);
                  return false;
                }
              }
              else {
                if (game.hanCountdownUsed == game.countdownTimes - 1) {
                  game.soundPool.play(game.oneLeftSoundId, 0.99f, 0.99f, 0, 0, 1);
                  return false;
                }
                else if (game.hanCountdownUsed == game.countdownTimes - 2) {
                  game.soundPool.play(game.twoLeftSoundId, 0.99f, 0.99f, 0, 0, 1);
                  return false;
                }
                else if (game.hanCountdownUsed == game.countdownTimes - 3) {
                  game.soundPool.play(game.threeLeftSoundId, 0.99f, 0.99f, 0, 0, 1);
                  return false;
                }
                else if (game.hanCountdownUsed == game.countdownTimes - 4) {
                  game.soundPool.play(game.fourLeftSoundId, 0.99f, 0.99f, 0, 0, 1);
                  return false;
                }
              }
            }
          }
          // Only the last ten steps of a period are counted aloud. For countdownSeconds 30, steps 1 to
          // 20 are silent and steps 21 to 30 count one to ten. With 10 or less, every step counts.
          if (countdown > 10) {
            // Do not count aloud before the last ten readings.
            countdown -= 10;
            if (game.countdownTick <= countdown) {
              return false;
            }
            // After that, count the last ten.
            countdown = 10;
          }
          // Warn once when the last period begins.
          if (game.humanPlays != 2) {
            if (game.countdownUsed == game.countdownTimes - 1
              && !game.timeWarned) {
							game.soundPool.play(game.lastSoundId, 0.99f, 0.99f, 0, 0, 1);
							game.timeWarned = true;
							return false;
            }
          } else {
            if (game.choToMove) {
              if (game.choCountdownUsed == game.countdownTimes - 1
                && !game.timeWarned) {
								game.soundPool.play(game.lastSoundId, 0.99f, 0.99f, 0, 0, 1);
								game.timeWarned = true;
								return false;
              }
            } else {
              if (game.hanCountdownUsed == game.countdownTimes - 1
                && !game.timeWarned) {
								game.soundPool.play(game.lastSoundId, 0.99f, 0.99f, 0, 0, 1);
								game.timeWarned = true;
								return false;
              }
            }
          }
					switch (++game.spokenCount) {
					case 1:
              game.soundPool.play(game.oneSoundId, 0.99f, 0.99f, 0, 0, 1);
					break;
					case 2:
              game.soundPool.play(game.twoSoundId, 0.99f, 0.99f, 0, 0, 1);
					break;
					case 3:
              game.soundPool.play(game.threeSoundId, 0.99f, 0.99f, 0, 0, 1);
					break;
					case 4:
              game.soundPool.play(game.fourSoundId, 0.99f, 0.99f, 0, 0, 1);
					break;
					case 5:
              game.soundPool.play(game.fiveSoundId, 0.99f, 0.99f, 0, 0, 1);
					break;
					case 6:
              game.soundPool.play(game.sixSoundId, 0.99f, 0.99f, 0, 0, 1);
					break;
					case 7:
              game.soundPool.play(game.sevenSoundId, 0.99f, 0.99f, 0, 0, 1);
					break;
					case 8:
              game.soundPool.play(game.eightSoundId, 0.99f, 0.99f, 0, 0, 1);
					break;
					case 9:
              game.soundPool.play(game.nineSoundId, 0.99f, 0.99f, 0, 0, 1);
					break;
					case 10:
              game.soundPool.play(game.tenSoundId, 0.99f, 0.99f, 0, 0, 1);
					break;
          default:
            break;
          }
          // The period is used up: start the next one.
          if (game.spokenCount == countdown) {
              game.spokenCount = 0;
              game.countdownUsed += 1;
              game.countdownTick = 0;
              game.countdownStarted = true;
              if (game.choToMove) {
                game.choCountdownUsed += 1;
              } else {
                game.hanCountdownUsed += 1;
              }
          }
        }

        // Time out when all periods are used up.
        if (game.humanPlays != 2) {
              if (game.countdownUsed == game.countdownTimes) {
                  if (game.choToMove) {
                    game.endGame(activity, "cho time out");
                  } else {
                    game.endGame(activity, "han time out");
                  }
                  return true;
              }
          } else {
              if (game.choToMove) {
                if (game.choCountdownUsed == game.countdownTimes) {
                  game.endGame(activity, "cho time out");
                  return true;
                }
              } else {
                if (game.hanCountdownUsed == game.countdownTimes) {
                  game.endGame(activity, "han time out");
                  return true;
                }
              }
          }
      }
    } // mode == 0
    else if (game.timeLimitMode == 1) {
        // Hourglass mode
        if (game.choMoveTime > game.engineTimeSeconds) {
            // Running totals, not per-move times, are compared here. When both totals are over the
            // limit, cho's time-out is the one shown.
            game.endGame(activity, "cho time out");
            return true;
        }
        if (game.hanMoveTime > game.engineTimeSeconds) {
            game.endGame(activity, "han time out");
            return true;
        }
    }
    return false;
  }

	/**
	 * Index 1 is the top edge row and any other index is the second row. Each rectangle starts at
	 * timerX and is eight times mediumTextSize wide.
	 */
	void invalidateRow(int index) {
		// Compute the rectangle of the index-th edge
		// and mark it for screen update.
		Rect rect = new Rect();
		
		// Do not draw the edges in setup.
    if (game.editingPan) {
			return;
		}

    if (index == 1) {
      rect.set(timerX, 0,
				(int)(timerX+8*mediumTextSize),
        edgeHeight);
    } else {
      rect.set(timerX, edgeHeight,
				(int)(timerX+8*mediumTextSize),
        edgeHeight*2);
		}
    invalidate(rect);
  }

		@Override
		public boolean onTouchEvent(MotionEvent event) {
    // Only the touch-down is used. A tap that only selects returns false.
    boolean moveAllowed;
    // Extract the coordinate of the point.
      if (event.getAction() != MotionEvent.ACTION_DOWN)
        return false;
      
      Point point = new Point();
      point.x = (int)event.getX();
      point.y = (int)event.getY();

		int square = pointToSquare(point);
    if (square == -1 && !game.editingPan) {
			// Touching outside the board cancels the selection.
			clearSelection();
			game.selectedSquare = -1;
    	return true;
    }
    
		// A tap goes on to the move step when a source is pending, or when a hand piece is held
		// and the tapped square is empty. Otherwise it only selects, and a tap beside the board
		// clears the selection.
		if (game.selectedSquare == -1 && (handSquare == -1 || square == -1 || game.pieceSides[square] != 2)) {
			// Determine whether to select the square for a move.
        if (game.canSelect(square)) {
					if (game.touchedSquare >= 0 && pieceViews[game.touchedSquare] != null)
						pieceViews[game.touchedSquare].setImageBitmap(pieceViews[game.touchedSquare].normalBitmap);
					game.touchedSquare = square;
					if (game.touchedSquare >= 0 && pieceViews[game.touchedSquare] != null)
						pieceViews[game.touchedSquare].setImageBitmap(pieceViews[game.touchedSquare].selectedBitmap);
					game.selectedSquare = square;
					if (square >= 90)
						// The user wants a piece in hand.
						handSquare = square;
					else
						handSquare = -1;
					game.pieceSelected = true;
				} else {
					// Remove the selection, if any.
					clearSelection();
					game.selectedSquare = -1;
				}
			return false;
		}

		// A selected piece in hand stays the source of the move.
		if (handSquare != -1)
			game.selectedSquare = handSquare;
			
		moveAllowed = game.canMove(game.selectedSquare, square);
		if (moveAllowed) {
			// A failed move drops the held hand piece as well as the selection.
			if (!game.humanMove(game.selectedSquare, square, false)) {
				handSquare = -1;
				clearSelection();
			}
		} else {
			handSquare = -1;
			// Remove the selection, if any.
			clearSelection();
		}

		game.selectedSquare = -1;
    return true;
  }

	public void drawBoard(Canvas g)
	{
    int i, j;
    int x, y;
		// Tick marks reach a tenth of a cell from the point, for example 10 pixels for cellWidth
		// 100.
		int tickLength = cellWidth / 10;
		String text = "";

    g.drawBitmap(game.boardBitmap, null, backgroundRect, null);

    x = gridLeft;
    y = gridTop;
		// The grid spans 8 cells across and 9 down, giving 9 files and 10 rows of intersections.
		// The loops draw only the 8 inner horizontal and 7 inner vertical lines.
		int width = cellWidth*8+x;
		int height = cellHeight*9+y;
				
    g.drawRect(x,y,width,height,linePaint);
    y = gridTop + cellHeight;
    for (i = 0; i < 8; ++i) {
			g.drawLine(x,y,width,y,linePaint);
			y += cellHeight;
		}
    x = gridLeft + cellWidth;
    for (j = 0; j < 7; ++j) {
			g.drawLine(x,gridTop,x,height,linePaint);
			x += cellWidth;
    }

		// Anti-aliasing is on only for the diagonal and tick strokes. It is switched off again
		// afterwards, so the straight lines of the next draw are not anti-aliased.
		linePaint.setAntiAlias(true);
		// Palace diagonals.
    g.drawLine(gridLeft+cellWidth*3,gridTop,gridLeft+cellWidth*5,gridTop+cellHeight*2,linePaint);
    g.drawLine(gridLeft+cellWidth*5,gridTop,gridLeft+cellWidth*3,gridTop+cellHeight*2,linePaint);
    g.drawLine(gridLeft+cellWidth*3,gridTop+cellHeight*7,gridLeft+cellWidth*5,gridTop+cellHeight*9,linePaint);
    g.drawLine(gridLeft+cellWidth*5,gridTop+cellHeight*7,gridLeft+cellWidth*3,gridTop+cellHeight*9,linePaint);

		// Tick marks on the cannon points of row 2.
    g.drawLine(gridLeft+cellWidth-tickLength,gridTop+cellHeight*2-tickLength,gridLeft+cellWidth+tickLength,gridTop+cellHeight*2+tickLength,linePaint);
    g.drawLine(gridLeft+cellWidth+tickLength,gridTop+cellHeight*2-tickLength,gridLeft+cellWidth-tickLength,gridTop+cellHeight*2+tickLength,linePaint);
    g.drawLine(gridLeft+cellWidth*7-tickLength,gridTop+cellHeight*2-tickLength,gridLeft+cellWidth*7+tickLength,gridTop+cellHeight*2+tickLength,linePaint);
    g.drawLine(gridLeft+cellWidth*7+tickLength,gridTop+cellHeight*2-tickLength,gridLeft+cellWidth*7-tickLength,gridTop+cellHeight*2+tickLength,linePaint);

		// Tick marks on the soldier points of row 3.
    g.drawLine(gridLeft+tickLength,gridTop+cellHeight*3-tickLength,gridLeft,gridTop+cellHeight*3,linePaint);
    g.drawLine(gridLeft+tickLength,gridTop+cellHeight*3+tickLength,gridLeft,gridTop+cellHeight*3,linePaint);
    g.drawLine(gridLeft+cellWidth*8-tickLength,gridTop+cellHeight*3-tickLength,gridLeft+cellWidth*8,gridTop+cellHeight*3,linePaint);
    g.drawLine(gridLeft+cellWidth*8-tickLength,gridTop+cellHeight*3+tickLength,gridLeft+cellWidth*8,gridTop+cellHeight*3,linePaint);
    for (i = 1; i < 4; ++i) {
      g.drawLine(gridLeft+cellWidth*i*2-tickLength,gridTop+cellHeight*3-tickLength,gridLeft+cellWidth*i*2+tickLength,gridTop+cellHeight*3+tickLength,linePaint);
      g.drawLine(gridLeft+cellWidth*i*2+tickLength,gridTop+cellHeight*3-tickLength,gridLeft+cellWidth*i*2-tickLength,gridTop+cellHeight*3+tickLength,linePaint);
    }

		// Tick marks on the soldier points of row 6.
    g.drawLine(gridLeft+tickLength,gridTop+cellHeight*6-tickLength,gridLeft,gridTop+cellHeight*6,linePaint);
    g.drawLine(gridLeft+tickLength,gridTop+cellHeight*6+tickLength,gridLeft,gridTop+cellHeight*6,linePaint);
    g.drawLine(gridLeft+cellWidth*8-tickLength,gridTop+cellHeight*6-tickLength,gridLeft+cellWidth*8,gridTop+cellHeight*6,linePaint);
    g.drawLine(gridLeft+cellWidth*8-tickLength,gridTop+cellHeight*6+tickLength,gridLeft+cellWidth*8,gridTop+cellHeight*6,linePaint);
    for (i = 1; i < 4; ++i) {
      g.drawLine(gridLeft+cellWidth*i*2-tickLength,gridTop+cellHeight*6-tickLength,gridLeft+cellWidth*i*2+tickLength,gridTop+cellHeight*6+tickLength,linePaint);
      g.drawLine(gridLeft+cellWidth*i*2+tickLength,gridTop+cellHeight*6-tickLength,gridLeft+cellWidth*i*2-tickLength,gridTop+cellHeight*6+tickLength,linePaint);
    }

		// Tick marks on the cannon points of row 7.
    g.drawLine(gridLeft+cellWidth-tickLength,gridTop+cellHeight*7-tickLength,gridLeft+cellWidth+tickLength,gridTop+cellHeight*7+tickLength,linePaint);
    g.drawLine(gridLeft+cellWidth+tickLength,gridTop+cellHeight*7-tickLength,gridLeft+cellWidth-tickLength,gridTop+cellHeight*7+tickLength,linePaint);
    g.drawLine(gridLeft+cellWidth*7-tickLength,gridTop+cellHeight*7-tickLength,gridLeft+cellWidth*7+tickLength,gridTop+cellHeight*7+tickLength,linePaint);
    g.drawLine(gridLeft+cellWidth*7+tickLength,gridTop+cellHeight*7-tickLength,gridLeft+cellWidth*7-tickLength,gridTop+cellHeight*7+tickLength,linePaint);
		linePaint.setAntiAlias(false);
		
		// Draw the grid labels.
		labelPaint.setTextAlign(Paint.Align.LEFT);
    // Row labels depend on inputFormat and flipped. Format 0, unflipped, reads 1 to 9 downward
    // with 0 on the last row; format 1 swaps the two cases; format 2 reads 0 to 9 or 9 to 0.
    for (i = 0; i < 10; ++i) {
      if(game.inputFormat == 0) {
        if(game.flipped) {
          if(i != 0)
            text = String.format("%d", 10 - i);
          else
            text = "0";
        } else {
          if(i != 9)
            text = String.format("%d", 1+i);
          else
            text = "0";
        }
      }
      else if(game.inputFormat == 1) {
        if(game.flipped) {
          if(i != 9)
            text = String.format("%d", 1+i);
          else
            text = "0";
        }
        else {
          if(i != 0)
            text = String.format("%d", 10 - i);
          else
            text = "0";
        }
      }
      else if(game.inputFormat == 2) {
        if(game.flipped) {
          text = String.format("%d", i);
        }
        else {
          text = String.format("%d", 9 - i);
        }
      }
        // Adding a third of the text size lowers the baseline so the digits sit near the row line.
        g.drawText(text, labelLeft, gridTop + labelTextSize/3 + cellHeight * i, labelPaint);
		}
		labelPaint.setTextAlign(Paint.Align.CENTER);
    // File labels are 1 to 9 in format 0 and multiples of ten (10 to 90, or 1, 11 up to 81) in
    // format 1. Format 2 uses the letters a to i. mirrored reverses the order.
    for (i = 0; i < 9; ++i) {
      if(game.inputFormat == 0) {
        if(game.mirrored)
          text = String.format("%d", 9 - i);
        else
          text = String.format("%d", 1 + i);
      }
      else if(game.inputFormat == 1) {
        if(game.mirrored) {
          if(game.flipped)
            text = String.format("%d", (8-i+1)*10);
          else
            text = String.format("%d", (8-i)*10+1);
        }
        else {
          if(game.flipped)
            text = String.format("%d", (i+1)*10);
          else
            text = String.format("%d", i*10+1);
        }
      }
      else if(game.inputFormat == 2) {
        if(game.mirrored)
          text = String.format("%c", 105 - i);
        else
          text = String.format("%c", 97 + i);
      }
      g.drawText(text, gridLeft + cellWidth * i, boardTop + boardHeight - labelPadding, labelPaint);
    }
		labelPaint.setTextAlign(Paint.Align.LEFT);
  }
	
	/**
	 * addView comes first so the view has RelativeLayout params to cast and edit.
	 */
	protected void addBottomView(ImageView view, int width, int height, int margin) {
		addView(view);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		params.width = width;
		params.height = height;
		params.leftMargin = margin;
		params.addRule(ALIGN_PARENT_BOTTOM);
		view.setLayoutParams(params);
  }

	protected void computeLayout() {
    this.getViewTreeObserver().addOnGlobalLayoutListener(
      new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
          public void onGlobalLayout() {
            // Record the actual size of the view once it is laid out.
            JanggiBoardView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            viewWidth = JanggiBoardView.this.getWidth();
						viewHeight = JanggiBoardView.this.getHeight();
						game.screenWidth = viewWidth;
						game.screenHeight = viewHeight;
            aspectRatio = (float)viewHeight / viewWidth;
						// Determine the main subcomponent dimensions.
						edgeHeight = (int)(viewHeight * 0.040f);
            game.edgeHeight = edgeHeight;
            gutter = edgeHeight * 2;
            largeTextSize = edgeHeight * 0.70f;
						mediumTextSize = edgeHeight * 0.72f;
            labelTextSize = edgeHeight * 0.5f;
						smallTextSize = edgeHeight * 0.6f;
            // Line width grows with the screen width.
            if (viewWidth <= 320)
              strokeWidth = 1;
            else if (viewWidth < 1080)
              strokeWidth = 2;
            else
              strokeWidth = 3;
						// Text sizes must be set before the measureText calls below. Those calls
						// place moveLabelX, scoreX and timerX from right to left, and timerX
						// leaves extra room for the score text when showScore.
						whiteTextPaint.setTextSize(largeTextSize);
						blueTextPaint.setTextSize(mediumTextSize);
						redTextPaint.setTextSize(mediumTextSize);
						rightTextPaint.setTextSize(largeTextSize);
						labelPaint.setTextSize(labelTextSize);
						linePaint.setStrokeWidth(strokeWidth);
						
            // The cast binds before the division, so this is integer division: a labelTextSize of
            // 40 gives 6.
            labelLeft = (int) labelTextSize / 6;
            labelPadding = (int) labelTextSize / 6;
            int labelSpace = labelLeft + (int) labelPaint.measureText("0");
            int labelHeight = labelPadding + (int) labelTextSize;
						// With edgeHeight 80 and largeTextSize 56 this is (80 - 56) / 4 = 6.
						gapHeight = (int)(edgeHeight - largeTextSize) / 4;
						
						// Compute the board size.
            boardWidth = viewWidth;
            // The board stays square unless four gutters plus the width exceed the view height.
            // For 1080 by 2000, 640 + 1080 fits, so boardHeight is 1080 and remainingHeight is
            // 2000 - (160 + 1080 + 160) = 600.
            if (gutter * 4 + boardWidth > viewHeight)
              boardHeight = viewHeight - gutter * 4;
            else
              boardHeight = boardWidth;

            remainingHeight = viewHeight - (edgeHeight * 2 + boardHeight + gutter);
						
						// Compute the square size.
						cellHeight = (boardHeight - labelHeight * 2) / 10;
            cellHeight = (int)((boardHeight - labelHeight * 2 - cellHeight * 0.85f) / 9);
						cellWidth = (int)((viewWidth - labelSpace * 2 - cellHeight * 0.88f) / 8);
						
						boardLeft = 0;
						boardTop = edgeHeight * 2;
						gridLeft = (int)(labelSpace + cellHeight * 0.92f / 2);
                        gridTop = edgeHeight * 2 + (int)(labelHeight + cellHeight * 0.90f / 2);

            // Piece sizes follow cellHeight only, and width equals height for every size. With
            // cellHeight 100 they are 64, 86 and 100 pixels.
            pieceWidth = (int)(cellHeight * 0.64f);
            pieceHeight = (int)(cellHeight * 0.64f);

						smallPieceWidth = (int)(cellHeight * 0.86f);
            smallPieceHeight = (int)(cellHeight * 0.86f);

						largePieceWidth = (int)(cellHeight * 1.00f);
            largePieceHeight = (int)(cellHeight * 1.00f);
						
						// boardRect is the strip of the two edge rows above the board, so
						// invalidate(boardRect) elsewhere redraws it. backgroundRect is the board
						// area directly below it.
						boardRect.set(0, 0, viewWidth, edgeHeight * 2);
                        backgroundRect.set(0, edgeHeight * 2, viewWidth, edgeHeight * 2 + boardHeight);
						
						// One percent of the view width, for example 10 for a width of 1080.
						sizeUnit = textUnit = viewWidth / 100;
            moveLabelX = viewWidth - pieceWidth * 2 - (int)whiteTextPaint.measureText("999" + resources.getString(R.string.move));
            scoreX = moveLabelX - (int)whiteTextPaint.measureText("   ");
            if(game.showScore)
              timerX = scoreX - (int)blueTextPaint.measureText("00:00:00   " + "72" + resources.getString(R.string.score));
            else
              timerX = scoreX - (int)blueTextPaint.measureText("00:00:00");
                        
						backgroundGradient = new LinearGradient(0, 0,
                                                                viewWidth, edgeHeight * 2,
                                                                Color.rgb(0x88, 0x88, 0x88),
                                                                Color.rgb(0x66, 0x66, 0x66),
                                                                Shader.TileMode.REPEAT);
								
						fillPaint.setShader(backgroundGradient);

            // requestLayout is posted so the new margins take effect in a later layout pass, not
            // inside the pass that fired this callback.
            Handler handler = new Handler();
            handler.post(new Runnable() {
              @Override
              public void run()
              {
                requestLayout();
              }
            });
		  
                }
        });
  }

	/**
	 * Drops the slot of every empty square (side 2) and resizes and re-places the rest. No view is
	 * removed from the layout here.
	 */
	void refreshPieceLayout() {
		for (int i = 0; i < 90; ++i) {
			if (game.pieceSides[i] == 2)
        pieceViews[i] = null;
			else {
        // Adjust the position of the piece view.
        Point point = squareToPointForType(i, game.pieceTypes[i]);
        if (pieceViews[i] != null) {
          RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) pieceViews[i].getLayoutParams();
          applyPieceSize(p, game.pieceTypes[i]);
          p.setMargins(point.x, point.y, 0, 0);
          pieceViews[i].setLayoutParams(p);
        }
      }
		}
	}

	/**
	 * Only board squares 0 to 89 are visited.
	 */
	void removeAllPieces() {
		removeView(floatingPieceView);
		for (int i = 0; i < 90; ++i) {
			removeView(pieceViews[i]);
		}
	}

	/**
	 * Types 1 and 3 use pieceWidth (0.64 of a row), type 7 the largest size, and all others the
	 * 0.86 size. squareToPointForType and layoutPieceWithOffset use the same groups.
	 */
	void applyPieceSize(RelativeLayout.LayoutParams layout, int pieceType) {
		// Adjust the piece dimensions to match the ideal.
    switch (pieceType) {
		case 1:
		case 3:
			layout.width = pieceWidth;
			layout.height = pieceHeight;
			break;
		case 7:
			layout.width = largePieceWidth;
			layout.height = largePieceHeight;
			break;
		default:
			layout.width = smallPieceWidth;
			layout.height = smallPieceHeight;
			break;
		}
	}

	/**
	 * moves[currentMove] must be the move whose piece is animating; after movePiece, that
	 * view sits in the destination slot. onAnimationEnd is called directly so the final margins
	 * and follow-up steps run at once.
	 */
	void cancelAnimation() {
    int toSquare = game.moveTo(game.moves[game.currentMove]);
		if (pieceViews[toSquare] != null) {
			pieceViews[toSquare].clearAnimation();
			pieceViews[toSquare].onAnimationEnd();
		}
	}

  /**
   * A piece image with a normal and a highlighted bitmap. offsetX and offsetY carry the pending
   * move from movePiece to onAnimationEnd.
   */
  class PieceView extends AppCompatImageView {
    int offsetX;
    int offsetY;
    Bitmap normalBitmap;
    Bitmap selectedBitmap;
		
    public PieceView(Context c, Bitmap bitmap, Bitmap selectedbitmap) {
			super(c);
      normalBitmap = bitmap;
      selectedBitmap = selectedbitmap;
			
      setImageBitmap(bitmap);
		}

		@Override
        protected void onAnimationEnd() {
			super.onAnimationEnd();
			// Place the piece in its final location,
			// assuming that the animation left it in the starting location.
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)this.getLayoutParams();
			layout.leftMargin += offsetX;
			layout.topMargin += offsetY;
			this.setLayoutParams(layout);

      // For an unconfirmed move, when notes are off, a record is viewed or both sides are human,
      // only the plain move or capture sound plays. The voice calls below cover the other cases.
      if (!game.lastMoveByEngine && (!(game.isAutoNoteEnabled) || game.viewingGibo || game.humanPlays == 2)) {
              // Restart the byo-yomi count.
              if (game.spokenCount != game.countdownSeconds)
                game.timeWarned = false;
              game.countdownTick = 0;
              game.spokenCount = 0;

							// Play a sound.
              if (game.soundOn &&
                  (!game.viewingGibo || !game.annotSound || game.gameRecord.moveComments[game.currentMove] == null)) {
                if (game.captureState == 2) {
                  game.soundPool.play(game.selectedMoveSoundId, 0.99f, 0.99f, 0, 0, 1);
                } else {
                  game.soundPool.play(game.selectedCaptureSoundId, 0.99f, 0.99f, 0, 0, 1);
                }
              }
        } else {
              // Restart the byo-yomi count.
          if (!game.lastMoveByEngine) {
            if (game.spokenCount != game.countdownSeconds)
                game.timeWarned = false;
              game.countdownTick = 0;
              game.spokenCount = 0;
          }			
					// Play a sound.
          if (game.soundOn) {
            if (game.inCheck) {
                if (game.voiceCallsOn) {
                // janggunVoice 0 uses the female voice while a countdown runs on an unconfirmed
                // move, and the male voice otherwise; any other value swaps them. The same rule
                // holds for the munggun and bigjang calls below.
                if (game.janggunVoice == 0) {
                  if (!game.lastMoveByEngine && game.isCountdownStarted) {
                      game.soundPool.play(game.janggunFemaleSoundId, 0.99f, 0.99f, 0, 0, 1);
                  } else {
                      game.soundPool.play(game.janggunMaleSoundId, 0.99f, 0.99f, 0, 0, 1);
                  }
                } else {
                  if (!game.lastMoveByEngine && game.isCountdownStarted) {
                      game.soundPool.play(game.janggunMaleSoundId, 0.99f, 0.99f, 0, 0, 1);
                  } else {
                      game.soundPool.play(game.janggunFemaleSoundId, 0.99f, 0.99f, 0, 0, 1);
												}
                }
                } else {
                  if (game.captureState == 2) {
                      game.soundPool.play(game.selectedMoveSoundId, 0.99f, 0.99f, 0, 0, 1);
                  } else {
                      game.soundPool.play(game.selectedCaptureSoundId, 0.99f, 0.99f, 0, 0, 1);
                  }
                }
            } else if (game.givesCheck(game.moves[game.previousMove])) {
                  // The previous move gave check.
                if (game.voiceCallsOn) {
                  if (game.janggunVoice == 0) {
                    if (!game.lastMoveByEngine && game.isCountdownStarted) {
                        game.soundPool.play(game.munggunFemaleSoundId, 0.99f, 0.99f, 0, 0, 1);
                    } else {
                        game.soundPool.play(game.munggunMaleSoundId, 0.99f, 0.99f, 0, 0, 1);
												}
                  } else {
                    if (!game.lastMoveByEngine && game.isCountdownStarted) {
                        game.soundPool.play(game.munggunMaleSoundId, 0.99f, 0.99f, 0, 0, 1);
                    } else {
                        game.soundPool.play(game.munggunFemaleSoundId, 0.99f, 0.99f, 0, 0, 1);
												}
                  }
                } else {
                  if (game.captureState == 2) {
                      game.soundPool.play(game.selectedMoveSoundId, 0.99f, 0.99f, 0, 0, 1);
                  } else {
                      game.soundPool.play(game.selectedCaptureSoundId, 0.99f, 0.99f, 0, 0, 1);
                  }
                }
						} else {
              if (game.bigjangAllowed && game.voiceCallsOn) {
                int dest, i;
                boolean isBigjang = false;
                dest = game.rules.choKingSquare;
                // choKingSquare must have the lower index and every square between must be empty.
                // With 4 and 85, squares 13, 22, up to 76 are checked and i reaches 85.
                if (dest % 9 == game.rules.hanKingSquare % 9) {
                  // Both squares are on one file: check that only empty squares lie between them.
                  for (i = dest + 9; i < game.rules.hanKingSquare; i += 9) {
                    if (game.pieceSides[i] != 2) {
                      break;
                    }
                  }
                  if (i == game.rules.hanKingSquare) {
                    if (game.janggunVoice == 0) {
                      if (!game.lastMoveByEngine && game.isCountdownStarted) {
                          game.soundPool.play(game.bigjangFemaleSoundId, 0.99f, 0.99f, 0, 0, 1);
                      } else {
                          game.soundPool.play(game.bigjangMaleSoundId, 0.99f, 0.99f, 0, 0, 1);
												}
                    } else {
                      if (!game.lastMoveByEngine && game.isCountdownStarted) {
                          game.soundPool.play(game.bigjangMaleSoundId, 0.99f, 0.99f, 0, 0, 1);
                      } else {
                          game.soundPool.play(game.bigjangFemaleSoundId, 0.99f, 0.99f, 0, 0, 1);
												}
                    }
                    isBigjang = true;
                  }
                }
                if (!isBigjang) {
                  if (game.captureState == 2) {
                      game.soundPool.play(game.selectedMoveSoundId, 0.99f, 0.99f, 0, 0, 1);
                  } else {
                      game.soundPool.play(game.selectedCaptureSoundId, 0.99f, 0.99f, 0, 0, 1);
									}
                }
              } else {
                    if (game.captureState == 2) {
                        game.soundPool.play(game.selectedMoveSoundId, 0.99f, 0.99f, 0, 0, 1);
                    } else {
                        game.soundPool.play(game.selectedCaptureSoundId, 0.99f, 0.99f, 0, 0, 1);
										}
									}
								}
							}
						}
      if (game.hintPending) {
        // Waits one second before rewinding. It then takes back one or two moves and brings the
        // engine in line, with syncEnginePosition during analysis and syncEngine otherwise.
        try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
        
        if (game.humanPlays == 2) {
              if (game.showThinking && !game.thinkingSuppressed) {
            // analyzing keeps analyze from being sent twice.
            if (!game.analyzing) {
                        game.sendCommand("analyze\n");
              game.analyzing = true;
            }
          } else {
                      game.sendCommand("frc\n");
          }
        }

        resetSelection();

        game.undoLastMove();
        game.hintPending = false;
        if (game.analyzing) {
            game.syncEnginePosition();
        } else {
            game.syncEngine();
        }
        game.restoreClocks();
        // display times.
        invalidate(boardRect);
      }
      if (!game.lastMoveByEngine) {
              if (game.humanPlays != 2) {
									// false shows the loading bar and locks input while the move
									// is sent; this is skipped when both sides are human.
									setProgressVisible(false);
              }
        // flaggedMove carries the check bit set in movePiece.
        game.sendMove(game.flaggedMove);
      }
				// Clears the flag that movePiece set when this animation started.
				if (game.pendingViewUpdate)
                    game.pendingViewUpdate = false;
			}
	} // end of class PieceView
}
