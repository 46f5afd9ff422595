/*
 * Provides a janggi board-editing screen: a board view with a twelve-piece palette below the 90
 * squares, where the user taps a piece and then a target to move, drop or remove it. onCreate
 * first copies the shared game model into the saved fields, then resets game flags and builds the
 * EditBoardView. The view edits game.pieceSides and game.pieceTypes directly and keeps pieceCounts
 * in step, so isValidMove can check drop limits. The done button commits the edit through
 * game.applyPan or game.showBakboOption, while a confirmed back press writes the snapshot back
 * with saveStateToModel. The home button opens a context menu for saving the position and flipping
 * the board.
 */
package welviren.janggidosa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Holds the editing view and a snapshot of the game model taken in onCreate; only saveStateToModel
 * reads the saved fields back, after the user confirms leaving with the back key.
 */
public class EditBoardActivity extends BaseActivity {
   EditBoardView boardView;
   /**
    * Set once the save menu has launched SaveBakboActivity; finishEdit then applies the position
    * and closes instead of calling game.showBakboOption.
    */
   boolean savePending;
   /**
    * Snapshot fields, one per model field of the same name, filled by loadStateFromModel before
    * onCreate changes anything in the model.
    */
   boolean savedViewingGibo, savedGameOver; int savedCurrentMove;
   boolean savedShowLastForm;
   int savedSelectedSquare;
   boolean savedGiboCustomPosition, savedContinuingGibo, savedEditingPan, savedCustomPosition, savedFlipBase;
   boolean savedFlipped, savedMirrored, savedHandicapped;
   int savedTouchedSquare;
   boolean savedChoToMove, savedPanEdited;
   int savedLastCaptured;
   /**
    * Copies of the 90 board squares only; palette slots 90 to 101 are not part of the snapshot.
    */
   int[] savedPieceSides;
   int[] savedPieceTypes;
   int savedChoKingSquare, savedHanKingSquare;

   /**
    * Board view for editing: pieceViews 0 to 89 follow board squares, and 90 to 101 are a fixed
    * palette below the board whose pieces are copied, not moved, when dropped.
    */
   protected class EditBoardView extends JanggiBoardView
    implements View.OnClickListener{
      /**
       * Pieces on the board per [side][type]; side 2 with type 0 is an empty square, so the third
       * row lets every square be counted without a check. isValidMove reads it to cap palette
       * drops at five of type 1 and two of any other type.
       */
      int[][] pieceCounts;
      /**
       * highlightedIndex is the square whose view may show a selected bitmap, pressedIndex the
       * chosen origin waiting for a target, and dragOriginIndex a palette slot that stays armed
       * after a drop; -1 means none for each.
       */
      int highlightedIndex, pressedIndex, dragOriginIndex;
      Context context;
      ImageView initFormButton, lastFormButton;
      public EditBoardView(Context context){
         super(context);
         pressedIndex = -1;
         dragOriginIndex = -1;
         pieceCounts = new int[3][8];
         // Android view groups skip onDraw unless this flag is cleared, and onDraw paints the
         // board here.
         setWillNotDraw(false);
         this.context = context;
         homeIcon = createIconView(context, this,
          R.id.home_button, R.drawable.home);
         initFormButton = createIconView(context, this,
          R.id.init_form_button, R.drawable.initform);
         lastFormButton = createIconView(context, this,
          R.id.last_form_button, R.drawable.lastform);
         // The home icon opens the context menu built in onCreateContextMenu rather than acting
         // directly.
         registerForContextMenu(homeIcon);
         // Palette slots 90 to 95 use the cho bitmaps and 96 to 101 the han bitmaps, so pieceViews
         // and the game arrays must hold at least 102 entries.
         pieceViews[90] = new PieceView(context, game.choChaBitmap,
          game.choChaHighlightBitmap);
         pieceViews[91] = new PieceView(context, game.choPoBitmap,
          game.choPoHighlightBitmap);
         pieceViews[92] = new PieceView(context, game.choMaBitmap,
          game.choMaHighlightBitmap);
         pieceViews[93] = new PieceView(context, game.choSangBitmap,
          game.choSangHighlightBitmap);
         pieceViews[94] = new PieceView(context, game.choSaBitmap,
          game.choSaHighlightBitmap);
         pieceViews[95] = new PieceView(context, game.choJolBitmap,
          game.choJolHighlightBitmap);
         pieceViews[96] = new PieceView(context, game.hanChaBitmap,
          game.hanChaHighlightBitmap);
         pieceViews[97] = new PieceView(context, game.hanPoBitmap,
          game.hanPoHighlightBitmap);
         pieceViews[98] = new PieceView(context, game.hanMaBitmap,
          game.hanMaHighlightBitmap);
         pieceViews[99] = new PieceView(context, game.hanSangBitmap,
          game.hanSangHighlightBitmap);
         pieceViews[100] = new PieceView(context, game.hanSaBitmap,
          game.hanSaHighlightBitmap);
         pieceViews[101] = new PieceView(context, game.hanJolBitmap,
          game.hanJolHighlightBitmap);
         // Palette sides and types live in the same arrays as the board, so isValidMove and the
         // drop code can read a palette slot like a square.
         for (int i = 90; i < 96; i++)
          game.pieceSides[i] = 1;
         for (int i = 96; i < 102; i++)
          game.pieceSides[i] = 0;
         // pieceCounts and isValidMove rely on these type codes: type 1 is capped at five, and
         // types 1 and 3 are limited to certain squares.
         game.pieceTypes[90] = 6; game.pieceTypes[91] = 5;
         game.pieceTypes[92] = 4; game.pieceTypes[93] = 2;
         game.pieceTypes[94] = 3; game.pieceTypes[95] = 1;
         game.pieceTypes[96] = 6; game.pieceTypes[97] = 5;
         game.pieceTypes[98] = 4; game.pieceTypes[99] = 2;
         game.pieceTypes[100] = 3; game.pieceTypes[101] = 1;
         // selectedSquare -1 starts with nothing picked, and lastCaptured is cleared for the edit.
         game.editingPan = true;
         game.lastCaptured = 0;
         game.panEdited = true;
         game.selectedSquare = -1;
         highlightedIndex = -1;
         game.giboNavigated = false;
      }
      @Override
      void clearSelection(){
         // The view may be gone if the highlighted square was emptied, hence the null check before
         // restoring its normal bitmap.
         if (highlightedIndex >= 0)
            if (pieceViews[highlightedIndex] != null)
             pieceViews[highlightedIndex].setImageBitmap(
              pieceViews[highlightedIndex].normalBitmap);
         highlightedIndex = -1;
      }
      @Override
      public void onClick(View v) {
         int id = v.getId();
         switch (id){
            case R.id.home_button:
               openContextMenu(v);
               break;
            case R.id.init_form_button:
               // Both form buttons rebuild in the same order: remove every piece view, rewrite the
               // model, create views from the new model, then lay them out. This button fills the
               // board through setupCustomLayout.
               this.removeAllPieces();
               setupCustomLayout();
               createPieceViews();
               this.refreshPieceLayout();
               break;
            case R.id.last_form_button:
               // This button leaves only the two generals, through setupEmptyBoard.
               this.removeAllPieces();
               setupEmptyBoard();
               createPieceViews();
               this.refreshPieceLayout();
               break;
         }
      }
      @Override
      public void onDraw(Canvas canvas){
         canvas.drawColor(Color.rgb(119, 119, 119));
         drawBoard(canvas);
         // Paints black from the bottom of the board area, at 2 * edgeHeight + boardHeight +
         // remainingHeight, down to the bottom of the view.
         canvas.drawRect(0, 2 * edgeHeight + boardHeight + remainingHeight,
          viewWidth, viewHeight, this.blackPaint);
      }
      @Override
      @SuppressWarnings("deprecation")
      public boolean onTouchEvent(MotionEvent event) {
         int index;
         Point current = new Point();
         current.x = (int) event.getX();
         current.y = (int) event.getY();
         index = this.pointToSquare(current);
         // Only ACTION_DOWN is handled. A down event either completes a pending action (a piece is
         // pressed, or a palette slot is armed and an empty square is tapped) or starts one by
         // selecting.
         if (event.getAction() == MotionEvent.ACTION_DOWN){
            // dragOriginIndex survives a successful drop, so tapping more empty squares drops more
            // copies of the same palette piece without reselecting it. Tapping an occupied square
            // instead falls through to selection.
            if (pressedIndex != -1 || (dragOriginIndex != -1 && index != -1
             && game.pieceSides[index] == 2)) {
               // An armed palette slot overrides pressedIndex, so the armed piece is the one
               // dropped.
               if (dragOriginIndex != -1)
                  pressedIndex = dragOriginIndex;
               // An invalid target disarms the palette slot and clears the highlight; pressedIndex
               // is reset below in every case.
               if (!isValidMove(pressedIndex, index)){
                  dragOriginIndex = -1;
                  clearSelection();
               }
               else {
                  // Board origin: with a square target the piece and its view move together, so
                  // pieceCounts stays the same. With index -1, where pointToSquare finds no
                  // square, the piece is removed and its count drops.
                  if (pressedIndex < 90){
                     if (index != -1){
                        game.pieceTypes[index] = game.pieceTypes[pressedIndex];
                        game.pieceSides[index] = game.pieceSides[pressedIndex];
                        game.pieceTypes[pressedIndex] = 0;
                        game.pieceSides[pressedIndex] = 2;
                        // The drawing position depends on the type, so it is computed only after
                        // the type has been copied to the target.
                        Point gridCenter = squareToPointForType(index,
                         game.pieceTypes[index]);
                        RelativeLayout.LayoutParams params =
                         (RelativeLayout.LayoutParams)
                         pieceViews[pressedIndex].getLayoutParams();
                        params.leftMargin = gridCenter.x;
                        params.topMargin = gridCenter.y;
                        pieceViews[pressedIndex].setLayoutParams(params);
                        // The same view object moves to the new slot and the old slot is cleared,
                        // so the view array follows the moved piece.
                        pieceViews[index] = pieceViews[pressedIndex];
                        pieceViews[pressedIndex] = null;
                        // The moved piece is recorded as highlighted but shown with its normal
                        // bitmap, so a later clearSelection finds a valid view.
                        highlightedIndex = index;
                        pieceViews[index].setImageBitmap(
                         pieceViews[index].normalBitmap);
                     }
                     else {
                        // The count is decremented before side and type are reset, because they
                        // are its indices.
                        pieceCounts[game.pieceSides[pressedIndex]]
                         [game.pieceTypes[pressedIndex]]--;
                        removeView(pieceViews[pressedIndex]);
                        pieceViews[pressedIndex] = null;
                        game.pieceTypes[pressedIndex] = 0;
                        game.pieceSides[pressedIndex] = 2;
                     }
                  }
                  else {
                     // Palette origin: the slot keeps its piece and a new view is made for the
                     // target, so each drop adds one to that side and type. For example, slot 93
                     // has side 1 and type 2 and raises pieceCounts[1][2].
                     game.pieceTypes[index] = game.pieceTypes[pressedIndex];
                     game.pieceSides[index] = game.pieceSides[pressedIndex];
                     Point gridCenter = squareToPointForType(index,
                     game.pieceTypes[index]);
                     switch (pressedIndex){
                        case 90:
                           pieceViews[index] = new PieceView(context,
                            game.choChaBitmap, game.choChaHighlightBitmap);
                           pieceCounts[1][6]++;
                           break;
                        case 91:
                           pieceViews[index] = new PieceView(context,
                            game.choPoBitmap, game.choPoHighlightBitmap);
                           pieceCounts[1][5]++;
                           break;
                        case 92:
                           pieceViews[index] = new PieceView(context,
                            game.choMaBitmap, game.choMaHighlightBitmap);
                           pieceCounts[1][4]++;
                           break;
                        case 93:
                           pieceViews[index] = new PieceView(context,
                            game.choSangBitmap, game.choSangHighlightBitmap);
                           pieceCounts[1][2]++;
                           break;
                        case 94:
                           pieceViews[index] = new PieceView(context,
                            game.choSaBitmap, game.choSaHighlightBitmap);
                           pieceCounts[1][3]++;
                           break;
                        case 95:
                           pieceViews[index] = new PieceView(context,
                            game.choJolBitmap, game.choJolHighlightBitmap);
                           pieceCounts[1][1]++;
                           break;
                        case 96:
                           pieceViews[index] = new PieceView(context,
                            game.hanChaBitmap, game.hanChaHighlightBitmap);
                           pieceCounts[0][6]++;
                           break;
                        case 97:
                           pieceViews[index] = new PieceView(context,
                            game.hanPoBitmap, game.hanPoHighlightBitmap);
                           pieceCounts[0][5]++;
                           break;
                        case 98:
                           pieceViews[index] = new PieceView(context,
                            game.hanMaBitmap, game.hanMaHighlightBitmap);
                           pieceCounts[0][4]++;
                           break;
                        case 99:
                           pieceViews[index] = new PieceView(context,
                            game.hanSangBitmap, game.hanSangHighlightBitmap);
                           pieceCounts[0][2]++;
                           break;
                        case 100:
                           pieceViews[index] = new PieceView(context,
                            game.hanSaBitmap, game.hanSaHighlightBitmap);
                           pieceCounts[0][3]++;
                           break;
                        case 101:
                           pieceViews[index] = new PieceView(context,
                            game.hanJolBitmap, game.hanJolHighlightBitmap);
                           pieceCounts[0][1]++;
                           break;
                     }
                     RelativeLayout.LayoutParams params =
                      new RelativeLayout.LayoutParams(
                      RelativeLayout.LayoutParams.WRAP_CONTENT,
                      RelativeLayout.LayoutParams.WRAP_CONTENT);
                     params.leftMargin = gridCenter.x;
                     params.topMargin = gridCenter.y;
                     // Slots 94, 95, 100 and 101 get the full pieceWidth by pieceHeight and the
                     // rest the small size, matching the sizes computeLayout gives the palette.
                     if (pressedIndex == 94 || pressedIndex == 95
                      || pressedIndex == 100 || pressedIndex == 101){
                           params.width = pieceWidth;
                           params.height = pieceHeight;
                     }
                     else {
                        params.width = smallPieceWidth;
                        params.height = smallPieceHeight;
                     }
                     pieceViews[index].setLayoutParams(params);
                     pieceViews[index].setImageBitmap(
                      pieceViews[index].normalBitmap);
                     addView(pieceViews[index]);
                  }
               }
               pressedIndex = -1;
               return true;
            }
            // canSelect decides which indices may be picked. Picking a palette index (90 or more)
            // also arms dragOriginIndex, and picking a board square disarms it.
            if (game.canSelect(index)){
               if (highlightedIndex >= 0)
                  if (pieceViews[highlightedIndex] != null)
                   pieceViews[highlightedIndex].setImageBitmap(
                    pieceViews[highlightedIndex].normalBitmap);
               highlightedIndex = index;
               pieceViews[index].setImageBitmap(
                pieceViews[index].selectedBitmap);
               pressedIndex = index;
               if (index >= 90) dragOriginIndex = index;
               else dragOriginIndex = -1;
            }
            else {
               // Tapping anything unselectable drops the highlight and pending origin but leaves
               // an armed palette slot as it is.
               if (highlightedIndex >= 0)
                  if (pieceViews[highlightedIndex] != null)
                   pieceViews[highlightedIndex].setImageBitmap(
                    pieceViews[highlightedIndex].normalBitmap);
               highlightedIndex = -1;
               pressedIndex = -1;
            }
         }
         // Returning false for a down event means Android sends no further events of that gesture
         // here, which is enough since only down events are used.
         return false;
      }
      /**
       * Checks the target against each rule in turn, where -1 means removal from the board; a
       * general that passes its palace check returns true, since no later check applies to type 7.
       */
      boolean isValidMove(int originIndex, int targetIndex){
         // Every target square must be empty (side 2).
         if ((targetIndex != -1) && (game.pieceSides[targetIndex] != 2))
            return false;
         if (game.pieceTypes[originIndex] == 7){
            // The general's new square is written to the rules once it lies in the palace; none of
            // the checks further down applies to a general. Index -1 is never in the palace, so a
            // general can't be removed.
            if (game.pieceSides[originIndex] == 1){
               if (targetIndex == 3 || targetIndex == 4 || targetIndex == 5
                || targetIndex == 12 || targetIndex == 13 || targetIndex == 14
                || targetIndex == 21 || targetIndex == 22 || targetIndex == 23)
                 game.rules.choKingSquare = targetIndex;
               else return false;
            }
            else {
               if (targetIndex == 66 || targetIndex == 67 || targetIndex == 68
                || targetIndex == 75 || targetIndex == 76 || targetIndex == 77
                || targetIndex == 84 || targetIndex == 85 || targetIndex == 86)
                 game.rules.hanKingSquare = targetIndex;
               else return false;
            }
         }
         // Type 3 pieces are held to the same nine squares as their side's general. Unlike the
         // general they may be removed, because only targets 0 to 89 are tested.
         if (game.pieceTypes[originIndex] == 3){
            if (game.pieceSides[originIndex] == 1){
               if (targetIndex > -1 && targetIndex < 90
                && targetIndex != 3 && targetIndex != 4 && targetIndex != 5
                && targetIndex != 12 && targetIndex != 13 && targetIndex != 14
                && targetIndex != 21 && targetIndex != 22 && targetIndex != 23)
                 return false;
            }
            else {
               if (targetIndex > -1 && targetIndex < 90
                && targetIndex != 66 && targetIndex != 67 && targetIndex != 68
                && targetIndex != 75 && targetIndex != 76 && targetIndex != 77
                && targetIndex != 84 && targetIndex != 85 && targetIndex != 86)
                 return false;
            }
         }
         // Type 1 pieces are kept out of 27 squares: indices 0 to 26 for side 1 and 63 to 89 for
         // side 0. Removal stays allowed.
         if (game.pieceTypes[originIndex] == 1){
            if (game.pieceSides[originIndex] == 1){
               if (targetIndex > -1 && targetIndex < 27)
                  return false;
            }
            else {
               if (targetIndex > 62 && targetIndex < 90)
                  return false;
            }
         }
         // Palette pieces can only be dropped onto the board.
         if (originIndex >= 90 && targetIndex == -1)
            return false;
         // Palette drops are limited by the current board count. For example, with
         // pieceCounts[0][6] already at 2, a drop from slot 96 (side 0, type 6) is refused.
         if (originIndex >= 90 && targetIndex >= 0 && targetIndex <= 89){
            if (game.pieceTypes[originIndex] == 1){
               if (pieceCounts[game.pieceSides[originIndex]][1] == 5)
                  return false;
            }
            else {
               if (pieceCounts[game.pieceSides[originIndex]]
                [game.pieceTypes[originIndex]] == 2)
                  return false;
            }
         }
         return true;
      }
      /**
       * Recounts the position already on the board when onCreate keeps it; handicapped is set
       * true, as in setupCustomLayout.
       */
      void initPieceCounts(){
         resetSelection();
         game.handicapped = true;
         for (int i = 0; i < 3; i++)
            for (int j = 0; j < 8; j++)
               pieceCounts[i][j] = 0;
         for (int i = 0; i < 90; i++)
            pieceCounts[game.pieceSides[i]][game.pieceTypes[i]]++;
      }
      @Override
      protected void computeLayout() {
         super.computeLayout();
         ViewTreeObserver obs = getViewTreeObserver();
         obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               Resources resources = getResources();
               DisplayMetrics metrics = resources.getDisplayMetrics();
               float scale = metrics.scaledDensity;
               ViewTreeObserver obs = getViewTreeObserver();
               obs.removeOnGlobalLayoutListener(this);
               // This local width comes from getWidth(); the button margins below read the view's
               // viewWidth field, while buttonSpace uses this local value.
               int viewWidth = getWidth();
               
               // Create a title bar
               LinearLayout.LayoutParams innerParams;
               LayoutInflater inflater = (LayoutInflater)
               getSystemService(LAYOUT_INFLATER_SERVICE);       
               LinearLayout titleLayout = (LinearLayout)inflater.inflate(
                R.layout.titlebar, null);
               // The title bar spans the full width and takes the top 2 * edgeHeight pixels.
               RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, edgeHeight * 2);
               EditBoardView.this.addView(titleLayout, layoutParams);
               TextView title = (TextView) titleLayout.findViewById(R.id.title);
               // setTextSize takes scaled pixels, so pixel sizes are divided by scaledDensity:
               // edgeHeight 60 at scale 3 gives 60 * 0.9 / 3 = 18.
               title.setTextSize((float)edgeHeight * 0.9f / scale);
               title.setText(R.string.board_edit);
               // The title's color list is reused for both buttons.
               ColorStateList textColor = title.getTextColors();
               
               // Add options to the titlebar
               float buttonTextSize = (float)edgeHeight * .7f / scale;
               Button cancel = (Button) titleLayout.findViewById(R.id.cancel);
               innerParams = (LinearLayout.LayoutParams)
                cancel.getLayoutParams();
               innerParams.leftMargin = EditBoardView.this.viewWidth / 50;
               cancel.setLayoutParams(innerParams);
               cancel.setPadding((int)(buttonTextSize * 2),
                (int)(buttonTextSize * 0.4f), (int)(buttonTextSize * 2),
                (int)(buttonTextSize * 0.4f));
               cancel.setTextColor(textColor);
               // The cancel button is laid out but hidden, and only the done button gets a
               // listener.
               cancel.setVisibility(INVISIBLE);
               Button done = (Button) titleLayout.findViewById(R.id.done);
               innerParams = (LinearLayout.LayoutParams)
                done.getLayoutParams();
               innerParams.rightMargin =EditBoardView.this.viewWidth / 50;
               done.setLayoutParams(innerParams);
               done.setPadding((int)(buttonTextSize * 2),
                (int)(buttonTextSize * 0.4f), (int)(buttonTextSize * 2),
                (int)(buttonTextSize * 0.4f));
               done.setTextColor(textColor);
               done.setTextSize(buttonTextSize);
               done.setText(R.string.done);
               // doneListener belongs to the activity and calls finishEdit.
               done.setOnClickListener(doneListener);
               
               // Add buttons on the bottom of the view
               int buttonSpace = (viewWidth - gutter - viewWidth / 50 * 2)/5;
               addBottomView(homeIcon, gutter, gutter,
                viewWidth / 50);
               addBottomView(initFormButton, gutter, gutter,
                viewWidth / 50 + buttonSpace);
               addBottomView(lastFormButton, gutter, gutter,
                viewWidth / 50 + buttonSpace * 2);
               // Each palette view is removed first, because addView throws if a view already has
               // a parent; re-adding also draws it above earlier children.
               for (int i = 90; i < 102; i++){
                  removeView(EditBoardView.this.pieceViews[i]);
                  EditBoardView.this.addView(EditBoardView.this.pieceViews[i]);
                  // The cast relies on the view group giving RelativeLayout params to children
                  // added without params.
                  RelativeLayout.LayoutParams pieceParams =
                     (RelativeLayout.LayoutParams) 
                     EditBoardView.this.pieceViews[i].getLayoutParams();
                  int centerX, centerY;
                  // Slots 90 to 95 form one row starting at gridLeft, one cellWidth apart, and
                  // slots 96 to 101 form the row one cellHeight lower. Example: slot 98 centers at
                  // gridLeft + 2 * cellWidth in the second row.
                  if (i >= 90 && i < 96){
                     centerX = gridLeft + cellWidth * (i - 90);
                     centerY = gridLeft + boardHeight + edgeHeight * 2;
                  }
                  else {
                     centerX = gridLeft + cellWidth * (i - 96);
                     centerY = gridLeft + boardHeight +
                      edgeHeight * 2 + cellHeight;
                  }
                  if (i == 94 || i == 95 || i == 100 || i == 101){
                     pieceParams.width = pieceWidth;
                     pieceParams.height = pieceHeight;
                     // The margins place the top-left corner so the view is centered on the
                     // computed point.
                     pieceParams.setMargins(centerX - pieceWidth / 2,
                      centerY - pieceHeight / 2, 0, 0);
                  }
                  else {
                     pieceParams.width = smallPieceWidth;
                     pieceParams.height = smallPieceHeight;
                     pieceParams.setMargins(centerX - smallPieceWidth / 2,
                      centerY - smallPieceHeight / 2, 0, 0);
                  }
                  EditBoardView.this.pieceViews[i]
                   .setLayoutParams(pieceParams);
               }
               refreshPieceLayout();
            }
         });
      }
      /**
       * Clears the selection and the orientation flags and zeroes every count before the board is
       * refilled.
       */
      void setupCustomLayout(){
         int i, j;
         resetSelection();
         clearSelection();
         game.flipBase = false;
         game.mirrored = false;
         game.flipped = false;
         game.handicapped = true;
         for (i = 0; i < 3; i++)
            for (j = 0; j < 8; j++)
               pieceCounts[i][j] = 0;
         // setupPojin fills the board from the two side settings. Counts are taken afterwards so
         // they match what it left.
         game.rules.setupPojin(game.blueSetting, game.redSetting);
         for (i = 0; i < 90; i++)
            pieceCounts[game.pieceSides[i]][game.pieceTypes[i]]++;
      }
      /**
       * Leaves only two generals, side 1 at 13 and side 0 at 76, and sets the rules' king squares
       * to match. Afterwards pieceCounts[1][7] and pieceCounts[0][7] are 1 and pieceCounts[2][0]
       * is 88.
       */
      void setupEmptyBoard(){
         int i, j;
         resetSelection();
         clearSelection();
         game.flipBase = false;
         // The board starts flipped only when game.isMoveLocked is set.
         if (game.isMoveLocked)
            game.flipped = true;
         else
            game.flipped = false;
         game.mirrored = false;
         game.handicapped = false;
         game.rules.choKingSquare = 13;
         game.rules.hanKingSquare = 76;
         for (i = 0; i < 3; i++)
            for (j = 0; j < 8; j++)
               pieceCounts[i][j] = 0;
         for (i = 0; i < 90; i++){
            game.pieceSides[i] = 2;
            game.pieceTypes[i] = 0;
         }
         // Both generals are placed before counting, so the count includes them and the 88 empty
         // squares.
         game.pieceSides[13] = 1; game.pieceSides[76] = 0;
         game.pieceTypes[13] = 7; game.pieceTypes[76] = 7;
         for (i = 0; i < 90; i++)
            pieceCounts[game.pieceSides[i]][game.pieceTypes[i]]++;
      }
   }
   View.OnClickListener doneListener = new View.OnClickListener(){
      @Override
      public void onClick(View v) {
         if (v.getId() == R.id.done)
            finishEdit(); }
   };
   /**
    * Marks the position as edited and custom. If a save was launched from the menu, the position
    * is applied and the screen closes; otherwise game.showBakboOption is given this activity.
    */
   void finishEdit(){
      game.positionEdited = true;
      game.customPosition = true;
      if (savePending){ game.applyPan(); finish(); }
      else
         game.showBakboOption(EditBoardActivity.this);
   }
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      switch (item.getItemId()){
         case R.id.pan_save_menu:
            // startActivity returns at once, so savePending and panEdited are set before the user
            // returns from SaveBakboActivity; editingExistingPan is set before the launch.
            game.editingExistingPan = true;
            Intent intent = new Intent(this, SaveBakboActivity.class);
            startActivity(intent);
            savePending = true;
            game.panEdited = false;
            break;
         case R.id.rotate_vertical_menu:
            game.flipBoard();
            break;
      }
      return true;
   }
   @Override
   public void onCreate(Bundle bundle){
      // loadStateFromModel must run before any model field changes below, or a cancelled edit
      // would restore the edited values.
      super.onCreate(bundle);
      loadStateFromModel();
      game.endGame(EditBoardActivity.this, null);
      savePending = false;
      // In humanPlaysBeforeSwitch, -1 means nothing was set aside. Any other value is put back
      // into humanPlays and the marker is reset to -1.
      int previousHumanPlays = game.humanPlaysBeforeSwitch;
      if (previousHumanPlays != -1){ 
         game.humanPlays = previousHumanPlays;
         game.humanPlaysBeforeSwitch = -1;
      }
      game.resetClocks();
      game.gameOver = false;
      game.currentMove = 0;
      game.giboCustomPosition = false;
      game.continuingGibo = false;
      game.customPosition = false;
      game.viewingGibo = false;
      game.editingPan = true;
      // The view's constructor writes palette entries into the game arrays, so it runs after the
      // snapshot. game.boardView points at it until a confirmed back press restores
      // game.backupBoardView.
      boardView = new EditBoardView(this);
      game.boardView = boardView;
      // With showLastForm the edit starts from the two-general board; otherwise the current
      // position is kept and only counted.
      if (game.showLastForm) boardView.setupEmptyBoard();
      else boardView.initPieceCounts();
      setContentView(boardView);
      // computeLayout only registers the layout listener; createPieceViews runs now, before that
      // listener adds the title bar and palette.
      boardView.computeLayout();
      boardView.createPieceViews();
   }
   /**
    * Each saved field holds the model field of the same name, so this method and
    * saveStateToModel must change together.
    */
   void loadStateFromModel(){
      savedGameOver = game.gameOver;
      savedCurrentMove = game.currentMove;
      savedViewingGibo = game.viewingGibo;
      savedCustomPosition = game.customPosition;
      savedContinuingGibo = game.continuingGibo;
      savedGiboCustomPosition = game.giboCustomPosition;
      savedEditingPan = game.editingPan;
      savedFlipBase = game.flipBase;
      savedFlipped = game.flipped;
      savedMirrored = game.mirrored;
      savedShowLastForm = game.showLastForm;
      savedHandicapped = game.handicapped;
      savedChoKingSquare = game.rules.choKingSquare;
      savedHanKingSquare = game.rules.hanKingSquare;
      savedTouchedSquare = game.touchedSquare;
      // Fresh arrays, so later edits to game.pieceSides and game.pieceTypes leave the snapshot as
      // it was.
      savedPieceSides = new int[90];
      savedPieceTypes = new int[90];
      for (int i = 0; i < 90; i++){
         savedPieceSides[i] = game.pieceSides[i];
         savedPieceTypes[i] = game.pieceTypes[i];
      }
      savedChoToMove = game.choToMove;
      savedLastCaptured = game.lastCaptured;
      savedPanEdited = game.panEdited;
      savedSelectedSquare = game.selectedSquare;
   }
   void saveStateToModel(){
      game.gameOver = savedGameOver;
      game.currentMove = savedCurrentMove;
      game.viewingGibo = savedViewingGibo;
      game.customPosition = savedCustomPosition;
      game.continuingGibo = savedContinuingGibo;
      game.giboCustomPosition = savedGiboCustomPosition;
      game.editingPan = savedEditingPan;
      game.flipBase = savedFlipBase;
      game.flipped = savedFlipped;
      game.mirrored = savedMirrored;
      game.showLastForm = savedShowLastForm;
      game.handicapped = savedHandicapped;
      game.rules.choKingSquare = savedChoKingSquare;
      game.rules.hanKingSquare = savedHanKingSquare;
      game.touchedSquare = savedTouchedSquare;
      // Writes element by element into the model's existing arrays instead of replacing them.
      for (int i = 0; i < 90; i++){
         game.pieceSides[i] = savedPieceSides[i];
         game.pieceTypes[i] = savedPieceTypes[i];
      }
      game.choToMove = savedChoToMove;
      game.lastCaptured = savedLastCaptured;
      game.panEdited = savedPanEdited;
      game.selectedSquare = savedSelectedSquare;
   }
   @Override
   public void onBackPressed(){
      // The back key never closes the screen directly, because super is not called. Only the yes
      // button restores the snapshot, clears positionEdited and the reserve, reinstates the backup
      // board view and finishes; no just dismisses the dialog.
      DialogInterface.OnClickListener yesListener =
       new DialogInterface.OnClickListener(){
         @Override
         public void onClick(DialogInterface dialog, int which){
            EditBoardActivity.this.saveStateToModel();
            game.positionEdited = false;
            game.clearReserve();
            game.boardView = game.backupBoardView;
            finish();
         }
      };
      AlertDialog.Builder builder =
       new AlertDialog.Builder(EditBoardActivity.this);
      builder.setTitle(getString(R.string.notice));
      builder.setMessage(getString(R.string.cancel_edit));
      builder.setPositiveButton(getString(R.string.yes), yesListener);
      builder.setNegativeButton(getString(R.string.no), null);
      builder.show();
   }
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v,
    ContextMenu.ContextMenuInfo menuInfo){
      super.onCreateContextMenu(menu, v, menuInfo);
      MenuInflater inflater = getMenuInflater();
      // The editboard menu is inflated only for the home button.
      if (v.getId() == R.id.home_button)
          inflater.inflate(R.menu.editboard, menu);
   }
}
