/*
 * Reads a file name typed without an extension, adds the extension, and publishes the result
 * through dosa fields. A .gib name goes on to GiboInfo, and a .pan name goes on to
 * dosa.showBakboOption. The field starts with the current file's base name, and Done or Enter runs
 * saveFile. onActivityResult passes GiboInfo's result back to the caller and closes, so an OK
 * chains up to SaveGiboActivity, which then finishes too.
 */
package welviren.janggidosa;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Asks for a new file name without an extension; .gib is appended when dosa.savingGibo is set,
 * otherwise .pan.
 */
public class SaveToNewFile extends BaseActivity {
	View.OnClickListener doneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.done:
				saveFile();
				break;
			}
		}
	};

	void saveFile() {
		EditText edit = (EditText) findViewById(R.id.filename);
		String fleName = edit.getText().toString();
		// Any dot in the typed name counts as an extension and rejects it, so "a.gib" and "a.txt"
		// both stop below, each with a different notice.
		int lastDotIdx = fleName.lastIndexOf('.');
		String fleExt = fleName.substring(lastDotIdx+1);

		if (fleName.equals("")) {
			Toast.makeText(this, getString(R.string.filename_must_exist), Toast.LENGTH_SHORT).show();
			return;
		}

		if (dosa.savingGibo) {
			if (lastDotIdx == -1) {
				// For example, "match1" becomes "match1.gib", which is stored in giboSaveName for
				// GiboInfo.
				fleName += ".gib";
				dosa.giboSaveName = fleName;
				Intent i = new Intent(this, GiboInfo.class);
				// startActivityForResult returns at once, so the lines after this branch still set
				// fileName before GiboInfo opens.
				startActivityForResult(i, 0);
			}
			else {
				if (fleExt.equalsIgnoreCase("gib")) showNotice(getString(R.string.ext_gib_not_necessary));
				else showNotice(getString(R.string.ext_must_gib));
				return;
			}
		}
		else {
			if (lastDotIdx == -1) {
				fleName += ".pan";
				// panFilePath gets only the bare name here; the full path is built into fileName
				// below.
				dosa.panFilePath = fleName;
				dosa.showBakboOption(this);
				setResult(RESULT_OK);
			}
			else {	
				if (fleExt.equalsIgnoreCase("pan")) showNotice(getString(R.string.ext_pan_not_necessary));
				else showNotice(getString(R.string.ext_must_pan));
				return;
			}
		}

		// Reached only on the two accepted paths, e.g. "<externalFilesDir>/match1.gib".
		dosa.fileName = dosa.externalFilesDir + "/" + fleName;
		dosa.isFirstMoveDone = true;
	}

	public void showNotice(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.notice));
		alert.setMessage(msg);
		alert.setPositiveButton(getString(R.string.ok), null);
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Mirrors GiboInfo's result so the caller can decide whether to close as well.
		if (resultCode == RESULT_OK) setResult(RESULT_OK);
		else setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (dosa.boardView == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		setContentView(R.layout.savetonewfile);

		dosa.setupTitleBar(this, doneListener, R.string.savefile_title, -1, -1);

		float scale = getResources().getDisplayMetrics().scaledDensity;
		// Pixel edge height divided by scaledDensity gives the sp size that setTextSize expects.
		float fontSize = dosa.boardView.edgeHeight*0.9f/scale;  
		int leftPad = dosa.boardView.viewWidth/50;
		int topPad = (int) (dosa.boardView.edgeHeight*1.0f);
		int rightPad = dosa.boardView.viewWidth/50;

		LinearLayout saveToNewFile = (LinearLayout) findViewById(R.id.savetonewfile);
		dosa.applySkin(saveToNewFile);
		RelativeLayout savetonewfile2 = (RelativeLayout) findViewById(R.id.savetonewfile2);
		savetonewfile2.setPadding(leftPad, topPad, rightPad, 0);

		TextView filenameLabel = (TextView) findViewById(R.id.filename_label);
		filenameLabel.setTextSize(fontSize);

		EditText filename = (EditText) findViewById(R.id.filename);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) filename.getLayoutParams();
		// The input takes 65% of the board width, e.g. 702 px of 1080.
		params.width = (int) (dosa.boardView.viewWidth*0.65f);
		filename.setTextSize(fontSize);
		filename.setLayoutParams(params);        

		String fn = getString(R.string.app_name);
		// The suggested name is the text between the last '/' and the last '.', e.g.
		// "/a/b/match1.gib" gives "match1", or the whole name after the '/' when it has no dot;
		// with no file name app_name is used.
		if(!dosa.fileName.equals("")) {
			int slash = dosa.fileName.lastIndexOf('/');
			int dot = dosa.fileName.lastIndexOf('.');
			fn = dosa.fileName.substring(slash+1, dot > slash ? dot : dosa.fileName.length());
		}
		filename.setText(fn);
		filename.setFocusableInTouchMode(true);
		filename.requestFocus();
		dosa.attachClearButton(filename, fn);		     
		filename.setOnKeyListener(new View.OnKeyListener() {
			@Override 
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Checking ACTION_DOWN runs saveFile once per Enter press rather than again on
				// key-up. Returning false lets the key reach its default handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
					saveFile();
				return false;
			}
		});
	}
}
