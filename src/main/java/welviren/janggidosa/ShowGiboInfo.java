/*
 * Shows the current game's header fields as an eight-row list taken from game.gameInfo, lets each
 * row be edited, and writes the values back into the record file. Tapping rows 0 to 6 starts
 * EditGiboInfo with the row index as request code, and onActivityResult stores the returned "info"
 * string in that same row; row 7 opens a single-choice result dialog instead. The done button
 * copies the rows into game.gameInfo and rebuilds the file by putting the current game's
 * regenerated text between the bytes of the games before and after it. Row positions are fixed
 * indexes shared by onCreate, the listeners and saveInfoAndFinish, so reordering rows means
 * changing all of them.
 */
package welviren.janggidosa;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ShowGiboInfo extends BaseActivity{

	/**
	 * Backs the list view; every change to an entry's value is followed by notifyDataSetChanged so
	 * the row redraws.
	 */
	InfoAdapter		adapter;
	ArrayList<InfoEntry> entries;
	/**
	 * Row of R.array.result picked in the result dialog, written by the choice listener and read
	 * by the OK listener; -1 means nothing is picked.
	 */
	int						resultIndex;
	
	View.OnClickListener		doneClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    int		id;

		    id = v.getId();
		    if(id == R.id.done)
			    saveInfoAndFinish();
		}
		
	};
	
	/**
	 * Writes the picked date into row 2 as year-month-day. DatePicker months count from 0, so
	 * monthOfYear 0 is written as 1, and no part is zero-padded.
	 */
	DatePickerDialog.OnDateSetListener		dateSetListener = new DatePickerDialog.OnDateSetListener(){

		@Override
		public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
			String dateStr;
			
			dateStr = String.format("%d-%d-%d", year, monthOfYear+1, dayOfMonth);
			entries.get(2).value = dateStr;
			adapter.notifyDataSetChanged();
		}
		
	};
	
	/**
	 * Builds a temp file under externalFilesDir from three pieces: the original bytes before the
	 * current game's offset, the current game's contentText encoded as EUC-KR, and the original
	 * bytes from the next game's offset to the end. It then deletes the original, renames the temp
	 * file over it, reopens it read-only into gameRecord.gibFile and, for files with several
	 * games, reloads the game list. Offsets come from the "offset" strings in gameList. It returns
	 * false if the temp file can't be opened, the encoding is missing or any I/O step throws.
	 */
	boolean rewriteGiboFile()
	{
		RandomAccessFile	gibFile;
		int					gameCount, currentIndex, gameOffset=0, nextGameOffset=0, count, readSize;		
		String				gibFileName, tmpGibFileName;
		File				oldGibFile, newGibFile;
		byte				buffer[];
		
		buffer = new byte[4096];
		gameCount = game.gameList.size();
		tmpGibFileName = game.externalFilesDir + "/DosaTmpD.gib";
		try {
			gibFile = new RandomAccessFile(tmpGibFileName, "rw");
		}catch(FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		// With a single game all offsets stay 0, so no prefix or tail is copied and the new file
		// is just the regenerated text.
		if(gameCount>1){
			currentIndex = game.gameRecord.currentGameIndex;
			gameOffset = Integer.parseInt(game.gameList.get(currentIndex).get("offset"));
			// When the current game is the last one, nextGameOffset stays 0 and no tail is copied.
			if(currentIndex != gameCount-1)
				nextGameOffset = Integer.parseInt(game.gameList.get(currentIndex+1).get("offset"));
			else
				nextGameOffset = 0;
		}else
			currentIndex = gameOffset = nextGameOffset = 0;
		gibFileName = game.externalFilesDir + "/" + game.targetGibName;
		try{
			// The source is rewound so the prefix copy starts at byte 0.
			game.gameRecord.gibFile.seek(0);
			if(gameCount>1) {
				count = 0;
				// Reads in 4096-byte chunks, so the last chunk can run past gameOffset; the seek and
				// setLength below cut the copy back to exactly gameOffset.
				while(count<gameOffset) {
					readSize = game.gameRecord.gibFile.read(buffer);
					gibFile.write(buffer, 0, readSize);
					count += readSize;
					if(count>=gameOffset)
						break;
				}
				// Example: with gameOffset 5000, two reads give count 8192 and the loop stops;
				// setLength(5000) then drops the 3192 extra bytes, and both files are positioned
				// at 5000.
				game.gameRecord.gibFile.seek(gameOffset);
				gibFile.seek(gameOffset);
				gibFile.setLength(gameOffset);
			}
			// contentText is read only after flushRecord runs, so these two steps must stay in
			// this order.
			game.gameRecord.flushRecord();
			try {
				// buffer now holds the encoded text, and the tail copy below reuses this array, so
				// its chunk size is the text's length rather than 4096.
				buffer = String.valueOf(game.gameRecord.contentText).getBytes("euc-kr");
				gibFile.write(buffer);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				gibFile.close();
				return false;
			}
			// The tail is copied only when a later game exists. For the last game nextGameOffset
			// is 0, and copying from there would repeat the whole file.
			if(gameCount > 1 && currentIndex != gameCount-1) {
				game.gameRecord.gibFile.seek(nextGameOffset);
				while(true) {
					readSize = game.gameRecord.gibFile.read(buffer);
					if(readSize<=0)
						break;
					gibFile.write(buffer, 0, readSize);
				}
			}
			gibFile.close();
			game.gameRecord.gibFile.close();
			oldGibFile = new File(gibFileName);
			newGibFile = new File(tmpGibFileName);
			oldGibFile.delete();
			newGibFile.renameTo(oldGibFile);
			// The replaced file is reopened read-only so later reads through gameRecord see the
			// new content.
			game.gameRecord.gibFile = new RandomAccessFile(gibFileName, "r");
			if(gameCount>1){
				game.gameList.clear();
				// Because the current game's text may have changed length, gameList is cleared and
				// rebuilt by loadGib so every later game's offset matches the new file.
				game.gameRecord.loadGib();
			}
		}catch(IOException e){
			e.printStackTrace();
			return false;
		}	
		return true;
	}

	/**
	 * Copies the eight rows back into game.gameInfo in the row order set in onCreate, sets
	 * giboSaveName to the target file and moveCount to totalMoves, marks giboInfoChanged and
	 * rewrites the file. A failed rewrite only shows a toast: the activity still returns RESULT_OK
	 * and finishes.
	 */
	void saveInfoAndFinish(){

		game.gameInfo.event = entries.get(0).value;
		game.gameInfo.round = entries.get(1).value;
		game.gameInfo.date = entries.get(2).value;
		game.gameInfo.site = entries.get(3).value;
		game.gameInfo.choPlayer = entries.get(4).value;
		game.gameInfo.hanPlayer = entries.get(5).value;
		game.gameInfo.timeControl = entries.get(6).value;
		game.gameInfo.result = entries.get(7).value;
		game.giboSaveName = game.targetGibName;
		game.gameInfo.moveCount = game.totalMoves;
		game.giboInfoChanged = true;
		if(rewriteGiboFile() == false)
			Toast.makeText(this, getString(R.string.edit_giboinfo_fail), Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);		
		finish();
	}
	
	void showResultDialog()
	{
		DialogInterface.OnClickListener buttonListener;
		android.app.AlertDialog.Builder dialogBuilder;
		String result;
		
		result = entries.get(7).value;
		// Maps the entry's result text to its position in R.array.result, so this chain must follow
		// that array's order; -1 means no item is preselected.
		if(result.equals(getString(R.string.choWin)))
			resultIndex = 0;
		else if(result.equals(getString(R.string.hanWin)))
			resultIndex = 1;
		else if(result.equals(getString(R.string.choWinByScore)))
			resultIndex = 2;
		else if(result.equals(getString(R.string.hanWinByScore)))
			resultIndex = 3;
		else if(result.equals(getString(R.string.draw)))
			resultIndex = 4;
		else if(result.equals(getString(R.string.unknown)))
			resultIndex = 5;
		else
			resultIndex = -1;
		// OK stores results[resultIndex] into row 7. resultIndex is the field the choice listener
		// updates, so the last pick made in the dialog is the one applied; if it is still -1, the
		// row is left unchanged.
		buttonListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String[]		results;
				
				if(resultIndex != -1) {
					results = getResources().getStringArray(R.array.result);
					entries.get(7).value = results[resultIndex];
					adapter.notifyDataSetChanged();
				}
			}
		};
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.result));
		dialogBuilder.setSingleChoiceItems(R.array.result, resultIndex,new 	DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				resultIndex = which;
			}
			
		});
		// OK is placed on the negative button and Cancel on the positive one; Cancel has no
		// listener and only dismisses the dialog.
		dialogBuilder.setNegativeButton(getString(R.string.ok), buttonListener);
		dialogBuilder.setPositiveButton(getString(R.string.cancel), null);
		dialogBuilder.show();
	}
	
	/**
	 * The request code is the tapped row (0 to 6), so it indexes entries directly; a result other
	 * than RESULT_OK leaves the row unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(resultCode == RESULT_OK){
			entries.get(requestCode).value = data.getStringExtra("info");
			adapter.notifyDataSetChanged();
		}
	}
	
    /**
     * Returns RESULT_CANCELED; edits kept only in entries are dropped, since game.gameInfo is
     * written only in saveInfoAndFinish.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }
    
    /**
     * Without a board view it finishes at once with RESULT_CANCELED and builds nothing. Otherwise
     * giboInfoChanged starts false, so only the done path sets it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	ListView		listView;
    	JanggiBoardView	boardView;
    	
    	if(game.boardView == null) {
    		setResult(RESULT_CANCELED);	
    		finish();
    	}else {
	    	setContentView(R.layout.list);
	    	game.setupTitleBar(this, doneClickListener, R.string.giboinfo_title, -1, R.string.done);
	    	boardView = game.boardView;
	    	game.giboInfoChanged = false;
	    	// Rows are added in the order whose positions 0 to 7 the listeners, the dialog and
	    	// saveInfoAndFinish rely on.
	    	entries = new ArrayList<InfoEntry>(10);
	    	entries.add(new InfoEntry(getString(R.string.event), game.gameInfo.event));
	    	entries.add(new InfoEntry(getString(R.string.round), game.gameInfo.round));
	    	entries.add(new InfoEntry(getString(R.string.date), game.gameInfo.date));
	    	entries.add(new InfoEntry(getString(R.string.site), game.gameInfo.site));
	    	entries.add(new InfoEntry(getString(R.string.blue_player), game.gameInfo.choPlayer));
	    	entries.add(new InfoEntry(getString(R.string.red_player), game.gameInfo.hanPlayer));
	    	entries.add(new InfoEntry(getString(R.string.time_control), game.gameInfo.timeControl));
	    	entries.add(new InfoEntry(getString(R.string.result), game.gameInfo.result));
	    	adapter = new InfoAdapter(this, entries);
	    	listView = (ListView)findViewById(R.id.list);
	    	listView.setAdapter(adapter);
	    	listView.setDivider(new ColorDrawable(Color.BLACK));
	    	listView.setDividerHeight(2);
	    	game.applyListBackground(listView);
	    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent	intent;
					
					// While inSearch or viewingOutsideFile is set, a tap only shows a toast and nothing
					// opens.
					if(game.inSearch){
						Toast.makeText(getApplicationContext(), getString(R.string.modify_insearch_notallowed), Toast.LENGTH_LONG).show();
						return;
					}else if(game.viewingOutsideFile){
						Toast.makeText(getApplicationContext(), getString(R.string.modify_outgibo_notallowed), Toast.LENGTH_LONG).show();
						return;
					}					
					// The result entry is picked from a fixed list; every other entry opens
					// EditGiboInfo with the current value of its entry.
					if(position == 7)
						showResultDialog();
					else{
						intent = new Intent(ShowGiboInfo.this, EditGiboInfo.class);
						switch(position) {
						case 0:
							intent.putExtra("label",getString(R.string.event));
							break;
						case 1:
							intent.putExtra("label",getString(R.string.round));
							break;
						case 2:
							intent.putExtra("label",getString(R.string.date));
							break;
						case 3:
							intent.putExtra("label",getString(R.string.site));
							break;
						case 4:
							intent.putExtra("label",getString(R.string.blue_player));
							break;
						case 5:
							intent.putExtra("label",getString(R.string.red_player));
							break;
						case 6:
							intent.putExtra("label",getString(R.string.time_control));
							break;
						}
						intent.putExtra("info", entries.get(position).value);
						intent.putExtra("requestCode", position);
						// Passing the row as the request code is what lets onActivityResult put
						// the returned value back into the right row.
						startActivityForResult(intent, position);
					}
				}
	    		
	    	});
    	}
	}

}
