/*
 * Shows and saves the header of the current game record. onCreate first brings game.gameInfo up to
 * date from the game state: players, setups, move count, custom position, save format, and time
 * and result for a live game. It then records savedAtMove and fills one text field per header
 * value, sized from the board view. The result can also be picked from a single-choice list
 * through the arrow image. Saving copies every field back into gameInfo and writes the record
 * under giboSaveName. It then closes with RESULT_OK, after a toast if the write failed.
 */
package welviren.janggidosa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class GiboInfo extends BaseActivity {

	EditText eventField;
	EditText roundField;
	EditText dateField;
	EditText siteField;
	EditText bluePlayerField;
	EditText redPlayerField;
	EditText timeControlField;
	EditText resultField;
	/**
	 * Position of the field's text in the result string array for the picker, or -1 when the field
	 * holds none of the six known texts.
	 */
	int resultIndex;

	/**
	 * One listener serves both the title bar's save button and the result arrow.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.done:
				saveGibo();
				break;
			case R.id.result_arrow:
				showResultPicker();
				break;
			}
		}
	};
	
	void showResultPicker() {
		String result = resultField.getText().toString();
		
		// The indices 0 to 5 are later used to read R.array.result back, so they follow that
		// array's order; the list then opens with the matching entry checked.
		if (result.equals(getString(R.string.choWin))) {
			resultIndex = 0;
		} else if (result.equals(getString(R.string.hanWin))) {
			resultIndex = 1;
		} else if (result.equals(getString(R.string.choWinByScore))) {
			resultIndex = 2;
		} else if (result.equals(getString(R.string.hanWinByScore))) {
			resultIndex = 3;
		} else if (result.equals(getString(R.string.draw))) {
			resultIndex = 4;
		} else if (result.equals(getString(R.string.unknown))) {
			resultIndex = 5;	
		} else {
			// With -1 the list opens with nothing checked, and the field stays as it is unless an
			// item is tapped.
			resultIndex = -1;
		}
		
		DialogInterface.OnClickListener setListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// resultIndex is overwritten on each tap in the list, so this writes the last
				// tapped item; -1 means nothing was chosen.
				if (resultIndex != -1) {
					String[] results = getResources().getStringArray(R.array.result);
					resultField.setText(results[resultIndex]);
				}
			}
		};
		
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);						
		aBuilder.setTitle(getString(R.string.result));
		aBuilder.setSingleChoiceItems(R.array.result, resultIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				resultIndex = which;
			}
		});					
		// The ok label sits on the negative button and carries the apply action, while cancel on
		// the positive button only dismisses.
		aBuilder.setNegativeButton(getString(R.string.ok), setListener);
		aBuilder.setPositiveButton(getString(R.string.cancel), null);
		
		aBuilder.show();
	}

	void saveGibo() {
		game.gameInfo.event = eventField.getText().toString();
		game.gameInfo.round = roundField.getText().toString();
		game.gameInfo.date = dateField.getText().toString();
		game.gameInfo.site = siteField.getText().toString();
		// Blue is stored as choPlayer and red as hanPlayer; the fields below are
		// filled with the same mapping.
		game.gameInfo.choPlayer = bluePlayerField.getText().toString();
		game.gameInfo.hanPlayer = redPlayerField.getText().toString();
		game.gameInfo.timeControl = timeControlField.getText().toString();
		game.gameInfo.result = resultField.getText().toString();

		// A failed write only shows a toast; the screen still closes with RESULT_OK either way.
		if (!game.gameRecord.saveGibo(game.giboSaveName, true))
			Toast.makeText(this,
					getString(R.string.gibosave_fail),
					Toast.LENGTH_SHORT).show();

		setResult(RESULT_OK);

		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (game.boardView == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		setContentView(R.layout.giboinfo);		
		game.setupTitleBar(this, clickListener, R.string.giboinfo_title, -1, R.string.save);

		float screenDensity = getResources().getDisplayMetrics().scaledDensity;

		float edgeHeight = game.boardView.edgeHeight;
		float textSize = edgeHeight * 0.9f / screenDensity;
		int leftMargin = game.boardView.viewWidth / 50;
		int topMargin = (int) edgeHeight;
		int rightMargin = game.boardView.viewWidth / 50;

		LinearLayout infoPanel = (LinearLayout) findViewById(R.id.giboinfo);
		game.applySkin(infoPanel);

		RelativeLayout infoPanel2 = (RelativeLayout) findViewById(R.id.giboinfo2);
		infoPanel2.setPadding(leftMargin, topMargin, rightMargin, 0);
		
		ImageView resultArrow = (ImageView) findViewById(R.id.result_arrow);
		resultArrow.setOnClickListener(clickListener);

		// When no loaded record is being viewed, the header is rebuilt from the live game before
		// it is shown.
		if (!game.viewingGibo)
			game.fillGameInfo();

		// When humanPlays is 2, an empty blue name is filled with the unknown string, or else an
		// empty red name is. At most one name is filled.
		if (game.humanPlays == 2) {
			if (game.gameInfo.choPlayer.equals(""))
				game.gameInfo.choPlayer = getString(R.string.unknown);
			else if (game.gameInfo.hanPlayer.equals(""))
				game.gameInfo.hanPlayer = getString(R.string.unknown);
		}

		// A continued record keeps the setups read from it; otherwise the current blue and red
		// settings are stored.
		if (game.continuingGibo) {
			game.gameInfo.choPojin = game.giboChoPojin;
			game.gameInfo.hanPojin = game.giboHanPojin;
		} else {
			game.gameInfo.choPojin = game.blueSetting;
			game.gameInfo.hanPojin = game.redSetting;							
		}
		
		// A viewed record reports all of its moves, a live game only those up to currentMove.
		game.gameInfo.moveCount = (game.viewingGibo) ? game.totalMoves : game.currentMove;

		// The position text is copied only when either custom flag is set; otherwise the stored
		// position is left untouched.
		if (game.customPosition || game.giboCustomPosition) {
			game.gameInfo.customPosition = true;
			game.gameInfo.position = game.positionText;
		} else {
			game.gameInfo.customPosition = false;
		}

		game.gameInfo.saveFormat = game.saveFormat;
		
		if (!game.viewingGibo)
			game.fillTimeAndResult();
		
		// savedAtMove is set when the screen opens, not in saveGibo, so it is set whether or not
		// the user then saves.
		game.savedAtMove = game.currentMove;

		// The outer margin is 5% and the field width 55% of the view width; a 1000 px view gives
		// 50 px and 550 px.
		int labelMarginOuter = (int) (game.boardView.viewWidth * 0.05f);
		int infoLen = (int) (game.boardView.viewWidth * 0.55f);		

		TextView eventLabelView = (TextView) findViewById(R.id.event_label);
		eventLabelView.setTextSize(textSize);

		eventField = (EditText) findViewById(R.id.event);
		
		// Only the event field is sized through its layout params, with a right margin of twice
		// the outer margin; the other fields use setWidth.
		RelativeLayout.LayoutParams eventFieldPar = (RelativeLayout.LayoutParams) eventField.getLayoutParams();
		eventFieldPar.width = infoLen;
		eventFieldPar.rightMargin = labelMarginOuter * 2;
		eventField.setLayoutParams(eventFieldPar);
		eventField.setTextSize(textSize);
		eventField.setText(game.gameInfo.event);		
		// The clear button is given the same starting value the field was just filled with.
		game.attachClearButton(eventField, game.gameInfo.event);
		
		TextView roundLabel = (TextView) findViewById(R.id.round_label);
		roundLabel.setTextSize(textSize);
		
		roundField = (EditText) findViewById(R.id.round);
		roundField.setWidth(infoLen);
		roundField.setTextSize(textSize);
		roundField.setText(game.gameInfo.round);		
		game.attachClearButton(roundField, game.gameInfo.round);
		
		TextView dateLabel = (TextView) findViewById(R.id.date_label);
		dateLabel.setTextSize(textSize);
		
		dateField = (EditText) findViewById(R.id.date);
		dateField.setWidth(infoLen);
		dateField.setTextSize(textSize);
		dateField.setText(game.gameInfo.date);		
		game.attachClearButton(dateField, game.gameInfo.date);
		
		// Measuring with unspecified size specs yields the field's natural row height, which is
		// used below to centre the arrow.
		dateField.measure(0, 0);
		int fieldHeight = dateField.getMeasuredHeight();
		
		TextView siteLabel = (TextView) findViewById(R.id.site_label);
		siteLabel.setTextSize(textSize);
		
		siteField = (EditText) findViewById(R.id.site);
		siteField.setWidth(infoLen);
		siteField.setTextSize(textSize);
		siteField.setText(game.gameInfo.site);		
		game.attachClearButton(siteField, game.gameInfo.site);

		TextView bluePlayerLabel = (TextView) findViewById(R.id.blueplayer_label);
		bluePlayerLabel.setTextSize(textSize);
		
		bluePlayerField = (EditText) findViewById(R.id.blueplayer);
		bluePlayerField.setWidth(infoLen);
		bluePlayerField.setTextSize(textSize);
		bluePlayerField.setText(game.gameInfo.choPlayer);		
		game.attachClearButton(bluePlayerField, game.gameInfo.choPlayer);

		TextView redPlayerLabel = (TextView) findViewById(R.id.redplayer_label);
		redPlayerLabel.setTextSize(textSize);
		
		redPlayerField = (EditText) findViewById(R.id.redplayer);
		redPlayerField.setWidth(infoLen);
		redPlayerField.setTextSize(textSize);
		redPlayerField.setText(game.gameInfo.hanPlayer);				
		game.attachClearButton(redPlayerField, game.gameInfo.hanPlayer);
		
		TextView timeControlLabel = (TextView) findViewById(R.id.timecontrol_label);
		timeControlLabel.setTextSize(textSize);
		
		timeControlField = (EditText) findViewById(R.id.timecontrol);
		timeControlField.setWidth(infoLen);
		timeControlField.setTextSize(textSize);
		timeControlField.setText(game.gameInfo.timeControl);				
		game.attachClearButton(timeControlField, game.gameInfo.timeControl);
		
		TextView resultLabel = (TextView) findViewById(R.id.result_label);
		resultLabel.setTextSize(textSize);
		
		resultField = (EditText) findViewById(R.id.result);
		resultField.setWidth(infoLen);
		resultField.setTextSize(textSize);
		resultField.setText(game.gameInfo.result);				
		game.attachClearButton(resultField, game.gameInfo.result);
		
		ImageView resultArrowButton = (ImageView) findViewById(R.id.result_arrow);
		RelativeLayout.LayoutParams resultArrowPar = (RelativeLayout.LayoutParams) resultArrowButton.getLayoutParams();
		resultArrowPar.width = labelMarginOuter;
		resultArrowPar.height = labelMarginOuter;
		// The arrow is centred vertically in the row: a 100 px field and a 50 px arrow give a 25
		// px top margin.
		resultArrowPar.topMargin = (fieldHeight - labelMarginOuter) / 2;
		resultArrowPar.rightMargin = (int) (labelMarginOuter * 0.5);
		resultArrowButton.setLayoutParams(resultArrowPar);
	}
}
