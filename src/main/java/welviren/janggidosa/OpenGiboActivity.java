/*
 * Lists the games of the chosen .gib file, taken from the shared dosa state, opens a tapped one in
 * GiboActivity, and deletes games from a long-press menu. onCreate checks the file name, sizes a
 * title showing the name and game count, and binds GiboListAdapter to dosa.gameList. A tap stores
 * the row in gameRecord.currentGameIndex before starting GiboActivity. contextPosition carries the
 * long-pressed row from onCreateContextMenu to deleteGibo, which reloads the file and rewrites the
 * count in the title. A RESULT_OK from GiboActivity is passed straight back to this activity's
 * caller.
 */
package welviren.janggidosa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public class OpenGiboActivity extends BaseActivity {
	
	TextView	titleView;
	/**
	 * Row of the last long-press, set by onCreateContextMenu and read later by deleteGibo; -1
	 * until a menu has opened.
	 */
	int			contextPosition = -1;
	/**
	 * Row that getView draws with the pressed background; -1 means no row is highlighted.
	 */
	int			selectedIndex = -1;
	GiboListAdapter adapter;
	
	/**
	 * Refreshes the rows when GiboActivity set giboInfoChanged, and when it returned RESULT_OK
	 * also closes this list, passing RESULT_OK up to its caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//GiboActivity 에서 변화가 있으면 새로고침...
		if ( dosa.giboInfoChanged ) {
			adapter.notifyDataSetChanged();
		}
		if (resultCode == RESULT_OK) {			
			setResult(RESULT_OK);
			finish(); //나와가자.
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gibolist);
			
		dosa.isWaitingEngine = true;
		
		LinearLayout title_bar = (LinearLayout)findViewById(R.id.title_bar);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title_bar.getLayoutParams();
		// Title bar height is twice edgeHeight, e.g. 60 gives 120 px.
		params.height = dosa.edgeHeight *2;
		title_bar.setLayoutParams(params);
		
		titleView = ( (TextView)findViewById(R.id.title) );
        
		// A name with no dot cancels. A name whose extension is not gib in any letter case ends
		// with RESULT_OK instead: game.GIB passes but game.txt does not. For "game.gib", index 4
		// gives name "game" and ext "gib".
		int index = dosa.targetGibName.lastIndexOf(".");
		if (index == -1) {
			setResult(RESULT_CANCELED);
			finish(); //나와가자.
			return;
		}
		int l = dosa.targetGibName.length();
		String name = dosa.targetGibName.substring(0, index); // (gib 확장자 제거)
		String ext = dosa.targetGibName.substring(index + 1, l);

		// 파일 확장명 소문자 처리.
		if (!ext.toLowerCase().equals("gib")) {
			setResult(RESULT_OK);
			finish(); //나와가자
			return;
		}

		// Reads e.g. "game (12)"; deleteGibo later finds the last '(' to replace the count.
		String title = name + " (" + dosa.gameList.size() + ")";
		
		// Converts a pixel height to sp, since setTextSize takes sp; edgeHeight 60 at scaledDensity
		// 2 gives 27 sp, about 54 px, inside the 120 px title bar set above.
		float ts = dosa.edgeHeight * 0.9f
				/ getResources().getDisplayMetrics().scaledDensity;
		titleView.setTextSize(ts);

		titleView.setText(title);

		Rect bounds = new Rect();
        Paint textPaint = titleView.getPaint();
        textPaint.getTextBounds(titleView.getText().toString(), 0, titleView.getText().length(), bounds);
        int width = bounds.width();
		
		// shrink the title until it fits the screen width
		while (width >=  dosa.screenWidth - dosa.edgeHeight) {
			ts = ts - 1;
			titleView.setTextSize(ts);

	        textPaint = titleView.getPaint();
	        textPaint.getTextBounds(titleView.getText().toString(), 0, titleView.getText().length(), bounds);
	        width = bounds.width();
		}
        
		titleView.setTextSize(ts);
		titleView.setText(title);
        int defaultColor = titleView.getTextColors().getDefaultColor();
		
		
		// The adapter holds the same list object as dosa.gameList, so notifyDataSetChanged shows
		// whatever that list holds after a reload.
		adapter = new GiboListAdapter(this, R.layout.gibolistitem, dosa.gameList);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		
		dosa.applyListBackground(list);
		
		list.setDivider( new ColorDrawable(Color.BLACK) );
		list.setDividerHeight(2);
        
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The row is stored both for the highlight and in the shared gameRecord before
				// GiboActivity starts; request code 0 routes its result to onActivityResult.
				GameRecord gr = dosa.gameRecord;
				
				selectedIndex = position;
				gr.currentGameIndex = position;
				adapter.notifyDataSetChanged();
				
				Intent intent = new Intent(OpenGiboActivity.this, GiboActivity.class);
				startActivityForResult(intent, 0);
			}
		});

		//context menu
		registerForContextMenu(list);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
        // Saved here because the delete runs later, after confirmation, and deleteGibo reads the
        // row from this field.
        contextPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.gibo_edit, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Deleting is refused during a search or while viewing a file from outside; the menu event
		// is still reported as handled.
		if (dosa.inSearch) {
			Toast.makeText(getApplicationContext(), getString(R.string.delete_insearch_notallowed), Toast.LENGTH_LONG).show();			
			return true;
		}
		else if (dosa.viewingOutsideFile) {
			Toast.makeText(getApplicationContext(), getString(R.string.delete_outgibo_notallowed), Toast.LENGTH_LONG).show();			
			return true;
		}
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	deleteGibo();
            }
        };
		
		switch (item.getItemId()) {
		
		case R.id.gibo_delete_menu:
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(getString(R.string.gibo));
			ab.setMessage(getString(R.string.delete));
			// The ok label sits on the negative button, so deleteGibo runs from that slot; the
			// positive slot, labelled cancel, only dismisses.
			ab.setNegativeButton(getString(R.string.ok), okListener);
			ab.setPositiveButton(getString(R.string.cancel), null);
			ab.show();
			return true;

		default:
			return true;
		}
	}
	
	/**
	 * Deletes the game at contextPosition through gameRecord. If games remain, it reopens the .gib
	 * under externalFilesDir read-only and reloads it into the shared record, then refreshes the
	 * list. A failed delete only shows a toast. If the file cannot be opened, the method returns
	 * before refreshing.
	 */
	void deleteGibo() {
		if ( !dosa.gameRecord.deleteGame(contextPosition) ) {
			Toast.makeText(this, getString(R.string.gibodelete_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		String path = this.dosa.externalFilesDir + "/" + this.dosa.targetGibName;
		GameRecord gr = dosa.gameRecord;
		if (gr.gameCount != 0) {
			try {
				gr.gibFile = new RandomAccessFile(path, "r");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			dosa.gameRecord.loadGib();
		}
		adapter.notifyDataSetChanged();
		
		String text = titleView.getText().toString();
		// Keeps everything up to and including the last '(' and appends the current count, so
		// "game (12)" becomes "game (11)" when gameCount is 11.
		String text2 = text.substring(0, text.lastIndexOf('(')+1) + dosa.gameRecord.gameCount + ")";
		 
		titleView.setText(text2);
	}	

	class GiboListAdapter extends BaseAdapter {
		Context context;
		int layoutId;
		ArrayList<HashMap<String, String>> games;
		float itemMinHeight;
		float textSize;
		int padding;
		
		public GiboListAdapter(Context context, int layoutId, ArrayList<HashMap<String, String>> list) {
			this.context = context;
			this.layoutId = layoutId;
			this.games = list;
			// Row height and text size follow edgeHeight; padding is 2% of screenWidth, 14 px
			// for 720.
			this.itemMinHeight = dosa.edgeHeight * 3;
			// Converts 70% of edgeHeight from px to sp: 60 px at scaledDensity 2 gives 21 sp.
			this.textSize = dosa.edgeHeight * 0.7f
					/ getResources().getDisplayMetrics().scaledDensity;
			this.padding = (int)(dosa.screenWidth *0.02f);
		}
		
		/**
		 * Caches a row's three TextViews in the view's tag so recycled rows skip findViewById.
		 */
		public class ViewHolder {
			TextView line1;
			TextView line2;
			TextView line3;
		}

		@Override
		public HashMap<String, String> getItem(int position) {
			return games.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return games.size();
		}

		ViewHolder holder;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v =convertView;
			// Only new rows are inflated and given text size and minimum height; recycled rows
			// reuse the holder from their tag.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(layoutId, null);
				
				holder = new ViewHolder();
				
				
				holder.line1 = (TextView)v.findViewById(R.id.text1);
				holder.line2 = (TextView)v.findViewById(R.id.text2);
				holder.line3 = (TextView)v.findViewById(R.id.text3);
				
				
				
				holder.line1.setTextSize(this.textSize);
				holder.line2.setTextSize(this.textSize);
				holder.line3.setTextSize(this.textSize);
				
				v.setTag(holder);
				v.setMinimumHeight((int)this.itemMinHeight);
			} else  {
				holder = (ViewHolder)v.getTag();
			}
			
			HashMap<String, String> o = games.get(position);
			
			String event, round, bluePlayer, blueLevel;
			String redPlayer, redLevel, lastMove, result;

			event = o.get(dosa.getString(R.string.event));
			round = o.get(dosa.getString(R.string.round));
			// An unknown round is dropped; otherwise it is joined with a space, e.g. event "Cup"
			// and round "3" give "Cup 3".
			round = round.equals(dosa.getString(R.string.unknown)) ? ""
					: " " + round;
			bluePlayer = o.get(dosa.getString(R.string.blue_player));
			blueLevel = o.get(dosa.getString(R.string.blue_setting));
			redPlayer = o.get(dosa.getString(R.string.red_player));
			redLevel = o.get(dosa.getString(R.string.red_setting));
			lastMove = o.get(dosa.getString(R.string.last_move));
			result = o.get(dosa.getString(R.string.result));
			
			final String title = event + round;
			String desc1 = bluePlayer + "(" +  blueLevel + ") " + dosa.getString(R.string.versus) + " " + redPlayer + "(" + redLevel + ")";
			// The date follows the move count and result only when it is not unknown; otherwise
			// the line ends at the result.
			final String desc2 = (o.get(dosa.getString(R.string.date)).equals(dosa.getString(R.string.unknown))) ?lastMove + dosa.getString(R.string.move) + " " + result :
				o.get(dosa.getString(R.string.last_move)) + dosa.getString(R.string.move) + " " + o.get(dosa.getString(R.string.result))+ " " + o.get(dosa.getString(R.string.date));
			
			holder.line1.setText(title);
			holder.line1.setTypeface(null, Typeface.BOLD);
			
			holder.line2.setText(desc1);
			holder.line3.setText(desc2);
			
			// Both branches set the background because convertView may be a recycled row that was
			// highlighted before.
			if (selectedIndex == position) {
				v.setBackgroundResource(R.drawable.list_selector_background_pressed);
				
				holder.line1.setTextColor(Color.BLACK);
				holder.line2.setTextColor(Color.BLACK);
				holder.line3.setTextColor(Color.BLACK);
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
				holder.line1.setTextColor(Color.BLACK);
				holder.line2.setTextColor(Color.BLACK);
				holder.line3.setTextColor(Color.BLACK);
			}
			holder.line1.setPadding(padding, 0, padding, 0);
			holder.line2.setPadding(padding, 0, padding, 0);
			holder.line3.setPadding(padding, 0, padding, 0);
			
			return v;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (dosa.inSearch) {
			dosa.inSearch = false;
		}
		
		if (dosa.viewingOutsideFile) {
			dosa.viewingOutsideFile = false;
			dosa.deleteTempDir();
		}
		
		setResult(RESULT_CANCELED);		
	}
}
