/*
 * Collects search criteria for saved .gib games, scans dosa.externalFilesDir on a background
 * thread, and opens the hits. startSearch copies the form into dosa's search fields and shows a
 * spinner. SearchThread resets dosa.gameList and gameRecord, hands each .gib path to
 * gameRecord.addFile, then posts to resultHandler. The handler shows a notice when nothing
 * matched; otherwise it opens OpenGiboActivity for several games or GiboActivity for one.
 * dosa.loadCancelled is shared by the Cancel button, the thread and the handler. Whatever the
 * opened activity returns, this screen closes with RESULT_CANCELED.
 */
package welviren.janggidosa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class SearchGibo extends BaseActivity {
	EditText eventInput, bluePlayerInput, redPlayerInput;
	CheckBox ignoreColorBox, saveResultBox, ignoreChoBox, ignoreHanBox;
	RadioGroup choGroup, hanGroup;
	/**
	 * A new dialog is created by each startSearch, and both the handler and the Cancel button
	 * dismiss it.
	 */
	ProgressDialog progressDialog;

	View.OnClickListener searchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.done:
				dosa.stopEngine();
				startSearch();
				break;
			}
		}
	};

	/**
	 * The handler is created while the activity is constructed on the UI thread, so handleMessage
	 * runs there and may show dialogs and start activities. The thread only posts an empty
	 * message.
	 */
	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			progressDialog.dismiss();

			// Cancel sets loadCancelled; a result that arrives afterwards is dropped.
			if (dosa.loadCancelled)
				return;

			dosa.targetGibName = getString(R.string.search_result) + ".gib";
			// The count used below is the size of gameList, whatever value the thread's loop left
			// in gameCount.
			dosa.gameRecord.gameCount = dosa.gameList.size();

			if (dosa.gameRecord.gameCount == 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(SearchGibo.this);
				alert.setTitle(getString(R.string.notice));
				alert.setMessage(getString(R.string.search_fail));
				alert.setPositiveButton(getString(R.string.ok), null);
				alert.show();
			}
			else {
				// The scan stops after the file that brings gameRecord's count to 1000 or more, so
				// the toast tells the user later files were not searched.
				if (dosa.gameRecord.gameCount >= 1000) Toast.makeText(SearchGibo.this,
						getString(R.string.search_exceed), Toast.LENGTH_SHORT).show();

				// More than one hit opens the list to choose from; exactly one hit opens that game
				// directly.
				if (dosa.gameRecord.gameCount > 1) {
					Intent i = new Intent(SearchGibo.this, OpenGiboActivity.class);
					startActivityForResult(i, 0);
				}
				else {
					Intent i = new Intent(SearchGibo.this, GiboActivity.class);
					startActivityForResult(i, 0);
				}
			}
		}
	};

	void startSearch() {
		// inSearch stays true until this screen returns from its child or is backed out of.
		dosa.inSearch = true;
		dosa.searchEvent = eventInput.getText().toString();
		dosa.searchChoPlayer = bluePlayerInput.getText().toString();
		dosa.searchHanPlayer = redPlayerInput.getText().toString();
		dosa.searchIgnoreColor = ignoreColorBox.isChecked();
		dosa.searchIgnoreChoPojin = ignoreChoBox.isChecked();
		dosa.searchIgnoreHanPojin = ignoreHanBox.isChecked();
		dosa.saveSearchResult = saveResultBox.isChecked();
		// Buttons map to 0–3; when none is checked the id is -1 and searchChoPojin keeps its
		// previous value. The same applies to searchHanPojin below.
		switch (choGroup.getCheckedRadioButtonId()) {
		case R.id.cho_msms: dosa.searchChoPojin = 0; break;
		case R.id.cho_smsm: dosa.searchChoPojin = 1; break;
		case R.id.cho_mssm: dosa.searchChoPojin = 2; break;
		case R.id.cho_smms: dosa.searchChoPojin = 3; break;
		}
		switch (hanGroup.getCheckedRadioButtonId()) {
		case R.id.han_msms: dosa.searchHanPojin = 0; break;
		case R.id.han_smsm: dosa.searchHanPojin = 1; break;
		case R.id.han_mssm: dosa.searchHanPojin = 2; break;
		case R.id.han_smms: dosa.searchHanPojin = 3; break;
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(getString(R.string.search_gibo));
		progressDialog.setMessage(getString(R.string.searching));
		// Back and outside touches cannot dismiss the dialog, so the Cancel button, which sets
		// loadCancelled, is the only way to stop the wait.
		progressDialog.setCancelable(false);
		progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dosa.loadCancelled = true;
				progressDialog.dismiss();
			}
		});
		progressDialog.show();

		//Start the search as a separate thread.			
		dosa.loadCancelled = false;
		// loadCancelled is cleared just before this, so a cancel from an earlier search does not
		// abort the new one.
		Thread t = new SearchThread();
		// A daemon thread does not on its own keep the process's VM alive.
		t.setDaemon(true);
		t.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the opened activity reports, the search is over and this screen closes as
		// cancelled.
		dosa.inSearch = false;
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dosa.inSearch = false;
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (dosa.boardView == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		setContentView(R.layout.gibosearch);

		dosa.isWaitingEngine = true;

		dosa.setupTitleBar(this, searchListener, R.string.searchgibo_title, -1, R.string.search);

		float scale = getResources().getDisplayMetrics().scaledDensity;
		// Pixel edge height divided by scaledDensity gives the sp size that setTextSize expects.
		float fontSize = dosa.boardView.edgeHeight*0.9f/scale;
		int leftPad = dosa.boardView.viewWidth/50;
		// viewWidth/50 is integer division, e.g. 1080 gives 21 px.
		int topPad = (int) (dosa.boardView.edgeHeight*1.0f);
		int rightPad = dosa.boardView.viewWidth/50;

		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.search_gibo);
		dosa.applySkin(searchLayout);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.search_gibo2);
		layout.setPadding(leftPad, topPad, rightPad, 0);

		// Inputs take half the board width, e.g. 540 px of 1080.
		int inputWidth = (int) (dosa.boardView.viewWidth*0.5f);

		TextView eventL = (TextView) findViewById(R.id.event_label);
		eventL.setTextSize(fontSize);
		eventInput = (EditText) findViewById(R.id.event);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) eventInput.getLayoutParams();
		params.width = inputWidth;
		eventInput.setLayoutParams(params);
		eventInput.setTextSize(fontSize);
		dosa.attachClearButton(eventInput, "");		

		ignoreColorBox = (CheckBox) findViewById(R.id.ignore_color);
		ignoreColorBox.setTextSize(fontSize);
		ignoreColorBox.setChecked(true);

		saveResultBox = (CheckBox) findViewById(R.id.save_search_result);
		saveResultBox.setTextSize(fontSize);
		saveResultBox.setChecked(false);

		TextView blueL = (TextView) findViewById(R.id.blueplayer_label);
		blueL.setTextSize(fontSize);
		bluePlayerInput = (EditText) findViewById(R.id.blueplayer);
		bluePlayerInput.setWidth(inputWidth);
		bluePlayerInput.setTextSize(fontSize);
		dosa.attachClearButton(bluePlayerInput, "");

		TextView redL = (TextView) findViewById(R.id.redplayer_label);
		redL.setTextSize(fontSize);
		redPlayerInput = (EditText) findViewById(R.id.redplayer);
		redPlayerInput.setWidth(inputWidth);
		redPlayerInput.setTextSize(fontSize);
		dosa.attachClearButton(redPlayerInput, "");

		choGroup = (RadioGroup) findViewById(R.id.cho_setting);
		hanGroup = (RadioGroup) findViewById (R.id.han_setting);

		// Both ignore boxes start checked, and setChecked runs before their listener is attached.
		// These loops therefore disable the radio buttons by hand to match that initial state.
		for (int i = 0; i < choGroup.getChildCount(); i++)
			((RadioButton) choGroup.getChildAt(i)).setEnabled(false);
		for (int i = 0; i < hanGroup.getChildCount(); i++)
			((RadioButton) hanGroup.getChildAt(i)).setEnabled(false);

		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Ticking an ignore box disables its group's buttons, and unticking it enables
				// them again; the other group is left alone.
				if (button.getId() == R.id.ignore_cho_setup) {
					for (int i = 0; i < choGroup.getChildCount(); i++)
						((RadioButton) choGroup.getChildAt(i)).setEnabled(!isChecked);
				}
				else if (button.getId() == R.id.ignore_han_setup) {
					for (int i = 0; i < hanGroup.getChildCount(); i++)
						((RadioButton) hanGroup.getChildAt(i)).setEnabled(!isChecked);
				}
			}
		};

		ignoreChoBox = (CheckBox) findViewById(R.id.ignore_cho_setup);
		ignoreChoBox.setTextSize(fontSize);
		ignoreChoBox.setChecked(true);
		ignoreChoBox.setOnCheckedChangeListener(onCheckedChangeListener);

		ignoreHanBox = (CheckBox) findViewById(R.id.ignore_han_setup);
		ignoreHanBox.setTextSize(fontSize);
		ignoreHanBox.setChecked(true);
		ignoreHanBox.setOnCheckedChangeListener(onCheckedChangeListener);

		TextView choMsms = (TextView) findViewById(R.id.cho_msms);
		choMsms.setTextSize(fontSize);
		TextView choSmsm = (TextView) findViewById(R.id.cho_smsm);
		choSmsm.setTextSize(fontSize);
		TextView choMssm = (TextView) findViewById(R.id.cho_mssm);
		choMssm.setTextSize(fontSize);
		TextView choSmms = (TextView) findViewById(R.id.cho_smms);
		choSmms.setTextSize(fontSize);
		TextView hanMsms = (TextView) findViewById(R.id.han_msms);
		hanMsms.setTextSize(fontSize);
		TextView hanSmsm = (TextView) findViewById(R.id.han_smsm);
		hanSmsm.setTextSize(fontSize);
		TextView hanMssm = (TextView) findViewById(R.id.han_mssm);
		hanMssm.setTextSize(fontSize);
		TextView hanSmms = (TextView) findViewById(R.id.han_smms);
		hanSmms.setTextSize(fontSize);
	}

	public class SearchThread extends Thread	{
		@Override
		public void run() {
			// Hits from any earlier search are dropped before the scan starts.
			dosa.gameList = new ArrayList<>(100);
			dosa.gameRecord.filePaths = new ArrayList<>(100);
			dosa.gameRecord.gameCount = 0;

			File fleList[] = dosa.externalFilesDir.listFiles();

			// listFiles returns null when the directory cannot be listed. gameList is then empty,
			// so the handler shows the no-match notice.
			if (fleList == null) {
				resultHandler.sendEmptyMessage(0);
				return;
			}

			String fleName;
			String fleFullName;
			for (int idx = 0; idx < fleList.length; idx++) {
				fleName = fleList[idx].getName();
				// addFile gets the full path, e.g. "<externalFilesDir>/match1.gib", not the bare
				// name.
				fleFullName = dosa.externalFilesDir + "/" + fleName;
				int lastDotIdx = fleName.lastIndexOf('.');
				String fleExt = fleName.substring(lastDotIdx+1);
				// Skips the search-result file itself.
				if (fleExt.equalsIgnoreCase("gib") && (!fleName.equalsIgnoreCase(getString(R.string.search_result)+".gib")))
					dosa.gameRecord.addFile(fleFullName);
				if (dosa.gameRecord.gameCount >= 1000)
					break;
				// This check runs after each file. On cancel the thread ends without posting,
				// since the Cancel button has already dismissed the dialog.
				if (dosa.loadCancelled)
					return;
			}

			// saveSearchResult holds the save-result checkbox, so the hits are written only when that
			// box is ticked.
			if (dosa.saveSearchResult) dosa.gameRecord.writeSearchResult();
			// The message is posted after the optional save, so the handler reads the finished
			// gameList.
			resultHandler.sendEmptyMessage(0);
		}		
	}
}
