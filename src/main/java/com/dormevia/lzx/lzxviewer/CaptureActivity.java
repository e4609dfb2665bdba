/*
 * Shows a live video stream from a camera in a libvlc player on a SurfaceView, and sends an HTTP
 * capture command to the same camera. onResume builds a fresh player, and onPause or onDestroy
 * tear it down. libvlc reports the video size through setSurfaceSize, which posts it to MyHandler
 * on the main thread. MyHandler passes it to setSize, which sizes the surface and control panel
 * for the current orientation. A capture click stops playback and runs the command Runnable on a
 * new thread; it shares commandStr, status, resultStr and errorStr with resHandler, which reads
 * them once the result message arrives. The other controls hand over to other activities through a
 * MODE extra.
 */
package com.dormevia.lzx.lzxviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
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
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaList;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, IVideoPlayer {

    /**
     * Message code for a video size posted by setSurfaceSize; MyHandler checks for it before it
     * reads the libvlc event bundle.
     */
    private static final int VideoSizeChanged = -1;
    private static String activityName = "CaptureActivity";
    /**
     * Labels shown in the status bar, indexed by the int stored under preference key "1002", so
     * that value must stay within 0 to 7.
     */
    private String[] capdensity = new String[]{"12M", "10M", "8M", "5M", "3M", "2MHD", "VGA", "1M"};
    /**
     * Indexed by batteryNum, so only 0 to 5 are valid; the default of 4 picks the fifth entry.
     */
    private int[] batteryIcon = new int[]{R.mipmap.icon_battery100, R.mipmap.icon_battery66, R.mipmap.icon_battery33,
            R.mipmap.icon_battery0, R.mipmap.icon_battery0, R.mipmap.icon_charging};
    private static String capturePath = "http://192.168.1.254:8192";
    /**
     * The command string is appended to this base as it is, so the base ends with a slash and each
     * command starts with "?"; the system property can replace the default.
     */
    private static String addStr = System.getProperty("camera.address", "http://192.168.1.254/");
    private String commandStr;
    private String status;
    private String resultStr;
    private String errorStr;
    private String value;
    private int videoHeight;
    private int videoWidth;
    private int batteryNum, valueNum;
    private int panelHeight;
    /**
     * restartCount arrives in the "COUNT" extra and is passed on when building the player fails,
     * so repeated failures add up across activities.
     */
    private int sleepTime, restartCount;
    /**
     * True while the title bar and control panel are visible; only a surface click in landscape
     * flips it.
     */
    private boolean isOpne;
    private Display screeninfo;
    private DisplayMetrics outMetrics;
    private FrameLayout captrue_liveviewFL;
    private RelativeLayout capture_tittlebarRL, capture_controlRL;
    private LinearLayout capture_control_controlLL;
    private ImageView capture_control_control_captureIV, capture_tittle_backIV, capture_control_control_recordIV,
            capture_control_control_playbackIV, capture_tittle_settingIV,capture_control_status_batteryIV;
    private TextView capture_control_status_resolutionTV;
    private SurfaceView captureSurface;
    private SurfaceHolder captureHolder;
    private LibVLC libvlc;
    private SharedPreferences settings;
    private MediaList list;
    private ProgressDialog progressDialog;
    /**
     * Built during field setup on the main thread, so it runs on the main looper. The weak
     * reference inside keeps queued libvlc events from holding the activity.
     */
    private Handler mHandler = new MyHandler(this);

    /**
     * Created with the activity, so it handles messages on the main thread and can touch dialogs
     * and toasts. It receives the outcome of the command thread: 0 means the status was parsed, 31
     * a non-200 HTTP code, 32 a malformed URL and 33 any other I/O error or a reply without its
     * status.
     */
    Handler resHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The capture click shows the dialog and stops the stream before sending 1001, so
            // every outcome, any status or a failure, closes the dialog and plays the stream
            // again, unless onPause has released the player meanwhile.
            progressDialog.dismiss();
            if (commandStr.equals("?custom=1&cmd=1001") && libvlc != null) {
                libvlc.play();
            }
            switch (msg.what) {
                case 0:
                    // A status came back; nothing more is shown for it.
                    break;
                case 31:
                    Toast.makeText(CaptureActivity.this, "network error, error code = " + errorStr, Toast.LENGTH_SHORT).show();
                    break;
                case 32:
                    Toast.makeText(CaptureActivity.this, "error: " + errorStr, Toast.LENGTH_SHORT).show();
                    break;
                case 33:
                    Toast.makeText(CaptureActivity.this, "error: " + errorStr, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Runs on a thread started per capture click. It reads commandStr when it builds the URL and
     * writes status or errorStr before posting, so resHandler sees the values of this request.
     */
    Runnable command = new Runnable() {
        public void run() {
            Log.i(activityName, "command thread is start");
            // Every path below sets what before the message is sent, so the default of 0 is never
            // relied on.
            Message statusMsg = new Message();
            try {
                URL url = new URL(addStr + commandStr);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // With 3000 ms for both connect and read, an unreachable camera fails as a
                // timeout, which is an IOException and is reported as code 33.
                connection.setReadTimeout(3000);
                connection.setConnectTimeout(3000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    // Copies the whole body in 1024-byte chunks until read returns -1, so replies
                    // longer than one buffer are kept whole.
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    is.close();
                    os.close();
                    // Decodes with the platform default charset, which is enough for the ASCII
                    // tags searched below.
                    resultStr = new String(os.toByteArray());
                    Log.i(activityName, "status result = " + resultStr);
                    // 8 is the length of "<Status>", so for a reply "<Status>0</Status>"
                    // startpos lands on the 0 and status becomes "0". A reply without both
                    // tags throws here, and the catch below reports it.
                    int startpos = resultStr.indexOf("<Status>") + 8;
                    int endpos = resultStr.indexOf("</Status>");
                    status = resultStr.substring(startpos, endpos);
                    statusMsg.what = 0;
                } else {
                    // A second getResponseCode call returns the code already read, so the toast
                    // shows the same non-200 value, for example "404".
                    errorStr = Integer.toString(connection.getResponseCode());
                    statusMsg.what = 31;
                }
            } catch (MalformedURLException e) {
                statusMsg.what = 32;
                errorStr = e.toString();
            } catch (IOException | RuntimeException e) {
                statusMsg.what = 33;
                errorStr = e.toString();
            }

            // resHandler was created on the main thread, so the toast and dialog work runs there
            // and not on this worker thread.
            resHandler.sendMessage(statusMsg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // Without extras the defaults below are used, the same ones getInt falls back to when a
        // key is absent.
        Bundle countBundle = getIntent().getExtras();
        if (countBundle == null) {
            batteryNum = 4;
            valueNum = 0;
            Log.w(activityName, "Bundle is null");
        } else {
            batteryNum = countBundle.getInt("Battery", 4);
            valueNum = countBundle.getInt("MaxValue", 0);
        }
        restartCount = countBundle == null ? 0 : countBundle.getInt("COUNT", 0);

        // Also read in setSize to pick the resolution label, so this must be set before any size
        // arrives.
        settings = getSharedPreferences("LZXVIEWER", MODE_PRIVATE);

        screeninfo = getWindowManager().getDefaultDisplay();

        captrue_liveviewFL = findViewById(R.id.captrue_liveviewFL);

        captureSurface = findViewById(R.id.captureSurface);
        captureHolder = captureSurface.getHolder();
        captureHolder.addCallback(this);
        // Clicks in portrait do nothing; in landscape each click toggles between full screen with
        // the bars hidden and the bars shown.
        captureSurface.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(activityName, "Surface is onClick");
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Log.i(activityName, "Orientation is Landscape");
                    if (isOpne) {
                        // Below Jelly Bean full screen is set through the window flag; from Jelly
                        // Bean on it uses the decor view's system UI flags.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            getWindow().setFlags(
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } else {
                            View decorView = getWindow().getDecorView();
                            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                            decorView.setSystemUiVisibility(uiOptions);
                        }
                        capture_tittlebarRL.setVisibility(View.INVISIBLE);
                        capture_controlRL.setVisibility(View.INVISIBLE);
                        isOpne = false;
                    } else {
                        Log.i(activityName, "Control Panal is going to open");
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//恢复
                        } else {
                            View decorView = getWindow().getDecorView();
                            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                            decorView.setSystemUiVisibility(uiOptions);
                        }
                        capture_tittlebarRL.setVisibility(View.VISIBLE);
                        capture_controlRL.setVisibility(View.VISIBLE);
                        isOpne = true;
                    }

                }
            }
        });
        // The bars start visible, so the first landscape click hides them. The bars are looked up
        // below this listener, which still works because clicks only arrive after onCreate
        // returns.
        isOpne = true;


        capture_tittlebarRL = findViewById(R.id.capture_tittlebarRL);
        capture_controlRL = findViewById(R.id.capture_controlRL);

        capture_tittle_backIV = findViewById(R.id.capture_tittle_backIV);
        // Same hand-over as the back key in onKeyDown: opens PlaybackActivity with MODE 1 and
        // finishes this one.
        capture_tittle_backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent backIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", 1);
                backIntent.setClass(CaptureActivity.this, PlaybackActivity.class);
                backIntent.putExtras(bundle);
                startActivity(backIntent);
                finish();
            }
        });

        capture_tittle_settingIV = findViewById(R.id.capture_tittle_settingIV);
        // This activity is not finished here, so returning from SettingActivity runs onResume and
        // builds a new player. The "BACK" extra tells SettingActivity where it was opened from.
        capture_tittle_settingIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("BACK", "Capture");
                Intent setIntent = new Intent();
                setIntent.putExtras(bundle);
                setIntent.setClass(CaptureActivity.this, SettingActivity.class);
                startActivity(setIntent);
            }
        });

        capture_control_controlLL = findViewById(R.id.capture_control_controlLL);

        capture_control_control_captureIV = findViewById(R.id.capture_control_control_captureIV);
        capture_control_control_captureIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped while the capture command runs. resHandler dismisses the
                // dialog and restarts playback once the reply, or its failure, comes back.
                progressDialog = ProgressDialog.show(CaptureActivity.this, "", getResources().getString(R.string.progress_process));
                libvlc.stop();
                commandStr = "?custom=1&cmd=1001";
                new Thread(command).start();
            }
        });

        capture_control_control_recordIV = findViewById(R.id.capture_control_control_recordIV);
        // Opens SwitchActivity with MODE 0, unlike the playback and back paths, which use MODE 1.
        capture_control_control_recordIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent captureIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", 0);
                captureIntent.setClass(CaptureActivity.this, SwitchActivity.class);
                captureIntent.putExtras(bundle);
                startActivity(captureIntent);
                finish();
            }
        });

        capture_control_control_playbackIV = findViewById(R.id.capture_control_control_playbackIV);
        capture_control_control_playbackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", 1);
                Intent playbackIntent = new Intent();
                playbackIntent.setClass(CaptureActivity.this, PlaybackActivity.class);
                playbackIntent.putExtras(bundle);
                startActivity(playbackIntent);
                finish();
            }
        });

        capture_control_status_resolutionTV = findViewById(R.id.capture_control_status_resolutionTV);
        // The resolution label stays empty until setSize fills it on the first size report.
        capture_control_status_resolutionTV.setText("");

        capture_control_status_batteryIV = findViewById(R.id.capture_control_status_batteryIV);
        // A "Battery" extra outside 0 to 5 would make this index out of range.
        capture_control_status_batteryIV.setImageResource(batteryIcon[batteryNum]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(activityName, "onResume");
        // The metrics are read before createPlayer because setSize, triggered by the player's size
        // callback, reads outMetrics.
        outMetrics = new DisplayMetrics();
        screeninfo.getMetrics(outMetrics);
        createPlayer(capturePath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(activityName, "onPause");
        // Releasing here and again in onDestroy is fine, because releasePlayer returns at once
        // when libvlc is already null.
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(activityName, "onDestroy");
        releasePlayer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the display size rather than a video size to redo the layout for the new
        // orientation, with the metrics read again for it.
        screeninfo.getMetrics(outMetrics);
        setSize(screeninfo.getWidth(), screeninfo.getHeight());
    }

    /**
     * Stores the size as the current video size, then lays out the views. In landscape the surface
     * fills the screen height at the video aspect ratio. In portrait it fills the width and splits
     * the screen 60/40 between the live view and the control panel.
     */
    private void setSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        Log.w(activityName, "videoWidth = " + videoWidth + "  videoHeight = " + videoHeight);
        // videoAR is computed before the guard, but it is only used after it, so a zero height
        // never reaches the layout math.
        float videoAR = (float) videoWidth / videoHeight;
        // After releasePlayer zeroes the sizes, or when a report has no area, the layout is left
        // as it is.
        if (videoWidth * videoHeight <= 1)
            return;
        // force surface buffer size
        captureHolder.setFixedSize(videoWidth, videoHeight);
        // set display size
        android.view.ViewGroup.LayoutParams lp = captureSurface.getLayoutParams();
        android.view.ViewGroup.LayoutParams frame_layoutParams = captrue_liveviewFL.getLayoutParams();
        android.view.ViewGroup.LayoutParams layoutParams = capture_controlRL.getLayoutParams();
        android.view.ViewGroup.LayoutParams land_layoutParams = capture_control_controlLL.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Example: a 1280x720 video on a screen 1080 pixels high gives videoAR 1.777..., so
            // the surface becomes 1920x1080.
            int screenHeight = outMetrics.heightPixels;
            float density = screenHeight / videoHeight;
            lp.height = screenHeight;
            lp.width = (int) (screenHeight * videoAR);
            land_layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            land_layoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            capture_control_controlLL.setLayoutParams(land_layoutParams);
        } else {
            // Example: a 1080x1920 portrait screen with a 1280x720 video gives a surface 1080 wide
            // and 607 high, a live view 1152 high and a control panel 768 high.
            int screenHeight = outMetrics.heightPixels;
            int screenWidth = outMetrics.widthPixels;
            lp.width = screenWidth;
            lp.height = (int) (screenWidth / videoAR);
            frame_layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            frame_layoutParams.height = (int) (screenHeight * 0.6);
            captrue_liveviewFL.setLayoutParams(frame_layoutParams);
            layoutParams.height = (int) (screenHeight * 0.4);
            capture_controlRL.setLayoutParams(layoutParams);
        }
        captureSurface.setLayoutParams(lp);
        captureSurface.invalidate();
        // A missing preference falls back to index 0, the first label.
        int capsize = settings.getInt("1002", 0);
        capture_control_status_resolutionTV.setText(capdensity[capsize]);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(activityName, "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Attaches only while a player exists, and passes this activity so that libvlc can report
        // sizes through setSurfaceSize.
        if (libvlc != null)
            libvlc.attachSurface(holder.getSurface(), this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(activityName, "surfaceDestroyed");
    }

    /**
     * Only width and height are used; the visible size and aspect arguments are ignored. Posting
     * to mHandler moves the work onto the main thread, where views may be changed.
     */
    public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        Message msg = Message.obtain(mHandler, VideoSizeChanged, width, height);
        msg.sendToTarget();
    }

    private void createPlayer(String media) {
        // Any previous instance is torn down first, so each resume starts from a fresh player.
        // releasePlayer drops the surface holder, so it is taken from the surface again.
        releasePlayer();
        captureHolder = captureSurface.getHolder();
        try {
            // The player settings below are applied before LibVLC.restart, so the restarted
            // instance is built with them.
            libvlc = LibVLC.getInstance();
            libvlc.setHardwareAcceleration(LibVLC.HW_ACCELERATION_DISABLED);
            libvlc.setSubtitlesEncoding("");
            libvlc.setAout(LibVLC.AOUT_OPENSLES);
            libvlc.setTimeStretching(true);
            libvlc.setChroma("RV32");
            libvlc.setVerboseMode(true);
            LibVLC.restart(this);
            // Registered here and removed first thing in releasePlayer, so events only reach
            // mHandler while this player exists.
            EventHandler.getInstance().addHandler(mHandler);
            captureHolder.setFormat(PixelFormat.RGBX_8888);
            captureHolder.setKeepScreenOn(true);
            list = libvlc.getMediaList();
            // The list is cleared before the single stream is added, so playIndex(0) always plays
            // that stream.
            list.clear();
            list.add(new Media(libvlc, LibVLC.PathToURI(capturePath)), false);
            libvlc.playIndex(0);
        } catch (Exception e) {
            Log.w(activityName, e);
            Intent resetIntent = new Intent();
            // Example: a first failure with no COUNT extra goes from 0 to 1 and opens
            // RecordActivity; a failure arriving with COUNT 4 reaches 5 and opens LaunchActivity
            // instead.
            restartCount++;
            if (restartCount >= 5) {
                resetIntent.setClass(this, LaunchActivity.class);
                Toast.makeText(CaptureActivity.this, R.string.err_create, Toast.LENGTH_SHORT).show();
            } else {
                resetIntent.setClass(this, RecordActivity.class);
                Toast.makeText(CaptureActivity.this, R.string.err_lossconnection, Toast.LENGTH_SHORT).show();
            }
            Bundle restartBundle = new Bundle();
            restartBundle.putInt("COUNT", restartCount);
            resetIntent.putExtras(restartBundle);
            startActivity(resetIntent);
            finish();
        }
    }

    private void releasePlayer() {
        if (libvlc == null)
            return;
        // The event handler is detached before the player stops, so a stop or end event from this
        // instance no longer reaches MyHandler.
        EventHandler.getInstance().removeHandler(mHandler);
        libvlc.stop();
        libvlc.detachSurface();
        captureHolder = null;
        libvlc.closeAout();
        libvlc.destroy();
        libvlc = null;

        // Zeroing the sizes makes setSize skip layout until the next player reports a real size.
        videoWidth = 0;
        videoHeight = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The back key leaves the same way as the back icon; every other key gets the default
        // handling and result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent backIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("MODE", 1);
            backIntent.setClass(CaptureActivity.this, PlaybackActivity.class);
            backIntent.putExtras(bundle);
            startActivity(backIntent);
            finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private static class MyHandler extends Handler {
        private WeakReference<CaptureActivity> mOwner;

        public MyHandler(CaptureActivity owner) {
            mOwner = new WeakReference<CaptureActivity>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            CaptureActivity player = mOwner.get();
            // Size messages use the what field; libvlc events carry their type in the "event"
            // entry of the data bundle instead.
            if (msg.what == VideoSizeChanged) {
                player.setSize(msg.arg1, msg.arg2);
                return;
            }
            // Libvlc events
            Bundle b = msg.getData();
            switch (b.getInt("event")) {
                case EventHandler.MediaPlayerEndReached:
                    // When the stream ends the player is released, and nothing restarts it until
                    // onResume runs again.
                    player.releasePlayer();
                    break;
                default:
                    break;
            }
        }
    }
}
