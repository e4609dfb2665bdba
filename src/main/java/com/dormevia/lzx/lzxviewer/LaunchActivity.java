/*
 * Connects to a camera over Wi‑Fi at launch, runs a fixed chain of HTTP GET commands against it,
 * stores the replies in shared preferences and a database, then opens SwitchActivity. onResume
 * starts checkIP on a worker thread, which waits briefly for an address and then calls
 * checkDevice. Each request runs commandLine on a new thread; it puts the reply in resultStr and
 * posts a step code to resHandler, which parses the reply on the main thread and issues the next
 * command. Because each step starts the next, only one request is in flight at a time, and
 * commandStr and resultStr are passed between the threads in that order. A failed request posts 31
 * or 32, which ends the chain and dismisses the progress dialog.
 */
package com.dormevia.lzx.lzxviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LaunchActivity extends Activity {

    private static final int REQUEST_EXTERNAL_STORAGE = 8620;
    private static String activityName = "LaunchActivity";
    /**
     * Base URL for every command, read from the "camera.address" system property with a built-in
     * fallback; commandStr, which begins with "?", is appended to it directly, giving for example
     * base + "?custom=1&cmd=3014".
     */
    private static String addStr = System.getProperty("camera.address", "http://192.168.1.254/");
    /**
     * Command IDs whose <Status> values getCurrentState reads from the 3014 reply, each saved as
     * an int under its own ID as the preference key.
     */
    private static String[] commandList = new String[]{"1002", "2002", "2003", "2004", "2005", "2006", "2007", "2008",
            "2009", "2010", "2011", "2012", "2016", "3007", "3008", "3009", "3012", "3028", "8001"};
    //--- View ---//
    private LinearLayout launch_stepLL;
    private ImageView launch_wifiinfo_settingIV, launch_wifiinfo_playbackIV;
    private ProgressDialog progressDialog;
    //--- WIFI ---//
    private WifiManager wifiManager;
    /**
     * Waits for the Wi‑Fi connection to get an address before the first request. With Wi‑Fi on it
     * polls every 100 ms while the IP reads as 0, at most 15 times (about 1.5 s), then calls
     * checkDevice whether or not an address arrived; with Wi‑Fi off it calls checkDevice at once.
     */
    Runnable checkIP = new Runnable()
    {
        @Override
        public void run()
        {
            if (wifiManager.isWifiEnabled())
            {
                while (wifiManager.getConnectionInfo().getIpAddress() == 0 && counter < 15)
                {
                    counter++;
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                checkDevice();
            }
            else checkDevice();
        }
    };
    private String ssid;
    //--- DATA ---//
    private SharedPreferences settings;
    private Process process;
    private boolean isBuild, isFirst;
    /**
     * Poll count for checkIP; onResume sets it to 0 before each start, otherwise a second run
     * would find the budget already spent and skip the wait.
     */
    private int counter;
    //--- SD ---//
    private String sdPath, tmpPath, systemPath, logPath, snPath, filePath, systemfilePath, thumPath;
    //--- DATABASE ---//
    private DBManager database;
    private String dbPath;
    //--- MESSAGE ---//
    private String commandStr, resultStr, errorStr;

    /**
     * Runs the command chain on the main thread; msg.what is the step code commandLine picked from
     * the command just sent. Order: 3014 (0), 3012 (2), 3029 (1), local step 3, 3005 (4), 3006
     * (6), 2019 (7), 3031 (8), local step 5, which opens SwitchActivity. Steps 1 and 8 send no
     * request themselves but post the next code back to this handler.
     */
    Handler resHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    // Statuses must be read here, before 3012 is sent, because the next reply
                    // overwrites resultStr.
                    getCurrentState();
                    commandStr = "?custom=1&cmd=3012";
                    new Thread(commandLine).start();
                    break;
                case 1:
                    // The +6 skips "<SSID>"; if the reply has no SSID the stored value is left as
                    // it was and the chain still moves on.
                    if (resultStr.contains("<SSID"))
                    {
                        int idStartIndex = resultStr.indexOf("<SSID>");
                        int idEndIndex = resultStr.indexOf("</SSID>");
                        ssid = resultStr.substring(idStartIndex + 6, idEndIndex);
                        settings.edit().putString("SSID", ssid).commit();
                    }
                    Message launchMsg = new Message();
                    launchMsg.what = 3;
                    resHandler.sendMessage(launchMsg);
                    break;
                case 2:
                    if (resultStr.contains("<Cmd>3012</Cmd>"))
                    {
                        // The +8 skips "<String>"; the text between the tags is saved under the
                        // key "3012".
                        int idStartIndex = resultStr.indexOf("<String>");
                        int idEndIndex = resultStr.indexOf("</String>");
                        String tmpStr = resultStr.substring(idStartIndex + 8, idEndIndex);
                        settings.edit().putString("3012", tmpStr).commit();
                    }
                    commandStr = "?custom=1&cmd=3029";
                    new Thread(commandLine).start();
                    break;
                case 3:
                    // Sends the phone's current date, formatted in the device's default time zone,
                    // as the str parameter of 3005; step 4 then sends the time as 24-hour HH:mm:ss
                    // with 3006.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String dateString = sdf.format(new Date());
                    commandStr = "?custom=1&cmd=3005&str=" + dateString;
                    new Thread(commandLine).start();
                    break;
                case 4:
                    SimpleDateFormat sdft = new SimpleDateFormat("HH:mm:ss");
                    String timeString = sdft.format(new Date());
                    commandStr = "?custom=1&cmd=3006&str=" + timeString;
                    new Thread(commandLine).start();
                    break;
                case 5:
                    String devName = wifiManager.getConnectionInfo().getSSID();
                    // escape quotes for the SQL literals
                    String safeName = (devName == null) ? null : devName.replace("'", "''");
                    // Quotes in the SSID are doubled in safeName, so a name with an apostrophe
                    // stays inside the SQL literal; the count check keeps one deviceTable row per
                    // name.
                    Cursor isDup = database.seleraw("SELECT * FROM deviceTable WHERE d_name = '" + safeName + "';", null);
                    if (isDup.getCount() <= 0)
                        database.exeSQL("INSERT INTO deviceTable VALUES (NULL,'" + safeName + "');");
                    isDup.close();
                    // The dialog is dismissed before leaving; finish removes this screen, so Back
                    // from SwitchActivity does not return here.
                    progressDialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putInt("MODE", 0);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(LaunchActivity.this, SwitchActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 6:
                    commandStr = "?custom=1&cmd=2019";
                    new Thread(commandLine).start();
                    break;
                case 7:
                    // A <LIST> in the 2019 reply marks the "66X" chip and carries the live-view
                    // links; +19 is the length of both "<MovieLiveViewLink>" and
                    // "<PhotoLiveViewLink>". Without it the chip is stored as "655" with fixed
                    // RECPATH and CAPPATH values.
                    if (resultStr.contains("<LIST>"))
                    {
                        settings.edit().putString("CHIP", "66X").commit();
                        int movieStartIndex = resultStr.indexOf("<MovieLiveViewLink>");
                        int movieEndIndex = resultStr.indexOf("</MovieLiveViewLink>");
                        int photoStartIndex = resultStr.indexOf("<PhotoLiveViewLink>");
                        int photoEndIndex = resultStr.indexOf("</PhotoLiveViewLink>");
                        settings.edit().putString("RECPATH", resultStr.substring(movieStartIndex + 19, movieEndIndex)).commit();
                        settings.edit().putString("CAPPATH", resultStr.substring(photoStartIndex + 19, photoEndIndex)).commit();
                    }
                    else
                    {
                        settings.edit().putString("CHIP", "655").commit();
                        settings.edit().putString("RECPATH", "rtsp://192.168.1.254/xxx.mov").commit();
                        settings.edit().putString("CAPPATH", "http://192.168.1.254:8192").commit();
                    }
                    commandStr = "?custom=1&cmd=3031&str=all";
                    new Thread(commandLine).start();
                    break;
                case 8:

                    // getCommand fills cmdTable from the 3031 reply, then step 5 records the
                    // device and moves on.
                    getCommand();
                    Message listMsg = new Message();
                    listMsg.what = 5;
                    resHandler.sendMessage(listMsg);
                    break;
                case 9:

                    // Reached for a reply to a command commandLine does not map; nothing further
                    // is sent, so the chain ends here.
                    break;
                // Codes 31 (non‑200 response, code in errorStr) and 32 (caught exception, text in
                // errorStr) share the same handling: launch_stepLL is moved to x 0 and the dialog
                // dismissed, ending the chain until the next onResume.
                case 31:
                    launch_stepLL.setX(0);
                    progressDialog.dismiss();
                    break;
                case 32:
                    launch_stepLL.setX(0);
                    progressDialog.dismiss();
                    break;
                case 33:
                    launch_stepLL.setX(0);
                    progressDialog.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        isBuild = false;
        //--- DATA ---//
        settings = getSharedPreferences("LZXVIEWER", MODE_PRIVATE);
        //--- WIFI ---//
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //--- SD ---//
        sdPath = Environment.getExternalStorageDirectory().toString();
        // createNewFile throws IOException when the logcat directory does not exist; it is caught
        // and printed, and startup goes on without the file.
        logPath = sdPath + "/LZX/CamCan/logcat";
        File log = new File(logPath, activityName + System.currentTimeMillis() + ".txt");
        if (!log.exists()) {
            try {
                log.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //--- DATABASE ---//
        database = new DBManager(LaunchActivity.this);
        database.openDatabase();
        // cmdTable is emptied on creation so getCommand fills it from this launch's 3031 reply.
        database.exeSQL("DELETE FROM 'cmdTable'");
        //--- VIEWS ---//
        launch_stepLL = findViewById(R.id.launch_stepLL);
        launch_wifiinfo_settingIV = findViewById(R.id.launch_wifiinfo_settingIV);
        launch_wifiinfo_settingIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Wi‑Fi settings so the user can join the camera's network;
                // coming back calls onResume, which can restart the chain.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        launch_wifiinfo_playbackIV = findViewById(R.id.launch_wifiinfo_playbackIV);
        launch_wifiinfo_playbackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens FileActivity without running the command chain, and finish closes this
                // screen.
                intent.setClass(LaunchActivity.this, FileActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A chain still running from before a pause goes on alone, under its own dialog.
        if (progressDialog != null && progressDialog.isShowing())
            return;
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.progress_process));
        // onResume resets the poll budget and restarts the whole chain, so each return to this
        // screen after a chain has ended queries the device again.
        counter = 0;
        new Thread(checkIP).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    Runnable commandLine = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            try
            {
                // Connect and read each time out after 2 s; a timeout raises an IOException,
                // reported below as code 32.
                URL url = new URL(addStr + commandStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(2000);// 讀取逾時設定
                conn.setConnectTimeout(2000);// 連線逾時設定
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
                // Only a 200 response is read; any other code becomes step 31 with the code as
                // text in errorStr.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Reads the body in 1 KB chunks until read returns -1; new String then decodes
                    // the bytes with the platform default charset.
                    while (true)
                    {
                        if ((len = inputStream.read(buffer)) == -1) break;
                        byteOut.write(buffer, 0, len);
                    }
                    inputStream.close();
                    byteOut.close();
                    resultStr = new String(byteOut.toByteArray());
                    Log.w(activityName, resultStr);
                    // Maps the command just sent to the next step. Fixed commands are matched with
                    // equals, those carrying an &str= value with contains; each code must match a
                    // case in resHandler, and unmatched commands get 9.
                    if (commandStr.equals("?custom=1&cmd=3014")) msg.what = 0;
                    else if (commandStr.equals("?custom=1&cmd=3012"))
                    {
                        msg.what = 2;
                    }
                    else if (commandStr.equals("?custom=1&cmd=3029"))
                    {
                        msg.what = 1;
                    }
                    else if (commandStr.contains("?custom=1&cmd=3005"))
                    {
                        msg.what = 4;
                    }
                    else if (commandStr.contains("?custom=1&cmd=3006"))
                    {
                        msg.what = 6;
                    }
                    else if (commandStr.contains("?custom=1&cmd=2019"))
                    {
                        msg.what = 7;
                    }
                    else if (commandStr.contains("?custom=1&cmd=3031"))
                    {
                        msg.what = 8;
                    }
                    else
                    {
                        msg.what = 9;
                    }
                }
                else
                {
                    errorStr = Integer.toString(conn.getResponseCode());
                    msg.what = 31;
                }
            }
            catch (MalformedURLException e)
            {
                errorStr = e.toString();
                msg.what = 32;
            }
            catch (IOException e)
            {
                errorStr = e.toString();
                msg.what = 32;
            }
            catch (Exception e)
            {
                errorStr = e.toString();
                msg.what = 32;
            }
            // Sent after a success or any caught exception, so the handler sees each outcome of
            // the request.
            resHandler.sendMessage(msg);
        }
    };

    /**
     * Starts the chain with command 3014, whose reply is handled as step 0.
     */
    private void checkDevice()
    {
        commandStr = "?custom=1&cmd=3014";
        new Thread(commandLine).start();
    }

    /**
     * Runs getMsg for every ID in commandList against the current resultStr.
     */
    private void getCurrentState()
    {
        for (int i = 0; i < commandList.length; i++)
        {
            getMsg(commandList[i]);
        }
    }

    /**
     * Reads the status of one command item. For "<Cmd>2002</Cmd><Status>3</Status>" it saves the
     * int 3 under key "2002". The search for <Status> starts at the Cmd tag, so another item's
     * status is not picked up; +8 skips "<Status>". The status text must be an integer for
     * Integer.valueOf, otherwise it throws NumberFormatException; an empty status stores nothing
     * and keeps the old value.
     */
    private void getMsg(String id)
    {
        String ids = "<Cmd>" + id + "</Cmd>";
        if (resultStr.contains(ids))
        {
            int cmdIndex, statusStartIndex, statusEndIndex;
            String status;
            cmdIndex = resultStr.indexOf(ids);
            statusStartIndex = (resultStr.contains("<Status>")) ? resultStr.indexOf("<Status>", cmdIndex) + 8 : 0;
            statusEndIndex = (resultStr.contains("</Status>")) ? resultStr.indexOf("</Status>", cmdIndex) : 0;
            status = (statusEndIndex != 0) ? resultStr.substring(statusStartIndex, statusEndIndex) : "";
            if (status.length() > 0)
            {
                if (id.equals("2016")) Log.i(activityName, id + " status = " + status);
                else if (id.equals("3028")) Log.i(activityName, id + " status = " + status);
                settings.edit().putInt(id, Integer.valueOf(status)).commit();
            }
        }
    }




    /**
     * Reads the 3031 reply and, for the items 1002, 2002 and 2005, inserts each Id/Index pair into
     * cmdTable with '0', '1' or '2' in the last column marking which item it came from. For
     * example "<Cmd>2002</Cmd><Id>1</Id><Index>4</Index></Item>" inserts (null,'1','4','1').
     */
    private void getCommand()
    {
        int itemEndIndex;
        int idStartIndex, idEndIndex, indexStartIndex, indexEndIndex;
        String id, index;
        String tmpStr;
        // +15 skips "<Cmd>1002</Cmd>". The list ends at the first "</Item>" after it, so other
        // items before or between these three are passed over.
        if (resultStr.contains("<Cmd>1002</Cmd>")) {
            idStartIndex = resultStr.indexOf("<Cmd>1002</Cmd>");
            itemEndIndex = resultStr.indexOf("</Item>", idStartIndex);
            tmpStr = resultStr.substring(idStartIndex + 15, itemEndIndex);
            while (true) {
                // Each pass takes the first <Id> and <Index> left, then cuts after "</Id>" (+5),
                // so the loop moves one pair forward; each <Index> must follow its own <Id>.
                if (tmpStr.contains("<Id>")) {
                    idStartIndex = tmpStr.indexOf("<Id>");
                    idEndIndex = tmpStr.indexOf("</Id>");
                    indexStartIndex = tmpStr.indexOf("<Index>");
                    indexEndIndex = tmpStr.indexOf("</Index>");

                    // Single quotes are doubled so the values stay inside the SQL string literals.
                    id = tmpStr.substring(idStartIndex + 4, idEndIndex).replace("'", "''");
                    index = tmpStr.substring(indexStartIndex + 7, indexEndIndex).replace("'", "''");
                    tmpStr = tmpStr.substring(idEndIndex + 5);
                    database.exeSQL("INSERT INTO 'cmdTable' VALUES " + "(null,'" + id + "','" + index + "','0');");
                } else {
                    // Drops everything up to and including this "</Item>" (7 characters). The next
                    // block then finds its own </Item>, so the blocks depend on 1002, 2002 and
                    // 2005 appearing in that order.
                    resultStr = resultStr.substring(itemEndIndex + 7);
                    break;
                }
            }
        }


        // Same parsing as the 1002 block, for the item after it; rows are tagged '1'.
        if (resultStr.contains("<Cmd>2002</Cmd>")) {
            idStartIndex = resultStr.indexOf("<Cmd>2002</Cmd>");
            itemEndIndex = resultStr.indexOf("</Item>", idStartIndex);
            tmpStr = resultStr.substring(idStartIndex + 15, itemEndIndex);
            while (true) {
                if (tmpStr.contains("<Id>")) {
                    idStartIndex = tmpStr.indexOf("<Id>");
                    idEndIndex = tmpStr.indexOf("</Id>");
                    indexStartIndex = tmpStr.indexOf("<Index>");
                    indexEndIndex = tmpStr.indexOf("</Index>");

                    id = tmpStr.substring(idStartIndex + 4, idEndIndex).replace("'", "''");
                    index = tmpStr.substring(indexStartIndex + 7, indexEndIndex).replace("'", "''");
                    tmpStr = tmpStr.substring(idEndIndex + 5);
                    database.exeSQL("INSERT INTO 'cmdTable' VALUES " + "(null,'" + id + "','" + index + "','1');");
                } else {
                    resultStr = resultStr.substring(itemEndIndex + 7);
                    break;
                }
            }
        }

        // Same parsing for the 2005 item; rows are tagged '2', and resultStr is trimmed past its
        // </Item> as in the blocks above.
        if (resultStr.contains("<Cmd>2005</Cmd>")) {
            idStartIndex = resultStr.indexOf("<Cmd>2005</Cmd>");
            itemEndIndex = resultStr.indexOf("</Item>", idStartIndex);
            tmpStr = resultStr.substring(idStartIndex + 15, itemEndIndex);
            while (true) {
                if (tmpStr.contains("<Id>")) {
                    idStartIndex = tmpStr.indexOf("<Id>");
                    idEndIndex = tmpStr.indexOf("</Id>");
                    indexStartIndex = tmpStr.indexOf("<Index>");
                    indexEndIndex = tmpStr.indexOf("</Index>");

                    id = tmpStr.substring(idStartIndex + 4, idEndIndex).replace("'", "''");
                    index = tmpStr.substring(indexStartIndex + 7, indexEndIndex).replace("'", "''");
                    tmpStr = tmpStr.substring(idEndIndex + 5);
                    database.exeSQL("INSERT INTO 'cmdTable' VALUES " + "(null,'" + id + "','" + index + "','2');");
                } else {
                    resultStr = resultStr.substring(itemEndIndex + 7);
                    break;
                }
            }
        }
    }
}
