/*
 * Lists nearby Wi-Fi networks and lets the user join one, either by reusing a saved configuration
 * or by adding one with a typed password. A background poll then waits for an IP address before a
 * second thread sends an HTTP GET to the address in the camera.address system property. The reply
 * is parsed into per-command status values in shared preferences, and then SwitchActivity opens.
 * The two worker threads report only through resHandler message codes 0 to 4. The fields counter,
 * isConnect, resultStr, commandStr and networkId are shared between those threads and the UI
 * thread.
 */
package com.dormevia.lzx.lzxviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConnectActivity extends Activity {
    private String activityName = "ConnectActivity";

    private SharedPreferences settings;
    private SimpleAdapter wifiAdapter;
    /**
     * Rows backing wifiAdapter, one map per scan result holding "ssid" and "level"; the adapter
     * shows only "ssid".
     */
    private ArrayList arraylist;
    private WifiManager wifiManager;

    private ListView connect_wifichooseLV;
    private Button connect_refreshBT;

    private List<ScanResult> scanResult;
    private List<WifiConfiguration> configuredResult;
    /**
     * Parallel to the scan results, so a list position indexes straight into this array.
     */
    private String[] ssidList;
    /**
     * SSIDs of saved configurations in the same order as configuredResult, so a match index here
     * also indexes configuredResult.
     */
    private String [] conssidList;
    private boolean equal;

    private String resultStr;
    private String commandStr;
    /**
     * Command codes looked up in the status reply; each found value is stored in preferences under
     * its code as the key.
     */
    private String[] commandList = new String[]{
            "1002",
            "2016",
            "2002",
            "2003",
            "2004",
            "2005",
            "2006",
            "2007",
            "2008",
            "2009",
            "2010",
            "2011",
            "2012",
            "3007",
            "3008",
            "3009"
    };

    private int networkId;
    /**
     * Shared by two phases: checkConnect counts poll tries, and commandLine failures count request
     * attempts; each phase resets it before starting.
     */
    private int counter;
    private boolean isConnect;
    private String errorStr;

    private String path;
    /**
     * Re-read from the system property in resHandler case 0 before every status request.
     */
    private String addStr = System.getProperty("camera.address", "http://192.168.1.254/");

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //get screen
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        //get preference
        settings = getSharedPreferences("LZXVIEWER", MODE_PRIVATE);

        //get WIFI service
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        //request screen
        connect_wifichooseLV = findViewById(R.id.connect_wifichooseLV);
        arraylist = new ArrayList();
        wifiAdapter = new SimpleAdapter(ConnectActivity.this, arraylist,
                R.layout.item_wifilv, new String[]{"ssid"}, new int[]{R.id.item_wifiTV});
        connect_wifichooseLV.setAdapter(wifiAdapter);
        connect_wifichooseLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Saved configurations hold SSIDs wrapped in double quotes, so the scanned name is
                // quoted to compare equal with conssidList entries.
                final String ssid = "\"" + ssidList[position] + "\"";
                equal = false;
                wifiManager.disconnect();
                int i;
                for (i = 0; i < conssidList.length; i++) {
                    if (ssid.equals(conssidList[i])) {
                        equal = true;
                        break;
                    }
                }
                if (equal) {
                    Log.i(activityName, "network id = " + configuredResult.get(i).networkId);
                    progressDialog = ProgressDialog.show(ConnectActivity.this, "", "連線中，請稍後", true);
                    networkId = configuredResult.get(i).networkId;
                    connectWifi();
                } else {
                    final View dialogLayout = LayoutInflater.from(ConnectActivity.this).inflate(R.layout.dialog_layout, null);
                    new AlertDialog.Builder(ConnectActivity.this).setTitle("連接新的攝影機")
                            .setMessage("請輸入攝影機 " + ssidList[position] + " 的Wi-Fi密碼")
                            .setView(dialogLayout).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            progressDialog = ProgressDialog.show(ConnectActivity.this, "", "連線中，請稍後", true);

                            final EditText dialogET = dialogLayout.findViewById(R.id.dialogET);

                            WifiConfiguration wc = new WifiConfiguration();
                            wc.SSID = ssid;
                            // A quoted preSharedKey is taken by WifiManager as a passphrase rather
                            // than a hex key.
                            wc.preSharedKey = "\"" + dialogET.getText().toString() + "\"";
                            // addNetwork returns -1 when the configuration is rejected.
                            networkId = wifiManager.addNetwork(wc);
                            Log.i(activityName, "new networkId = " + networkId);
                            connectWifi();
                        }
                    })
                            .setNegativeButton("取消", null)
                            .show();

                }
            }
        });

        connect_refreshBT = findViewById(R.id.connect_refreshBT);
        connect_refreshBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getScanResults returns results already held, so networks from the scan started
                // here may appear only on a later refresh.
                progressDialog = ProgressDialog.show(ConnectActivity.this, "", "Wi-Fi 更新中");
                scanWifi();
                progressDialog.cancel();
            }
        });

        scanWifi();
    }

    private void scanWifi(){
        Log.i(activityName, "scan WIFI!!!");
        arraylist.clear();
        // Cleared before rebuilding so a click during the rebuild cannot read a stale array.
        ssidList = null;
        wifiManager.startScan();
        scanResult = wifiManager.getScanResults();
        configuredResult = wifiManager.getConfiguredNetworks();
        // While Wi-Fi is off there is no list of saved networks, which counts as none.
        if (configuredResult == null)
            configuredResult = new ArrayList<WifiConfiguration>();

        // Sized to the scan results so each row position matches an index here.
        ssidList = new String[scanResult.size()];
        for (int i = 0; i < scanResult.size(); i++) {
            HashMap map = new HashMap();
            map.put("ssid", scanResult.get(i).SSID);
            map.put("level", scanResult.get(i).level);
            arraylist.add(map);
            ssidList[i] = scanResult.get(i).SSID;
            wifiAdapter.notifyDataSetChanged();
        }
        conssidList = new String[configuredResult.size()];
        for (int i = 0; i < configuredResult.size(); i++) {
            conssidList[i] = configuredResult.get(i).SSID;
        }
    }

    /**
     * enableNetwork with disableOthers true steers the device to the chosen network. On success
     * isConnect and counter are reset before checkConnect starts, because the poll reads both. On
     * failure the network is disabled and error #1001 is shown.
     */
    private void connectWifi(){

        wifiManager.disconnect();

        if (wifiManager.enableNetwork(networkId, true)) {
            isConnect = false;
            counter = 0;
            new Thread(checkConnect).start();
        } else {
            wifiManager.disableNetwork(networkId);
            Toast.makeText(ConnectActivity.this, "#1001 裝置連接錯誤，請確認密碼是否正確，並再試一次", Toast.LENGTH_SHORT).show();
        }
    }

    // Polls until the Wi-Fi connection has an IP address, up to 100 tries
    Runnable checkConnect = new Runnable() {
        @SuppressWarnings("deprecation")
        @SuppressLint("InlinedApi")
		@Override
        public void run() {
            // Each failed try sleeps 200 ms while counter is 1 to 100. At counter 101 it gives up
            // and sends message 2, so the wait is about 20 s; message 0 is sent once an address
            // appears.
            while (true) {
                if (isConnect)
                    break;
                Log.i(activityName, "wifi status = " + wifiManager.getWifiState() +" "+ Integer.toString(WifiManager.WIFI_STATE_ENABLED) );
                // A nonzero address means the new link has been given an IP, so the status request
                // can start.
                if (wifiManager.getConnectionInfo().getIpAddress() != 0) {
                    isConnect = true;
                    Log.i(activityName,"IP = " + wifiManager.getConnectionInfo().getIpAddress());
                    Log.i(activityName, "start command");
                    Message msg = new Message();
                    msg.what = 0;
                    resHandler.sendMessage(msg);
                    break;
                } else {
                    counter++;
                    Log.i(activityName, "counter = " + Integer.toString(counter));
                    if (counter <= 100) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.i(activityName, "connect thread is still runing! counter = " + counter);
                        continue;
                    }
                    isConnect = true;
                    Log.i(activityName, "connect failed...");
                    Message msg = new Message();
                    msg.what = 2;
                    resHandler.sendMessage(msg);
                    break;
                }
            }
        }
    };

    /**
     * Makes one GET to addStr plus commandStr. A 200 reply is read whole into resultStr and
     * message 1 is sent, and any other status sends 3. Every exception increments counter, keeps
     * its text in errorStr and sends 4 so the handler can retry.
     */
    Runnable commandLine = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            Log.i(activityName, "start commandLine");
            try {
            	// 實體化URL
                URL url=new URL(addStr+commandStr);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // 指定請求方式
                connection.setRequestMethod("GET");
                // Connect and read each time out after 5 s, so a silent device ends up in the
                // exception path.
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                connection.setRequestProperty(
                		"User-Agent", 
                		"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0"						
						);
                // 獲得請求響應狀態碼
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // 獲得網絡資源字節流
                	InputStream is = connection.getInputStream();
                	ByteArrayOutputStream os = new ByteArrayOutputStream();
                	byte [] buffer = new byte[1024];
                	int len = -1;
                	// Copies the body in 1024-byte chunks until read returns -1 at end of stream.
                	while ((len = is.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
                	is.close();
                	os.close();
                    // Decoded with the platform default charset.
                    resultStr = new String(os.toByteArray());
                    Log.i(activityName, "status result = " + resultStr);
                    msg.what = 1;
                } else {
                    Log.i(activityName, "連結失敗");
                    msg.what = 3;
                }
            } catch (MalformedURLException e) {
                Log.e(activityName, e.toString());
                counter++;
                errorStr = e.toString();
                msg.what = 4;
            } catch (IOException e) {
                Log.e(activityName, e.toString());
                counter++;
                errorStr = e.toString();
                msg.what = 4;
            } catch (Exception e){
                Log.e(activityName, e.toString());
                counter++;
                errorStr = e.toString();
                msg.what = 4;
            }
            resHandler.sendMessage(msg);
        }
    };

    @SuppressLint("HandlerLeak")
	Handler resHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    Log.i(activityName, "command: getting query current status");
                    addStr = System.getProperty("camera.address", "http://192.168.1.254/");
                    commandStr = "?custom=1&cmd=3014";
                    //用"?custom=1&cmd=3014"查詢目前狀態
                    counter = 0;
                    new Thread(commandLine).start();
                    break;
                case 1:
                    // The connecting dialog is dismissed before getCurrentState shows its own.
                    progressDialog.dismiss();
                    getCurrentState();
                    Bundle bundle = new Bundle();
                    bundle.putInt("ID", 0);
                    Intent nextIntent = new Intent();
                    nextIntent.putExtras(bundle);
                    nextIntent.setClass(ConnectActivity.this, SwitchActivity.class);
                    startActivity(nextIntent);
                    // Finishing removes this screen from the back stack once SwitchActivity opens.
                    ConnectActivity.this.finish();
                    break;
                case 2:
                    wifiManager.disconnect();
                    progressDialog.dismiss();
                    Toast.makeText(ConnectActivity.this, "#1002 裝置繁忙無回應，請將裝置重新啟動，並再試一次", Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    wifiManager.disconnect();
                    progressDialog.dismiss();
                    Toast.makeText(ConnectActivity.this, "#1003 請確認裝置 SSID 是否正確並再試一次", Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    // Case 0 resets counter to 0, and each failure increments it before sending 4.
                    // Failures 1 to 4 retry, and the fifth stops, so there are at most five
                    // requests before error #1004.
                    if (counter < 5) {
                        new Thread(commandLine).start();
                    } else {
                        wifiManager.disconnect();
                        progressDialog.dismiss();
                        Toast.makeText(ConnectActivity.this, "#1004 error message: " + errorStr, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * Runs on the UI thread and parses the single resultStr once per entry in commandList. Its
     * dialog is shown and dismissed within the same call.
     */
    private void getCurrentState(){
        Log.i(activityName, "getCurrentState");
        progressDialog = ProgressDialog.show(ConnectActivity.this, "", "設定更新中，請稍後", true);
        for (int i = 0 ; i < commandList.length ; i++){
            getMsg(commandList[i]);
        }
        progressDialog.dismiss();
    }

    // Extracts the <Status> value following the given <Cmd> and stores it in the preferences
    private void getMsg(String command){
        String commandline = "<Cmd>"+ command + "</Cmd>";
        String subStr;

        // A command absent from the reply, or a reply with no status tag, stores nothing, so no
        // other command's status lands under its code.
        int start = resultStr.indexOf(commandline);
        // The 8 skips the length of "<Status>". For a reply of
        // "<Cmd>2002</Cmd><Status>1</Status>", start is 0 and the tag is at 15, so msgstart is 23
        // and msgend is 24, giving "1".
        int msgstart = resultStr.indexOf("<Status>", start) + 8;
        // Searching from start takes the first closing tag after this command, not one belonging
        // to an earlier command.
        int msgend = resultStr.indexOf("</Status>", start);
        if (start < 0 || msgend < msgstart)
            return;

        subStr = resultStr.substring(msgstart, msgend);
        Log.i(activityName,command + " status = " + subStr);

        // The text is stored as an int under the command code. commit writes synchronously before
        // the next command is parsed.
        settings.edit().putInt(command, Integer.valueOf(subStr)).commit();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back disconnects Wi-Fi before closing and consumes the key so the default handling does
        // not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            wifiManager.disconnect();
            finish();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

}
