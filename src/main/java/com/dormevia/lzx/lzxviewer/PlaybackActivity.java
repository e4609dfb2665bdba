/*
 * Lists the recordings held on a networked camera and lets the user download, delete or play them,
 * or switch to recording or capture. Every request is an HTTP GET built from addStr plus the
 * shared commandStr, run on a worker thread that reports back through resHandler by message code.
 * Loading runs as a chain: onResume calls refreshList, which leads to getList, then to parsing
 * (code 0), then to fetching thumbnails one at a time (code 1), then to showing them (code 4).
 * Downloads (code 11) and deletes (code 12) walk the choose flags one index at a time, with
 * downloadCounter as the cursor. Any connection failure (codes 10 and 31) leaves for
 * LaunchActivity.
 */
package com.dormevia.lzx.lzxviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class PlaybackActivity extends Activity {

    private static final String activityName = "PlaybackActivity";

    private static String sdPath;
    private static String logPath;
    /**
     * Base URL put in front of every request path; the system property camera.address replaces the
     * default when it is set.
     */
    private static final String addStr = System.getProperty("camera.address", "http://192.168.1.254/");

    /**
     * Query or path of the next request. It is written on the UI thread just before a worker
     * starts, and command uses it again afterwards to choose the reply code, so a new request must
     * not be issued while another is in flight.
     */
    private String commandStr;
    private String status;
    private String resultStr;
    /**
     * Parallel arrays: index i in each one describes the same camera file. Case 0 of resHandler
     * fills them in reverse reply order, and bitmap and choose are allocated with the same length.
     */
    private String[] fileName, filePath, fileDate, fileTime, fileTimelong, fileSize;
    /**
     * counter is the cursor of the thumbnail loop; downloadCounter is the cursor shared by the
     * download and delete loops. After it has been incremented, downloadCounter - 1 is the item
     * being handled. downloadLength and contentLength feed the byte progress text shown by case 7.
     */
    private int counter, downloadCounter, downloadLength, downloadPercent;
    private int itemWidth, lastItem = 0, firstItem;
    private long lengthCount, contentLength;
    /**
     * isOpen tracks whether the side menu is on screen. isInit is true until the first finished
     * load attaches the adapter to the list view.
     */
    private boolean isOpen, isInit, isGoingdown;
    /**
     * Number of currently checked items. The checkbox handler in ListAdapter keeps it equal to the
     * count of true entries in choose, and cancelChoose resets it to 0.
     */
    private int isChoose;
    /**
     * path is the app folder on external storage; finished videos go to its DCIM folder, tmpPath
     * caches the list thumbnails and thumPath holds thumbnails of downloaded files.
     */
    private String dpath, tmpPath, thumPath, path;

    private ListAdapter listAdapter;

    private Display screeninfo;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private Vibrator vibrator;

    private SharedPreferences settings;

    private LinearLayout playback_menuLL, playback_actionLL, playback_multi_actionLL;
    private TextView playback_menucamsetTV, playback_menulocalTV, playback_menusyssetTV;
    private ImageView playback_tittle_menuIV;
    private ImageView playback_tittle_recordIV, playback_tittle_captureIV;
    private ListView playback_itemLV;
    private ImageView playback_menu_playIV;
    private ImageView playback_menu_downloadIV, playback_menu_multi_downloadIV;
    private ImageView playback_menu_delIV, playback_menu_multi_delIV;
    private ImageView playback_menu_cancelIV, playback_menu_multi_cancelIV;

    private Bitmap thumbBitmap;
    private AlertDialog playback_itemDialog;
    private ProgressDialog progressDialog;

    /**
     * Decoded thumbnails aligned with fileName. An entry stays null when its cached PNG is missing
     * or empty, and the list then shows no image for that entry.
     */
    private Bitmap[] bitmap;
    private String[] tmp;

    private int bitmapNum, bitmapCounter;
    /**
     * Checkbox state per list entry. It stays null until a list reply has been parsed, so
     * cancelChoose and the adapter need a parsed list before they run.
     */
    private boolean[] choose;

    private DBManager database;

    private Process process;
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);

        //建立除錯檔
        sdPath = Environment.getExternalStorageDirectory().toString();
        logPath = sdPath + "/LZX/CamCan/logcat";
        // The file name adds the current time in milliseconds, so each launch gets a new file. If
        // the folder does not exist, createNewFile throws; the stack trace is printed and setup
        // continues.
        File logFile = new File(logPath, activityName + System.currentTimeMillis() + ".txt");
        if (!logFile.exists()){
            try{
                logFile.createNewFile();
            } catch (IOException e){
                e.printStackTrace();
            }
        }

        // This dialog stays up for the whole initial load. Either case 4 of resHandler or the
        // error case dismisses it.
        progressDialog = ProgressDialog.show(PlaybackActivity.this, "", getResources().getString(R.string.progress_process));

        path = Environment.getExternalStorageDirectory().toString() + "/LZX/CamCan";
        tmpPath = path + "/DCIM/.tmp";
        thumPath = path + "/DCIM/.thum";
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is acquired in onResume and released in onPause, so the screen stays on
        // only while this screen is in front.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Keep Screen On");
        vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);

        settings = getSharedPreferences("LZXVIEWER", MODE_PRIVATE);

        database = new DBManager(this);
        database.openDatabase();

        screeninfo = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        screeninfo.getMetrics(displayMetrics);
        // Each thumbnail is drawn as a square one quarter of the screen width wide; a 1080 px wide
        // screen gives 270 px.
        itemWidth = displayMetrics.widthPixels / 4;

        playback_tittle_menuIV = findViewById(R.id.playback_tittle_menuIV);
        playback_tittle_menuIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuSwitch();
            }
        });

        playback_actionLL = findViewById(R.id.playback_actionLL);
        playback_actionLL.setVisibility(View.GONE);
        playback_menulocalTV = findViewById(R.id.playback_menulocalTV);
        playback_menulocalTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PlaybackActivity.this, FileActivity.class);
                startActivity(intent);
                PlaybackActivity.this.finish();
            }
        });

        playback_menu_playIV = findViewById(R.id.playback_menu_playIV);
        playback_menu_playIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        playback_menu_downloadIV = findViewById(R.id.playback_menu_downloadIV);
        playback_menu_downloadIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single-item and multi-item download buttons behave the same way. Both reset
                // the cursor to 0 and start the case 11 loop, which downloads every checked entry.
                progressDialog = ProgressDialog.show(
                        PlaybackActivity.this,
                        "",
                        getResources().getString(R.string.progress_startdown)
                );
                downloadCounter = 0;
                Message msg = new Message();
                msg.what = 11;
                resHandler.sendMessage(msg);
            }
        });

        playback_menu_multi_downloadIV = findViewById(R.id.playback_menu_multi_downloadIV);
        playback_menu_multi_downloadIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(
                        PlaybackActivity.this,
                        "",
                        getResources().getString(R.string.progress_startdown)
                );
                downloadCounter = 0;
                Message msg = new Message();
                msg.what = 11;
                resHandler.sendMessage(msg);
            }
        });

        playback_menu_delIV = findViewById(R.id.playback_menu_delIV);
        playback_menu_delIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both delete buttons restart the cursor at 0 and start the case 12 loop. Their
                // dialog is not dismissed by that loop; it is closed by case 4 when the list
                // reload that follows the deletes finishes.
                progressDialog = ProgressDialog.show(
                        PlaybackActivity.this,
                        "",
                        getResources().getString(R.string.progress_del)
                );
                downloadCounter = 0;
                Message msg = new Message();
                msg.what = 12;
                resHandler.sendMessage(msg);
            }
        });

        playback_menu_multi_delIV = findViewById(R.id.playback_menu_multi_delIV);
        playback_menu_multi_delIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(
                        PlaybackActivity.this,
                        "",
                        getResources().getString(R.string.progress_del)
                );
                downloadCounter = 0;
                Message msg = new Message();
                msg.what = 12;
                resHandler.sendMessage(msg);
            }
        });

        playback_menu_cancelIV = findViewById(R.id.playback_menu_cancelIV);
        playback_menu_cancelIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelChoose();
            }
        });

        playback_menu_multi_cancelIV = findViewById(R.id.playback_menu_multi_cancelIV);
        playback_menu_multi_cancelIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelChoose();
            }
        });

        playback_multi_actionLL = findViewById(R.id.playback_multi_actionLL);
        playback_multi_actionLL.setVisibility(View.GONE);

        // isOpen starts true, so the menuSwitch call at the end of the first load slides the menu
        // off screen.
        isOpen = true;
        isGoingdown = true;
        isInit = true;
        isChoose = 0;
        bitmapCounter = 0;

        playback_menuLL = findViewById(R.id.playback_menuLL);
        playback_menuLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuSwitch();
            }
        });
        playback_tittle_recordIV = findViewById(R.id.playback_tittle_recordIV);
        playback_tittle_recordIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both title buttons are disabled so a second request cannot overwrite commandStr.
                // Only the failure case turns them back on; on success the activity is replaced by
                // SwitchActivity.
                playback_tittle_recordIV.setClickable(false);
                playback_tittle_captureIV.setClickable(false);
                // mode is 0 for record and 1 for capture. Case 14 passes it on as the MODE extra,
                // because command maps this par=1 request to code 14.
                mode = 0;
                commandStr = "?custom=1&cmd=3001&par=1";
                new Thread(command).start();
            }
        });
        playback_tittle_captureIV = findViewById(R.id.playback_tittle_captureIV);
        playback_tittle_captureIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playback_tittle_recordIV.setClickable(false);
                playback_tittle_captureIV.setClickable(false);
                mode = 1;
                commandStr = "?custom=1&cmd=3001&par=1";
                new Thread(command).start();
            }
        });
        playback_itemLV = findViewById(R.id.playback_itemLV);

        playback_menucamsetTV = findViewById(R.id.playback_menucamsetTV);
        playback_menucamsetTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("BACK", "Playback");
                Intent intent = new Intent();
                intent.setClass(PlaybackActivity.this, SettingActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                PlaybackActivity.this.finish();
            }
        });
        playback_menusyssetTV = findViewById(R.id.playback_menusyssetTV);
        playback_menusyssetTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("BACK", "Playback");
                Intent intent = new Intent();
                intent.setClass(PlaybackActivity.this, SystemSettingActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                PlaybackActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting isInit here makes case 4 attach the adapter created on the next line, replacing
        // any adapter from an earlier visit.
        isInit = true;
        //關閉省電
        wakeLock.acquire();

        listAdapter = new ListAdapter();

        // Every time the screen returns to the front, the whole list and its thumbnails load
        // again.
        refreshList();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // This release pairs with the acquire in onResume.
        wakeLock.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //釋放記憶體
        if (bitmap != null) {
            for (int Counter = 0; Counter < bitmap.length; Counter++) {
                if (bitmap[Counter] != null) {
                    bitmap[Counter].recycle();
                    bitmap[Counter] = null;
                }
            }

            listAdapter = null;
        }
    }

    //更新與更新List
    private void refreshList() {
        // Sends the par=2 request. command maps it to code 2, which starts getList, so the list is
        // fetched only after this request succeeds.
        counter = 0;
        commandStr = "?custom=1&cmd=3001&par=2";
        new Thread(command).start();
    }

    //選單切換
    private void menuSwitch() {
        if (isOpen) {
            isOpen = false;
            // Hides the menu by moving it far to the left instead of changing its visibility, and
            // shows it by putting it back at x = 0.
            playback_menuLL.setX(-1500);
        } else {
            isOpen = true;
            playback_menuLL.setX(0);
        }
    }

    //確認選取功能
    private void checkChoose() {
        // Shows the multi-item action bar while at least one entry is checked, then posts code 3
        // so the list redraws its checkboxes.
        if (isChoose > 0) {
            playback_multi_actionLL.setVisibility(View.VISIBLE);
        } else {
            playback_multi_actionLL.setVisibility(View.GONE);
        }
        Message msg = new Message();
        msg.what = 3;
        resHandler.sendMessage(msg);
    }

    //檔案列表播放設定
    private void playOnclick(int positon) {
        Bundle bundle = new Bundle();
        // Hands the camera path of the tapped entry to PlayerActivity, then finishes this screen.
        bundle.putString("filename", fileName[positon]);
        bundle.putString("filepath", filePath[positon]);
        bundle.putString("Back", "PlayBack");

        Intent intent = new Intent();
        intent.setClass(PlaybackActivity.this, PlayerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    //取消選取狀態
    private void cancelChoose() {
        isChoose = 0;

        // Needs choose to exist, so it must not be called before a list reply has been parsed.
        for (int i = 0; i < choose.length; i++) {
            choose[i] = false;
        }
        checkChoose();
    }

    //回復功能
    private void reload() {
        Intent intent = new Intent();
        intent.setClass(PlaybackActivity.this, PlaybackActivity.class);
        startActivity(intent);
        finish();
    }

    //取得位於指定資料夾內的檔案
    private static File fileInside(String base, String name) throws IOException {
        // Both paths are made canonical, so ".." parts and symbolic links are resolved before the
        // prefix test. With base /x/DCIM, the name "../a.mp4" resolves to /x/a.mp4 and throws. An
        // empty name resolves to the base folder itself, which lacks the trailing separator, so it
        // throws too.
        File baseDir = new File(base).getCanonicalFile();
        File file = new File(baseDir, name).getCanonicalFile();
        if (!file.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    //跳脫SQL字串中的單引號
    private static String sqlQuote(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal: a'b becomes
        // a''b. A null value becomes the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    //執行command執行緒,用來送出command給網路攝影機
    Runnable command = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                // Reads the whole reply body into resultStr, 1024 bytes per read. The connect and
                // read timeouts are each 3 seconds.
                URL url = new URL(addStr + commandStr);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setReadTimeout(3000);
                httpURLConnection.setConnectTimeout(3000);
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
                int resCode = httpURLConnection.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = httpURLConnection.getInputStream();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    is.close();
                    byteArrayOutputStream.close();
                    resultStr = new String(byteArrayOutputStream.toByteArray());
                    //取出Status欄位
                    Log.w(activityName, resultStr);
                    int tmpS, tmpE;
                    // A reply without both <Status> and </Status> throws here; 8 is the length of
                    // the opening tag.
                    tmpS = resultStr.indexOf("<Status>") + 8;
                    tmpE = resultStr.indexOf("</Status>");
                    // The extracted status value is kept in a field; the reply code chosen next
                    // depends only on commandStr.
                    status = resultStr.substring(tmpS, tmpE);

                    // The cmd=4003 test comes first, so a delete request always returns to the
                    // case 12 loop even if the encoded path contains text matching a later test.
                    // Any command not listed here, such as the par=2 request from refreshList,
                    // leads to code 2.
                    if (commandStr.contains("?custom=1&cmd=4003")) {
                        msg.what = 12;
                    } else if (commandStr.contains("?custom=1&cmd=3001&par=0")) {
                        msg.what = 5;
                    } else if (commandStr.contains("?custom=1&cmd=3001&par=1")) {
                        msg.what = 14;
                    } else {
                        msg.what = 2;
                    }
                } else{


                    // Both a non-200 reply and a thrown exception end in code 31, which sends the
                    // user back to LaunchActivity.
                    msg.what = 31;
                }
            } catch (MalformedURLException e) {
                msg.what = 31;
            } catch (IOException | RuntimeException e) {
                // A reply without both Status tags makes substring throw, and ends here too.
                msg.what = 31;
            }
            resHandler.sendMessage(msg);
        }
    };

    //載入遠端列表
    Runnable getList = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            // Overwrites the shared commandStr from this worker thread. Nothing else may be using
            // it at the time, which holds while the load chain runs alone.
            commandStr = "?custom=1&cmd=3015";
            try {
                URL url = new URL(addStr + commandStr);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setReadTimeout(3000);
                httpURLConnection.setConnectTimeout(3000);
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
                int resCode = httpURLConnection.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = httpURLConnection.getInputStream();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    is.close();
                    byteArrayOutputStream.close();
                    resultStr = new String(byteArrayOutputStream.toByteArray());
                    Log.i(activityName, "status result = " + resultStr);


                    // The raw reply stays in resultStr; case 0 parses it on the UI thread and cuts
                    // it down as it goes.
                    msg.what = 0;
                    resHandler.sendMessage(msg);
                } else {
                    Log.i(activityName, "連結失敗");

                    msg.what = 10;
                    resHandler.sendMessage(msg);
                }
            } catch (MalformedURLException e) {
                Log.e(activityName, e.toString());
            } catch (IOException e) {
                Log.e(activityName, e.toString());
                msg.what = 10;
                resHandler.sendMessage(msg);
            }
        }
    };

    //取得縮圖網址
    Runnable getTmpThumb = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            thumbBitmap = null;
            try {
                // The thumbnail URL is the camera file path with a fixed query added. The worker
                // reads the index from counter, which the UI thread does not move while this
                // request is running.
                String thumpStr = addStr + filePath[counter] + "?custom=1&cmd=4001";
                URL encodeURL = new URL(thumpStr);
                InputStream is = encodeURL.openConnection().getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                thumbBitmap = BitmapFactory.decodeStream(bis);
                bis.close();
                is.close();
                // The cache file is written only if it is absent. A thumbnail that fails to decode
                // leaves an empty file, and case 1 treats that file as cached on later loads.
                File tmpFile = fileInside(tmpPath, fileName[counter] + ".png");
                Log.w(activityName, "tmpFile = " + tmpFile.toString());
                if (!tmpFile.exists()) {
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    if (thumbBitmap != null) {
                        thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                    fos.flush();
                    fos.close();
                }
                // The cursor moves only on success, and code 1 then continues the loop with the
                // next entry. On failure code 31 ends the loop.
                counter++;
                msg.what = 1;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.w(activityName, "MalformedURLException = " + e.toString());
                msg.what = 31;
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(activityName, "IOException = " + e.toString());
                msg.what = 31;
            }
            Log.i(activityName, "bitmap" + counter + " download finished");
            resHandler.sendMessage(msg);
        }
    };

    //下載影片
    Runnable getVideo = new Runnable() {
        @Override
        public void run() {
            Log.w(activityName, "start to download video");
            Message msg = new Message();
            // The file being written, until it is whole: a download cut off midway removes it,
            // so that a later download fetches it again instead of skipping it.
            File part = null;
            try {
                // commandStr holds the file path with its backslashes turned into slashes, so the
                // request fetches the file itself. The timeouts are 5 seconds here instead of 3.
                URL url = new URL(addStr + commandStr);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setReadTimeout(5000);
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
                int resCode = httpURLConnection.getResponseCode();
                if (resCode == HttpURLConnection.HTTP_OK) {
                    // HttpURLConnection returns -1 when the reply gives no length, and the
                    // progress text then shows -1 as the total.
                    contentLength = httpURLConnection.getContentLength();
                    // Case 11 has already moved the cursor past this entry, so index
                    // downloadCounter - 1 is the file being fetched.
                    File file = fileInside(path + "/DCIM", fileName[downloadCounter-1]);
                    InputStream is = httpURLConnection.getInputStream();
                    if (!file.exists()) {
                        part = file;
                        FileOutputStream fos = new FileOutputStream(file);
                        int len;
                        byte[] buffer = new byte[8192];
                        while ((len = is.read(buffer)) != -1) {
                            // Posts one progress update per chunk of up to 8192 bytes; case 7
                            // reads downloadLength, which this loop increases.
                            Message updateMsg = new Message();
                            updateMsg.what = 7;
                            resHandler.sendMessage(updateMsg);
                            fos.write(buffer, 0, len);
                            downloadLength += len;
                        }
                        fos.close();
                        is.close();
                        // The file is now complete, so the failure handler below must no longer
                        // delete it.
                        part = null;

                        String sql;
                        // Records the finished download in fileTable. Every text field passes
                        // through sqlQuote, and the last column is always '0'. The row is added
                        // only when the file was absent before this download.
                        sql = "INSERT INTO fileTable VALUES (NULL,'" + sqlQuote(fileName[downloadCounter-1]) + "','" + sqlQuote(fileDate[downloadCounter-1]) + "','" + sqlQuote(fileTime[downloadCounter-1]) +
                                "','" + sqlQuote(fileTimelong[downloadCounter-1]) +"','" + sqlQuote(fileSize[downloadCounter-1]) +  "','0');";
                        database.exeSQL(sql);

                    }

                    // Bitmap.compress ignores the quality value for PNG, so 60 gives the same
                    // lossless output as 100. A file whose thumbnail did not decode gets an empty
                    // one, as in getTmpThumb.
                    File img = fileInside(thumPath, fileName[downloadCounter - 1] + ".png");
                    if (!img.exists()) {
                        FileOutputStream fos = new FileOutputStream(img);
                        if (bitmap[downloadCounter - 1] != null) {
                            bitmap[downloadCounter - 1].compress(Bitmap.CompressFormat.PNG, 60, fos);
                        }
                        fos.flush();
                        fos.close();
                    }

                    // Code 11 resumes the download loop at the next index.
                    msg.what = 11;
                    resHandler.sendMessage(msg);
                } else {
                    Log.i(activityName, "連結失敗");

                    msg.what = 10;
                    resHandler.sendMessage(msg);
                }
            } catch (MalformedURLException e) {
                msg.what = 31;
                Log.e(activityName, e.toString());
            } catch (IOException e) {
                Log.e(activityName, e.toString());
                // Deletes only a file this run was writing, never one that already existed, so a
                // later download starts that file again instead of skipping it.
                if (part != null) {
                    part.delete();
                }
                msg.what = 31;
                resHandler.sendMessage(msg);
            }
        }
    };

    //網路攝影機回傳控管
    Handler resHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message updateMsg;
            int tmpS, tmpE;
            int offset = 0;
            String listStr;

            switch (msg.what) {
                //解析檔案列表
                case 0:
                    // The old arrays are dropped before new ones of the new length are built, so
                    // the adapter must not redraw until case 4 runs.
                    fileName = null;
                    filePath = null;
                    fileDate = null;
                    fileTime = null;
                    fileTimelong = null;
                    fileSize = null;
                    bitmap = null;



                    tmpS = 0;
                    tmpE = 0;
                    listStr = resultStr;
                    int listCount = 0;
                    // Counts the entries. tmpS stays 0, so each search starts at the beginning of
                    // the remaining text. Cutting at tmpE + 9 keeps the last ">" of the closing
                    // tag, so the next match is never at index 0, which the > 0 test would reject.
                    // Text with three closing tags gives listCount 3.
                    while (listStr.length() > 0) {
                        //如果沒有"</ALLFile>"這個標籤則為結束
                        tmpE = listStr.indexOf("</ALLFile>", tmpS);
                        if (tmpE > 0) {
                            listStr = listStr.substring(tmpE + 9);
                            listCount++;
                        } else {
                            break;
                        }

                    }
                    Log.i(activityName, "list length = " + listCount);
                    // Every array is sized from the same count. This keeps each index valid in all
                    // of them, which getView and the loops rely on.
                    fileName = new String[listCount];
                    filePath = new String[listCount];
                    fileDate = new String[listCount];
                    fileTime = new String[listCount];
                    fileTimelong = new String[listCount];
                    fileSize = new String[listCount];
                    bitmap = new Bitmap[listCount];
                    choose = new boolean[listCount];
                    for (int i = 0; i < choose.length; i++) {
                        choose[i] = false;
                    }
                    Log.i(activityName, "list length = " + fileName.length);

                    // Entries are stored from the last index down, so the first entry in the reply
                    // lands at the end: replies A, B, C become [C, B, A]. Every search starts at 0
                    // because the end of each pass cuts the consumed entry off resultStr.
                    for (int i = listCount - 1; i >= 0; i--) {
                        int cmdS, cmdE, nameS, nameE, fpathS, fpathE, sizeS, sizeE, timeS, timeE;
                        cmdS = resultStr.indexOf("<ALLFile>", 0);
                        cmdE = resultStr.indexOf("</ALLFile>", 0);
                        nameS = resultStr.indexOf("<NAME>", 0);
                        nameE = resultStr.indexOf("</NAME>", 0);
                        fpathS = resultStr.indexOf("<FPATH>", 0);
                        fpathE = resultStr.indexOf("</FPATH>", 0);
                        sizeS = resultStr.indexOf("<SIZE>", 0);
                        sizeE = resultStr.indexOf("</SIZE>", 0);
                        timeS = resultStr.indexOf("<TIME>", 0);
                        timeE = resultStr.indexOf("</TIME>", 0);


                        // The 6 is the length of "<NAME>". Every tag must be present in each
                        // entry, or substring throws on the UI thread.
                        String name = resultStr.substring(nameS + 6, nameE);
                        // The value begins 10 characters after the start of "<FPATH>", three
                        // characters past the end of the tag. Case 12 later puts "A:" and a
                        // backslash in front of this value.
                        String fpath = resultStr.substring(fpathS + 10, fpathE);

                        // SIZE must parse as a float. The value is divided by 1024 twice and cut,
                        // not rounded, to one decimal place: 1536000 gives 1.4648438, which is
                        // shown as 1.4 MB.
                        Float tmpSize = Float.valueOf(resultStr.substring(sizeS + 6, sizeE));
                        String ftmpS = Float.toString(tmpSize / 1024 / 1024);
                        String size = ftmpS.substring(0, ftmpS.indexOf(".") + 2) + " MB";


                        fileName[i] = name;
                        filePath[i] = fpath;
                        fileSize[i] = size;
                        // TIME reads "yyyy/MM/dd HH:mm:ss": its date and its time of day.
                        String time = (timeE > timeS) ? resultStr.substring(timeS + 6, timeE) : "";
                        // With no space in the text, indexOf gives -1: the date becomes empty and
                        // the time holds the whole text. A missing TIME tag makes both empty.
                        fileDate[i] = time.substring(0, time.indexOf(" ") + 1).trim();
                        fileTime[i] = time.substring(time.indexOf(" ") + 1);


                        // Drops the entry just read, 10 being the length of "</ALLFile>", so the
                        // next pass finds the next entry at the front.
                        resultStr = resultStr.substring(cmdE + 10);
                    }
                    counter = 0;
                    updateMsg = new Message();
                    updateMsg.what = 1;
                    resHandler.sendMessage(updateMsg);
                    // sendMessage only queues code 1, so this message text is in place before case
                    // 1 first runs and replaces it with a count.
                    progressDialog.setMessage(getResources().getString(R.string.progress_thumbnail));
                    break;
                case 1:
                    // Walks counter over every entry, one thumbnail at a time. Each step either
                    // skips an entry whose thumbnail is cached or waits for getTmpThumb to post
                    // code 1 again.
                    if (counter < fileName.length) {
                        progressDialog.setMessage(getResources().getString(R.string.progress_thumbnail) + "  " +
                                Integer.toString(counter + 1) + "/" + Integer.toString(bitmap.length));
                        File file = new File(tmpPath, fileName[counter] + ".png");
                        // A cached thumbnail skips the network, which is why the cache is cleared
                        // when the user leaves through the back key.
                        if (file.exists()) {
                            counter++;
                            updateMsg = new Message();
                            updateMsg.what = 1;
                            resHandler.sendMessage(updateMsg);
                        } else {
                            new Thread(getTmpThumb).start();
                        }

                    } else {
                        // All thumbnails are now in tmpPath, so loading moves on to decoding them
                        // in case 4.
                        firstItem = 0;
                        updateMsg = new Message();
                        updateMsg.what = 4;
                        resHandler.sendMessage(updateMsg);
                    }
                    break;
                case 2:
                    new Thread(getList).start();
                    break;
                case 3:
                    // Posted by checkChoose so the checkbox icons match choose after a selection
                    // change.
                    listAdapter.notifyDataSetChanged();

                    break;
                case 4:
                    // Decodes every cached thumbnail at once. decodeFile returns null for a
                    // missing or empty file, and that entry shows no image.
                    for (int i = 0; i < bitmap.length; i++) {
                        Log.i(activityName, "thumb path = " + tmpPath + "/" + fileName[i] + ".png");
                        bitmap[i] = BitmapFactory.decodeFile(tmpPath + "/" + fileName[i] + ".png");
                    }
                    listAdapter.notifyDataSetChanged();
                    // The adapter is attached and the menu hidden only on the first load after
                    // onResume; a later reload just refreshes the rows.
                    if (isInit) {
                        playback_itemLV.setAdapter(listAdapter);
                        menuSwitch();
                        isInit = false;
                    }
                    // Closes whichever dialog is current: the one from onCreate, or the delete
                    // dialog when this load follows a delete run.
                    progressDialog.dismiss();
                    break;
                case 5:
                    // Reached after the delete run ends, so the list is fetched again without the
                    // deleted files.
                    refreshList();
                    break;
                case 7:
                    // Shows the file name and bytes received so far against the reported total,
                    // such as 40960/1048576.
                    progressDialog.setMessage(fileName[downloadCounter-1] + "  " + downloadLength + "/" + contentLength);
                    break;
                case 11:
                    // Each step looks at index downloadCounter and then moves past it. Only a
                    // checked entry whose file is not yet in DCIM starts getVideo, which posts
                    // code 11 when done. Every other entry posts code 11 at once, so the loop
                    // reaches the end of choose either way.
                    if (downloadCounter < choose.length) {
                        if (choose[downloadCounter]) {
                            Log.i(activityName, downloadCounter + " is choose");
                            downloadCounter++;
                            //檢查檔案是否存在
                            File file = new File(path + "/DCIM/" + fileName[downloadCounter-1]);
                            if(file.exists() == false){
                                Log.i(activityName, "Downlod file " + fileName[downloadCounter-1]);
                                commandStr = filePath[downloadCounter - 1].replace("\\", "/");
                                downloadLength = 0;
                                new Thread(getVideo).start();
                            } else {
                                updateMsg = new Message();
                                updateMsg.what = 11;
                                resHandler.sendMessage(updateMsg);
                            }
                        } else {
                            downloadCounter++;
                            updateMsg = new Message();
                            updateMsg.what = 11;
                            resHandler.sendMessage(updateMsg);
                        }
                    } else {
                        // Once every index has been visited, the checks are cleared, the dialog is
                        // closed and a toast reports the end.
                        cancelChoose();
                        progressDialog.dismiss();
                        Toast.makeText(PlaybackActivity.this, "Download Process is finished", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 12:

                    // The cursor moves before the check, so downloadCounter - 1 is the entry being
                    // handled. A checked entry sends a delete through command, which answers with
                    // code 12 and so continues this loop.
                    if (downloadCounter < choose.length) {
                        downloadCounter++;
                        if (choose[downloadCounter - 1]) {
                            try {
                                // Adds a backslash before the listed path, URL-encodes the result
                                // and appends it after "A:". An encoding error is only printed and
                                // leaves commandStr as it was.
                                commandStr = "?custom=1&cmd=4003&str=A:" + URLEncoder.encode("\\" + filePath[downloadCounter - 1], "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            new Thread(command).start();
                        } else {
                            updateMsg = new Message();
                            updateMsg.what = 12;
                            resHandler.sendMessage(updateMsg);
                        }
                    } else {
                        cancelChoose();
                        Toast.makeText(PlaybackActivity.this, "Delete Process is finished", Toast.LENGTH_SHORT).show();
                        // command maps this par=0 request to code 5, which reloads the list once
                        // the camera has answered.
                        commandStr = "?custom=1&cmd=3001&par=0";
                        new Thread(command).start();
                    }
                    break;
                case 13:
                    //bitmap數量超過上限時釋放多餘的bitmap
                    if (counter < bitmap.length && counter < firstItem + bitmapNum) {
                        if (bitmapCounter > bitmapNum) {
                            if (isGoingdown) {
                                for (int Counter = 0; bitmapCounter > bitmapNum- 1; Counter++) {
                                    if (bitmap[Counter] != null) {
                                        bitmap[Counter].recycle();
                                        bitmap[Counter] = null;
                                        bitmapCounter--;
                                    }
                                }
                            } else {
                                offset = bitmap.length - 1;
                                for (int Counter = 0; bitmapCounter > bitmapNum; Counter++) {
                                    if (bitmap[offset - Counter] != null) {
                                        bitmap[offset - Counter].recycle();
                                        bitmap[offset - Counter] = null;
                                        bitmapCounter--;
                                    }
                                }
                            }
                        }
                        if (bitmap[counter] != null) {
                            counter++;
                            updateMsg = new Message();
                            updateMsg.what = 1;
                            resHandler.sendMessage(updateMsg);
                        }
                    } else {
                        listAdapter.notifyDataSetChanged();
                        if (isInit) {
                            playback_itemLV.setAdapter(listAdapter);
                            isInit = false;
                        }
                        progressDialog.dismiss();
                        break;
                    }
                    break;
                case 14:
                    // Starts SwitchActivity with the mode chosen by the record or capture button,
                    // then closes this screen.
                    Bundle bundle = new Bundle();
                    bundle.putInt("MODE", mode);

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(PlaybackActivity.this, SwitchActivity.class);
                    startActivity(intent);
                    PlaybackActivity.this.finish();
                    break;
                // 10: the list or a download answered with a non-200 code, or the list request
                // failing.
                case 10:
                case 31:
                    // The title buttons are turned back on because a record or capture request
                    // that failed disabled them.
                    playback_tittle_recordIV.setClickable(true);
                    playback_tittle_captureIV.setClickable(true);
                    progressDialog.dismiss();
                    Toast.makeText(PlaybackActivity.this, R.string.err_lossconnection, Toast.LENGTH_SHORT).show();
                    intent = new Intent();
                    intent.setClass(PlaybackActivity.this, LaunchActivity.class);
                    startActivity(intent);
                    PlaybackActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Serves rows straight from the parallel arrays and the choose flags of the activity. It may
     * only be attached once case 0 has built those arrays, which case 4 ensures.
     */
    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows the length of the fileName array, so it changes only when case
            // 0 builds a new list.
            return fileName.length;
        }

        @Override
        public Object getItem(int position) {
            return fileName[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and every listener is set again below. This keeps
            // each click tied to this row's position and not to the position the row last showed.
            convertView = (convertView == null) ?
                    LayoutInflater.from(PlaybackActivity.this).inflate(R.layout.item_listview, parent, false)
                    : convertView;
            ImageView list_itemIV = convertView.findViewById(R.id.list_itemIV);
            ViewGroup.LayoutParams layoutParams = list_itemIV.getLayoutParams();
            // The height is copied from the width just set, making every thumbnail a square of
            // itemWidth.
            layoutParams.width = itemWidth;
            layoutParams.height = list_itemIV.getLayoutParams().width;
            list_itemIV.setImageBitmap(bitmap[position]);
            list_itemIV.setLayoutParams(layoutParams);
            // Tapping the thumbnail or the name opens the player for this entry; only the checkbox
            // changes the selection.
            list_itemIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(activityName, position + " imageview is onClick");
                    playOnclick(position);
                }
            });
            TextView list_item_nameTV = convertView.findViewById(R.id.list_item_nameTV);
            list_item_nameTV.setText(fileName[position]);
            list_item_nameTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(activityName, position + " textview is onClick");
                    playOnclick(position);
                }
            });
            final ImageView list_item_checkIV = convertView.findViewById(R.id.list_item_checkIV);
            // The icon is set from choose each time the row is drawn, so a recycled row never
            // keeps the icon of the entry it showed before.
            if (choose[position]) {
                list_item_checkIV.setImageResource(R.mipmap.icon_check);
            } else {
                list_item_checkIV.setImageResource(R.mipmap.icon_checkbox);
            }
            list_item_checkIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each toggle flips the flag, updates the icon and moves isChoose by one, so
                    // the count stays equal to the number of checked entries. checkChoose then
                    // shows or hides the action bar.
                    if (choose[position]) {
                        choose[position] = false;
                        list_item_checkIV.setImageResource(R.mipmap.icon_checkbox);
                        isChoose--;
                        checkChoose();
                    } else {
                        choose[position] = true;
                        list_item_checkIV.setImageResource(R.mipmap.icon_check);
                        isChoose++;
                        checkChoose();
                    }
                }
            });
            return convertView;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back asks for confirmation first, and returning true stops the default back
                // handling in every case.
                new AlertDialog.Builder(PlaybackActivity.this)
                        .setMessage(R.string.checkLeave)
                        .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PlaybackActivity.this.finish();
                                // Deletes each direct entry of the thumbnail cache, so the next
                                // visit fetches every list thumbnail again.
                                File file = new File(tmpPath);
                                if (file.isDirectory()) {
                                    String[] children = file.list();
                                    for (int i = 0; i < children.length; i++) {
                                        new File(file, children[i]).delete();
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
