/*
 * Shows the .gib files found in dosa.externalFilesDir as a tappable list and hands the chosen
 * name, through shared fields on dosa, to GiboInfo or to SaveToNewFile. onCreate builds the
 * filtered name list once. GiboAdapter draws each row sized from dosa.boardView, and pos marks the
 * last tapped row so getView can highlight it. Any child activity that returns RESULT_OK closes
 * this list as well.
 */
package welviren.janggidosa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the .gib files in dosa.externalFilesDir, ordered by dosa.fileSortOrder. Tapping a row opens
 * GiboInfo for that file, and the title bar button opens SaveToNewFile.
 */
public class SaveGiboActivity extends BaseActivity {

	GiboAdapter adapter;
	ArrayList<String> names;
	/**
	 * Index of the tapped row. It starts at -1 so no row is highlighted until the first tap.
	 */
	int pos = -1;

	class GiboAdapter extends ArrayAdapter<String> {
		Context ctx;
		int layoutResourceId;    
		ArrayList<String> names;
		TextView title;
		float scale, height, fontSize;
		int pad;

		public GiboAdapter(Context context, int layoutResourceId, ArrayList<String> names) {
			super(context, layoutResourceId, names);
			this.ctx = context;
			this.layoutResourceId = layoutResourceId;
			this.names = names;
			scale = getResources().getDisplayMetrics().scaledDensity;
			height = dosa.boardView.edgeHeight*2.5f;
			// setTextSize(float) takes sp, so the pixel edge height is divided by scaledDensity.
			// With edgeHeight 40 px and scaledDensity 2, the text is 18 sp and is drawn 36 px
			// high.
			fontSize = dosa.boardView.edgeHeight*0.9f/scale;
			// Side padding is 2% of the board width, e.g. 21 px on a 1080 px view.
			pad = (int) (dosa.boardView.viewWidth*0.02f);
			title = (TextView) findViewById(R.id.title);
			int bkColor = title.getTextColors().getDefaultColor();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutResourceId, null);
			}
			TextView item = (TextView) row;
			// Rows are recycled through convertView, so both branches must set the background;
			// otherwise an old highlight would stay on a reused row.
			if (pos == position) {
				item.setBackgroundResource(R.drawable.list_selector_background_pressed);    
				item.setTextColor(Color.BLACK);	       
			}
			else {
				row.setBackgroundColor(Color.TRANSPARENT);				
				item.setTextColor(Color.BLACK);
			}
			item.setPadding(pad, 0, pad, 0);
			item.setMinimumHeight((int) height);
			item.setTextSize(fontSize);
			item.setText(names.get(position));

			return row;
		}

	}

	View.OnClickListener doneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.done:
				startSaveToNewFile();
				break;
			}
		}
	};

	void startSaveToNewFile() {
		// SaveToNewFile reads savingGibo, so setting it true here makes it save with a .gib
		// extension.
		dosa.savingGibo = true;
		dosa.savingBakbo = false;
		Intent i = new Intent(this, SaveToNewFile.class);
		startActivityForResult(i, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is ignored, so an OK from GiboInfo (0) and an OK from SaveToNewFile (1)
		// both close this list.
		if (resultCode == RESULT_OK) finish();
	}

	@Override
	public void onBackPressed() {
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

		setContentView(R.layout.list);

		dosa.setupTitleBar(this, doneListener, R.string.gibo_list, -1, R.string.add_gibo);

		names = new ArrayList<String> (100);
		File gib[] = dosa.externalFilesDir.listFiles();
		if (gib != null) {
			// Sorting comes first because the loop below only filters and never reorders, so the
			// names keep the chosen sort order.
			dosa.sortFiles(gib, dosa.fileSortOrder);
			for (int i = 0; i < gib.length; i++) {
				String fleName = gib[i].getName();
				// When the name has no dot, lastIndexOf gives -1 and the whole name is compared
				// with "gib".
				int lastDotIdx = fleName.lastIndexOf('.');
				String fleExt = fleName.substring(lastDotIdx+1);
				if (fleExt.equalsIgnoreCase("gib")) {
					names.add(fleName);
				}
			}
		}    
		adapter = new GiboAdapter(this, R.layout.listitem, names);       
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		dosa.applyListBackground(list);

		list.setDivider(new ColorDrawable(Color.BLACK));
		list.setDividerHeight(2);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// notifyDataSetChanged redraws the visible rows so getView applies the highlight
				// to the new pos.
				pos = position;
				adapter.notifyDataSetChanged();
				// Both fields get the bare file name, not a path under externalFilesDir.
				dosa.fileName = dosa.giboSaveName = names.get(position); //name of the file

				Intent i = new Intent(SaveGiboActivity.this, GiboInfo.class);
				startActivityForResult(i, 0);
			}
		});
	}
}
