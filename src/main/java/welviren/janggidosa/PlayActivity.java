/*
 * Runs the main board screen and connects the shared game object to billing, the first-run setup
 * and the other screens. onCreate builds a GameView, stores it in game.boardView and
 * game.backupBoardView, and does the first-run file setup. It then connects to Google Play
 * Billing, where a purchase in the PURCHASED state sets game.isSessionActive. That flag gates
 * take-back, computer moves, hints and board editing, and resetDemoState forces limited settings
 * while it is off. onPause saves an unfinished game to rg.tmp. onResume reads flags left by other
 * screens to pick newGame, startFromPosition or resumeGame.
 */
package welviren.janggidosa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsParams.Product;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class PlayActivity extends BaseActivity {

    /**
     * Time in milliseconds of the back press that started or restarted the two-second exit window
     * in onBackPressed.
     */
    private long lastBackPressTime;
    private long currentTime;
    GameView gameView;
    private BillingClient billingClient;
    /**
     * Set by the first back press. Any board button click clears it, so after a click the user
     * needs two presses again.
     */
    private boolean backPressedOnce=false;
    /**
     * Set just before the open-file screen starts, so the onPause that follows removes rg.tmp
     * instead of writing the current game into it.
     */
    private boolean openingFile=false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The same view goes into both boardView and backupBoardView. onPause and onResume copy
        // between these two fields.
        GameView _board=new GameView(this);
        gameView=_board;
        game.boardView=_board;
        game.backupBoardView=_board;
        setContentView(_board);
        // Registers a global layout listener that places the child views and may start a new game
        // once real sizes are known.
        _board.computeLayout();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only true on the first run. Entries in the external JanggiDosa folder are moved into
        // externalFilesDir. The folder itself is removed only if every entry moved out, because
        // File.delete does not remove a non-empty directory.
        if (copyHelpFilesOnFirstRun()) {
            // Each entry is moved by rename into externalFilesDir under the same name. listFiles
            // returns null when the folder is missing or is not a directory, and then the loop is
            // skipped.
            String _name,_dirPath=game.externalStoragePath+"/JanggiDosa";
            File _entry,_dir=new File(_dirPath);
            File[] _list=_dir.listFiles();
            if (_list != null) {
                for (int _i=0;_i<_list.length;_i++) {
                    _name=_list[_i].getName();
                    _entry=new File(_dirPath+"/"+_name);
                    _entry.renameTo(new File(game.externalFilesDir,_name));
                }
            }
            _dir.delete();
            AlertDialog.Builder _builder=new AlertDialog.Builder(this);
            _builder.setMessage(getString(R.string.delete_warning));
            _builder.setNeutralButton(getString(R.string.ok),null);
            _builder.create().show();
        }

        // Updates from billing flows launched by buyButtonListener arrive in
        // purchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Purchases are queried only after setup succeeds. On any other response the
                    // session flag keeps its current value.
                    queryPurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Reads RanBefore from this activity's private preferences. If it is absent, the flag is
     * written first, then the raw help and opening resources are copied into externalFilesDir in
     * 4096-byte chunks. Because the flag is stored before copying, a copy that throws is not
     * retried on a later run; the exception is only printed. Returns true only when the flag was
     * absent.
     */
    private boolean copyHelpFilesOnFirstRun() {
        SharedPreferences _sp=getPreferences(Context.MODE_PRIVATE);
        boolean _ranBefore=_sp.getBoolean("RanBefore",false);
        if (!_ranBefore) {
            SharedPreferences.Editor _spe=_sp.edit();
            _spe.putBoolean("RanBefore",true);
            _spe.apply();
            try {
                InputStream _in=getResources().openRawResource(R.raw.help);
                // The path of externalFilesDir is joined directly with the resource text, so any
                // separator has to come from the resource string.
                OutputStream _out=new FileOutputStream(game.externalFilesDir + getString(R.string.help_file));
                byte[] _buf=new byte[4096];
                int _len;
                while ((_len = _in.read(_buf)) != -1) {
                    _out.write(_buf,0,_len);
                }
                _in.close();
                _out.close();
                _in=getResources().openRawResource(R.raw.opening);
                _out=new FileOutputStream(game.externalFilesDir + getString(R.string.opening_file));
                while ((_len = _in.read(_buf)) != -1) {
                    _out.write(_buf,0,_len);
                }
                _in.close();
                _out.flush();
                _out.close();
            }
            catch (Exception _e) {
                _e.printStackTrace();
            }
        }
        return !_ranBefore;
    }

    // Query in-app purchases
    private void queryPurchases() {
        // Cleared before the asynchronous query. It stays false, and demo limits apply, until
        // handlePurchase sees a PURCHASED entry.
        game.isSessionActive=false;
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build(),new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                    // A failed query, a null list and an empty list all end in the demo state.
                    if (billingResult.getResponseCode()!=BillingClient.BillingResponseCode.OK) {
                        resetDemoState();
                        return;
                    }
                    if (purchases == null) {
                        resetDemoState();
                        return;
                    }
                    if (purchases.isEmpty()) {
                        resetDemoState();
                        return;
                    }
                    // Purchases are handled in list order. A non-purchased entry before a
                    // purchased one applies resetDemoState first; the later entry then activates
                    // the session, but the forced demo settings remain.
                    for (Object _p : purchases) {
                        handlePurchase((Purchase)_p);
                    }
                }
            }
        );
    }

    /**
     * Does nothing once a purchase has activated the session. When humanPlays is 2 the side
     * settings are kept and only level, style and options are forced.
     */
    private void resetDemoState() {
        if (!game.isSessionActive) {
            //Demo state
            if (game.humanPlays!=2) {
                game.blueSetting=1;
                game.redSetting=2;
            }
            game.level=1;
            game.engineStyle=0;
            game.isMistakeOn=false;
            game.randomPojin=false;
        }
    }

    /**
     * Yes is set as the negative button and starts the purchase through buyButtonListener. No is
     * the positive button and only closes the dialog.
     */
    void showBuyFullVersionDialog() {
        AlertDialog.Builder _builder=new AlertDialog.Builder(this);
        _builder.setTitle(getString(R.string.notice));
        _builder.setMessage(getString(R.string.demo_buyfullversion));
        _builder.setNegativeButton(getString(R.string.yes),buyButtonListener);
        _builder.setPositiveButton(getString(R.string.no),null);
        _builder.show();
    }

    /**
     * Queries the single in-app product "fullversion" and launches the billing flow with the first
     * details entry returned. The flow's outcome arrives in purchasesUpdatedListener; the response
     * code returned by launchBillingFlow is not used.
     */
    DialogInterface.OnClickListener buyButtonListener=new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,int which) {
            QueryProductDetailsParams _q1=QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(
                    Product.newBuilder()
                        .setProductId("fullversion")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build())).build();
            billingClient.queryProductDetailsAsync(_q1,new ProductDetailsResponseListener() {
                public void onProductDetailsResponse(BillingResult billingResult,List productDetailsList) {
                    // Only the list's emptiness is checked, not the billing response code. An
                    // empty list means no purchase screen is shown.
                    if (!productDetailsList.isEmpty()) {
                        ProductDetailsParams _p1=ProductDetailsParams.newBuilder()
                            .setProductDetails((ProductDetails) productDetailsList.get(0)).build();
                        BillingFlowParams _q=BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(ImmutableList.of(_p1)).build();
                        billingClient.launchBillingFlow(PlayActivity.this, _q).getResponseCode();
                    }
                }
            });
        }
    };

    /**
     * With an OK code and a list, each purchase goes through handlePurchase. A user cancel or any
     * other code leaves the session flag unchanged.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener=new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,List purchases) {
            if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && purchases!=null) {
                for (Object _p : purchases) {
                    handlePurchase((Purchase)_p);
                }
            } else if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.USER_CANCELED) {
            } else {
                //pending and error
            }
        }
    };

    /**
     * A PURCHASED entry activates the session at once, without waiting for the acknowledgement
     * result, and is acknowledged only if it is not already. Any other state calls resetDemoState,
     * which has no effect once the session is active.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams _p=AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(_p,acknowledgeListener);
            }
            game.isSessionActive=true;
        } else {
            //PENDING or UNSPECIFIED_STATE
            resetDemoState();
        }
    }

    /**
     * Shows the full-version message for every acknowledgement response, whatever its code.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener=new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            AlertDialog.Builder _builder=new AlertDialog.Builder(PlayActivity.this);
            _builder.setMessage(getString(R.string.demo_cvtfullversion));
            _builder.setNeutralButton(getString(R.string.ok),null);
            _builder.create().show();
        }
    };

    /**
     * Board view with six bottom icons, a scrolling status text under the board and a small
     * progress spinner over the board. All icon clicks come to onClick here.
     */
    protected class GameView extends JanggiBoardView implements View.OnClickListener {

        public GameView(Context context) {
            super(context);
            setWillNotDraw(false);
            homeIcon=createIconView(context,this,R.id.home_button,R.drawable.home);
            undoIcon=createIconView(context,this,R.id.backward_button,R.drawable.backward);
            computerMoveIcon=createIconView(context,this,R.id.computer_move_button,R.drawable.computermove);
            humanBothIcon=createIconView(context,this,R.id.human_both_button,R.drawable.humanboth);
            actionIcon=createIconView(context,this,R.id.action_button,R.drawable.action);
            optionIcon=createIconView(context,this,R.id.option_button,R.drawable.option);

            // Only these two icons have context menus. onClick opens them, and onCreateContextMenu
            // picks the menu by view id.
            registerForContextMenu(homeIcon);
            registerForContextMenu(actionIcon);

            statusText=new TextView(context);
            scrollView=new ScrollView(context);
            scrollView.setBackgroundColor(0xff777777);
            addView(scrollView);
            scrollView.addView(statusText);

            loadingBar=new ProgressBar(context,null,android.R.attr.progressBarStyleSmall);
            loadingBar.setVisibility(ProgressBar.INVISIBLE);
            addView(loadingBar);

            handSquare=-1;
        }

        @Override
        public void onDraw(Canvas _g) {
            // The top band is two rows of edgeHeight. The cho name and timer sit in the first row
            // and the han ones one edgeHeight lower.
            _g.drawRect(0,0,viewWidth,edgeHeight*2,fillPaint); //Top background

            //Player names, timers and scores
            _g.drawText(game.choPlayerName,textUnit,gapHeight+largeTextSize,whiteTextPaint);
            _g.drawText(game.hanPlayerName,textUnit,gapHeight+edgeHeight+largeTextSize,whiteTextPaint);
            // Converts seconds to hh:mm:ss. For example, 3725 gives 3725/3600=1, 125/60=2 and
            // 3725%60=5, which prints 01:02:05.
            _g.drawText(String.format("%02d:%02d:%02d",game.choTimeUsed/3600,(game.choTimeUsed%3600)/60,game.choTimeUsed%3600%60),timerX,gapHeight+mediumTextSize,blueTextPaint);
            _g.drawText(String.format("%02d:%02d:%02d",game.hanTimeUsed/3600,(game.hanTimeUsed%3600)/60,game.hanTimeUsed%3600%60),timerX,gapHeight+edgeHeight+mediumTextSize,redTextPaint);
            if (game.showScore) {
                // Scores are shown only with showScore. scoreTotals[1] goes on the blue row
                // and scoreTotals[0] on the red row.
                game.countMaterial(game.scoreTotals);
                game.choScoreText=game.scoreTotals[1]+resources.getString(R.string.score);
                game.hanScoreText=game.scoreTotals[0]+resources.getString(R.string.score);
                _g.drawText(game.choScoreText,scoreX,gapHeight+largeTextSize,rightTextPaint);
                _g.drawText(game.hanScoreText,scoreX,gapHeight+edgeHeight+largeTextSize,rightTextPaint);
            }

            //Move number
            game.moveLabelText=game.currentMove+resources.getString(R.string.move);
            // Drawn at edgeHeight plus half the large text size, so the move number sits around
            // the line between the two player rows.
            _g.drawText(game.moveLabelText,moveLabelX,edgeHeight+(int)largeTextSize/2,whiteTextPaint);

            drawBoard(_g);
            // Fills from under the board and the status strip down to the bottom of the view.
            _g.drawRect(0,edgeHeight*2+boardHeight+remainingHeight,viewWidth,viewHeight,blackPaint); //Bottom background
        } //End of onDraw

        @Override
        protected void computeLayout() {
            super.computeLayout();
            ViewTreeObserver _tree=getViewTreeObserver();
            // Sizes such as getWidth are valid only after layout. The listener removes itself, so
            // placement and newGame run once per view.
            _tree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RelativeLayout.LayoutParams _p;
                    Point _point;
                    int _margin,_width=getWidth();
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX,smallTextSize);
                    // The status scroll area spans the full width and the remainingHeight strip
                    // that starts right below the two top rows and the board.
                    _p=(RelativeLayout.LayoutParams)scrollView.getLayoutParams();
                    _p.width=ViewGroup.LayoutParams.MATCH_PARENT;
                    _p.height=remainingHeight;
                    _p.leftMargin=0;
                    _p.topMargin=edgeHeight*2+boardHeight;
                    scrollView.setLayoutParams(_p);
                    scrollView.setPadding(sizeUnit,sizeUnit,sizeUnit,0);

                    _p=(RelativeLayout.LayoutParams)loadingBar.getLayoutParams();
                    // The spinner, half a cell wide, is centred half a cell above square 49 or
                    // square 40, depending on flipped.
                    _point=game.flipped?squareToPoint(49):squareToPoint(40);
                    _point.y-=cellHeight/2;
                    // Example: with cellHeight 80 the spinner is 40 pixels square. Its left is
                    // x-20 and its top is (y-40)-20.
                    _p.width=_p.height=(int)(cellHeight*0.5f);
                    _p.leftMargin=_point.x-(int)(_p.width/2f);
                    _p.topMargin=_point.y-(int)(_p.height/2f);
                    loadingBar.setLayoutParams(_p);

                    // Six icons of size gutter run from the margin to width-margin-size in five
                    // equal gaps. Example: width 1000 and gutter 100 give margin 20 and gap
                    // (1000-100-40)/5=172, so icons start at 20, 192, 364, 536, 708 and 880, and
                    // the last one ends at 980.
                    int _size=gutter;
                    _margin=_width/50;
                    int _gap=(_width-_size-_margin*2)/5;
                    addBottomView(homeIcon,_size,_size,_margin);
                    addBottomView(undoIcon,_size,_size,_margin+_gap);
                    addBottomView(computerMoveIcon,_size,_size,_margin+_gap*2);
                    addBottomView(humanBothIcon,_size,_size,_margin+_gap*3);
                    addBottomView(actionIcon,_size,_size,_margin+_gap*4);
                    addBottomView(optionIcon,_size,_size,_margin+_gap*5);
                    // A game that has already been modified is kept instead of being replaced by a
                    // new one.
                    if (!game.gameModified) {
                        game.newGame();
                    }
                }
            });
        } //End of computeLayout

        @Override
        public void onClick(View v) {
            // Any button click cancels a pending double-back exit.
            backPressedOnce=false;
            switch (v.getId()) {
            case R.id.backward_button:
                // In demo mode take-back is allowed only when humanPlays is 2.
                if (!game.isSessionActive && game.humanPlays!=2) {
                    Toast.makeText(hostContext,getString(R.string.demo_notakeback),Toast.LENGTH_SHORT).show();
                    showBuyFullVersionDialog();
                    break;
                }
                // Under a time limit for the human, take-back is refused even with an active
                // session.
                if (game.timeLimitToHuman) {
                    Toast.makeText(hostContext,getString(R.string.notakeback_timelimittohuman),Toast.LENGTH_SHORT).show();
                    break;
                }
                // Actions on this screen cancel a pending animation first whenever
                // pendingViewUpdate is set.
                if (game.pendingViewUpdate) {
                    cancelAnimation();
                }
                game.backward();
                break;
            case R.id.computer_move_button:
                // Computer moves always need an active session.
                if (!game.isSessionActive) {
                    Toast.makeText(hostContext,getString(R.string.demo_nocomputermove),Toast.LENGTH_SHORT).show();
                    showBuyFullVersionDialog();
                    break;
                }
                if (game.pendingViewUpdate) {
                    cancelAnimation();
                }
                game.startEngine();
                break;
            case R.id.human_both_button:
                // In demo mode, switching to human-both is allowed only while currentMove is at
                // most 1. No purchase dialog is offered here.
                if (!game.isSessionActive && game.currentMove>1) {
                    Toast.makeText(hostContext,getString(R.string.demo_noplayer),Toast.LENGTH_SHORT).show();
                    break;
                }
                game.switchToHumanBoth();
                break;
            case R.id.home_button:
                if (game.pendingViewUpdate) {
                    cancelAnimation();
                }
                openContextMenu(v);
                break;
            case R.id.action_button:
                if (game.pendingViewUpdate) {
                    cancelAnimation();
                }
                openContextMenu(v);
                break;
            case R.id.option_button:
                if (game.pendingViewUpdate) {
                    cancelAnimation();
                }
                startActivityForResult(new Intent(PlayActivity.this,Option.class),0);
                break;
            }
        }
    } //End of GameView

    @Override
    public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu,v,menuInfo);
        MenuInflater _inflater=getMenuInflater();
        if (v.getId()==R.id.home_button) {
            // The home menu uses its bakbo variant when the game started from a custom position.
            if (game.customPosition) {
                _inflater.inflate(R.menu.main_home_bakbo,menu);
            } else {
                _inflater.inflate(R.menu.main_home,menu);
            }
        } else if (v.getId()==R.id.action_button) {
            _inflater.inflate(R.menu.main_action,menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.new_game_menu:
            // The current record is auto-saved before it is replaced, and only when autoGiboSave
            // is on.
            if (game.autoGiboSave) {
                game.autoSaveGib();
            }
            game.savedGameExists=false;
            game.newGame();
            break;
        case R.id.new_pan_menu:
            if (game.autoGiboSave) {
                game.autoSaveGib();
            }
            game.startFromPosition();
            break;
        case R.id.open_menu:
            // Set before the launch because onPause runs as the file screen comes up.
            openingFile=true;
            startActivity(new Intent(PlayActivity.this,OpenFileActivity.class));
            break;
        case R.id.gibo_save_menu:
            startActivity(new Intent(PlayActivity.this,SaveGiboActivity.class));
            break;
        case R.id.pan_save_menu:
            startActivity(new Intent(PlayActivity.this,SaveBakboActivity.class));
            // Cleared as soon as the save screen is launched, before any save has happened.
            game.panEdited=false;
            break;
        case R.id.show_hint_menu:
            // Hints and board editing show a demo toast here but no purchase dialog.
            if (!game.isSessionActive) {
                Toast.makeText(this,getString(R.string.demo_nohint),Toast.LENGTH_SHORT).show();
                break;
            }
            game.requestHint();
            break;
        case R.id.move_now_menu:
            game.moveNow();
            break;
        case R.id.pass_menu:
            game.pass();
            break;
        case R.id.rotate_horizontal_menu:
            game.mirrorBoard();
            break;
        case R.id.rotate_vertical_menu:
            game.flipBoard();
            break;
        case R.id.search_gibo_menu:
            startActivityForResult(new Intent(PlayActivity.this,SearchGibo.class),0);
            break;
        case R.id.board_edit_menu:
            if (!game.isSessionActive) {
                Toast.makeText(this,getString(R.string.demo_nobakbo_edit),Toast.LENGTH_SHORT).show();
                break;
            }
            if (game.autoGiboSave) {
                game.autoSaveGib();
            }
            startActivity(new Intent(PlayActivity.this,EditBoardActivity.class));
            break;
        case R.id.comment_input_menu:
            startActivity(new Intent(PlayActivity.this,EditCommentActivity.class));
            break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    public void onBackPressed() {
        // A second press exits only if the elapsed milliseconds, integer-divided by 1000, is below
        // 2, so up to 1999 ms. For example, 1999 gives 1 and exits; 2000 gives 2, which restarts
        // the window with a new toast. The engine is stopped after the superclass handles the
        // press.
        if (backPressedOnce) {
            currentTime=System.currentTimeMillis();
            if ((currentTime-lastBackPressTime)/1000<2) {
                super.onBackPressed();
                backPressedOnce=false;
                game.stopEngine();
            } else {
                lastBackPressTime=System.currentTimeMillis();
                Toast.makeText(this,getString(R.string.touchonemoretime),Toast.LENGTH_SHORT).show();
            }
        } else {
            backPressedOnce=true;
            lastBackPressTime=System.currentTimeMillis();
            Toast.makeText(this,getString(R.string.touchonemoretime),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Alerts stay off while paused. onResume turns them back on and restores boardView from
        // the backup.
        game.alertsEnabled=false;
        game.backupBoardView=game.boardView;
        // A finished game leaves no temp file. An unfinished one is saved to rg.tmp and marked
        // with savedGameExists, unless a file is being opened.
        if (game.gameOver) {
            new File(game.externalFilesDir + "/rg.tmp").delete();
            if (openingFile) {
                openingFile=false;
            }
        } else {
            game.autoSaving=true;
            game.fillGameInfo();
            if (openingFile) {
                new File(game.externalFilesDir + "/rg.tmp").delete();
                openingFile=false;
            } else {
                game.gameRecord.saveGibo("rg.tmp",false);
            }
            game.savedGameExists=true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        game.alertsEnabled=true;
        game.boardView=game.backupBoardView;
        // Only direct entries are deleted, so removing the folder works only if none of them is a
        // non-empty directory.
        File _file=new File(game.tempDirPath);
        if (_file.exists()) {
            String[] _list=_file.list();
            for (int _i=0;_i<_list.length;_i++) {
                new File(_file,_list[_i]).delete();
            }
            _file.delete();
        }
        // A gibo navigation clears the saved-game mark and starts a new game unless an outside
        // file is being viewed. Otherwise an edited position restarts from that position, and in
        // any other case the game resumes.
        if (game.giboNavigated) {
            game.savedGameExists=false;
            if (!game.viewingOutsideFile) {
                game.newGame();
            }
            game.giboNavigated=false;
        } else {
            if (game.positionEdited) {
                game.startFromPosition();
                game.positionEdited=false;
            } else {
                game.resumeGame();
            }
        }
    } //End of onResume

    @Override
    public void onDestroy() {
        // The connection is ended only when the client reports ready, and the field is nulled at
        // the same point.
        if (billingClient!=null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient=null;
        }
        super.onDestroy();
    }
}
