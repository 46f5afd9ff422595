/*
 * Lists the games stored in one .pan file and opens the one the user taps. onCreate checks the
 * target file's extension, titles the screen with the file name and game count, and shows
 * game.gameList through BakboListAdapter. Tapping a row sets the record's read offset and starts
 * BakboActivity, whose RESULT_OK is passed back to the caller. A long press offers deletion, which
 * removes the game from the record, reopens the file to reload it, and updates the count in the
 * title. Without an active session the screen only shows a notice and backs out.
 */
package welviren.janggidosa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextPaint;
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

public class OpenBakboActivity extends BaseActivity {
	
	BakboListAdapter adapter;
	/**
	 * Row drawn highlighted, or -1 for none; it stays set after a tap, so the last opened row is
	 * still marked on return.
	 */
	int selectedIndex = -1;
	/**
	 * Row of the last long press, read by deleteGibo once the confirmation is accepted.
	 */
	int contextPosition = -1;
	TextView titleView;
	
	/**
	 * Each row's map is shown with its pan entry as the title. The subtitle is the order entry,
	 * with the kind entry appended after a space when one is present.
	 */
	class BakboListAdapter extends BaseAdapter {
        class ViewHolder {
            TextView title;
            TextView subtitle;
        }

        /**
         * Holder used by the current getView call; each row view keeps its own holder in its tag.
         */
        ViewHolder holder;
        int layoutId;
        Context context;
        ArrayList<HashMap<String, String>> items;
        
        float minItemHeight;
        float textSize;

        public BakboListAdapter(Context context, int layoutId, ArrayList<HashMap<String, String>> items) {			
           this.context = context;
           this.layoutId = layoutId;
           this.items = items;
           
           // Rows are at least three edgeHeight units high, and their text is 0.7 of one unit
           // converted to scaled pixels.
           minItemHeight = game.edgeHeight * 3;
           textSize = game.edgeHeight * 0.7f / getResources().getDisplayMetrics().scaledDensity;
        }
        
        public HashMap<String, String> getItem(int position) {
            return items.get(position);
        }
        
        @Override
        public int getCount() {
           return items.size();
        }
        
        @Override
        public long getItemId(int position) {
           return position;
        }
        
        @Override
        public View getView(int position, View reuseView, ViewGroup parent) {
            // New row views are inflated once and given their holder, text size and minimum
            // height; recycled views only fetch the holder stored in their tag.
            if (reuseView == null) {
               LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               reuseView = infl.inflate(layoutId, null);
               holder = new ViewHolder();
               holder.title = (TextView) reuseView.findViewById(R.id.text1);
               holder.subtitle = (TextView) reuseView.findViewById(R.id.text2);
               holder.title.setTextSize(textSize);
               holder.subtitle.setTextSize(textSize);
               reuseView.setTag(holder);               
               reuseView.setMinimumHeight((int) minItemHeight);
            } else {
               holder = (ViewHolder) reuseView.getTag();
            }
            
            HashMap<String, String> itemSource = items.get(position);                    
            // The map keys are the localized pan, order and kind strings, so the same resource
            // strings are needed to read them back.
            String title = itemSource.get(game.getString(R.string.pan));
            String subtitleSource = itemSource.get(game.getString(R.string.order));
            
            String subtitle;
            String format = itemSource.get(game.getString(R.string.kind));
            if (format != null) {
            	subtitle = subtitleSource + " " + format;
            } else {
            	subtitle = subtitleSource;
            }

            holder.title.setText(title);
            holder.subtitle.setText(subtitle);
            
            // Only the selectedIndex row gets the pressed background; every other row is reset to
            // transparent, since recycled views may carry an old highlight.
            if (selectedIndex == position) {
                reuseView.setBackgroundResource(R.drawable.list_selector_background_pressed);
                holder.subtitle.setTextColor(Color.BLACK);
            } else {
                reuseView.setBackgroundColor(Color.TRANSPARENT);
                holder.subtitle.setTextColor(Color.BLACK);
            }

            return reuseView;
        }
     
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Leaving a file opened from outside clears the flag and deletes its temporary directory.
		if (game.viewingOutsideFile) {
			game.viewingOutsideFile = false;
			game.deleteTempDir();
		}

		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful result from the opened game closes this list as well; a cancel leaves
		// the list on screen.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;		
		contextPosition = info.position;
		
		MenuInflater in = getMenuInflater();
		in.inflate(R.menu.gibo_edit, menu);		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {	
		DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {						
			public void onClick(DialogInterface dialog, int which) {
				deleteGibo();				
			}
		};
		
		switch (item.getItemId()) {
		case R.id.gibo_delete_menu:
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);			
			aBuilder.setTitle(getString(R.string.bakbo));
			aBuilder.setMessage(getString(R.string.delete));			
			// The ok label on the negative button runs deleteGibo; cancel only dismisses.
			aBuilder.setNegativeButton(getString(R.string.ok), actionListener);
			aBuilder.setPositiveButton(getString(R.string.cancel), null);
			aBuilder.show();
			
			break;
		}
		
		// Every menu item is reported as handled.
		return true;
	}
	
	void deleteGibo() {
		boolean result = game.gameRecord.deleteGame(contextPosition);
		
		// A failed delete shows a toast and leaves the list and the title unchanged.
		if (!result) {
			Toast.makeText(this,
					getString(R.string.bakbodelete_fail),
					Toast.LENGTH_SHORT).show();
			return;
		}

		String path = game.externalFilesDir + "/" + game.targetGibName;

		// While games remain, the file is reopened read-only and loadPan reloads the record; if it
		// cannot be opened, the method returns before the list and title are updated. With no
		// games left, nothing is reloaded.
		if (game.gameRecord.gameCount != 0) {
			try {
				game.gameRecord.gibFile = new RandomAccessFile(path, "r");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			
			game.gameRecord.loadPan();
		}
			
		adapter.notifyDataSetChanged();
		
		// Replace the count in parentheses at the end of the title
		String title = titleView.getText().toString();
		// Everything up to and including the last '(' is kept, so "name (5)" with four games left
		// becomes "name (4)".
		String newTitle = title.substring(0, title.lastIndexOf('(') + 1) + game.gameRecord.gameCount + ")";
		titleView.setText(newTitle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// isWaitingEngine is raised on entry, whether or not a session is active.
		game.isWaitingEngine = true;
		
		if (game.isSessionActive) {			
			setContentView(R.layout.gibolist);
			
			LinearLayout titleBar = (LinearLayout) findViewById(R.id.title_bar);
	        LinearLayout.LayoutParams titlePar = (android.widget.LinearLayout.LayoutParams) titleBar
					.getLayoutParams();
			titlePar.height = game.edgeHeight * 2;
			titleBar.setLayoutParams(titlePar);
			
			titleView = (TextView) findViewById(R.id.title);

            int extPos = game.targetGibName.lastIndexOf(".");
            
            // A name with no dot cancels. One whose extension, in lower case, is not pan shows a
            // toast and returns RESULT_OK.
            if (extPos == -1) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
            
			int len = game.targetGibName.length();
			String titleOriginal = game.targetGibName.substring(0, extPos);
			String ext = game.targetGibName.substring(extPos + 1, len).toLowerCase();
			
			if (!ext.equals("pan")) {
				Toast.makeText(this,
						getString(R.string.not_dosafile),
						Toast.LENGTH_SHORT).show();
				
				setResult(RESULT_OK);
				finish();
				return;
			}
			
			String title = titleOriginal + " (" + game.gameList.size() + ")";

			float screenDensity = getResources().getDisplayMetrics().scaledDensity;
			float textSize = game.edgeHeight * 0.9f / screenDensity;

			titleView.setTextSize(textSize);
			titleView.setText(title);
						
			Rect titleRect = new Rect();
			TextPaint titlePaint = titleView.getPaint();			
			titlePaint.getTextBounds(titleView.getText().toString(), 0, titleView.getText().length(), titleRect);
			
			// Shrink the title text until it fits the title bar
			while (titleRect.width() >= game.screenWidth - game.edgeHeight) {
				textSize -= 1.0f;
				titleView.setTextSize(textSize);
				titlePaint.getTextBounds(titleView.getText().toString(), 0, titleView.getText().length(), titleRect);
			}

			titleView.setTextSize(textSize);
			titleView.setText(title);
			titleView.getTextColors().getDefaultColor();
			
			adapter = new BakboListAdapter(this, R.layout.bakbolistitem,
					game.gameList);
			
			ListView list = (ListView) findViewById(R.id.list);			
			list.setAdapter(adapter);
			
			game.applyListBackground(list);
			
			list.setDivider(new ColorDrawable(Color.BLACK));
			list.setDividerHeight(2);
						
			list.setOnItemClickListener(new ListView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {					
					selectedIndex = index;
					adapter.notifyDataSetChanged();
					
					// The row map holds the game's offset as a decimal string, and it is set on
					// the record before BakboActivity starts.
					game.gameRecord.currentOffset = Integer.parseInt(game.gameList
							.get(index).get("offset"));

					Intent intent = new Intent(OpenBakboActivity.this,
							BakboActivity.class);					
					startActivityForResult(intent, 0);
				}
			});
			
			// A long press on a row opens the gibo_edit context menu.
			registerForContextMenu(list);
		} else {
			Toast.makeText(this,
					getString(R.string.demo_nobakbo_open),
					Toast.LENGTH_SHORT).show();
			// Backing out here also clears an outside file and sets RESULT_CANCELED.
			onBackPressed();
		}
	}	
}
