/*
 * Hosts a native engine. The GL render thread calls the native render once per 60 Hz tick, passing
 * the elapsed ticks, a back-key flag and up to two touch points. Helper methods cover asset-pack
 * and HTTP downloads, license checking, movie playback into a GL texture, a popup text field, web
 * views and immersive system UI. Touch, key and suspend state are written on the UI thread and
 * read in onDrawFrame under the activity lock. Downloads and license checks are asynchronous: a
 * start method sets a WAIT state, listeners or a worker thread later store a result, and callers
 * poll the matching GetState method.
 */
package com.Cytatra.LT3R;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.Cytatra.LT3REU.BuildConfig;
import com.Cytatra.LT3REU.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.level5.l5id.L5iD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cytatra.license_checker.LicenseChecker;

import np.dcc.protect.EntryPoint;

public class MainActivity extends AppCompatActivity implements GLSurfaceView.Renderer {
    static {
        EntryPoint.stub(31);
        // The native methods declared below are bound from this library, so it must be loaded
        // before any of them runs.
        System.loadLibrary("jniproxy");
    }

    /**
     * Single-line text field shown in the edit popup. It mirrors every text change into editString
     * and ends the edit session on Enter or Back.
     */
    private class EditTextExt extends AppCompatEditText implements View.OnKeyListener, TextWatcher {
        public EditTextExt(Context context) {
            super(context);
            setOnKeyListener(this);
            addTextChangedListener(this);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Copies the whole current text after each change, so UI_GetEditText always returns
            // the latest content, even while the popup is still open.
            editString = s.toString();
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_BACK)) {
                    // Enter or Back on key-down closes the keyboard and popup; returning true
                    // consumes the key so it does not reach the activity's onKeyDown.
                    UI_EndEditText();
                    return true;
                }
            }
            return false;
        }
        @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The keyboard sees Back before the view does, so it is caught here too to end
                    // the session. Returning false still lets the IME handle its own close.
                    UI_EndEditText();
                    return false;
                }
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }

    /**
     * Coordinates of at most two pointers, filled by onTouchEvent and passed to render each frame.
     */
    float[] touchX = new float[2];
    float[] touchY = new float[2];
    boolean suspend;
    /**
     * Back-key flag: onKeyDown sets it to 2, and onDrawFrame passes it to render once and then
     * clears it to 0.
     */
    int cont;
    /**
     * Last 60 Hz tick number handed to render; the difference from the current tick is the elapsed
     * value.
     */
    long prevFrame;
    int touchCount;
    /**
     * Largest touchCount seen since the last frame, so a touch that starts and ends between two
     * frames still reaches render at least once.
     */
    int touchPeak;

    PopupWindow editWindow;
    EditText editText;
    String	editString = "";
    boolean	editState = false;

    GLSurfaceView mGLSurfaceView;

    MediaPlayer moviePlayer;
    AssetFileDescriptor movieFile;
    FileInputStream movieFileIS;
    float movieVolume = 1.0f;
    boolean moviePause;
    SurfaceTexture movieTexture;
    float[] movieMatrix = new float[16];

    static final int PERMISSION_SUCCESS = 0;
    static final int PERMISSION_ERROR = 1;
    static final int PERMISSION_WAIT  = 2;
    int permissionState;
    final int MY_PERMISSIONS_REQUEST = 1;

    // LVL
    static final int LVL_RETRY   = 4;
    static final int LVL_ERROR   = 3;
    static final int LVL_SUCCESS = 2;
    static final int LVL_WAIT    = 1;
    static final int LVL_IDLE    = 0;
    /**
     * Volatile so that LVL_GetState, which reads without a lock, sees values written inside the
     * listener callbacks under the activity lock.
     */
    volatile int lvlState;

    // Asset Pack
    static final int DL_SAVEERROR = 3;
    static final int DL_WAIT = 2;
    static final int DL_ERROR = 1;
    static final int DL_SUCCESS = 0;
    int dlState;
    int dlDownloadSize;
    int dlTotalSize;
    AssetPackManager dlAssetPack = null;
    List<String> dlAssetPackList = null;
    /**
     * Guards dlState and the two download sizes between asset-pack state callbacks and the DL_Get
     * getters.
     */
    final Object dlSyncObject = new Object();
    boolean dlUseAssetDelivery = true;
    /**
     * Limits the Wi-Fi confirmation dialog to once per DL_Start; DL_Start resets it.
     */
    boolean dlWaitForWifiConfirmationShown = false;

    // Connect
    int connectDownloadSize;
    int connectTotalSize;
    int connectStatus;
    static final int CONNECT_SAVEERROR = 3;
    static final int CONNECT_WAIT = 2;
    static final int CONNECT_ERROR = 1;
    static final int CONNECT_SUCCESS = 0;

    // LicenceChecker
    LicenseChecker licenseChecker;

    /**
     * Decodes PNG bytes into an int array whose first two entries are width and height, followed
     * by the pixels row by row as packed ARGB ints. For example, a 4x2 image gives 2 + 8 = 10
     * ints, with pixel (x, y) at index 2 + y*4 + x. inScaled is false so screen density never
     * resizes the image. Returns null when the bytes cannot be decoded.
     */
    public static int[] GL_LoadPNG( byte[] data ) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap pict = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        if ( pict == null ) {
            return null;
        }
        int w = pict.getWidth();
        int h = pict.getHeight();
        int[] pixels = new int[2 + w * h];
        pixels[0] = w;
        pixels[1] = h;
        // Writes the pixels starting at offset 2 with a stride of w, so they follow the size
        // header without overwriting it.
        pict.getPixels(pixels, 2, w, 0, 0, w, h);
        // The bitmap's pixel memory is freed right away, since the copy in the array is all that
        // is returned.
        pict.recycle();
        return pixels;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Asset delivery can be turned off per build; the DL_ methods then skip the asset-pack
        // manager entirely.
        dlUseAssetDelivery = BuildConfig.USE_ASSET_DELIVERY;
        setContentView( R.layout.main );
        mGLSurfaceView = findViewById( R.id.glView );
        // The renderer uses an OpenGL ES 2.0 context, and this version must be set before
        // setRenderer.
        mGLSurfaceView.setEGLContextClientVersion( 2 );
        mGLSurfaceView.setRenderer( this );
        getWindow().getDecorView().setOnApplyWindowInsetsListener( new ImmersiveInsetsListener( this ) );
        runOnUiThread( new SystemUiListenerInstaller( this ) );
        // Hands the native side the path of the installed package file.
        init( getPackageCodePath() );
    }
    public native int init( String arg );

    public native void render( int elapsed, int cont, int touch, float touchX1, float touchY1, float touchX2, float touchY2 );
    public native void setViewSize( int w, int h );
    public native void resume();
    public native void suspend();
    public native int  MO_CreateTexture( int w, int h );

    // L5iD Login/Logout
    public  void     L5iD_Init(String tunnelServiceId, String gdconfig_path, String appsecret, String splash_image_filepath, String locale){ L5iD.Init(this, tunnelServiceId, gdconfig_path, appsecret, splash_image_filepath, locale); }
    public  void     L5iD_SetWebViewCloseButtonText(String text){ L5iD.SetWebViewCloseButtonText(text); }

    public  boolean  L5iD_Login(){ return L5iD.Login(); }
    public  int      L5iD_GetLastStatusCode(){ return L5iD.GetLastStatusCode(); }
    public  int		 L5iD_GetUdkeyCount(){ return L5iD.GetUdkeyCount(); }
    public  String   L5iD_GetUdkey(){ return L5iD.GetUdkey(); }
    public  boolean  L5iD_IsLinkedAccount(){ return L5iD.IsLinkedAccount(); }
    public  boolean  L5iD_StartAutoLinkDevice(){ return L5iD.StartAutoLinkDevice(); }
    public  void     L5iD_NeedSignature( boolean show_sign ){ L5iD.NeedSignature( show_sign ); }

    // L5iD Gdkey
    public  void     L5iD_SetUdkey(String udkey){ L5iD.SetUdkey(udkey); }
    public  int      L5iD_GetGdkeysCount( int target_platform_type ){ return L5iD.GetGdkeysCount( target_platform_type ); }
    public  String   L5iD_GetGdkey( int gdkey_index, int target_platform_type ){ return L5iD.GetGdkey( gdkey_index, target_platform_type ); }
    public  boolean  L5iD_CreateGdkey(boolean ShowBuyButton){ return L5iD.CreateGdkey(ShowBuyButton); }
    public  boolean  L5iD_L5iDStatus(String target){ return L5iD.L5iDStatus(target); }

    // L5iD CloudSave
    public  boolean L5iD_UploadCloudSave(String saveKey, String saveData){ return L5iD.UploadCloudSave(saveKey, saveData); }
    public  boolean L5iD_DownloadCloudSave(String saveKey) { return L5iD.DownloadCloudSave(saveKey); }
    public  String  L5iD_GetCloudSaveData(){ return L5iD.GetCloudSaveData(); }

    // L5iD Other
    public  int      L5iD_GetL5iDStatusCode(){ return L5iD.GetL5iDStatusCode(); }
    public  boolean  L5iD_IsEndRequest(){ return L5iD.IsEndRequest(); }
    public  String   L5iD_GetRequestVersion(){ return L5iD.GetAndroidRequestVersion(); }

    /**
     * Returns the installed versionName, or an empty string if the package info cannot be read.
     */
    public String OS_GetAppVersion() {
        PackageManager pm = getPackageManager();
        try {
            return pm.getPackageInfo(getPackageName(), 0).versionName;
        } catch( Exception e ) {
            return "";
        }
    }

    /**
     * Returns the first byte of the raw language resource as the language code. If opening or
     * reading fails, the buffer stays 0, so 0 is returned. A failed open leaves is null, and the
     * close attempt's exception is swallowed.
     */
    public int OS_GetDeviceLanguage() {
        byte[] buff = new byte[1];
        InputStream is = null;
        try {
            is = getResources().openRawResource(R.raw.language);
            is.read(buff);
        } catch( Exception e ) {
        }
        try {
            is.close();
        } catch( Exception e ) {
        }
        return buff[0];
    }

    int PERMISSION_GetState() {
        return permissionState;
    }

    /**
     * Hides the status and navigation bars, letting them reappear briefly on swipe. From API 30
     * this goes through the insets controller; older versions use the immersive-sticky view flags.
     * It is reapplied on resume, on regaining focus and after text entry, because those can bring
     * the bars back.
     */
    void setSystemUiVisibility() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            View decor = getWindow().getDecorView();
            int flags
                    = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decor.setSystemUiVisibility(flags);
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // getAction returns the masked action plus a pointer index. Secondary pointer down and up
        // events therefore match no case and leave touchCount unchanged until the next MOVE or UP.
        switch( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchCount = 0;
                // Copies at most the first two pointers. A third finger is ignored, but the first
                // two stay reported.
                for( int i = 0; i < event.getPointerCount(); i++ ) {
                    if( touchCount < 2 ) {
                        touchX[touchCount] = event.getX( i );
                        touchY[touchCount] = event.getY( i );
                        touchCount++;
                    }
                    else
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                touchCount = 0;
                break;
        }

        // Raised under the lock because onDrawFrame reads touchPeak and resets it on the GL
        // thread.
        synchronized(this){ touchPeak = Math.max( touchPeak, touchCount ); }
        return true;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )  {
        switch ( keyCode ) {
            case KeyEvent.KEYCODE_BACK:
                // Recorded for the next frame instead of acting here; returning true keeps the
                // system from finishing the activity on Back.
                synchronized(this){ cont = 2; }
                return true;
        }
        return false;
    }

    @Override
    public void onSurfaceCreated( GL10 gl, EGLConfig config ) {
    }

    @Override
    public void onSurfaceChanged( GL10 gl, int width, int height ) {
        // Forwards each new surface size to the native side, including the first size after the
        // surface is created.
        setViewSize(width, height);
    }

    @Override
    public void onDrawFrame( GL10 gl ) {
        synchronized(this) {
            // After onPause, the first frame waits 50 ms and then checks the lock screen. While
            // the device is locked the frame returns without rendering, so native resume runs only
            // once the device is unlocked. Touch state is then cleared so no stale touch from
            // before the pause is reported.
            if( suspend ) {
                try {
                    Thread.sleep(50);
                } catch( Exception e ) {
                }
                if(isKeyguardLocked())	// ロック中は復帰しない
                {
                    return;
                }

                suspend = false;
                resume();
                touchCount = 0;
                touchPeak = 0;
            }

            long currentFrame;
            while( true ) {
                // Converts milliseconds into 60 Hz ticks: 1000 ms becomes 60, and 1017 ms becomes
                // 61 after integer division. The loop yields until the tick changes, so render
                // never sees an elapsed value of 0.
                currentFrame = System.currentTimeMillis() * 6 / 100; // 60Hz
                if( currentFrame != prevFrame )
                    break;
                try {
                    Thread.yield();
                } catch( Exception e ) {
                }
            }
            // Elapsed is passed in ticks, not milliseconds. After a 50 ms stall, for example, the
            // tick moves by 3 and render receives 3.
            render( (int)(currentFrame - prevFrame), cont, touchPeak, touchX[0], touchY[0], touchX[1], touchY[1] );
            prevFrame = currentFrame;
            cont = 0;
            // The peak starts over from the fingers still down, so a held touch keeps being
            // reported on the next frame.
            touchPeak = touchCount;
        }
    }

    void PERMISSION_StartCheck() {
        // Permission checks finish immediately as success: the state is set synchronously, and the
        // other PERMISSION_ methods return fixed values without prompting.
        permissionState = PERMISSION_SUCCESS;
    }
    boolean PERMISSION_CheckGranted() {
        return true;
    }
    boolean PERMISSION_ShouldShowRequestPermissionRationale() {
        return true;
    }
    void PERMISSION_OpenAppSetting() {
    }

    // ======== アセットパック関連 ========

    String DL_GetFileName(){
        return "FastFollowAssets";
    }
    boolean DL_UseAssetDelivery(){
        return dlUseAssetDelivery;
    }
    /**
     * Must run before DL_Start and DL_End when asset delivery is on, because they use dlAssetPack
     * without checking for null.
     */
    void DL_Prepare(){
        dlAssetPackList = new ArrayList<>(Collections.singletonList(DL_GetFileName()));
        dlAssetPack = AssetPackManagerFactory.getInstance( getApplicationContext() );
    }
    int  DL_GetState(){
        synchronized(dlSyncObject) {
            return dlState;
        }
    }
    int  DL_GetTotalSize(){
        synchronized(dlSyncObject) {
            return dlTotalSize;
        }
    }
    int  DL_GetDownloadSize(){
        synchronized(dlSyncObject) {
            return dlDownloadSize;
        }
    }
    /**
     * Returns the install path of the asset pack's assets. It returns null if DL_Prepare has not
     * run, asset delivery is off, the pack is not installed yet, or the path is empty.
     */
    String DL_GetFilePath(){
        if(dlAssetPack == null)
        {
            return null;
        }
        if(!DL_UseAssetDelivery())
        {
            return null;
        }
        AssetPackLocation file = dlAssetPack.getPackLocation( DL_GetFileName() );
        if( file == null ) {
            return null;
        }
        String path = file.assetsPath();
        if( path == null || path.isEmpty() )  {
            return null;
        }
        return path;
    }
    void DL_Start( String url, byte[] publickey ) {
        // With asset delivery off, the download counts as finished at once, with no sizes
        // reported.
        if( DL_UseAssetDelivery() == false ) {
            dlState = DL_SUCCESS;
            return;
        }
        dlState = DL_WAIT;
        dlDownloadSize = 0;
        // Keeps a positive total of 512 MiB until the first state update reports the real size, so
        // DL_GetTotalSize is never 0 while waiting.
        if(dlTotalSize <= 0) {
            dlTotalSize = 512*1024*1024;
        }
        dlWaitForWifiConfirmationShown = false;
        // Drops listeners and cancels any earlier request for the same pack first, so a previous
        // start cannot keep writing state into this one.
        dlAssetPack.clearListeners();
        dlAssetPack.cancel(dlAssetPackList);
        // The state query is done before registering the listener and calling fetch. The fetch
        // starts only after the query completes, whether the query succeeded or failed.
        dlAssetPack.getPackStates(dlAssetPackList).addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
            @Override
            public void onComplete(Task<AssetPackStates> task) {
                dlAssetPack.registerListener(new AssetPackStateUpdateListener() {
                    @Override
                    public void onStateUpdate(AssetPackState state) {
                        synchronized(dlSyncObject) {
                            // Each update is applied under dlSyncObject so the getters never see a
                            // total and a downloaded size from different updates.
                            DL_UpdateAssetPackState( state );
                        }
                    }
                });

                dlAssetPack.fetch(dlAssetPackList).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        synchronized(dlSyncObject) {
                            dlState = DL_SUCCESS;
                        }
                        DL_PrintLog(e);
                    }
                });
            }
        });
    }
    /**
     * Maps an asset-pack status onto dlState and the progress sizes. It is called with
     * dlSyncObject held by the registered listener.
     */
    void DL_UpdateAssetPackState(AssetPackState state) {
        DL_PrintAssetPackState( state );

        switch( state.status() ) {
            case AssetPackStatus.DOWNLOADING:
            case AssetPackStatus.TRANSFERRING:
                dlTotalSize = (int)state.totalBytesToDownload();
                // Holds progress below the total until COMPLETED arrives. For example, with a
                // total of 1000 bytes and 1000 downloaded while transferring, the reported size is
                // 999.
                dlDownloadSize = Math.min((int)state.bytesDownloaded(), dlTotalSize - 1); //100%にならないようにする
                break;
            case AssetPackStatus.COMPLETED:
                dlTotalSize = (int)state.totalBytesToDownload();
                dlDownloadSize = dlTotalSize;
                dlState = DL_SUCCESS;
                break;
            case AssetPackStatus.WAITING_FOR_WIFI:
                if( dlWaitForWifiConfirmationShown == false) {
                    // Asks the user once to allow downloading over mobile data; a cancelled dialog
                    // ends the download with DL_ERROR.
                    dlAssetPack.showConfirmationDialog( this ).addOnSuccessListener(new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer result) {
                            if (result == Activity.RESULT_CANCELED) {
                                dlState = DL_ERROR;
                            }
                        }
                    });
                    dlWaitForWifiConfirmationShown = true;
                }
                break;
            case AssetPackStatus.CANCELED:
                dlState = DL_SUCCESS;
                break;
            case AssetPackStatus.PENDING:
            // Still queued or not yet installed: the state stays DL_WAIT and the sizes are left as
            // they are.
            case AssetPackStatus.NOT_INSTALLED:
                break;
            default:
                dlState = DL_SUCCESS;
                break;
        }
    }
    void DL_PrintAssetPackState(AssetPackState state) {
    }
    /**
     * Stops state updates from reaching this activity once downloading is done with; it does
     * nothing when asset delivery is off.
     */
    void DL_End(){
        if(!DL_UseAssetDelivery())
        {
            return;
        }
        dlAssetPack.clearListeners();
    }
    void DL_PrintLog(Object obj) {
    }

    // ======== 通信・ファイル関連 ========

    public int CONNECT_GetState() {
        return connectStatus;
    }
    public int CONNECT_GetTotalSize() {
        return connectTotalSize;
    }
    public int CONNECT_GetDownloadSize() {
        return connectDownloadSize;
    }
    public void CARD_CreateDirectory(String path){
        File file = new File(path);
        if(!file.exists())
        {
            file.mkdirs();
        }
    }
    /**
     * Free bytes available to the app on the internal data partition.
     */
    public long CARD_GetAvailableBytes(){
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        return fs.getAvailableBytes();
    }
    public String CARD_GetExternalFilesDirName(){
        // First entry of getExternalFilesDirs is the app's directory on primary external storage.
        return getExternalFilesDirs(null)[0].toString();
    }
    public String CARD_GetFilesDirName(){
        return getFilesDir().toString();
    }
    /**
     * Downloads a URL into a file on a new thread and returns at once; progress is polled through
     * the CONNECT_Get methods. With resume true, the byte counts are kept, a Range header asks for
     * the rest, and the file is opened for append. Without resume, both counts start from 0 and
     * the file is overwritten.
     */
    public void CONNECT_Start( final String _url, final String _path, final boolean resume ) {
        connectStatus = CONNECT_WAIT;
        if(!resume) {
            connectTotalSize = 0;
            connectDownloadSize = 0;
        }

        new Thread(new Runnable(){
            @Override
            public void run() {
                URL url = null;
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream os = null;
                try{
                    url = new URL(_url);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(1000*60);
                    conn.setReadTimeout(1000*60);
                    conn.setRequestMethod("GET");
                    if(resume)
                    {
                        // Resumes from the bytes already saved. For example, after 300000 bytes
                        // the header asks for bytes=300000- and new data is appended after them.
                        conn.setRequestProperty("Range", "bytes=" + connectDownloadSize + "-");  // サーバーがレンジリクエストをサポートしていれば途中から取得できる
                    }

                    conn.connect();
                    // The total is set only when it is 0, so on a resumed request it keeps the
                    // full length from the first request rather than the remaining part. A value
                    // of -1 means the server sent no length.
                    if(connectTotalSize == 0)
                    {
                        connectTotalSize = conn.getContentLength();
                    }
                    is = conn.getInputStream();
                    os = new FileOutputStream(_path, resume);   // 途中断なら追記
                    byte[] buff = new byte[1024];
                    int len = is.read(buff);
                    // Reads 1 KB at a time until read returns -1 at end of stream, adding each
                    // chunk to the downloaded count.
                    while(len > 0) {
                        try {
                            os.write(buff, 0, len);
                        } catch(Exception e) {
                            connectStatus = CONNECT_SAVEERROR;   //リトライできる状態
                            throw e;	//キャッチして
                        }
                        connectDownloadSize += len;
                        len = is.read(buff);
                    }
                    connectStatus = CONNECT_SUCCESS;   // ここまで来れたら成功したということ
                }
                catch(Exception e){
                    // An error from the catch block above has already set SAVEERROR, which is
                    // kept. Connection and read failures set CONNECT_ERROR instead.
                    if( connectStatus != CONNECT_SAVEERROR) {// retry判定するために書き込み失敗の条件を残すため。
                        connectStatus = CONNECT_ERROR;  // 失敗！
                    }
                }
                finally{
                    try{
                        if(os != null){
                            os.close();
                        }
                    }catch(Exception e){
                    }
                    try{
                        if(is != null){
                            is.close();
                        }
                    }catch(Exception e){
                    }
                }

                // Disconnect runs after both streams are closed, whether the download succeeded or
                // failed.
                try{
                    if(conn != null){
                        conn.disconnect();
                    }
                }catch(Exception e){
                }
            }
        }).start();
    }

    // ======== ライセンス関連 ========
    void LVL_Start( String key, byte[] salt ) {
        // Starts an asynchronous license check. A constructor failure ends it with LVL_ERROR;
        // otherwise one of the listener callbacks later stores the result.
        lvlState = LVL_WAIT;
        try {
            licenseChecker = new LicenseChecker(this, key, salt);
        } catch (Exception e) {
            lvlState = LVL_ERROR;
            return;
        }
        licenseChecker.setEnableLog(false);
        licenseChecker.checkLicense(new LicenseChecker.Listener() {
            @Override
            public void allow(int reason) {
                synchronized(MainActivity.this) {
                    // Reason 0 means success and 2 asks for a retry; any other allow reason is
                    // stored as an error.
                    switch (reason) {
                        case 0:
                            lvlState = LVL_SUCCESS;
                            break;
                        case 2:
                            lvlState = LVL_RETRY;
                            break;
                        default:
                            lvlState = LVL_ERROR;
                            break;
                    }
                }
            }

            @Override
            public void dontAllow(int reason) {
                synchronized(MainActivity.this) {
                    switch (reason) {
                        // Reason 1 is stored as an error and 2 as a retry.
                        case 1:
                            lvlState = LVL_ERROR;
                            break;
                        case 2:
                            lvlState = LVL_RETRY;
                            break;
                        default:
                            lvlState = LVL_SUCCESS;
                            break;
                    }
                }
            }

            @Override
            public void applicationError(int reason) {
                synchronized(MainActivity.this) {
                    lvlState = LVL_ERROR;
                }
            }
        });
    }
    int LVL_GetState() {
        return lvlState;
    }
    /**
     * Disposes of the checker and returns to LVL_IDLE, so LVL_Start can be called again.
     */
    void LVL_End() {
        if(licenseChecker != null) {
            licenseChecker.dispose();
            licenseChecker = null;
        }
        lvlState = LVL_IDLE;
    }
    public boolean MO_GetState() {
        if( moviePlayer != null ) {
            return moviePlayer.isPlaying();
        }
        return false;
    }
    public int MO_GetPosition() {
        if( moviePlayer != null ) {
            return moviePlayer.getCurrentPosition();
        }
        return 0;
    }
    /**
     * Plays a movie from the app's assets through the asset file descriptor's offset and length.
     * Any earlier movie is released first. On failure everything is released again and false is
     * returned; on success the stored volume is applied before playback starts.
     */
    public boolean MO_PlayMovie( String file ) {
        MO_ReleaseMovie();
        boolean success = true;
        try {
            moviePlayer = new MediaPlayer();
            movieFile = getAssets().openFd(file);
            moviePlayer.setDataSource(movieFile.getFileDescriptor(), movieFile.getStartOffset(), movieFile.getLength());
            moviePlayer.prepare();
        } catch( Exception e ) {
            MO_ReleaseMovie();
            success = false;
        }
        if( success ) {
            moviePlayer.setVolume( movieVolume, movieVolume );
            moviePlayer.start();
        }
        return success;
    }
    /**
     * Same as the asset version, but reads length bytes starting at offset inside an ordinary file
     * at the given path.
     */
    public boolean MO_PlayMovie(String file, int offset, int length) {
        MO_ReleaseMovie();
        boolean success = true;
        try {
            moviePlayer = new MediaPlayer();
            movieFileIS = new FileInputStream(file);
            moviePlayer.setDataSource(movieFileIS.getFD(), offset, length);
            moviePlayer.prepare();

        } catch( Exception e ) {
            MO_ReleaseMovie();
            success = false;
        }
        if( success ) {
            moviePlayer.setVolume( movieVolume, movieVolume );
            moviePlayer.start();
        }
        return success;
    }
    /**
     * Resets and frees the player, closes whichever file source was opened, clears the pause flag
     * and frees the video texture. The close calls swallow the exception thrown when a source is
     * null.
     */
    public void MO_ReleaseMovie() {
        if( moviePlayer != null ) {
            moviePlayer.reset();
            moviePlayer.release();
            moviePlayer = null;
        }
        try {
            movieFile.close();
        } catch( Exception e ) {
        }
        movieFile = null;
        try {
            movieFileIS.close();
        } catch (Exception e) {}
        movieFileIS = null;
        moviePause = false;
        MO_ReleaseTexture();
    }
    public void MO_PauseMovie(boolean pause) {
        // Remembers an explicit pause so that MO_Resume does not restart a movie the caller
        // paused.
        moviePause = pause;
        if( pause ) {
            moviePlayer.pause();
        } else {
            moviePlayer.start();
        }
    }
    /**
     * GLSurfaceView.onPause can discard the EGL context, so the texture is freed here and
     * MO_UpdateTexture rebuilds it on the next call.
     */
    void MO_Suspend() {
        if( moviePlayer != null ) {
            moviePlayer.pause();
        }
        MO_ReleaseTexture();
    }
    void MO_Resume() {
        if( moviePlayer != null ) {
            if( !moviePause ) {
                moviePlayer.start();
            }
        }
    }
    /**
     * Detaches the player from the surface before releasing the SurfaceTexture, so the player no
     * longer draws into a released texture.
     */
    void MO_ReleaseTexture() {
        if( moviePlayer != null ) {
            moviePlayer.setSurface( null );
        }
        if( movieTexture != null ) {
            movieTexture.release();
        }
        movieTexture = null;
    }
    /**
     * On first use after playback starts or after a suspend, this creates a native texture sized
     * to the video and routes the player's output into it. Each call then latches the newest frame
     * and returns its 4x4 texture transform. updateTexImage must run on a thread where the
     * texture's GL context is current. The local Surface is released once it has been handed to
     * the player.
     */
    public float[] MO_UpdateTexture() {
        if( movieTexture == null ) {
            int id = MO_CreateTexture( moviePlayer.getVideoWidth(), moviePlayer.getVideoHeight() );
            movieTexture = new SurfaceTexture( id );
            Surface surface = new Surface( movieTexture );
            moviePlayer.setSurface( surface );
            surface.release();
        }
        try {
            // Errors while latching are ignored, and the matrix from the previous frame is
            // returned instead.
            movieTexture.updateTexImage();
            movieTexture.getTransformMatrix( movieMatrix );
        } catch( Exception e ) {
        }
        return movieMatrix;
    }
    void MO_SetVolume( float vol ) {
        // Applied only when a movie starts; a movie already playing keeps its current volume.
        movieVolume = vol;
    }

    public void UI_ExitApp() {
        System.exit(0);
    }
    public boolean UI_GetEditState() {
        return editState;
    }
    public String UI_GetEditText() {
        return editString;
    }
    public void UI_SetIdleTimerDisabled(final boolean disable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( disable ) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
    public void UI_ShowToast( final String text ) {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText( activity, text, Toast.LENGTH_LONG ).show();
            }
        });
    }
    public void UI_StartEditText( final String str, final int _type ) {
        final Activity activity = this;
        // The text and editState are set before the UI work is posted, so UI_GetEditState reports
        // true right away.
        editString = str;
        editState = true;
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // The field, its layout and the popup are built once and reused by later edit
                // sessions.
                if( editText == null ) {
                    editText = new EditTextExt( activity );
                    editText.setSingleLine( true );
                    editText.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
                    editText.setBackgroundColor( Color.WHITE );
                    editText.setTop( getWindow().getDecorView().getHeight() );
                    editText.setVisibility( View.VISIBLE );
                    editText.setHint( R.string.touch_here );
                    editText.setSelected(true);
                    RelativeLayout layout = new RelativeLayout( activity );
                    layout.addView( editText );
                    editWindow = new PopupWindow();
                    editWindow.setContentView( layout );
                    editWindow.setFocusable(true);
                    editWindow.setTouchable(true);
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                    {
                        editWindow.setWidth( ViewGroup.LayoutParams.MATCH_PARENT );
                        editWindow.setHeight( ViewGroup.LayoutParams.MATCH_PARENT );
                    }
                    else {
                        editWindow.setWindowLayoutMode( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                    }
                }
                editWindow.showAtLocation( getWindow().getDecorView(), Gravity.TOP, 0, 0 );

                editText.setText(editString, TextView.BufferType.NORMAL );
                // A non-zero _type gives a numeric keyboard; 0 gives plain text.
                editText.setInputType(_type != 0 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT );
                editText.setSelection( editText.getText().toString().length() );

                // Focus and the keyboard request are posted so they run after the popup has been
                // shown and attached. Below Android 12 the keyboard is also toggled with
                // SHOW_FORCED.
                editText.post( new Runnable() {
                    @Override
                    public void run() {
                        editText.requestFocus();
                        InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
                        imm.showSoftInput( editText, 0 );
                        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.S )
                        {
                            imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0 );
                        }
                    }
                });
            }
        });
    }

    /**
     * Hides the keyboard and dismisses the popup; it does nothing if no edit is in progress.
     * Immersive mode is reapplied after 100 ms, once the keyboard and popup have gone, because
     * both can bring the system bars back.
     */
    public void UI_EndEditText() {
        if( !editState ) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( editText.getWindowToken(), 0 );
        editWindow.dismiss();
        editState = false;
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSystemUiVisibility();
            }
        },100);
    }

    PopupWindow	webViewWindow;

    /**
     * Shows a local asset page in a popup of _w by _h pixels, placed at _x,_y inside the content
     * view. Any existing page is closed and destroyed first; a null path only closes it.
     */
    public void UI_WebView( final String _path, final int _x, final int _y, final int _w, final int _h ) {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( webViewWindow != null ) {
                    webViewWindow.dismiss();
                    ((WebView)webViewWindow.getContentView()).destroy();
                    webViewWindow = null;
                }
                if( _path == null ) {
                    return;
                }
                WebView webView = new WebView(activity);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                webView.requestFocus();
                webView.setInitialScale(1);
                webView.setWebViewClient( new WebViewClient() {
                    // http and https links are handed to an external viewer and not loaded here.
                    // Other schemes, and URLs that fail to parse or have no scheme, stay in the
                    // WebView.
                    private boolean shouldOverrideUrlLoadingInternal(WebView view, String url) {
                        Uri uri = null;
                        try {
                            uri = Uri.parse( url );
                            String scheme = uri.getScheme();
                            if( scheme.equals( "http" ) || scheme.equals( "https" ) ) {
                                startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
                                return true;
                            }
                        } catch( Exception e ) {
                        }
                        return false;
                    }

                    // Both overloads route through the same check, so link handling is the same on
                    // old and new Android versions.
                    @Override
                    public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest req ) {
                        return shouldOverrideUrlLoadingInternal( view, req.getUrl().toString() );
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                        return shouldOverrideUrlLoadingInternal( view, url );
                    }
                });
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setSupportZoom(true);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
                {
                    settings.setSaveFormData( false );
                }
                webViewWindow = new PopupWindow(activity);
                webViewWindow.setContentView(webView);
                webViewWindow.setWidth(_w);
                webViewWindow.setHeight(_h);
                webViewWindow.setClippingEnabled(false);
                webViewWindow.setOutsideTouchable(false);
                webViewWindow.setTouchable(true);
                webViewWindow.setFocusable(false);
                // The path is relative to the app's assets folder.
                webView.loadUrl("file:///android_asset/" + _path );
                webViewWindow.showAtLocation((View)activity.findViewById(android.R.id.content), Gravity.NO_GRAVITY, _x, _y );
            }
        }
        );
    }

    public void UI_OpenBrowser( final String url ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
            }
        });
    }

    boolean isKeyguardLocked()
    {
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        // From API 28 the lock state comes from isKeyguardLocked; older versions use
        // inKeyguardRestrictedInputMode.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
        {
            if(keyguardManager.isKeyguardLocked())
            {
                return true;
            }
        }
        else {
            if(keyguardManager.inKeyguardRestrictedInputMode())
            {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPause() {
        // Pausing the GL view first waits for the render thread to stop, so the native suspend
        // below does not overlap a render call.
        mGLSurfaceView.onPause();
        super.onPause();
        MO_Suspend();
        synchronized(this) {
            suspend();
            // The flag makes the next onDrawFrame after resume call the native resume.
            suspend = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
        MO_Resume();
        // Closes any edit popup left open when the activity was paused.
        UI_EndEditText();
        setSystemUiVisibility();
    }

    public void onDestroy() {
        super.onDestroy();
    }
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus comes back after dialogs, popups and app switches, which can bring the system bars
        // back, so immersive mode is applied again.
        if(hasFocus) {
            setSystemUiVisibility();
        }
        super.onWindowFocusChanged(hasFocus);
    }

}
