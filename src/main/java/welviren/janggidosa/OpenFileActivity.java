/*
 * Lists the .gib and .pan files found directly in dosa.externalFilesDir, lets the user re-sort or
 * delete them, and loads the tapped one. onCreate builds fileNames from the sorted File array and
 * binds it to FileListAdapter, and the sort button and each list row get context menus handled by
 * onContextItemSelected. A tap opens the file read-only into dosa.gameRecord.gibFile and starts
 * ReadFileThread, which parses it off the main thread and posts 0 (gib) or 1 (pan) to handler. The
 * handler then opens a game list or a viewer depending on how many games were read, and a
 * RESULT_OK from that screen closes this activity with RESULT_OK as well.
 */
package welviren.janggidosa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/*****************************************************************************

    	 OpenFileActivity 클래스는 앱 폴더 안의 *.gib(기보), *.pan(판) 파일의
      목록을 여러 방식으로 정렬한 상태로 보여 주고 선택된 기보 및 판 파일을
      읽어 들이는 작업을 수행한다.

******************************************************************************/
public class OpenFileActivity extends BaseActivity {
    /**
     * Folder being listed, the same as dosa.externalFilesDir; it is set in onCreate and listed
     * again after a delete.
     */
    File gibDir;
    ListView listView;
    /**
     * All entries of gibDir in the current sort order, including files of other types; fileNames
     * keeps only the gib and pan names, so an index in one does not match an index in the other.
     */
    File[] files;
    /**
     * Backing list of the adapter; it is cleared and refilled in place and only created in
     * onCreate, so the adapter sees each change after notifyDataSetChanged.
     */
    ArrayList<String> fileNames;
	FileListAdapter adapter;
    TextView titleView;
    /**
     * Row index of the last long-pressed list item, set in onCreateContextMenu and read by the
     * delete confirmation; -1 until a row is long-pressed.
     */
    int contextPosition = -1;
    /**
     * Extension of the tapped file as written in its name, read by ReadFileThread to choose
     * loadGib or loadPan.
     */
    String selectedExt;
	/**
	 * Row painted as pressed by getView and removed by onResume after a delete reported through
	 * dosa.gibFileDeleted; -1 means no row.
	 */
	int selectedIndex = -1;
    /**
     * Number of gib and pan files listed, shown in the title as " (n)".
     */
    int fileCount;
    /**
     * Opens the context menu of the clicked title bar view; onCreateContextMenu builds the sort
     * menu when that view's id is R.id.done.
     */
    View.OnClickListener titleClickListener = new View.OnClickListener() {
		public void onClick(View v) {
            openContextMenu(v);
        }
    };
    /****************************** sortFiles 메소드 *****************************/
    void sortFiles(int sortOrder) {
        // Without a listing there is nothing to sort, and the order is neither stored nor saved.
        if(files == null) return;
        // sortOrder 0 to 3 matches the four sort menu items in onContextItemSelected. The value is
        // saved in the "Dosa" preferences under "FileSort".
        dosa.fileSortOrder = sortOrder;
        dosa.sortFiles(files, sortOrder);
        // Names are rebuilt from the re-sorted files so the list follows the new order. The
        // extension is the text after the last '.', compared ignoring case: "a.b.GIB" gives "GIB"
        // and is kept, while a name with no '.' is compared as a whole.
        fileNames.clear();
        for(int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            String ext = name.substring(name.lastIndexOf('.') + 1);
            if(ext.equalsIgnoreCase("gib") || ext.equalsIgnoreCase("pan")) {
                fileNames.add(name);
            }
        }
        adapter.notifyDataSetChanged();
        // apply stores the order without waiting for the disk write to finish.
        SharedPreferences prefs = getSharedPreferences("Dosa", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("FileSort", dosa.fileSortOrder);
        editor.apply();
    }
    /************************* onActivityResult 메소드 ***************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Only RESULT_OK from the opened screen closes this list and passes RESULT_OK on; any
        // other result leaves the list showing so another file can be picked.
        if(resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
    /************************** onBackPressed 메소드 *****************************/
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dosa.loadCancelled = true;      //백버튼으로 종료되는 경우 파일 읽기 후의 화면 전환을 막는다.
        setResult(Activity.RESULT_CANCELED);
    }
    /*********************** onContextItemSelected 메소드 ************************/
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Deleting asks for confirmation first; the file is removed only inside the dialog's
        // listener.
        if (item.getItemId() == R.id.gibo_delete_menu) {
            DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // contextPosition indexes fileNames, so the long-pressed row's own name is
                    // used; if delete fails, the list and title stay as they were.
                    File f = new File(dosa.externalFilesDir + "/" + fileNames.get(contextPosition));
                    if(!f.delete()) return;
                    // The folder is listed again and re-sorted in the saved order so fileNames
                    // matches what is on disk after the removal.
                    files = gibDir.listFiles();		//삭제된 목록 반영
                    if (files != null) {
                        dosa.sortFiles(files, dosa.fileSortOrder);
                        fileNames.clear();
                        for (int i = 0; i < files.length; i++) {
                            String name = files[i].getName();
                            String ext = name.substring(name.lastIndexOf('.') + 1);
                            if(ext.equalsIgnoreCase("gib") || ext.equalsIgnoreCase("pan")) {
                                fileNames.add(name);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    //ListView 사이즈가 변함 (타이틀 업데이트)
                    String titleStr = titleView.getText().toString();
                    // Keeps the title text up to its last '(' and writes the new count after it,
                    // so "X (5)" becomes "X (4)". fileCount is lowered after a successful delete,
                    // here and in onResume.
                    titleStr = titleStr.substring(0, titleStr.lastIndexOf('(') + 1) +  --fileCount + ")";
                    titleView.setText(titleStr);
                }
            };
            if(item.getItemId() == R.id.gibo_delete_menu) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.file));
                builder.setMessage(getString(R.string.delete));
                // The delete listener is attached to the button labelled ok, and the button
                // labelled cancel has no listener, so it only dismisses the dialog.
                builder.setNegativeButton(getString(R.string.ok), deleteListener);
                builder.setPositiveButton(getString(R.string.cancel), null);
                builder.show();
            }
            return true;
        }
        // Each sort item maps to one sortFiles code: 0 and 1 for the date items, 2 and 3 for the
        // name items. Any other id returns true without action.
        switch(item.getItemId()) {
        case R.id.date_dsdsort_menu:
            sortFiles(0);
            break;
        case R.id.date_asdsort_menu:
            sortFiles(1);
            break;
        case R.id.name_dsdsort_menu:
            sortFiles(2);
            break;
        case R.id.name_asdsort_menu:
            sortFiles(3);
            break;
        }
        return true;
    }
    /*************************** onCreate 메소드 *********************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FileListAdapter and the title size read dosa.boardView, so without it the activity
        // closes at once as cancelled.
        if(dosa.boardView == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        setContentView(R.layout.list);
        dosa.setupTitleBar(this, titleClickListener, R.string.list, -1, R.string.sort_file);
        titleView = findViewById(R.id.title);
        // edgeHeight is in pixels; dividing by scaledDensity gives sp, so edgeHeight 80 at
        // scaledDensity 2 gives 36 sp, drawn as 72 px.
        titleView.setTextSize(dosa.boardView.edgeHeight * 0.9f / getResources().getDisplayMetrics().scaledDensity);
        titleView.setText(R.string.list);
        // rg.tmp is removed before listing; the result of delete is ignored, so a missing file
        // does no harm.
        File file = new File(dosa.externalFilesDir + "/rg.tmp");     //임시파일 삭제
        file.delete();
        // Clearing the flag here keeps onResume from removing a row for a delete made before this
        // list was built.
        dosa.gibFileDeleted = false;
        fileNames = new ArrayList<>(100);
        gibDir = dosa.externalFilesDir;
        // listFiles gives null when the folder cannot be read, which leaves an empty list and a
        // count of 0.
        files = gibDir.listFiles();
        fileCount = 0;
        if (files != null) {
            dosa.sortFiles(files, dosa.fileSortOrder);
            for(int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                String ext = name.substring(name.lastIndexOf('.') + 1);
                if(ext.equalsIgnoreCase("gib") || ext.equalsIgnoreCase("pan")) {
                    fileNames.add(name);
                    fileCount++;
                }
            }
        }
        // The count is appended as " (n)"; later deletes rewrite only the text after the last '('.
        String titleStr = titleView.getText().toString() + " (" + fileCount + ")";
        titleView.setText(titleStr);
        // Both flags are cleared for loads started from this list; OpenFileActivity2 sets
        // viewingOutsideFile for files it opens from an intent.
        dosa.viewingOutsideFile = dosa.inSearch = false;
    	adapter = new FileListAdapter(this, R.layout.listitem, fileNames);
        listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        dosa.applyListBackground(listView);
        listView.setDivider(new ColorDrawable(Color.BLACK));
        listView.setDividerHeight(2);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Storing the index and notifying the adapter makes getView paint this row as
            	// pressed.
            	selectedIndex = position; 
            	adapter.notifyDataSetChanged();
                String fileName = fileNames.get(position);
                String filePath = dosa.externalFilesDir + "/" + fileName;
                selectedExt = filePath.substring(filePath.lastIndexOf('.') + 1);
                if(selectedExt.equalsIgnoreCase("gib") || selectedExt.equalsIgnoreCase("pan")) {
                    // fileName and targetGibName get the bare name and sourceGibPath gets the full
                    // path, all before the load starts.
                    dosa.fileName = dosa.targetGibName = fileNames.get(position);
                    dosa.sourceGibPath = filePath;
                    try {
                        // The file is opened read-only on the main thread and handed to gameRecord
                        // for loadGib or loadPan to read; if it cannot be opened, no thread
                        // starts.
                        dosa.gameRecord.gibFile = new RandomAccessFile(dosa.sourceGibPath, "r");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                    // gameList is replaced before the thread starts, and loadCancelled is cleared
                    // so the handler acts on this load's result.
                    dosa.gameList = new ArrayList<>(100);
                    dosa.loadCancelled = false;
                    Thread readFileThread = new ReadFileThread();
                    // As a daemon, the parsing thread does not keep the process alive on its own.
                    readFileThread.setDaemon(true);
                    readFileThread.start();
                    return;
                }
                Toast.makeText(OpenFileActivity.this, getString(R.string.not_dosafile), Toast.LENGTH_SHORT).show();
            }
        });
        Button sortButton = findViewById(R.id.done);
        this.registerForContextMenu(sortButton);
        this.registerForContextMenu(listView);
    }
    /************************* onCreateContextMenu 메소드 ************************/
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// info is read only in the list branch, where the AdapterView supplies the long-pressed
    	// row position.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	MenuInflater menuInflater = getMenuInflater();
        if(v.getId() == R.id.done) {
            menuInflater.inflate(R.menu.file_sort, menu);
            menu.setHeaderTitle(R.string.sort_file);
            // The item matching the current dosa.fileSortOrder is checked, so the menu shows the
            // active order.
            if(dosa.fileSortOrder == 0) menu.findItem(R.id.date_dsdsort_menu).setChecked(true);
            else if(dosa.fileSortOrder == 1) menu.findItem(R.id.date_asdsort_menu).setChecked(true);
            else if(dosa.fileSortOrder == 2) menu.findItem(R.id.name_dsdsort_menu).setChecked(true);
            else if(dosa.fileSortOrder == 3) menu.findItem(R.id.name_asdsort_menu).setChecked(true);
        } else {
        	contextPosition = info.position;
        	menuInflater.inflate(R.menu.gibo_edit, menu);
        }
    }
    /****************************** onPause 메소드 *******************************/
    @Override
    public void onPause() {
        super.onPause();
    }
    /***************************** onResume 메소드 *******************************/
    @Override
    public void onResume() {
        super.onResume();
        //삭제된 목록 반영
        if(dosa.gibFileDeleted) {
            // When dosa.gibFileDeleted is set on return, the row at selectedIndex (the last tapped
            // file) is dropped and the title count lowered. The flag is then cleared so the same
            // delete is not applied twice.
            fileNames.remove(selectedIndex);
            files = gibDir.listFiles();
            adapter.notifyDataSetChanged();
            String titleStr = titleView.getText().toString();
            titleView.setText(titleStr.substring(0, titleStr.lastIndexOf('(') + 1) + --fileCount + ")");
            dosa.gibFileDeleted = false;
        }
    }
    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and may start activities; a message that arrives after a back press is dropped through
     * loadCancelled.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (dosa.loadCancelled) return;     //취소된 경우 무시
            // gameCount is taken from gameList as the load filled it. More than one game opens a
            // list to pick from, and one or none goes straight to the viewer: a .gib with 3 games
            // opens OpenGiboActivity, one with 1 game opens GiboActivity.
            dosa.gameRecord.gameCount = dosa.gameList.size();
            if (msg.what == 0) {    //.gib 파일 로딩
                if (dosa.gameRecord.gameCount > 1)
                    startActivityForResult(new Intent(OpenFileActivity.this, OpenGiboActivity.class), 0);
                else
                    startActivityForResult(new Intent(OpenFileActivity.this, GiboActivity.class), 0);
            } else {                 //.pan 파일 로딩
                if (dosa.gameRecord.gameCount > 1)
                    startActivityForResult(new Intent(OpenFileActivity.this, OpenBakboActivity.class), 0);
                else
                    startActivityForResult(new Intent(OpenFileActivity.this, BakboActivity.class), 0);
            }
        }
    };
    /****************************** FileListAdapter 클래스 ***********************/
    class FileListAdapter extends ArrayAdapter<String> {
        Context context;
        int layoutRes;
        ArrayList<String> items;
        FileListAdapter.ViewHolder holder;
        int padding;
        /**
         * Sizes are fixed once in the constructor from board geometry and reused for every row.
         */
        float textSize;
        float minHeight;
        float scaledDensity;

        public FileListAdapter(Context context, int layoutRes, ArrayList<String> items) {
            super(context, layoutRes, items);
            this.context = context;
            this.layoutRes = layoutRes;
            this.items = items;
            scaledDensity = getResources().getDisplayMetrics().scaledDensity;
            // Rows are at least 2.5 edge heights tall, text matches the title size, and side
            // padding is 2% of the board width, e.g. 21 px when viewWidth is 1080.
            minHeight = dosa.boardView.edgeHeight * 2.5f;
            textSize = dosa.boardView.edgeHeight * 0.9f / scaledDensity;
            padding = (int) (dosa.boardView.viewWidth * 0.02f);
            titleView.getTextColors().getDefaultColor();
        }
        public View getView (int position, View convertView, ViewGroup parent) {
            // A row view is inflated only when none is offered for reuse. The listitem layout's
            // root is cast to TextView, and its ViewHolder is stored as the tag and read back for
            // recycled views.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutRes, null);
                holder = new FileListAdapter.ViewHolder();
                holder.textView = (TextView) convertView;
                convertView.setTag(holder);
                convertView.setMinimumHeight((int) minHeight);
            } else {
                holder = (FileListAdapter.ViewHolder) convertView.getTag();
            }
            // Background and color are set in both branches because a recycled view may still
            // carry the highlight of another row.
            if (selectedIndex == position) {
                holder.textView.setBackgroundResource((R.drawable.list_selector_background_pressed));
                holder.textView.setTextColor(Color.BLACK);
            } else {
                holder.textView.setBackgroundColor(Color.TRANSPARENT);
                holder.textView.setTextColor(Color.BLACK);
            }
            holder.textView.setPadding(padding, 0, padding, 0);
            holder.textView.setTextSize(textSize);
            holder.textView.setText(items.get(position));
            return convertView;
        }
        class ViewHolder {
            TextView textView;
        }
    }
    /****************************** ReadFileThread 클래스 ************************/
    public class ReadFileThread extends Thread {
        /**
         * Runs off the main thread. The extension picks the loader, with anything other than gib
         * treated as pan, and the message code tells the handler which screens to open.
         */
        public void run() {
            if(selectedExt.equalsIgnoreCase("gib")) {
                dosa.gameRecord.loadGib();            //*.gib (기보 파일) 읽기
                handler.sendEmptyMessage(0);    //0 -> .gib 파일 로딩
            }
            else {
                dosa.gameRecord.loadPan();            //*.pan (판 파일) 읽기
                handler.sendEmptyMessage(1);    //1 -> .pan 파일 로딩
            }
        }
    }
}
