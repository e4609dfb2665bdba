/*
 * Prepares a camera over HTTP by sending a chain of GET commands, then opens the record or
 * playback screen. Each command runs on a new background thread. It parses the Status tag of the
 * XML reply, and for two commands a Value tag, into shared fields, then posts a message to
 * resHandler on the main thread. The handler looks at commandStr, the request just answered, to
 * choose the next command. After cmd 3019 succeeds, sleep waits a second and posts 1, which opens
 * the next activity with the values read. commandStr, status, valueNum and batteryNum are written
 * by worker threads and read by the handler, and each next request starts only from the handler
 * after the previous reply.
 */
package com.dormevia.lzx.lzxviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SwitchActivity extends Activity{

    private static String activityName = "SwitchActivity";

    /**
     * Base URL for every request; the system property camera.address overrides the default, and
     * the command query string is appended directly, so it must end with a slash.
     */
    private static String addStr = System.getProperty("camera.address", "http://192.168.1.254/");

    private static String sdPath;
    private static String logPath;

    private String commandStr;
    private String status;
    private String resultStr;
    private String errorStr;
    private String msgStr;

    private String recordLVPath;
    private String captureLVPath;

    /**
     * Filled from the Value tag of the cmd 2009 reply and passed on as MaxValue.
     */
    private int valueNum;
    /**
     * Filled from the Value tag of the cmd 3019 reply and passed on as Battery.
     */
    private int batteryNum;
    /**
     * Read from the preference key "2016" with default 0; it decides where initRecord starts the
     * chain.
     */
    private int isRecord;
    private int mode;

    private Process process;

    private SharedPreferences settings;

    private Bundle typeBundle;

    private TextView switch_statusTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch);

        settings = getSharedPreferences("LZXVIEWER", Context.MODE_PRIVATE);

        sdPath = Environment.getExternalStorageDirectory().toString();
        logPath = sdPath + "/LZX/CamCan/logcat";

        // A new empty file is created per launch, named like SwitchActivity1700000000000.txt. It
        // relies on the logcat folder made by RequestActivity; if that folder is absent
        // createNewFile throws, and the failure is only printed.
        File logFile = new File(logPath, activityName + System.currentTimeMillis() + ".txt");
        if (!logFile.exists()){
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        isRecord = settings.getInt("2016", 0);

        switch_statusTV = findViewById(R.id.switch_statusTV);
        switch_statusTV.setText(R.string.switch_init);

        Bundle b = this.getIntent().getExtras();

        typeBundle = new Bundle();

        // A missing MODE key gives 0. Mode 0 or 1 leads to RecordActivity, any other value to
        // PlaybackActivity.
        mode = b.getInt("MODE", 0);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and again on every return to the foreground, so each resume
        // in mode 0 or 1 starts a fresh command chain. Other modes start no chain here.
        switch (mode){
            case 0:
                initRecord();
                typeBundle.putInt("type", 0);
                break;
            case 1:
                initRecord();
                typeBundle.putInt("type", 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * With isRecord 0 the chain runs 3001&par=1, 2001&par=0, 2015&par=1, 2009, 2019, 3019, then
     * sleep. Any other value starts at 2015&par=1 and skips the first two commands.
     */
    private void initRecord(){
        if (isRecord == 0){
            commandStr = "?custom=1&cmd=3001&par=1";
        }else {
            commandStr = "?custom=1&cmd=2015&par=1";
        }

        Thread t = new Thread(command);
        t.start();
    }

    /**
     * Starts the shorter chain 3001&par=0, 1003, 3019, then sleep; the reply values are handled by
     * the same resHandler branches.
     */
    private void initCapture(){
        commandStr = "?custom=1&cmd=3001&par=0";

        Thread t = new Thread(command);
        t.start();
    }

    // Steps through the camera setup commands; each successful reply sends the next one
    Handler resHandler = new Handler(){
        // Runs on the main thread, because the handler is created with no Looper while the
        // activity is constructed there. Only this method starts the next request in the chain, so
        // requests never overlap within one chain.
        public void handleMessage(Message msg){
            switch (msg.what){

                case 0:
                    // A status other than "0", "-13" or "-256" matches no branch, so the chain
                    // stops and the screen stays as it is.
                    if (status.equals("0")){
                        if (commandStr.equals("?custom=1&cmd=3001&par=1")){
                            commandStr = "?custom=1&cmd=2001&par=0";
                            Thread t = new Thread(command);
                            t.start();
                        }else if (commandStr.equals("?custom=1&cmd=2001&par=0")){
                            commandStr = "?custom=1&cmd=2015&par=1";
                            Thread t = new Thread(command);
                            t.start();
                        }else if (commandStr.equals("?custom=1&cmd=2015&par=1")){
                            commandStr = "?custom=1&cmd=2009";
                            Thread t = new Thread(command);
                            t.start();
                        }else if (commandStr.equals("?custom=1&cmd=2009")){
                            // commandStr is set before the thread starts, so the reply is handled
                            // by the 2019 branch; getVideoType builds its own URL and does not
                            // read commandStr.
                            commandStr = "?custom=1&cmd=2019";
                            new Thread(getVideoType).start();
                        }else if (commandStr.equals("?custom=1&cmd=2019")){
                            commandStr = "?custom=1&cmd=3019";
                            Thread t = new Thread(command);
                            t.start();
                        }else if (commandStr.equals("?custom=1&cmd=3001&par=0")){
                            commandStr = "?custom=1&cmd=1003";
                            Thread t = new Thread(command);
                            t.start();
                        }else if (commandStr.equals("?custom=1&cmd=1003")){
                            commandStr = "?custom=1&cmd=3019";
                            Thread t = new Thread(command);
                            t.start();
                        }else if (commandStr.equals("?custom=1&cmd=3019")){
                            Thread t = new Thread(sleep);
                            t.start();
                        }
                    }else if (status.equals("-13")){
                        Log.w(activityName, "status = -13 cmd = " + commandStr);
                        // Any 2015 command answered with -13 skips ahead to 2009; -13 on any other
                        // command stops the chain.
                        if (commandStr.contains("?custom=1&cmd=2015")){
                            commandStr = "?custom=1&cmd=2009";
                            Thread t = new Thread(command);
                            t.start();
                        }
                    }else if (status.equals("-256")){
                        // A -256 reply to 2019 still moves on to 3019, the same as a success.
                        if (commandStr.equals("?custom=1&cmd=2019")){
                            commandStr = "?custom=1&cmd=3019";
                            Thread t = new Thread(command);
                            t.start();
                        }
                    }
                    break;
                // Sent only by sleep after 3019 succeeded. Modes 0 and 1 differ only in RecMode,
                // which is stored in preferences and also sent as an extra. commit writes
                // synchronously on the main thread before the next activity starts.
                case 1:
                    Intent intent = new Intent();
                    Bundle b = new Bundle();

                    if (mode == 0){
                        settings.edit().putBoolean("ISFIRSTLOAD", true).commit();
                        intent.setClass(SwitchActivity.this, RecordActivity.class);
                        b.putInt("Battery", batteryNum);
                        b.putInt("MaxValue", valueNum);
                        b.putInt("RecMode", 0);
                        b.putInt("COUNT", 0);
                        settings.edit().putInt("RecMode", 0).commit();
                    }else if (mode == 1){
                        settings.edit().putBoolean("ISFIRSTLOAD", true).commit();
                        intent.setClass(SwitchActivity.this, RecordActivity.class);
                        b.putInt("Battery", batteryNum);
                        b.putInt("MaxValue", valueNum);
                        b.putInt("RecMode", 1);
                        b.putInt("COUNT", 0);
                        settings.edit().putInt("RecMode", 1).commit();
                    }else {
                        // Only Battery is passed here, so MaxValue and RecMode do not reach
                        // PlaybackActivity.
                        intent.setClass(SwitchActivity.this, PlaybackActivity.class);
                        b.putInt("Battery", batteryNum);
                    }

                    intent.putExtras(b);
                    startActivity(intent);
                    finish();
                    break;
                // Sent when command or getVideoType gets an IOException or a reply it cannot read,
                // or getVideoType a non-200 reply; goes back to LaunchActivity.
                case 31:
                    Intent intent2 = new Intent();
                    intent2.setClass(SwitchActivity.this, LaunchActivity.class);
                    startActivity(intent2);
                    finish();
                    break;
                // 32 leaves the activity on its current screen.
                case 32:
                    break;
                default:
                    break;
            }
        }
    };

    Runnable command = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                // commandStr is read when the thread runs, so it must already hold the next
                // command before start is called.
                URL url = new URL(addStr + commandStr);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(6000);
                conn.setConnectTimeout(6000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream ins = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = ins.read(buffer)) != -1){
                        baos.write(buffer, 0, len);
                    }

                    ins.close();
                    baos.close();

                    // Bytes are decoded with the platform default charset.
                    resultStr = new String(baos.toByteArray());

                    Log.w(activityName, "result = " + resultStr);

                    // 8 is the length of "<Status>": "<Status>0</Status>" gives "0". A reply
                    // without both tags makes substring throw.
                    int sStart = resultStr.indexOf("<Status>") + 8;
                    int sEnd = resultStr.indexOf("</Status>");
                    status = resultStr.substring(sStart, sEnd);
                    Log.w(activityName, "status = " + status);
                    if (commandStr.equals("?custom=1&cmd=2009")){
                        // 7 is the length of "<Value>": "<Value>85</Value>" gives 85. Text that is
                        // not a whole number makes Integer.valueOf throw NumberFormatException,
                        // which the RuntimeException catch turns into 31.
                        int vStart = resultStr.indexOf("<Value>") + 7;
                        int vEnd = resultStr.indexOf("</Value>");
                        String sValue = resultStr.substring(vStart, vEnd);
                        valueNum = Integer.valueOf(sValue);
                    }else if (commandStr.equals("?custom=1&cmd=3019")){
                        int aStart = resultStr.indexOf("<Value>") + 7;
                        int aEnd = resultStr.indexOf("</Value>");
                        String sAd = resultStr.substring(aStart, aEnd);
                        batteryNum = Integer.valueOf(sAd);
                    }

                    msg.what = 0;

                }else {
                    errorStr = Integer.toString(conn.getResponseCode());
                    // The handler ignores 32, so a non-200 reply stops the chain and leaves the
                    // activity on its current screen.
                    msg.what = 32;
                }
            } catch (MalformedURLException e) {
                msg.what = 32;
                errorStr = e.toString();
                e.printStackTrace();
            } catch (IOException | RuntimeException e) {
                // A reply without its Status or Value tags makes substring throw, and ends here
                // too.
                msg.what = 31;
                errorStr = e.toString();
                e.printStackTrace();
            }

            // Posts from the worker thread; the handler processes the message later on the main
            // thread.
            resHandler.sendMessage(msg);
        }
    };

    /**
     * Shorter 3 s timeouts than command. A non-200 reply here gives 31, not 32, and so does an
     * I/O failure, as in command.
     */
    Runnable getVideoType = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();

            try {
                URL url = new URL(addStr + "?custom=1&cmd=2019");
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(3000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream ins = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = ins.read(buffer)) != -1){
                        baos.write(buffer, 0, len);
                    }

                    ins.close();
                    baos.close();

                    resultStr = new String(baos.toByteArray());

                    // 19 is the length of both "<MovieLiveViewLink>" and "<PhotoLiveViewLink>".
                    // Both links are saved to preferences, and status is set to "0" so the handler
                    // goes on to 3019.
                    if (resultStr.contains("<LIST>")){
                        int RecStart = resultStr.indexOf("<MovieLiveViewLink>");
                        int RecEnd =resultStr.indexOf("</MovieLiveViewLink>");
                        int CapStart = resultStr.indexOf("<PhotoLiveViewLink>");
                        int CapEnd = resultStr.indexOf("</PhotoLiveViewLink>");
                        recordLVPath = resultStr.substring(RecStart + 19, RecEnd);
                        captureLVPath = resultStr.substring(CapStart + 19, CapEnd);
                        settings.edit().putString("RECPATH", recordLVPath).commit();
                        settings.edit().putString("CAPPATH", captureLVPath).commit();
                        status = "0";
                    }else {
                        // Without a LIST tag the reply's own status decides the next step, RECPATH
                        // gets a fixed rtsp value and CAPPATH keeps whatever was stored before.
                        int sStart = resultStr.indexOf("<Status>") + 8;
                        int sEnd = resultStr.indexOf("</Status>");
                        status = resultStr.substring(sStart, sEnd);
                        settings.edit().putString("RECPATH", "rtsp://192.168.1.254/xxxx.mov").commit();
                    }
                    msg.what = 0;

                }else {
                    errorStr = Integer.toString(conn.getResponseCode());
                    msg.what = 31;
                }

            } catch (MalformedURLException e) {
                msg.what = 32;
                errorStr = e.toString();
                e.printStackTrace();
            } catch (IOException | RuntimeException e) {
                msg.what = 31;
                errorStr = e.toString();
                e.printStackTrace();
            }

            resHandler.sendMessage(msg);
        }
    };

    /**
     * Waits one second after the 3019 reply, then posts 1 to open the next activity; an interrupt
     * only shortens the wait.
     */
    Runnable sleep = new Runnable() {
        @Override
        public void run(){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message m = new Message();
            m.what = 1;
            resHandler.sendMessage(m);
        }
    };
}
