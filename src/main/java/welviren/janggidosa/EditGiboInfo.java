/*
 * Edits one game-info text value handed in by the caller and returns it. The caller supplies
 * "label" and "info" extras. The label is shown beside a field prefilled with info. Done or the
 * Enter key sends the field's text back as the "info" extra with RESULT_OK. Sizes and margins are
 * derived from the board view's edge height and width.
 */
package welviren.janggidosa;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EditGiboInfo extends BaseActivity {

	EditText infoField;

	View.OnClickListener doneListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.done:
				returnInfo();
				break;
			}
		}
	};

	/**
	 * The text goes back as typed, even when it is empty or unchanged; the caller decides what to
	 * do with it.
	 */
	void returnInfo() {
		Intent result = new Intent();

		result.putExtra("info", infoField.getText().toString());

		setResult(RESULT_OK, result);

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

		setContentView(R.layout.editgiboinfo);
		game.setupTitleBar(this, doneListener, R.string.giboinfo_title, -1, -1);

		float screenDensity = getResources().getDisplayMetrics().scaledDensity;

		float edgeHeight = game.boardView.edgeHeight;
		// edgeHeight is in pixels, and dividing by scaledDensity turns 90% of it into scaled
		// pixels for setTextSize; a 45 px edge at density 1.5 gives 27.
		float textSize = edgeHeight * 0.9f / screenDensity;
		// Side margins are a fiftieth of the view width, so a 1000 px wide view gives 20 px on
		// each side.
		int leftMargin = game.boardView.viewWidth / 50;
		int topMargin = (int) edgeHeight;
		int rightMargin = game.boardView.viewWidth / 50;

		LinearLayout infoPanel = (LinearLayout) findViewById(R.id.giboinfo_edit);
		game.applySkin(infoPanel);

		RelativeLayout infoPanel2 = (RelativeLayout) findViewById(R.id.giboinfo_edit2);
		infoPanel2.setPadding(leftMargin, topMargin, rightMargin, 0);

		Intent intent = getIntent();
		
		String infoLabel = intent.getStringExtra("label");

		TextView infoLabelView = (TextView) findViewById(R.id.giboinfo_label);
		infoLabelView.setTextSize(textSize);
		infoLabelView.setText(infoLabel);

		String infoString = intent.getStringExtra("info");

		infoField = (EditText) findViewById(R.id.giboinfo);

		RelativeLayout.LayoutParams infoFieldPar = (RelativeLayout.LayoutParams) infoField
				.getLayoutParams();
		infoFieldPar.width = (int) (game.boardView.viewWidth * 0.7f);
		infoField.setTextSize(textSize);
		infoField.setLayoutParams(infoFieldPar);
		infoField.setText(infoString);
		infoField.setFocusableInTouchMode(true);
		infoField.requestFocus();	
		
		game.attachClearButton(infoField, infoString);
		
		infoField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter returns the value, so one press finishes once;
				// returning false still passes every key on to the field.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						returnInfo();
				}

				return false;
			}
		});
	}
}
