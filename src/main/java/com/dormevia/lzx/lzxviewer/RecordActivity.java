/*
 * Shows a live camera preview and drives the camera over HTTP. LibVLC plays the RTSP stream into a
 * SurfaceView, and status views show the battery, the resolution and a blinking recording dot.
 * Each button sets the shared commandStr and starts the command runnable on a new thread. That
 * runnable stores the parsed Status and Value in fields and posts a message code to resHandler. On
 * the UI thread, resHandler reads those fields, updates the views, and often chains the next
 * request by changing commandStr and starting another thread. Timer runnables post delayed codes
 * to the same handler, and SharedPreferences keep the mode, recording flag and preview layout
 * between launches.
 */
package com.dormevia.lzx.lzxviewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Implements the LibVLC layout listener so the decoded video size and sample aspect ratio arrive
 * in onNewVideoLayout, which feeds updateVideoSurfaces.
 */
public class RecordActivity extends Activity implements IVLCVout.OnNewVideoLayoutListener{

    /**
     * Opened only during onCreate to load the resolution tables, then closed again before any view
     * is set up.
     */
    private DBManager database;

    private final String activityName = "RecordActivity";

    /**
     * 1 while the camera is recording, otherwise 0; it is mirrored to preference key "2016", and
     * the recording runnable keeps looping only while it stays 1.
     */
    private int isRecord;

    /**
     * Private preference file shared with the other screens; keys such as "RecMode", "RECPATH",
     * "2016", "3028", "1002" and "2002" are read and written as-is.
     */
    private SharedPreferences settings;

    /**
     * Filled by updateLayout; isHori becomes true when the display is at least as wide as it is
     * tall, and surfaceClick only toggles the overlays in that case.
     */
    private Display screeninfo;
    private DisplayMetrics outMetrics;
    private float screenDensity;
    private int screenWidth;
    private int screenHeight;
    private boolean isHori;

    private RelativeLayout record_tittlebarRL,record_displayRL,record_controlRL,record_liveviewRL;
    private ImageView record_tittle_backIV,record_tittle_settingIV,record_liveview_infoIV,record_redpointIV;
    private LinearLayout record_control_controlLL,record_liveviewLL;
    private ImageView record_control_control_recordIV,record_control_control_captureIV,record_control_control_playbackIV,
    record_control_status_batteryIV,record_control_status_resolutionIV,record_control_status_pipIV;
    private TextView record_control_status_resolutionTV;

    /**
     * isChangeMode marks that a stop-recording reply must end in changeMode(modeNum); isPostUse is
     * the busy flag the request runnables wait on; isLoading decides whether switchPriviewMode
     * sends a request to the camera.
     */
    private boolean isOpne,isChangeMode,isPostUse,isRun,isLoading,isPlaying,haveCard;

    private ProgressDialog progressDialog;

    /**
     * Indexed directly by batteryNum, so only values 0 to 5 are valid; the default 4 selects a
     * charging icon, and indexes 4 and 5 share the same image.
     */
    private int[] batteryIcon = {R.mipmap.icon_battery100,R.mipmap.icon_battery66,R.mipmap.icon_battery33,R.mipmap.icon_battery0,R.mipmap.icon_charging,R.mipmap.icon_charging};
    /**
     * Indexed by previewMode, which the swipe handler keeps in the range 0 to 3.
     */
    private int[] previewIcon = {R.mipmap.icon_preview01,R.mipmap.icon_preview02,R.mipmap.icon_preview03,R.mipmap.icon_preview04};
    private String[] pip = {"鏡頭一預覽","鏡頭二預覽","鏡頭一為主,雙鏡預覽","鏡頭二為主,雙鏡預覽"};
    /**
     * Parallel arrays from cmdTable: for each row i, the label (column 1) goes to
     * density/capdensity and the numeric index (column 2) goes to recindex/capindex; they stay
     * null when the table has no rows of that type.
     */
    private String[] density,capdensity,recindex,capindex;
    private String liveviewPath,path;
    private int modeNum,batteryNum,valueNum,previewMode,restartCount,wifiNum,runningCounter; //Mode 0 = Recording，1 = Capture, 2 = Playback
    /**
     * Static and private; it holds 0 (SURFACE_BEST_FIT) unless it is set, and both layout methods
     * switch on it.
     */
    private static int CURRENT_SIZE;

    private int debug = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        // Keeps the screen awake while the preview is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Extras come from the launching screen; with no bundle, or a missing key, the battery
        // icon index falls back to 4 and valueNum to 0.
        Bundle bundle = this.getIntent().getExtras();
        if(null == bundle){
            batteryNum = 4;
            valueNum = 0;
        }else{
            batteryNum = bundle.getInt("Battery", 4);
            valueNum = bundle.getInt("MaxValue",0);
        }

        settings = getSharedPreferences("LZXVIEWER",MODE_PRIVATE);
        modeNum = settings.getInt("RecMode",0);
        liveviewPath = settings.getString("RECPATH","rtsp://192.168.1.254/xxxx.mov");
        isRecord = settings.getInt("2016",0);
        previewMode = settings.getInt("3028",0);
        // ISFIRSTLOAD is read here and then forced to false at the end of onCreate, so the camera
        // request in switchPriviewMode only happens on a creation where another screen has set it
        // to true.
        isLoading = settings.getBoolean("ISFIRSTLOAD",false);
        runningCounter = 0;
        restartCount = settings.getInt("COUNT",0);

        database = new DBManager(this);
        database.openDatabase();
        // Rows with c_type '0' supply the capture resolutions; the cursor walks row by row so
        // index i of capdensity and capindex comes from the same row.
        Cursor cursor = database.seleraw("SELECT * FROM 'cmdTable' WHERE c_type = '0'",null);
        if (cursor.getCount() > 0 ){
            capdensity = new String[cursor.getCount()];
            capindex = new String[cursor.getCount()];
            cursor.moveToFirst();
            for (int index = 0; index < cursor.getCount(); index++ ){
                capdensity[index] = cursor.getString(1);
                capindex[index] = cursor.getString(2);
                cursor.moveToNext();
            }
        }
        cursor.close();
        // Same walk for c_type '1', filling the recording-resolution label and index arrays.
        Cursor cursor1 = database.seleraw("SELECT * FROM 'cmdTable' WHERE c_type = '1'",null);
        if(cursor1.getCount() > 0){
            density = new String[cursor1.getCount()];
            recindex = new String[cursor1.getCount()];
            cursor1.moveToFirst();
            for (int index = 0; index < cursor1.getCount(); index++ ){
                density[index] = cursor1.getString(1);
                recindex[index] = cursor1.getString(2);
                cursor1.moveToNext();
            }
        }
        cursor1.close();
        database.closeDatabase();

        record_tittlebarRL = findViewById(R.id.record_tittlebarRL);
        record_displayRL = findViewById(R.id.record_displayRL);
        record_controlRL = findViewById(R.id.record_controlRL);

        record_liveview_infoIV = findViewById(R.id.record_liveview_infoIV);
        // The preview-layout icon stays hidden until switchPriviewMode shows it; the code 8
        // handler branch hides it again.
        record_liveview_infoIV.setVisibility(View.GONE);

        record_tittle_backIV = findViewById(R.id.record_tittle_backIV);
        // While recording, leaving for playback first needs a stop request (2001 par=0);
        // isChangeMode and modeNum 2 make the handler's success branch call changeMode(2) after
        // the camera confirms the stop.
        record_tittle_backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isRecord == 1){
                    new AlertDialog.Builder(RecordActivity.this).setMessage(R.string.record_isrec)
                            .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog = ProgressDialog.show(RecordActivity.this, "", getResources().getString(R.string.progress_process));
                                    isChangeMode = true;
                                    modeNum = 2;
                                    commandStr = "?custom=1&cmd=2001&par=0";
                                    new Thread(command).start();
                                }

                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }else {
                    changeMode(2);
                }
            }
        });
        record_tittle_settingIV = findViewById(R.id.record_tittle_settingIV);
        // Same stop-then-switch sequence as the back icon, but modeNum 3 makes the success branch
        // open the settings screen.
        record_tittle_settingIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isRecord == 1){
                    new AlertDialog.Builder(RecordActivity.this).setMessage(R.string.record_isrec)
                            .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog = ProgressDialog.show(RecordActivity.this, "", getResources().getString(R.string.progress_process));
                                    isChangeMode = true;
                                    modeNum = 3;
                                    commandStr = "?custom=1&cmd=2001&par=0";
                                    new Thread(command).start();
                                }

                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }else {
                    changeMode(3);
                }
            }
        });

        record_control_control_recordIV = findViewById(R.id.record_control_control_recordIV);
        // Stops the preview and asks the camera with cmd 3024; the handler inspects the returned
        // Value, then starts or stops recording or runs the capture chain, and restarts playback
        // at the end of each path.
        record_control_control_recordIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(RecordActivity.this, "", getResources().getString(R.string.progress_process));
                mMediaPlayer.stop();
                commandStr = "?custom=1&cmd=3024";
                new Thread(command).start();
            }
        });

        record_control_control_captureIV = findViewById(R.id.record_control_control_captureIV);
        // Toggles modeNum between 0 and 1 with a +1 mod 2 step (0 becomes 1, 1 becomes 0); leaving
        // record mode while recording first asks to stop it and then switches through the handler.
        record_control_control_captureIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(modeNum == 0){
                    if(isRecord == 1){
                        new AlertDialog.Builder(RecordActivity.this).setMessage(R.string.record_isrec)
                                .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        progressDialog = ProgressDialog.show(RecordActivity.this, "", getResources().getString(R.string.progress_process));
                                        isChangeMode = true;
                                        modeNum++;
                                        modeNum = modeNum%2;
                                        commandStr = "?custom=1&cmd=2001&par=0";
                                        new Thread(command).start();
                                    }

                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }else {
                        modeNum++;
                        modeNum = modeNum%2;
                        changeMode(modeNum);
                    }
                }else{
                    modeNum++;
                    modeNum = modeNum%2;
                    changeMode(modeNum);
                }
            }
        });

        record_control_control_playbackIV = findViewById(R.id.record_control_control_playbackIV);
        // Identical to the back icon: playback is mode 2, reached either directly or after a
        // confirmed stop request.
        record_control_control_playbackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isRecord == 1){
                    new AlertDialog.Builder(RecordActivity.this).setMessage(R.string.record_isrec)
                            .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog = ProgressDialog.show(RecordActivity.this, "", getResources().getString(R.string.progress_process));
                                    isChangeMode = true;
                                    modeNum = 2;
                                    commandStr = "?custom=1&cmd=2001&par=0";
                                    new Thread(command).start();
                                }

                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }else {
                    changeMode(2);
                }
            }
        });

        record_control_status_batteryIV = findViewById(R.id.record_control_status_batteryIV);
        // Throws ArrayIndexOutOfBoundsException if the extra carried a battery value outside 0 to
        // 5.
        record_control_status_batteryIV.setImageResource(batteryIcon[batteryNum]);

        record_redpointIV = findViewById(R.id.record_redpointIV);

        record_control_status_resolutionTV = findViewById(R.id.record_control_status_resolutionTV);
        record_control_status_resolutionIV = findViewById(R.id.record_control_status_resolutionIV);

        // Runs before the player exists; modes 0 and 1 only touch views and preferences, while 2
        // and 3 start another screen and finish this one.
        changeMode(modeNum);

        final ArrayList<String> args = new ArrayList<String>();
        args.add("-vvv");
        // The "-vvv" option asks LibVLC for verbose logging.
        mLibVLC = new LibVLC(this, args);
        mMediaPlayer = new MediaPlayer(mLibVLC);

        mVideoSurfaceFrame = findViewById(R.id.video_surface_frame);

        // USE_SURFACE_VIEW is a true constant, so only the SurfaceView branch runs and
        // mVideoTexture stays null.
        if (USE_SURFACE_VIEW) {
            ViewStub stub = findViewById(R.id.surface_stub);
            mVideoSurface = (SurfaceView) stub.inflate();
            mVideoView = mVideoSurface;
            mVideoSurface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    surfaceClick();
                }
            });

            // Swipes change the preview layout. Returning true on ACTION_DOWN keeps the gesture
            // coming so ACTION_UP arrives. Only the horizontal distance counts: down at x=300 and
            // up at x=220 gives dx=80, so this counts as a left swipe and previewMode goes up by
            // one, wrapping 3 to 0. A dx of -60 or less counts as a right swipe and wraps 0 to 3.
            // A |dx| of 10 or less counts as a tap, and anything between 10 and 60 is ignored.
            mVideoSurface.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            upX = event.getX();
                            upY = event.getY();
                            float dx = downX - upX;
                            if( dx >= 60){
                                Log.i(activityName,"is moving to left");
                                previewMode++;
                                previewMode = previewMode%4;
                                switchPriviewMode(previewMode);
                            }else if(dx <= -60){
                                Log.i(activityName,"is moving to right");
                                previewMode--;
                                if(previewMode < 0){
                                    previewMode = 3;
                                }
                                switchPriviewMode(previewMode);
                            }else if (dx <= 10 && dx >= -10){
                                surfaceClick();
                            }
                            Log.w(activityName,"previewMode = "+previewMode);
                            break;
                    }
                    return false;
                }
            });
        }

        // A recording that the preference says is still running makes the red dot blink again.
        if(isRecord == 1){
            new Thread(recording).start();
        }

        // Shows the stored layout icon; a camera request follows only when isLoading is true.
        switchPriviewMode(previewMode);


        settings.edit().putBoolean("ISFIRSTLOAD",false).commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the panel sizes each time the screen comes back, since the orientation may
        // have changed while it was hidden.
        updateLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Release MediaPlayer and LibVLC when exit, and end the red-dot thread
        mMediaPlayer.release();
        mLibVLC.release();
        isRecord = 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The view is attached on each start and detached in onStop, so stop and start leave the
        // output bound to the current surface.
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        if (mVideoSurface != null) {
            vout.setVideoView(mVideoSurface);
        } else {
            vout.setVideoView(mVideoTexture);
        }
        vout.attachViews(this);
        // Plays the stream at the saved RECPATH with 300 ms network caching, so the preview trails
        // the camera by about that much.
        Media media = new Media(mLibVLC, Uri.parse(liveviewPath));
        media.addOption(":network-caching=300");
        mMediaPlayer.setMedia(media);
        media.release();
        mMediaPlayer.play();

        // The listener is created once per start; onStop drops it, so a fresh one is built next
        // time.
        if (mOnLayoutChangeListener == null) {
            mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                private final Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateLayout();
                        updateVideoSurfaces();
                    }
                };
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Reacts only when the frame bounds really change, and removeCallbacks before
                    // post folds several changes in one pass into a single layout update.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                }
            };
        }
        mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removes the listener before stopping playback so no layout update runs against a
        // detached view.
        if (mOnLayoutChangeListener != null) {
            mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
        }
        mMediaPlayer.stop();
        mMediaPlayer.getVLCVout().detachViews();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
    /*************
     * Surface
     *************/
    private final static int SURFACE_BEST_FIT = 0;
    /**
     * Modes read by both layout methods through CURRENT_SIZE: fit, fit screen, fill, fixed 16:9 or
     * 4:3, and native size.
     */
    private final static int SURFACE_FIT_SCREEN = 1;
    private final static int SURFACE_FILL = 2;
    private final static int SURFACE_16_9 = 3;
    private final static int SURFACE_4_3 = 4;
    private final static int SURFACE_ORIGINAL = 5;

    /**
     * Used when the video size is still unknown: instead of resizing views, it lets the player
     * scale the picture inside a window of displayW by displayH. For fit screen, a 1280x720 track
     * on a 1080x960 window has ar 1.78 above dar 1.13, so the scale is 960/720 = 1.33, which fills
     * the height and crops the sides. Fill instead sets the aspect ratio to the window's own
     * ratio.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */
        switch (CURRENT_SIZE) {

            case SURFACE_BEST_FIT:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL: {
                Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
                // Without a current video track, fit screen and fill cannot be computed, and the
                // player settings stay as they were.
                if (vtrack == null)
                    return;
                // Tracks rotated by 90 degrees report width and height the other way round, so
                // their dimensions are swapped before the ratio is taken.
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                if (CURRENT_SIZE == SURFACE_FIT_SCREEN) {
                    int videoW = vtrack.width;
                    int videoH = vtrack.height;

                    if (videoSwapped) {
                        int swap = videoW;
                        videoW = videoH;
                        videoH = swap;
                    }
                    // Non-square pixels widen or narrow the width: 720 pixels at a sample aspect
                    // ratio of 32:27 count as 720*32/27 = 853.
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoW = videoW * vtrack.sarNum / vtrack.sarDen;

                    float ar = videoW / (float) videoH;
                    float dar = displayW / (float) displayH;

                    float scale;
                    if (dar >= ar)
                        scale = displayW / (float) videoW; /* horizontal */
                    else
                        scale = displayH / (float) videoH; /* vertical */
                    mMediaPlayer.setScale(scale);
                    mMediaPlayer.setAspectRatio(null);
                } else {
                    mMediaPlayer.setScale(0);
                    mMediaPlayer.setAspectRatio(!videoSwapped ? ""+displayW+":"+displayH
                            : ""+displayH+":"+displayW);
                }
                break;
            }
            case SURFACE_16_9:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_4_3:
                mMediaPlayer.setAspectRatio("4:3");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_ORIGINAL:
                mMediaPlayer.setAspectRatio(null);
                // A scale of 1 shows the video at its native pixel size, with no fitting.
                mMediaPlayer.setScale(1);
                break;
        }
    }
    /**
     * Sizes the control panel according to the orientation. In portrait (for example 1080x1920),
     * the panel takes 2/5 of the height (768 px) at the bottom, and the display area sits between
     * the title bar and the panel. In landscape (1920x1080), the panel is 1/5 high (216 px) and
     * overlays a full-screen display area, which is why taps can hide it.
     */
    private void updateLayout(){
        screeninfo = getWindowManager().getDefaultDisplay();
        outMetrics = new DisplayMetrics();
        screeninfo.getMetrics(outMetrics);
        screenWidth = screeninfo.getWidth();
        screenHeight = screeninfo.getHeight();
        Log.w(activityName,"screenHeigh = "+screenHeight);
        if (screenHeight> screenWidth){
            isHori = false;
            RelativeLayout.LayoutParams cParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight*2/5);
            cParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            record_controlRL.setLayoutParams(cParams);
            RelativeLayout.LayoutParams dParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            dParams.addRule(RelativeLayout.BELOW, record_tittlebarRL.getId());
            dParams.addRule(RelativeLayout.ABOVE, record_controlRL.getId());
            record_displayRL.setLayoutParams(dParams);
        }else{
            isHori = true;
            RelativeLayout.LayoutParams cParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight/5);
            cParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            record_controlRL.setLayoutParams(cParams);
            RelativeLayout.LayoutParams dParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
            dParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            record_displayRL.setLayoutParams(dParams);
        }
    }
    /**
     * Fits the video into the decor view. In portrait, only the upper half is used: 1080x1920
     * becomes 1080x960. The result is passed to the player as the window size, then the surface
     * and its frame are resized to keep the video's aspect ratio.
     */
    private void updateVideoSurfaces() {
        int screenW = getWindow().getDecorView().getWidth();
        int screenH = getWindow().getDecorView().getHeight();
        Log.w(activityName,"sw = "+screenW+" sh = "+screenH);

        // A zero width or height means the window is not laid out yet; the method returns and
        // waits for the next layout change.
        if (screenW * screenH == 0) {
            Log.e(activityName,"Invalid surface size");
            return;
        }else if (screenW<screenH){
            screenH = screenH /2;
        }

        mMediaPlayer.getVLCVout().setWindowSize(screenW, screenH);

        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
        // Before onNewVideoLayout has reported a size, both views are stretched to the parent and
        // the player does the placement.
        if (mVideoWidth * mVideoHeight == 0) {
            /* Case of OpenGL vouts: handles the placement of the video using MediaPlayer API */
            lp.width  = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mVideoView.setLayoutParams(lp);
            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width  = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(lp);
            changeMediaPlayerLayout(screenW, screenH);

            return;
        }

        // Once the views are sized here, any aspect or scale set earlier by the player is cleared
        // so they do not combine.
        if (lp.width == lp.height && lp.width == RelativeLayout.LayoutParams.MATCH_PARENT) {
            /* We handle the placement of the video using Android View LayoutParams */
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }

        double displayW = screenW, displayH = screenH;
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // If the measured size disagrees with the configured orientation, the width and height are
        // swapped so dar matches the screen as it is held.
        if (screenW > screenH && isPortrait || screenW < screenH && !isPortrait) {
            displayW = screenH;
            displayH = screenW;
        }

        // compute the aspect ratio
        double ar, vw;
        // Equal numerator and denominator, including the 0/0 state before any layout report, are
        // treated as square pixels.
        if (mVideoSarDen == mVideoSarNum) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            ar = (double)mVideoVisibleWidth / (double)mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * (double)mVideoSarNum / mVideoSarDen;
            ar = vw / mVideoVisibleHeight;
        }

        // compute the display aspect ratio
        double dar = displayW / displayH;

        switch (CURRENT_SIZE) {
            // Best fit keeps the whole picture: a 1080x960 area and a 1280x720 video give dar
            // 1.125 below ar 1.778, so the height shrinks to 1080/1.778 = 607.5.
            case SURFACE_BEST_FIT:
                if (dar < ar)
                    displayH = displayW / ar;
                else
                    displayW = displayH * ar;
                break;
            // Fit screen is the reverse test, so the picture covers the area and spills over the
            // smaller dimension.
            case SURFACE_FIT_SCREEN:
                if (dar >= ar)
                    displayH = displayW / ar; /* horizontal */
                else
                    displayW = displayH * ar; /* vertical */
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    displayH = displayW / ar;
                else
                    displayW = displayH * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    displayH = displayW / ar;
                else
                    displayW = displayH * ar;
                break;
            case SURFACE_ORIGINAL:
                // Native size ignores the area and uses the visible size, widened by the sample
                // aspect ratio.
                displayH = mVideoVisibleHeight;
                displayW = vw;
                break;
        }

        // set display size
        lp.width  = (int) Math.ceil(displayW * mVideoWidth / mVideoVisibleWidth);
        // The surface is sized for the whole decoded buffer, while the frame is floored to the
        // visible size. With a 736-line buffer showing 720 lines, the surface gets
        // ceil(607.5*736/720) = 621 and the frame 607, so the padding rows are cropped off.
        lp.height = (int) Math.ceil(displayH * mVideoHeight / mVideoVisibleHeight);
        mVideoView.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = mVideoSurfaceFrame.getLayoutParams();
        lp.width = (int) Math.floor(displayW);
        lp.height = (int) Math.floor(displayH);
        mVideoSurfaceFrame.setLayoutParams(lp);

        // Forces a redraw so the new size shows without waiting for the next frame.
        mVideoView.invalidate();
    }

    /*************
     * Events
     *************/
    private int mVideoHeight = 0;
    /**
     * Last video geometry reported by LibVLC; the zeros before the first report select the
     * player-placement branch of updateVideoSurfaces.
     */
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Stores the new geometry, then recomputes both the panel layout and the surface sizes
        // from it.
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth  = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateLayout();
        updateVideoSurfaces();
    }
    /**
     * Built during field setup on the main thread, so layout runnables posted to it run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler();

    private SurfaceView mVideoSurface = null;
    private TextureView mVideoTexture = null;
    private View mVideoView = null;
    private FrameLayout mVideoSurfaceFrame = null;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    private static final boolean USE_SURFACE_VIEW = true;

    /**
     * Returns to LaunchActivity and closes this screen; the handler calls it when the camera
     * answers with a non-200 status or reports certain Status codes.
     */
    private void relaunch(){
        Toast.makeText(RecordActivity.this, R.string.err_lossconnection,Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.setClass(RecordActivity.this, LaunchActivity.class);
        startActivity(intent);
        RecordActivity.this.finish();
    }

    /**
     * Touch coordinates saved between ACTION_DOWN and ACTION_UP by the surface touch listener.
     */
    private float downX,downY,upX,upY,priviewX;

    private void surfaceClick(){

        // In portrait the panel never overlaps the video, so taps only toggle the title bar and
        // panel in landscape.
        if(isHori) {
            if (record_controlRL.getVisibility() == View.VISIBLE) {
                record_controlRL.setVisibility(View.INVISIBLE);
                record_tittlebarRL.setVisibility(View.INVISIBLE);
            } else {
                record_controlRL.setVisibility(View.VISIBLE);
                record_tittlebarRL.setVisibility(View.VISIBLE);
            }
        }
    }

    private void changeMode(int mode){
        // Modes 2 and 3 pass the current modeNum to the next screen and finish this one; modes 0
        // and 1 stay here and restyle the buttons.
        switch (mode){
            case 2:
                Bundle bundle2 = new Bundle();
                bundle2.putInt("MODE",modeNum);
                Intent intent2 = new Intent();
                intent2.setClass(RecordActivity.this,PlaybackActivity.class);
                intent2.putExtras(bundle2);
                startActivity(intent2);
                RecordActivity.this.finish();
                break;
            case 1:
                record_control_control_recordIV.setImageResource(R.mipmap.icon_shoot);
                record_control_control_captureIV.setImageResource(R.mipmap.icon_video);
                record_control_status_resolutionIV.setImageResource(R.mipmap.icon_scam);
                // Finds the label whose numeric index matches the saved capture setting; comparing
                // the Integer from valueOf with an int unboxes it, so the values are compared as
                // numbers. A table value that is not a number throws NumberFormatException.
                int index1 = settings.getInt("1002",0);
                if(capindex != null){
                    for(int i = 0; i < capindex.length; i++){
                        if (Integer.valueOf(capindex[i]) == index1){
                            record_control_status_resolutionTV.setText(capdensity[i]);
                        }
                    }
                }
                // Saves the mode so the next launch opens in the same record or capture state.
                settings.edit().putInt("RecMode",modeNum).commit();
                break;
            case 0:
                record_control_control_recordIV.setImageResource(R.mipmap.icon_record);
                record_control_control_captureIV.setImageResource(R.mipmap.icon_camera);
                record_control_status_resolutionIV.setImageResource(R.mipmap.icon_svideo);
                // Same lookup for recording resolutions, using setting "2002" and the recording
                // arrays.
                int index = settings.getInt("2002",0);
                if(recindex != null){
                    for(int i = 0; i < recindex.length; i++){
                        if (Integer.valueOf(recindex[i]) == index){
                            record_control_status_resolutionTV.setText(density[i]);
                        }
                    }
                }
                settings.edit().putInt("RecMode",modeNum).commit();
                break;
            case 3:
                Bundle bundle = new Bundle();
                bundle.putInt("MODE",modeNum);
                // BACK tells the settings screen which screen opened it.
                bundle.putString("BACK","Record");
                Intent intent = new Intent();
                intent.setClass(RecordActivity.this,SettingActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                RecordActivity.this.finish();
                break;
        }
    }

    /*****************
     * Wifi command
     *****************/
    Handler resHandler = new Handler(){
        // Runs on the main thread, so every view change after a request happens here. Codes 31 to
        // 33 come from failed requests, and code 0 from a request whose HTTP status was 200. The
        // other codes come from the timer runnables, and their pending work is carried in the
        // shared fields commandStr, status, value and batteryNum.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 35:
                    Toast.makeText(RecordActivity.this,R.string.err_timeout,Toast.LENGTH_SHORT).show();
                    break;
                // Only a non-200 HTTP reply leads to relaunch; malformed URLs (32) and I/O or
                // parse failures (33) just close the dialog.
                case 31:
                    progressDialog.dismiss();
                    Toast.makeText(RecordActivity.this, R.string.err_lossconnection, Toast.LENGTH_SHORT).show();
                    relaunch();
                    break;
                case 33:
                    progressDialog.dismiss();
                    Toast.makeText(RecordActivity.this, R.string.err_lossconnection, Toast.LENGTH_SHORT).show();
                    break;
                case 32:
                    progressDialog.dismiss();
                    Toast.makeText(RecordActivity.this, R.string.err_lossconnection, Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    // The success branch picks its action by comparing commandStr, which still
                    // holds the request that just finished, because each chained step changes it
                    // only after reading it.
                    if(!status.isEmpty()){
                        if(status.equals("0")){
                            // The reply to a stop request clears the recording flag, then either
                            // finishes a pending screen switch or hides the dot and resumes the
                            // preview.
                            if(commandStr.equals("?custom=1&cmd=2001&par=0")){
                                progressDialog.dismiss();
                                if(isChangeMode){
                                    isRecord = 0;
                                    isChangeMode = false;
                                    changeMode(modeNum);
                                }else {
                                    isRecord = 0;
                                    record_redpointIV.setVisibility(View.GONE);
                                    mMediaPlayer.play();
                                }
                                settings.edit().putInt("2016", isRecord).commit();
                            }else if(commandStr.equals("?custom=1&cmd=2001&par=1")){
                                isRecord = 1;
                                settings.edit().putInt("2016", isRecord).commit();
                                new Thread(recording).start();
                                mMediaPlayer.play();
                                new Thread(sleep).start();

                            }else if(commandStr.equals("?custom=1&cmd=3019")) {
                                record_control_status_batteryIV.setImageResource(batteryIcon[batteryNum]);
                            }else if(commandStr.equals("?custom=1&cmd=3001&par=0")){
                                commandStr = "?custom=1&cmd=1001";
                                new Thread(command).start();
                            }else if (commandStr.equals("?custom=1&cmd=1001")){
                                commandStr = "?custom=1&cmd=3001&par=1";
                                new Thread(command).start();
                            }else if (commandStr.equals("?custom=1&cmd=3001&par=1")){
                                commandStr = "?custom=1&cmd=2015&par=1";
                                new Thread(command).start();
                            }else if (commandStr.equals("?custom=1&cmd=2015&par=1")){
                                mMediaPlayer.play();
                                progressDialog.dismiss();
                            }else if(commandStr.contains("?custom=1&cmd=3024")) {
                                if (value.equals("0")){
                                    progressDialog.dismiss();
                                    Toast.makeText(RecordActivity.this,R.string.err_nocard,Toast.LENGTH_SHORT).show();
                                    mMediaPlayer.play();
                                    record_control_control_recordIV.setClickable(true);
                                }else if (value.equals("1")){
                                    if (modeNum == 0){
                                        if (isRecord == 1){
                                            commandStr = "?custom=1&cmd=2001&par=0";
                                            new Thread(command).start();
                                        }else {
                                            commandStr = "?custom=1&cmd=2001&par=1";
                                            new Thread(command).start();
                                        }
                                    }else{
                                        commandStr = "?custom=1&cmd=3001&par=0";
                                        new Thread(command).start();
                                    }

                                }else{
                                    progressDialog.dismiss();
                                    Toast.makeText(RecordActivity.this,R.string.err_cardlock, Toast.LENGTH_SHORT).show();
                                    mMediaPlayer.play();
                                }
                            }else if(commandStr.contains("?custom=1&cmd=3028&par=")){
                                new Thread(sleep2500).start();
                            }else{
                                mMediaPlayer.play();
                            }
                        }else if (status.equals("-7")) {
                            progressDialog.dismiss();
                            Toast.makeText(RecordActivity.this, "MOVIE_FULL", Toast.LENGTH_SHORT).show();
                        }else if (status.equals("-8")){
                            progressDialog.dismiss();
                            Toast.makeText(RecordActivity.this,"MOVIE_WR_ERROR",Toast.LENGTH_SHORT).show();
                        } else if (status.equals("-9")) {
                            progressDialog.dismiss();
                            Toast.makeText(RecordActivity.this, "MOVIE_SLOW", Toast.LENGTH_SHORT).show();
                        }else if (status.equals("-11")){
                            mMediaPlayer.play();
                            progressDialog.dismiss();
                            Toast.makeText(RecordActivity.this,R.string.err_cardfull,Toast.LENGTH_SHORT).show();
                        }else if (status.equals("-13")){
                            if (commandStr.contains("?custom=1&cmd=2015&par=1")){
                                progressDialog.dismiss();
                                mMediaPlayer.play();
                            }
                        }else if (status.equals("-256")) {
                            progressDialog.dismiss();
                            Toast.makeText(RecordActivity.this,R.string.function_notsupport,Toast.LENGTH_SHORT).show();
                            mMediaPlayer.play();
                        }else{
                            // Any other failure also closes the dialog and resumes the preview
                            // that the record button stopped.
                            Log.w(activityName,commandStr+" Command Failed status = "+status);
                            progressDialog.dismiss();
                            mMediaPlayer.play();
                        }
                    }else{
                        Toast.makeText(RecordActivity.this, "Status is empty...", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    progressDialog.dismiss();
                    break;
                case 2:
                    record_control_status_batteryIV.setImageResource(batteryIcon[batteryNum]);
                    break;
                case 9:
                    // Reads the Status tag out of socketStr. Codes 3 and 6 clear the recording
                    // flags and relaunch, -7 restarts this screen with a progress dialog, and -10
                    // relaunches with a low-battery message.
                    String code = null;
                    if(socketStr.contains("<Status>")){
                        int start = socketStr.indexOf("<Status>");
                        int last = socketStr.indexOf("</Status>");
                        code = socketStr.substring(start+8,last);
                    }
                    if(!code.isEmpty()) {
                        if (code.equals("3")){
                            isRecord = 0;
                            settings.edit().putBoolean("ISREC",false).commit();
                            relaunch();
                        }else if(code.equals("6")){
                            isRecord = 0;
                            settings.edit().putBoolean("ISREC",false).commit();
                            relaunch();
                        }else if (code.equals("-7")) {
                            Toast.makeText(RecordActivity.this,R.string.err_cardfull,Toast.LENGTH_SHORT).show();
                            progressDialog = ProgressDialog.show(RecordActivity.this, "", getResources().getString(R.string.progress_process));
                            mMediaPlayer.stop();
                            isRecord = 0;
                            settings.edit().putBoolean("ISREC",false).commit();
                            Intent intent = new Intent();
                            intent.setClass(RecordActivity.this, RecordActivity.class);
                            startActivity(intent);
                            RecordActivity.this.finish();
                        }else if (code.equals("-10")) {
                            relaunch();
                            Toast.makeText(RecordActivity.this, R.string.err_lowbattery, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 3:
                    // Called once a second by the recording runnable; flipping the visibility each
                    // time makes the dot blink with a two-second period.
                    if(isRecord == 1) {
                        if(record_redpointIV.getVisibility() == View.VISIBLE){
                            record_redpointIV.setVisibility(View.INVISIBLE);
                        }else{
                            record_redpointIV.setVisibility(View.VISIBLE);
                        }
                    }else {
                        record_redpointIV.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 4:
                    record_redpointIV.setVisibility(View.INVISIBLE);
                    break;
                case 5:
                    progressDialog.dismiss();
                    break;
                // Sends the preview layout; previewMode is read when the message is handled, so
                // the latest swipe wins.
                case 6: //Control Display Mode
                    commandStr = "?custom=1&cmd=3028&par="+ previewMode;
                    Log.i(activityName,"command = "+commandStr);
                    new Thread(command).start();
                    break;
                case 7:
                    commandStr = "?custom=1&cmd=2015&par=1";
                    new Thread(command).start();
                    break;
                case 8:
                    mMediaPlayer.play();
                    // The layout is saved under key "3028" only after the camera has accepted it
                    // and the wait has passed.
                    settings.edit().putInt("3028",previewMode).commit();
                    record_liveview_infoIV.setVisibility(View.GONE);
                    progressDialog.dismiss();
                    break;
            }
        }
    };
    /**
     * Requests go to the URL in system property camera.address, with commandStr appended to it.
     */
    private final String addStr = System.getProperty("camera.address", "http://192.168.1.254/");
    /**
     * Shared between the request threads and resHandler: a thread writes status, value and
     * resultStr, then posts a message that the handler reads on the UI thread.
     */
    private String commandStr,socketStr,resultStr,status,errorStr,value,bStatus,bValue,resultBattery;
    /*****************
     * GET Command
     *****************/
    Runnable command = new Runnable() {
        // Waits in 100 ms steps while another request has isPostUse set, marks it as busy, runs a
        // GET with 8 s connect and read timeouts, and clears the flag before posting the result
        // code.
        @Override
        public void run() {
            Message msg = new Message();
            while (isPostUse) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            isPostUse = true;

            try {
                URL url = new URL(addStr+commandStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setReadTimeout(8000);
                urlConnection.setConnectTimeout(8000);
                urlConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream inputStream = urlConnection.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int len;
                    byte[] data = new byte[1024];
                    while ((len = inputStream.read(data))!= -1){
                        buffer.write(data,0,len);
                    }
                    inputStream.close();
                    buffer.close();
                    // The body is read to the end in 1024-byte chunks and decoded with the
                    // platform charset.
                    resultStr = new String(buffer.toByteArray());

                    //Check Command Status
                    int i_start = resultStr.indexOf("<Status>")+8;
                    int i_last = resultStr.indexOf("</Status>");
                    status = resultStr.substring(i_start,i_last);

                    //Pick up the value
                    if (commandStr.equals("?custom=1&cmd=2009")){
                        i_start = resultStr.indexOf("<Value>")+7;
                        i_last = resultStr.indexOf("</Value>");
                        value = resultStr.substring(i_start,i_last);
                        // Integer.valueOf throws NumberFormatException for non-numeric text, which
                        // the catch below also reports.
                        valueNum = Integer.valueOf(value);
                    }else if (commandStr.equals("?custom=1&cmd=3019")){
                        i_start = resultStr.indexOf("<Value>")+7;
                        i_last = resultStr.indexOf("</Value>");
                        value = resultStr.substring(i_start,i_last);
                        // batteryNum is updated here on the worker thread and shown later by the
                        // handler through batteryIcon.
                        batteryNum = Integer.valueOf(value);
                    }else if (commandStr.equals("?custom=1&cmd=3024")){
                        Log.i(activityName,"com 3024: \n"+resultStr);
                        i_start = resultStr.indexOf("<Value>")+7;
                        i_last = resultStr.indexOf("</Value>");
                        value = resultStr.substring(i_start,i_last);
                    }

                    msg.what = 0;
                }else{
                    errorStr = Integer.toString(urlConnection.getResponseCode());
                    Log.w(activityName,"error code = "+errorStr);

                    msg.what = 31;
                }
            } catch (MalformedURLException e) {
                msg.what = 32;
                errorStr = e.toString();
                Log.w(activityName,"error with "+errorStr);
                e.printStackTrace();
            } catch (IOException | RuntimeException e) {
                // A reply without its Status or Value tags makes substring throw, and is reported
                // like an I/O failure.
                msg.what = 33;
                errorStr = e.toString();
                Log.w(activityName,"error with "+errorStr);
                e.printStackTrace();
            }
            isPostUse = false;
            resHandler.sendMessage(msg);
        }
    };
    /**
     * Polls the battery with its own response fields, so it leaves the status and value of the
     * main request alone. It shares the isPostUse wait and uses 5 s timeouts. Success posts 2;
     * failure posts 34, which has no case in resHandler, so nothing changes on screen.
     */
    Runnable batteryCommand = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            while (isPostUse) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            isPostUse = true;

            try {
                URL url = new URL(addStr + "?custom=1&cmd=3019");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream inputStream = urlConnection.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int len;
                    byte[] data = new byte[1024];
                    while ((len = inputStream.read(data))!= -1){
                        buffer.write(data,0,len);
                    }
                    inputStream.close();
                    buffer.close();
                    resultBattery = new String(buffer.toByteArray());

                    int i_start = resultBattery.indexOf("<Status>")+8;
                    int i_last = resultBattery.indexOf("</Status>");
                    bStatus = resultBattery.substring(i_start,i_last);

                    i_start = resultBattery.indexOf("<Value>")+7;
                    i_last = resultBattery.indexOf("</Value>");
                    bValue = resultBattery.substring(i_start,i_last);
                    batteryNum = Integer.valueOf(bValue);

                    msg.what = 2;
                }else{
                    errorStr = Integer.toString(urlConnection.getResponseCode());
                    msg.what = 34;
                }
            } catch (MalformedURLException e) {
                msg.what = 34;
                errorStr = e.toString();
                e.printStackTrace();
            } catch (IOException e) {
                msg.what = 34;
                errorStr = e.toString();
                e.printStackTrace();
            }
            isPostUse = false;
            resHandler.sendMessage(msg);
        }
    };
    /**
     * Posts code 3 every second while isRecord is 1; after isRecord drops to 0, the loop ends
     * within about one second.
     */
    Runnable recording = new Runnable() {
        @Override
        public void run() {
            while (isRecord == 1){
                Message msg = new Message();
                msg.what = 3;
                resHandler.sendMessage(msg);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Dismisses the progress dialog 1200 ms after recording has started.
     */
    Runnable sleep = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message msg = new Message();
            msg.what = 1;
            resHandler.sendMessage(msg);
        }
    };
    /**
     * Posts code 6 after 500 ms, which makes the handler send the preview-layout request.
     */
    Runnable sleep500 = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message msg = new Message();
            msg.what = 6;
            resHandler.sendMessage(msg);
        }
    };
    /**
     * Posts code 8 after 2500 ms, which resumes the preview, saves the layout and hides its icon.
     */
    Runnable sleep2500 = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message msg = new Message();
            msg.what = 8;
            resHandler.sendMessage(msg);
        }
    };

    /**
     * Uses the previewMode field rather than its argument; callers update the field first. With
     * isLoading set, the steps are: show a dialog, send 3028 after 500 ms, and on success wait
     * 2500 ms more before resuming. That comes to about three seconds plus the request time.
     */
    private void switchPriviewMode(int mode){
        record_liveview_infoIV.setImageResource(previewIcon[previewMode]);
        record_liveview_infoIV.setVisibility(View.VISIBLE);
        if (isLoading){
            progressDialog = ProgressDialog.show(RecordActivity.this, "", getResources().getString(R.string.progress_process));
            new Thread(sleep500).start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Asks for confirmation before leaving; returning true consumes the key so the default
        // back handling does not finish the screen, and cancel simply closes the dialog.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            new AlertDialog.Builder(RecordActivity.this).setMessage(R.string.checkLeave)
                    .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RecordActivity.this.finish();
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
