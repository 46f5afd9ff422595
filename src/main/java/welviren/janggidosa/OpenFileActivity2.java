/*
 * Opens a .gib or .pan file handed to the app by an intent, shows it, and closes once the shown
 * screen returns. onCreate sizes board metrics from the screen and turns a content URI into a copy
 * in dosa.tempDirPath, while a file URI is read in place. It then opens the file read-only into
 * dosa.gameRecord.gibFile and starts ReadImportedFileThread, which parses it and posts 0 for gib
 * or 1 for pan to messageHandler. messageHandler picks a game list or a viewer by game count.
 * Alongside, a BillingClient connection queries in-app purchases to set dosa.isSessionActive, and
 * onDestroy ends that connection.
 */
package welviren.janggidosa;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.Display;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class OpenFileActivity2 extends BaseActivity {
    /**
     * Extension of the opened path, read by ReadImportedFileThread to choose the loader.
     */
    String fileExt;

    /**
     * Returns the first row's display name, or null when the provider gives no cursor, no rows or
     * no such column.
     */
    public static String queryDisplayName(ContentResolver resolver, Uri uri) {
        Cursor displayNameCursor = resolver.query(uri, new String[] {
                OpenableColumns.DISPLAY_NAME }, null, null, null);
        if(displayNameCursor == null) return null;
        // Only the first row is read; once a cursor exists, it is closed on both return paths.
        if(displayNameCursor.getCount() >= 1) {
            displayNameCursor.moveToFirst();
            int columnIndex = displayNameCursor.getColumnIndex(
                    OpenableColumns.DISPLAY_NAME);
            if(columnIndex >= 0) {
                String displayName = displayNameCursor.getString(
                        columnIndex);
                displayNameCursor.close();
                return displayName;
            }
        }
        displayNameCursor.close();
        return null;
    }
    /************************** queryPurchases 메소드 ****************************/
    private BillingClient billingClient;
    /**
     * Resets isSessionActive to false, then asks for INAPP purchases; the flag can turn true only
     * in the async callback, so it reads false until the answer arrives.
     */
    private void queryPurchases() {
        dosa.isSessionActive = false;
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(
            queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                    // A failed query, a null list or an empty list leaves the flag false;
                    // otherwise each purchase is passed to handlePurchase.
                    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                    if(purchases == null) return;
                    if(purchases.isEmpty()) return;
                    for(Object purchase: purchases) {
                        Purchase p = (Purchase) purchase;
                        handlePurchase(p);
                    }
                }
            }
        );
    }
    /************************** purchaseListener 리스너 **************************/
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        // The builder is given this listener; purchase updates it reports are not acted on here.
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases){
        }
    };
    /**************************** handlePurchase 메소드 **************************/
    void handlePurchase(Purchase purchases) {
        // Only the PURCHASED state counts; any other state leaves isSessionActive as it was.
        if (purchases.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            dosa.isSessionActive = true;
        }
    }
    /************************** onActivityResult 메소드 ***************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        //Handler가 시작한 액티비티가 종료된 상태
        dosa.loadCancelled = true;
        // The imported file is no longer being shown, so viewingOutsideFile is cleared.
        dosa.viewingOutsideFile = false;
        // Whatever the result code, this activity closes. The loadCancelled set just above turns
        // any late load message into a no-op.
        finish();
    }
    /***************************** onCreate 메소드 ********************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //billingClient 인스턴스 초기화
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();
        //연결 설정
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The purchase query runs only after the connection reports OK.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    //구매 확인
                    queryPurchases();
                }
            }
            public void onBillingServiceDisconnected() {
            }
        });
        //화면 크기 초기화
        Display display = getWindowManager().getDefaultDisplay();
        // getSize fills the point with the display width and height in pixels.
        Point screenSize = new Point();
        display.getSize(screenSize);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        // 25 dp is taken off the height. At density 3 that is 75 px, so a height of 2000 becomes
        // 1925, and edgeHeight, 4% of it, becomes 77.
        int navigationBarHeight = (int) Math.ceil(getResources().getDisplayMetrics().density * 25);
        screenHeight -= navigationBarHeight;
        dosa.screenWidth = screenWidth;
        dosa.edgeHeight = (int) (screenHeight * 0.04f);
        // Marks this load as coming from outside; onActivityResult clears it again.
        dosa.viewingOutsideFile = true;
        dosa.giboTimerActive = false;
        Intent openIntent = getIntent();
        Uri uri = openIntent.getData();
        String scheme = openIntent.getScheme();
        File file = new File(dosa.tempDirPath);
        // mkdir creates only the last folder level, so the parent of tempDirPath must already
        // exist.
        if (!file.exists()) file.mkdir();
        String filePath = "";
        String displayName = "";
        if(scheme == null) return;      //avoid null pointer exception
        // A content URI is read through the ContentResolver and copied into the temp folder under
        // the provider's display name, and that copy is what gets opened.
        if(scheme.compareTo("content") == 0) {
            displayName = queryDisplayName(getContentResolver(), uri);
            try {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                //경로 구분자를 제거하여 임시 폴더 밖으로 쓰지 않도록 한다.
                filePath = dosa.tempDirPath + "/" + (displayName == null ? null : new File(displayName).getName());
                FileOutputStream outputStream = new FileOutputStream(filePath);
                if (inputStream != null) {
                    int read = 0;
                    // Copies in 16 KiB chunks until read returns -1. A read or write error
                    // empties filePath, so the open below fails and nothing partial is loaded.
                    byte buffer[] = new byte[16384];
                    while ((read = inputStream.read(buffer)) != -1)
                        outputStream.write(buffer, 0, read);
                }
                outputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                filePath = "";
            }
        }
        else if(scheme.compareTo("file") == 0) {
            // A file URI is opened where it is, with no copy, and its last path part serves as the
            // display name.
            filePath = uri.getPath();
            displayName = new File(filePath).getName();
        }
        // Path and name are stored before the open, so they are set even if opening fails and the
        // activity closes.
        dosa.sourceGibPath = filePath;
        dosa.targetGibName  = dosa.fileName = displayName;
        dosa.inSearch = false;
        try {
            // If the path cannot be opened, a long toast is shown and the activity closes without
            // loading.
            dosa.gameRecord.gibFile = new RandomAccessFile(filePath, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.file_notexist), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        file = new File(dosa.externalFilesDir + "/rg.tmp");
        file.delete();
        // copyGibToExternal runs only when autoOpenedGiboSave is set, and only after the file has
        // opened.
        if(dosa.autoOpenedGiboSave) dosa.copyGibToExternal();
        // The extension is the text after the last '.': "game.GIB" gives "GIB", which loads as
        // gib, and any other extension loads as pan.
        fileExt = filePath.substring(filePath.lastIndexOf('.') + 1);
        // gameList is replaced and loadCancelled cleared just before the thread starts, so
        // messageHandler counts this load's games and is not stopped by an earlier cancel.
        dosa.gameList = new ArrayList<>(100);
        dosa.loadCancelled = false;
        Thread readImportedFileThread = new ReadImportedFileThread();
        readImportedFileThread.setDaemon(true);
        readImportedFileThread.start();
    }
    /**************************** onDestroy 메소드 *******************************/
    @Override
    public void onDestroy() {
        //billingClient 연결 종료 (null)
        if ((billingClient != null) && billingClient.isReady()) {
            // endConnection runs only when the client reports ready, and the field is then
            // cleared.
            billingClient.endConnection();
            billingClient = null;
        }
        super.onDestroy();
    }
    /*************************** messageHandler 핸들러 ***************************/
    Handler messageHandler = new Handler() {
        // Runs on the main thread and starts the next screen with request code 0, so
        // onActivityResult can close this activity when it returns. A cancelled load is dropped.
        // More than one game opens a list and otherwise the viewer opens, e.g. a .pan with 2 games
        // opens OpenBakboActivity.
        @Override
        public void handleMessage(Message msg) {
            if(dosa.loadCancelled) return;      //취소된 경우 무시
            dosa.gameRecord.gameCount = dosa.gameList.size();
            if(msg.what == 0) {     //.gib 파일 로딩
                if(dosa.gameRecord.gameCount > 1)
                    startActivityForResult(new Intent(OpenFileActivity2.this, OpenGiboActivity.class), 0);
                else
                    startActivityForResult(new Intent(OpenFileActivity2.this, GiboActivity.class), 0);
            }
            else {                 //.pan 파일 로딩
                if(dosa.gameRecord.gameCount > 1)
                    startActivityForResult(new Intent(OpenFileActivity2.this, OpenBakboActivity.class), 0);
                else
                    startActivityForResult(new Intent(OpenFileActivity2.this, BakboActivity.class), 0);
            }
        }
    };
    /****************************** ReadImportedFileThread 클래스 ****************/
    public class ReadImportedFileThread extends Thread {
        /**
         * Runs off the main thread; the message code sent after loading tells messageHandler
         * whether a gib or a pan was read.
         */
        public void run() {
            if(fileExt.equalsIgnoreCase("gib")) {
                dosa.gameRecord.loadGib();     //*.gib (기보 파일) 읽기
                messageHandler.sendEmptyMessage(0); //0 -> .gib 파일 로딩
            }
            else {
                dosa.gameRecord.loadPan();     //*.pan (판 파일) 읽기
                messageHandler.sendEmptyMessage(1); //1 -> .pan 파일 로딩
            }
        }
    }
}
