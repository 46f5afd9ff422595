/*
 * Shows the .pan files in externalFilesDir, sorted by game.fileSortOrder, in a list. Tapping a row
 * highlights it, stores its name in game.fileName and game.panFilePath, and calls showBakboOption.
 * The done button opens SaveToNewFile with savingBakbo set, and an OK result there closes this
 * list. Without a board view the screen cancels at once, because the adapter takes its sizes from
 * game.boardView.
 */
package welviren.janggidosa;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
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

/** List showing existing pan file list **/
public class SaveBakboActivity extends BaseActivity {

	ArrayList<String> panFiles; //Filenames without directory path
	PanListAdapter adapter;
	/**
	 * -1 means no row is highlighted. getView compares each position with it.
	 */
	int selectedIndex=-1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		if (game.boardView==null) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			setContentView(R.layout.list);
			game.setupTitleBar(this,doneClickListener,R.string.pan_list,-1,R.string.add_gibo);

	        panFiles= new ArrayList<String>(100);
	        String _filename,_ext;
	        File[] _list=game.externalFilesDir.listFiles();
	        if (_list!=null) {
	        	game.sortFiles(_list,game.fileSortOrder);
	        	for (int _i=0;_i<_list.length;_i++) {
	                _filename=_list[_i].getName();
	                // The extension is the text after the last dot. For example, "a.b.PAN" gives
	                // "PAN", which matches without regard to case. A name with no dot yields the
	                // whole name.
	                _ext=_filename.substring(_filename.lastIndexOf('.')+1);
		            if (_ext.equalsIgnoreCase("pan")) {
		            	panFiles.add(_filename);
		            }
	            }
	        }
	        adapter=new PanListAdapter(this,R.layout.listitem,panFiles);

			ListView _listView=(ListView)findViewById(R.id.list);
			_listView.setAdapter(adapter);
			game.applyListBackground(_listView);
			_listView.setDivider(new ColorDrawable(Color.BLACK));
			_listView.setDividerHeight(2);

			//Selecting a file marks it and passes its name to the game
			_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
					selectedIndex=position;
					adapter.notifyDataSetChanged();
					// Stores the bare file name, without a directory, in both fields.
					game.fileName=game.panFilePath=panFiles.get(position);
					game.showBakboOption(SaveBakboActivity.this);
				}
			});
		}
	} //End of onCreate

	View.OnClickListener doneClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId()==R.id.done) {
				startNewFileSave();
			}
		}
	};

	void startNewFileSave() {
		game.savingGibo=false;
		game.savingBakbo=true;
		startActivityForResult(new Intent(SaveBakboActivity.this,SaveToNewFile.class),0);
	}

	/**
	 * Any result other than RESULT_OK keeps the list open, and the request code is not checked.
	 */
	@Override protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		if (resultCode==RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Array adapter for pan file names **/
	class PanListAdapter extends ArrayAdapter<String> {
		Context context;
		int layoutResource;
		ArrayList<String> items;
		float density,minHeight,textSize;
		int horizontalPadding;

		public PanListAdapter(Context context,int layoutResource,ArrayList<String> items) {
			super(context,layoutResource,items);

			this.context=context;
			this.layoutResource=layoutResource;
			this.items=items;
			density=getResources().getDisplayMetrics().scaledDensity;
			JanggiBoardView _b=game.boardView;
			// Sizes come from the board view. setTextSize(float) takes sp, so the size is divided
			// by scaledDensity. For example, edgeHeight 60 and density 3 give 54/3=18 sp, which is
			// 54 pixels.
			minHeight=_b.edgeHeight*2.5f;
			textSize=_b.edgeHeight*0.9f/density;
			horizontalPadding=(int)(_b.viewWidth*0.02f);

			TextView _title=(TextView)findViewById(R.id.title);
			ColorStateList _styles=_title.getTextColors();
			int _textColor=_styles.getDefaultColor();
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent) {
			View view;
			TextView text;
			if (convertView==null) {
				LayoutInflater _inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view=_inflater.inflate(layoutResource,null);
			} else {
				view=convertView;
			}
            // The item layout's root must be a TextView for this cast to work.
            text=(TextView)view;
			// Recycled rows keep their old state, so background, colour, padding, height and size
			// are set again on every call. Only the background differs for the selected row.
			if (selectedIndex==position) {
				text.setBackgroundResource(R.drawable.list_selector_background_pressed);
				text.setTextColor(Color.BLACK);
			} else {
				text.setBackgroundColor(Color.TRANSPARENT);
				text.setTextColor(Color.BLACK);
			}
			text.setPadding(horizontalPadding,0,horizontalPadding,0);
			text.setMinimumHeight((int)(minHeight));
			text.setTextSize(textSize);
            text.setText(items.get(position));
			return view;
		} //End of getView
	} //End of PanListAdapter
}
