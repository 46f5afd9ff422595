/*
 * Edits the comment stored for the current move of the shared game record. onCreate fills a text
 * field with the stored comment and, unless the board is being edited, raises isWaitingForTimer.
 * Tapping done runs saveComment, which writes or clears the comment, shows it in the board's
 * status text and closes the screen.
 */
package welviren.janggidosa;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

public class EditCommentActivity extends BaseActivity {
	
	EditText commentField;
	
	/**
	 * Only the done button is handled; any other id routed here does nothing.
	 */
	View.OnClickListener doneListener = new View.OnClickListener() {			
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.done:
				saveComment();
				break;
			}
		}
	};		
	
	/**
	 * An empty field removes an existing comment. gameModified is raised only when the stored
	 * value actually changes.
	 */
	void saveComment() {
		String comment = commentField.getText().toString();
		int txtLen = comment.length();
		
		if (game.gameRecord.moveComments[game.currentMove] == null) {
			if (txtLen != 0) {
				game.gameRecord.moveComments[game.currentMove] = comment;
				game.gameModified = true;
			}
		} else {
			if (!comment.equals(game.gameRecord.moveComments[game.currentMove])) {
				if (txtLen != 0) {
					game.gameRecord.moveComments[game.currentMove] = comment;
				} else {
					game.gameRecord.moveComments[game.currentMove] = null;
				}
				game.gameModified = true;
			}
		}
		
		// Refreshes the status line with whatever is now stored for this move, which is null after
		// the comment was cleared.
		game.boardView.statusText.setText(game.gameRecord.moveComments[game.currentMove]);
		
		finish();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a board view there are no size units to lay the field out with, so the screen
		// cancels before inflating its layout.
		if (game.boardView == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		setContentView(R.layout.editcomment);
		
		game.setupTitleBar(this, doneListener, R.string.editcomment_title, -1, R.string.done);
		
		commentField = (EditText) findViewById(R.id.editcomment);
		// Padding and text size come from the board view's measured units, so the field scales
		// with the board screen.
		commentField.setPadding(game.boardView.sizeUnit, game.boardView.sizeUnit,
				game.boardView.sizeUnit, game.boardView.sizeUnit);
		commentField.setTextSize(TypedValue.COMPLEX_UNIT_PX, game.boardView.smallTextSize);
		commentField.setFocusableInTouchMode(true);
		commentField.requestFocus();
		
		// A locked game leaves isWaitingForTimer untouched. The field starts with the stored
		// comment either way, so done without typing keeps it.
		if (!game.editingPan) {
			game.isWaitingForTimer = true;
		}
		if (game.gameRecord.moveComments[game.currentMove] != null)
			commentField.setText(game.gameRecord.moveComments[game.currentMove]);
	}
}
