/*
 * Lets the user change a camera's settings over HTTP and mirrors the accepted values in local
 * preferences. onCreate loads option labels and their index values from the cmdTable database and
 * the last accepted values from SharedPreferences, then wires rows that open lists, switches and
 * input dialogs. Each choice sets the shared fields commandMode, commandStr and option, starts the
 * command Runnable on a new thread and usually shows a progress dialog. The worker sends a GET to
 * addStr plus commandStr, extracts the Status text and posts a what code to resHandler. On the
 * main thread, resHandler saves option under the command's key, refreshes a label, starts a
 * follow-up command or moves to another activity. Because these fields are shared, a new command
 * must not start before the handler has read the previous result.
 */
package com.dormevia.lzx.lzxviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class SettingActivity extends Activity {

	/**
	 * Preferences file "LZXVIEWER". Accepted camera values are stored as ints keyed by the command
	 * code string, e.g. "2003" for the cycle choice. The frame number is read as a string under
	 * "3012".
	 */
	private SharedPreferences settings;
	/**
	 * Caller tag from the BACK extra, "Record" by default. If it contains "Playback", leaving goes
	 * straight to PlaybackActivity and sends no 3001.
	 */
	private String backStr;
	private String path;
	private String logPath;
	/**
	 * MODE extra, 0 by default. It is passed on unchanged to SwitchActivity when 3001 succeeds.
	 */
	private int modeNum;

	private static String activityName = "SettingActivity";
	/**
	 * Each request URL is this string with commandStr appended. It can be overridden with the
	 * camera.address system property.
	 */
	private static String addStr = System.getProperty("camera.address", "http://192.168.1.254/");

	/**
	 * Code of the command in flight. resHandler branches on it, so it is set before the worker
	 * starts. Chained commands replace it inside the handler.
	 */
	private String commandMode;
	/**
	 * Query part sent by the worker, e.g. "?custom=1&cmd=2003&par=2". The 8001 success branch
	 * reads par back out of it.
	 */
	private String commandStr;
	/**
	 * Raw body of the last 200 reply. The worker thread writes it, and the 3017 branch reads it
	 * again for its Value tag.
	 */
	private String resultStr;
	private String errorStr;
	/**
	 * Text between the Status tags of the last reply. Only "0" counts as success in resHandler.
	 */
	private String status;

	/**
	 * Most recently shown dialog, dismissed by cases 0, 31, 32 and 33. The three-argument
	 * ProgressDialog.show makes it non-cancelable, so it blocks taps while a command is pending.
	 */
	private ProgressDialog progressDialog;
	private Process process;
	/**
	 * Value saved if the command succeeds. For the database-backed lists it is the camera index;
	 * for the fixed lists it is the list position.
	 */
	private int option;

	private ImageView setting_backIV;	//回首頁
	private RelativeLayout setting_ssid_editRL; 
	private TextView setting_ssid_nameTV;
	private Button setting_ssid_editBT;
	private RelativeLayout setting_densityRL; 
	private RelativeLayout setting_evRL;  
	private TextView setting_evTV;
	private RelativeLayout setting_cycleRL; 
	private TextView setting_cycleTV;
	private Switch setting_guardSW; 
	private RelativeLayout setting_resetRL; 
	private RelativeLayout setting_ssidRL; 
	private RelativeLayout setting_pwdRL; 
	private RelativeLayout setting_lvdensityRL; 
	private RelativeLayout capsetting_densityRL; 
	private RelativeLayout setting_autooffRL; 
	private RelativeLayout setting_cardcapRL; 
	private RelativeLayout setting_cardcap_infoRL; 
	private TextView setting_cardcap_infoTV;
	private ListView capsetting_densityLV; 
	private ListView setting_densityLV; 
	private ListView setting_lvdensityLV; 
	private ListView setting_evLV; 
	private ListView setting_cycleLV; 
	private ListView setting_autooffLV; 
	private TextView setting_frameworknumberTV;
	private TextView setting_densityTV;
	private TextView setting_lvdensityTV;
	private TextView capsetting_densityTV;
	private TextView setting_autooffTV;
	private TextView setting_formatcar_tittleTV;
	private Switch setting_audioSW; 

	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private String ssid;
	private String cardCap;
	private String frameNum;
	private DBManager database;

	/**
	 * Filled from cmdTable rows with c_type 1: element i of density is the label and element i of
	 * recindex is the index string sent as par. ev/evindex (c_type 2) and capdensity/capindex
	 * (c_type 0) use the same pairing.
	 */
	private String[] density;
	private String[] recindex;
	private String[] ev;
	private String[] evindex;
	/**
	 * Fixed labels. The chosen position itself is sent as par and stored under 2010.
	 */
	private String[] lvdensity = {"720P","480P"};
	/**
	 * Shared by the 2003 and 3007 lists. Stored values index this array directly, so only 0 to 3
	 * may be stored under those keys.
	 */
	private String[] cycle = {"OFF","3Mins","5Mins","10Mins"};
	private String[] capdensity;
	private String[] capindex;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		settings = getSharedPreferences("LZXVIEWER", MODE_PRIVATE);

		// Missing extras and missing keys both fall back to "Record" and 0.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle == null){
			backStr = "Record";
			modeNum = 0;
		}
		else
		{
			backStr = bundle.getString("BACK", "Record");
			modeNum = bundle.getInt("MODE",0);

		}
		path = Environment.getExternalStorageDirectory().toString();
		logPath = path + "/LZX/CamCan/logcat";
		// Creates one empty file per start, named with the activity name and the current time in
		// milliseconds. An IOException, such as a missing directory, is printed and onCreate
		// carries on.
		File file = new File(logPath,activityName+System.currentTimeMillis() + ".txt");
		if (!file.exists())
		{
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		ssid = settings.getString("SSID", "");
		// Shown unchanged at the end of onCreate; empty when never stored.
		frameNum = settings.getString("3012", "");
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();
		// An SSID saved in preferences takes priority. Otherwise the name WifiManager reports for
		// the current connection is shown.
		if (ssid.isEmpty())
		{                     
			ssid = wifiInfo.getSSID();
		}
		//開啟資料庫
		database = new DBManager(this);
		// The three queries below all read cmdTable through this manager.
		database.openDatabase();
		//取出影片格式資訊
		Cursor cursor_capDensity = database.seleraw("SELECT * FROM 'cmdTable' WHERE c_type = '0'", null);
		// The arrays are allocated only when at least one row matches, sized to the row count.
		if (cursor_capDensity.getCount()>0)
		{
			capdensity = new String[cursor_capDensity.getCount()];
			capindex = new String[cursor_capDensity.getCount()];
			// moveToFirst and then one moveToNext per pass keep the cursor on row i, so column 1
			// (label) and column 2 (index) land at the same array position.
			cursor_capDensity.moveToFirst();
			for (int i=0;i<cursor_capDensity.getCount();i++)
			{
				capdensity[i] = cursor_capDensity.getString(1);
				capindex[i] = cursor_capDensity.getString(2);
				cursor_capDensity.moveToNext();
			}
		}
		// Closed once its rows are copied into the arrays, before the next query runs.
		cursor_capDensity.close();
		Cursor cursor_density = database.seleraw("SELECT * FROM 'cmdTable' WHERE c_type = '1'", null);
		if (cursor_density.getCount()>0)
		{
			density = new String[cursor_density.getCount()];
			recindex = new String[cursor_density.getCount()];
			cursor_density.moveToFirst();
			for (int i=0;i<cursor_density.getCount();i++)
			{
				density[i] = cursor_density.getString(1);
				recindex[i] = cursor_density.getString(2);
				cursor_density.moveToNext();
			}
		}
		cursor_density.close();
		Cursor cursor_ev = database.seleraw("SELECT * FROM 'cmdTable' WHERE c_type = '2'", null);
		if (cursor_ev.getCount()>0)
		{
			ev = new String[cursor_ev.getCount()];
			evindex = new String[cursor_ev.getCount()];
			cursor_ev.moveToFirst();
			for (int i=0;i<cursor_ev.getCount();i++)
			{
				ev[i] = cursor_ev.getString(1);
				evindex[i] = cursor_ev.getString(2);
				cursor_ev.moveToNext();
			}
		}
		cursor_ev.close();

		setting_backIV = findViewById(R.id.setting_backIV);
		// The back icon either returns to PlaybackActivity at once or first sends 3001. In the
		// second case the screen only changes when the handler sees status 0 and opens
		// SwitchActivity.
		setting_backIV.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(backStr.contains("Playback"))
				{
					Intent intent = new Intent();
					intent.setClass(SettingActivity.this, PlaybackActivity.class);
					startActivity(intent);
					finish();
				}
				else
				{
					commandMode = "3001";
					commandStr = "?custom=1&cmd=3001&par=1";
					Thread thread = new Thread(command);
					thread.start();
					// The dialog is assigned after the thread starts. The result still reaches it
					// only through resHandler on the main thread, which runs after this click
					// handler has returned, so dismiss finds the dialog set.
					progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process)); 
				}
			}
		});
		
		//分辨度設定
		capsetting_densityRL = findViewById(R.id.capsetting_densityRL);
		// Tapping the row toggles the choice list. The list field is assigned a few lines below;
		// this works because clicks arrive only after onCreate has returned.
		capsetting_densityRL.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (capsetting_densityLV.getVisibility() == View.VISIBLE)
				{
					capsetting_densityLV.setVisibility(View.GONE);
				}
				else{
					capsetting_densityLV.setVisibility(View.VISIBLE);
				}
			}
		});
		
		capsetting_densityTV = findViewById(R.id.capsetting_densityTV);
		// Defaults to 0 when never stored. The stored int is compared with each index string
		// parsed as a number: stored 2 selects the label whose index is "2". If nothing matches,
		// the label keeps its layout text.
		int tmp1 = settings.getInt("1002",0);
		for (int i=0;i<capindex.length;i++)
		{
			if (Integer.valueOf(capindex[i]) == tmp1)
			{
				capsetting_densityTV.setText(capdensity[i]+"  >");
			}
		}
		
		capsetting_densityLV = findViewById(R.id.capsetting_densityLV);
		capsetting_densityLV.setAdapter(new ArrayAdapter<String>(SettingActivity.this, android.R.layout.simple_list_item_1, capdensity));
		// Sets the list height from its item count; see setListViewHeight.
		setListViewHeight(capsetting_densityLV);
		capsetting_densityLV.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The index string, not the row position, is sent as par and kept in option. The
				// saved value is therefore what the label lookup above compares against.
				option = Integer.valueOf(capindex[position]);
				commandMode = "1002";
				commandStr = "?custom=1&cmd=1002&par="+capindex[position];
				Thread thread = new Thread(command);
				thread.start();
				progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process)); 
			}
		});

		//影片格式設定
		setting_densityRL = findViewById(R.id.setting_densityRL);
		setting_densityRL.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (setting_densityLV.getVisibility() == View.VISIBLE)
				{
					setting_densityLV.setVisibility(View.GONE);
				}
				else{
					setting_densityLV.setVisibility(View.VISIBLE);
				}
			}
		});
		
		setting_densityTV = findViewById(R.id.setting_densityTV);
		int tmp = settings.getInt("2002",0);
		for (int i=0;i<recindex.length;i++)
		{
			if (Integer.valueOf(recindex[i]) == tmp)
			{
				setting_densityTV.setText(density[i]+"  >");
			}
		}
		
		setting_densityLV = findViewById(R.id.setting_densityLV);
		setting_densityLV.setAdapter(new ArrayAdapter<String>(SettingActivity.this, android.R.layout.simple_list_item_1, density));
		setListViewHeight(setting_densityLV);
		setting_densityLV.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				option = Integer.valueOf(recindex[position]);
				commandMode = "2002";
				commandStr = "?custom=1&cmd=2002&par="+recindex[position];
				Thread thread = new Thread(command);
				thread.start();
				progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));                    
			}
		});
		
		//影片解析度設定
		setting_lvdensityRL = findViewById(R.id.setting_lvdensityRL);
		setting_lvdensityRL.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (setting_lvdensityLV.getVisibility() == View.VISIBLE)
				{
					setting_lvdensityLV.setVisibility(View.GONE);
				}
				else{
					setting_lvdensityLV.setVisibility(View.VISIBLE);
				}
			}
		});
		
		setting_lvdensityTV = findViewById(R.id.setting_lvdensityTV);
		// The stored position is range-checked against the two labels. An out-of-range value
		// leaves the layout text in place.
		if (settings.getInt("2010",0) < lvdensity.length)
		{
			setting_lvdensityTV.setText(lvdensity[settings.getInt("2010",0)]+"  >");
		}
		
		setting_lvdensityLV = findViewById(R.id.setting_lvdensityLV);
		setting_lvdensityLV.setAdapter(new ArrayAdapter<String>(SettingActivity.this, android.R.layout.simple_list_item_1, lvdensity));
		setting_lvdensityLV.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 or 1 is sent as par and saved as-is.
				option = position;
				commandMode = "2010";
				commandStr = "?custom=1&cmd=2010&par="+Integer.toString(position);
				Thread thread = new Thread(command);
				thread.start();
				progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));                    
			}
		});
		
		
		//補光設定
		setting_evRL = findViewById(R.id.setting_evRL);
		setting_evRL.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (setting_evLV.getVisibility() == View.VISIBLE)
				{
					setting_evLV.setVisibility(View.GONE);
				}
				else{
					setting_evLV.setVisibility(View.VISIBLE);
				}
			}
		});
		
		setting_evTV = findViewById(R.id.setting_evTV);
		// Same lookup as the capture list, matching against evindex.
		int temp1 = settings.getInt("2005",0);
		for (int i=0;i<evindex.length;i++)
		{
			if (Integer.valueOf(evindex[i]) == temp1)
			{
				setting_evTV.setText(ev[i]+"  >");
			}
		}
		
		setting_evLV = findViewById(R.id.setting_evLV);
		setting_evLV.setAdapter(new ArrayAdapter<String>(SettingActivity.this, android.R.layout.simple_list_item_1, ev));
		setting_evLV.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				option = Integer.valueOf(evindex[position]);
				commandMode = "2005";
				commandStr = "?custom=1&cmd=2005&par="+evindex[position];
				Thread thread = new Thread(command);
				thread.start();
				progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process)); 
			}
		});
		
		//循環錄影設定
		setting_cycleRL = findViewById(R.id.setting_cycleRL);
		setting_cycleRL.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (setting_cycleLV.getVisibility() == View.VISIBLE)
				{
					setting_cycleLV.setVisibility(View.GONE);
				}
				else{
					setting_cycleLV.setVisibility(View.VISIBLE);
				}
			}
		});
		
		setting_cycleTV = findViewById(R.id.setting_cycleTV);
		// tmp is reused here. The stored position indexes cycle directly, with no range check.
		tmp = settings.getInt("2003",0);
		setting_cycleTV.setText(cycle[tmp]+"  >");
		
		setting_cycleLV = findViewById(R.id.setting_cycleLV);
		setting_cycleLV.setAdapter(new ArrayAdapter<String>(SettingActivity.this, android.R.layout.simple_list_item_1, cycle));
		setting_cycleLV.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position becomes par: the third row sends par=2 and, on success, 2 is
				// saved.
				option = position;
				commandMode = "2003";
				commandStr = "?custom=1&cmd=2003&par="+Integer.toString(position);                      
				Thread thread = new Thread(command);
				thread.start();
				progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process)); 
			}
		});
		
		//自動關機設定
		setting_autooffRL = findViewById(R.id.setting_autooffRL);
		setting_autooffRL.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (setting_autooffLV.getVisibility() == View.VISIBLE)
				{
					setting_autooffLV.setVisibility(View.GONE);
				}
				else{
					setting_autooffLV.setVisibility(View.VISIBLE);
				}
			}
		});
		
		setting_autooffTV = findViewById(R.id.setting_autooffTV);
		// Auto-off uses the cycle labels with the same direct indexing as 2003.
		tmp = settings.getInt("3007",0);
		setting_autooffTV.setText(cycle[tmp]+"  >");
		
		setting_autooffLV = findViewById(R.id.setting_autooffLV);
		setting_autooffLV.setAdapter(new ArrayAdapter<String>(SettingActivity.this, android.R.layout.simple_list_item_1, cycle));
		setting_autooffLV.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				option = position;
				commandMode = "3007";
				commandStr = "?custom=1&cmd=3007&par="+Integer.toString(position);                      
				Thread thread = new Thread(command);
				thread.start();
				progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process)); 
			}
		});
		
		//防撞開關
		setting_guardSW = findViewById(R.id.setting_guardSW);
		// setChecked runs before the listener is attached, so restoring the saved state sends no
		// command.
		if (settings.getInt("8001",0) == 1)
		{
			setting_guardSW.setChecked(true);
		}
		setting_guardSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Both branches differ only in par. The handler later recovers the chosen state
				// from commandStr.
				if (isChecked) {
					commandMode = "8001";
					commandStr = "?custom=1&cmd=8001&par=1";
					Thread thread = new Thread(command);
					thread.start();
					progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));                    
				}
				else{
					commandMode = "8001";
					commandStr = "?custom=1&cmd=8001&par=0";
					Thread thread = new Thread(command);
					thread.start();
					progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));        
				}
			}
		});
		
		//音效開關
		setting_audioSW = findViewById(R.id.setting_audioSW);
		// Restored before the listener is attached, like the guard switch. On success the handler
		// flips the stored 2007 value based on its previous value.
		if (settings.getInt("2007",0) == 1)
		{
			setting_audioSW.setChecked(true);
		}
		setting_audioSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					Log.i(activityName,"is checked");
					commandMode = "2007";
					commandStr = "?custom=1&cmd=2007&par=1";
					Thread thread = new Thread(command);
					thread.start();
					progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));                    
				}
				else{
					Log.i(activityName,"is not checked");
					commandMode = "2007";
					commandStr = "?custom=1&cmd=2007&par=0";
					Thread thread = new Thread(command);
					thread.start();
					progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));        
				}
			}
		});
		
		//回復預設值
		setting_resetRL = findViewById(R.id.setting_resetRL);
		setting_resetRL.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The command is sent only from the confirm button; cancel closes the dialog and
				// nothing is sent. On status 0 the handler relaunches through LaunchActivity.
				new AlertDialog.Builder(SettingActivity.this).
						setMessage(R.string.setting_reset).
						setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								commandMode = "3011";
								commandStr = "?custom=1&cmd=3011";
								Thread thread = new Thread(command);
								thread.start();
								progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));                    
							}
						}).
						setNegativeButton(R.string.cancel, null).
						show();
			}
		});
		
		//卡容量
		setting_cardcapRL = findViewById(R.id.setting_cardcapRL);
		setting_cardcapRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The info row is set to GONE below, so the first tap opens it and queries 3017.
				// The next tap only hides it and sends no request.
				if (setting_cardcap_infoRL.getVisibility() == View.GONE)
				{
					setting_cardcap_infoRL.setVisibility(View.VISIBLE);
					commandMode = "3017";
					commandStr = "?custom=1&cmd=3017";
					Thread thread = new Thread(command);
					thread.start();
					progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));
				}
				else{
					setting_cardcap_infoRL.setVisibility(View.GONE);
				}
			}
		});
		
		setting_cardcap_infoRL = findViewById(R.id.setting_cardcap_infoRL);
		setting_cardcap_infoRL.setVisibility(View.GONE);
		setting_cardcap_infoTV = findViewById(R.id.setting_cardcap_infoTV);
		
		//格式化
		setting_formatcar_tittleTV = findViewById(R.id.setting_formatcar_tittleTV);//取得TextView物件
		setting_formatcar_tittleTV.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingActivity.this).
						setMessage(R.string.setting_formatcard_check).
						setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Here the dialog is shown before the thread starts. On success
								// the handler chains 3017 to refresh the capacity label, without a
								// new dialog.
								progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));
								commandMode = "3010";
								commandStr = "?custom=1&cmd=3010&par=1";
								Thread thread = new Thread(command);
								thread.start();
							}
						}).
						setNegativeButton(R.string.cancel, null).
						show();
			}
		});
		
		//wifi ssid 開始
		setting_ssidRL = findViewById(R.id.setting_ssidRL);
		setting_ssidRL.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the row that holds the SSID name and its edit button.
				if (setting_ssid_editRL.getVisibility() == View.VISIBLE)
				{
					setting_ssid_editRL.setVisibility(View.GONE);
				}
				else{
					setting_ssid_editRL.setVisibility(View.VISIBLE);
				}
			}
		});
		
		setting_ssid_editRL = findViewById(R.id.setting_ssid_editRL);
		setting_ssid_nameTV = findViewById(R.id.setting_ssid_nameTV);
		setting_ssid_nameTV.setText(ssid);
		setting_ssid_editBT = findViewById(R.id.setting_ssid_editBT);
		setting_ssid_editBT.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(SettingActivity.this);
				final View homeItem = factory.inflate(R.layout.dialog_input, null);
				final EditText dialog_inputET = homeItem.findViewById(R.id.dialog_inputET);
				dialog_inputET.setHint(R.string.dialog_input_ssid);
				new AlertDialog.Builder(SettingActivity.this).
						setTitle(R.string.dialog_ssid_title).
						setView(homeItem).
						setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// ssid is overwritten before the camera answers. The typed text is
								// percent-encoded because it goes into the query string, and an
								// empty entry is still sent.
								ssid = dialog_inputET.getText().toString();
								Log.i(activityName,ssid);
								commandMode = "3003";
								commandStr = "?custom=1&cmd="+commandMode+"&str="+encodeParam(ssid);
								Thread thread = new Thread(command);
								thread.start();
								progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));
							}
						}).
						setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});

		//wifi ssid 結束

		//wifi password 開始
		setting_pwdRL = findViewById(R.id.setting_pwdRL);
		setting_pwdRL.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(SettingActivity.this);
				final View homeItem = factory.inflate(R.layout.dialog_input, null);
				final EditText dialog_inputET = homeItem.findViewById(R.id.dialog_inputET);
				dialog_inputET.setHint(R.string.dialog_input_pwd);
				new AlertDialog.Builder(SettingActivity.this).
						setTitle(R.string.dialog_pwd_title).
						setView(homeItem).
						setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String pwd = dialog_inputET.getText().toString();
								// Fewer than 8 characters shows a toast and sends nothing:
								// "1234567" is refused, "12345678" is sent.
								if (pwd.length() >= 8)
								{
									commandMode = "3004";
									// On success both 3003 and 3004 chain 3018, whose success
									// disconnects Wi-Fi and then reopens LaunchActivity.
									commandStr = "?custom=1&cmd="+commandMode+"&str="+encodeParam(pwd);
									Thread thread = new Thread(command);
									thread.start();
									progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));
								}
								else
								{
									Toast.makeText(SettingActivity.this,R.string.setting_pwd_err,Toast.LENGTH_SHORT).show();
								}
							}
						}).
						setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});
		
		setting_frameworknumberTV = findViewById(R.id.setting_frameworknumberTV);
		// frameNum comes from preferences only; no command here refreshes it.
		setting_frameworknumberTV.setText(frameNum);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	// Percent-encodes a user-entered value placed in the command query string
	private static String encodeParam(String value)
	{
		try {
			// Spaces become "+" and reserved characters become %XX, e.g. "my cam&1" becomes
			// "my+cam%261". UTF-8 support is required of every Java platform, so the fallback that
			// returns the raw text is not reached in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	/**
	 * Worker that sends commandStr and reports through resHandler. what = 0 means HTTP 200 with
	 * status parsed. 31 means a non-200 code, kept in errorStr. 32 means a malformed URL. 33 means
	 * any I/O failure, including the 3 s connect or read timeout, or a reply without its status.
	 */
	Runnable command = new Runnable(){
		@Override
		public void run() {
			// A new Message each run. Every path below sets what before it is sent.
			Message msg = new Message();
			try {
				// commandStr is read here on the worker thread, so it has to be assigned before
				// start().
				URL url = new URL(addStr+commandStr);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// The two limits apply separately: up to 3 s to connect, and up to 3 s waiting for
				// each read.
				conn.setReadTimeout(3*1000);
				conn.setConnectTimeout(3*1000);
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream inStream = conn.getInputStream();
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					byte[] data = new byte[1024];
					int len = 0;
					// Copies the body in 1024-byte chunks until read returns -1 at end of stream.
					while ((len = inStream.read(data)) != -1) {
						outStream.write(data, 0, len);
					}
					inStream.close();
					outStream.close();

					// The bytes are decoded with the platform default charset.
					resultStr = new String(outStream.toByteArray());
					Log.i(activityName,"status result = "+resultStr);
					// 8 is the length of "<Status>", so sStart is the first character after the
					// tag. In "<Status>0</Status>" the extracted status is "0".
					int sStart = resultStr.indexOf("<Status>")+8;
					int sEnd = resultStr.indexOf("</Status>");
					status = resultStr.substring(sStart, sEnd);
					msg.what = 0;

				}
				else
				{
					// The numeric code, e.g. "404", is kept only for the error log in the handler.
					errorStr = Integer.toString(conn.getResponseCode());
					msg.what = 31;
				}
			}
			catch (MalformedURLException e) {
				errorStr = e.toString();
				msg.what = 32;
			} catch (IOException | RuntimeException e) {
				// A reply without both Status tags makes substring throw, and ends here too.
				errorStr = e.toString();
				msg.what = 33;
			}
			// The UI work happens when the handler processes this message, not on this worker
			// thread.
			resHandler.sendMessage(msg);
		}
	};

	/**
	 * Built with the no-argument constructor during activity construction, so it is bound to the
	 * main thread's looper and every case runs on the UI thread.
	 */
	Handler resHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 0:
				// Dismisses the current dialog. For a chained command the dialog was already
				// dismissed by the first result.
				progressDialog.dismiss();
				// Any other status, including text that is not a number, takes the failure branch
				// below.
				if (status.equals("0"))
				{
					if (commandMode.equals("1002"))
					{
						// commit writes synchronously before the label is updated, so a relaunch
						// right after still reads the new value.
						settings.edit().putInt("1002", option).commit();
						// option holds the camera's index, which is matched against capindex.
						for (int i=0;i<capindex.length;i++)
						{
							if (Integer.valueOf(capindex[i]) == option)
							{
								capsetting_densityTV.setText(capdensity[i]+"  >");
							}
						}
						capsetting_densityLV.setVisibility(View.GONE);
					}
					else if (commandMode.equals("2002"))
					{
						settings.edit().putInt("2002", option).commit();
						for (int i=0;i<recindex.length;i++)
						{
							if (Integer.valueOf(recindex[i]) == option)
							{
								setting_densityTV.setText(density[i]+"  >");
							}
						}
						setting_densityLV.setVisibility(View.GONE);
					}
					else if (commandMode.equals("2003"))
					{
						settings.edit().putInt("2003", option).commit();
						setting_cycleTV.setText(cycle[option]+"  >");
						setting_cycleLV.setVisibility(View.GONE);
					}
					else if (commandMode.equals("2005"))
					{
						settings.edit().putInt("2005", option).commit();
						for (int i=0;i<evindex.length;i++)
						{
							if (Integer.valueOf(evindex[i]) == option)
							{
								setting_evTV.setText(ev[i]+"  >");
							}
						}
						setting_evLV.setVisibility(View.GONE);
					}
					else if (commandMode.equals("2007"))
					{
						// Flips the stored value between 0 and 1, based on the value stored
						// before.
						if (settings.getInt("2007", 0)>0)
						{
							settings.edit().putInt("2007", 0).commit();
						}
						else{
							settings.edit().putInt("2007", 1).commit();
						}
					}
					else if (commandMode.equals("2010"))
					{
						settings.edit().putInt("2010", option).commit();
						setting_lvdensityTV.setText(lvdensity[option]+"  >");
						setting_lvdensityLV.setVisibility(View.GONE);
					}
					else if (commandMode.equals("3001"))
					{
						// The screen changes only after the camera accepts 3001; MODE goes on to
						// SwitchActivity.
						Bundle bundle = new Bundle();
						bundle.putInt("MODE", modeNum);
						Intent intent = new Intent();
				    	intent.putExtras(bundle);
						intent.setClass(SettingActivity.this, SwitchActivity.class);
						startActivity(intent);
						finish();
					}
					else if (commandMode.equals("3003"))
					{
						// Chained without a new progress dialog. Its result returns through this
						// same handler with commandMode 3018.
						commandMode = "3018";
						commandStr = "?custom=1&cmd=3018";
						Thread thread = new Thread(command);
						thread.start();
					}
					else if (commandMode.equals("3004"))
					{
						commandMode = "3018";
						commandStr = "?custom=1&cmd=3018";
						Thread thread = new Thread(command);
						thread.start();
					}
					else if (commandMode.equals("3007"))
					{
						settings.edit().putInt("3007", option).commit();
						setting_autooffTV.setText(cycle[option]+"  >");
						setting_autooffLV.setVisibility(View.GONE);
					}
					else if (commandMode.equals("3010"))
					{
						commandMode = "3017";
						commandStr = "?custom=1&cmd=3017";
						Thread thread = new Thread(command);
						thread.start();
					}
					else if (commandMode.equals("3011"))
					{
						relaunch();
					}
					else if (commandMode.equals("3017"))
					{
						// 7 is the length of "<Value>". The value is divided by 1024 twice. From
						// 1000 upward it is divided once more and shown with " Gb", below with
						// " Mb"; both are cut to at most two decimals.
						// Example: 31914983424 → 30436.5 → 29.723145 → "29.72 Gb".
						int valueStart = resultStr.indexOf("<Value>");
						int valueEnd = resultStr.indexOf("</Value>");
						// The text between the Value tags is parsed as a float byte count.
						cardCap = resultStr.substring(valueStart+7, valueEnd);
						float tmp_cap = Float.valueOf(cardCap)/1024/1024;
						if (tmp_cap>=1000){
							cardCap = Float.toString(tmp_cap/1024);
							if (cardCap.contains(".")){
								int index = cardCap.indexOf(".");
								cardCap = cardCap.substring(0, Math.min(index+3, cardCap.length()));
							}
							cardCap = cardCap+" Gb";
						}
						else{
							cardCap = Float.toString(tmp_cap);
							// Example below 1000: 524288000 → 500.0 → "500.0 Mb". Math.min stops
							// the cut at the end of the string when fewer than two decimals exist.
							if (cardCap.contains(".")){
								int index = cardCap.indexOf(".");
								cardCap = cardCap.substring(0, Math.min(index+3, cardCap.length()));
							}
							cardCap = cardCap+" Mb";
						}
						setting_cardcap_infoTV.setText(cardCap);
					}
					else if (commandMode.equals("3018"))
					{
						// Drops the current Wi-Fi link. The sleep worker then waits 1.5 s and
						// posts what 1, which opens LaunchActivity.
						wifiManager.disconnect();
						Thread thread = new Thread(sleep);
						thread.start();
					}
					else if (commandMode.equals("8001"))
					{
						int tmp_num = 0;
						// The saved state comes from the query that was sent, not from the switch:
						// "...&par=1" stores 1.
						if (commandStr.contains("par=1"))
						{
							tmp_num = 1;
						}
						else{
							tmp_num = 0;
						}
						settings.edit().putInt("8001", tmp_num).commit();
					}
					// Every status-0 path reaches this toast, including those that just started a
					// chained command or finished the activity.
					Toast.makeText(SettingActivity.this,"指令執行成功",Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(SettingActivity.this,"指令執行失敗，請再次嘗試",Toast.LENGTH_SHORT).show();
					if (commandMode.equals("8001"))
					{
						// The listener is removed first so that flipping the switch back does not
						// fire a new 8001 request. An equivalent listener is attached again
						// afterwards.
						setting_guardSW.setOnCheckedChangeListener(null);
						setting_guardSW.setChecked(!setting_guardSW.isChecked());
						setting_guardSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
							@Override
							public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
								if (isChecked) {
									Log.i(activityName,"is checked");
									commandMode = "8001";
									commandStr = "?custom=1&cmd="+commandMode+"&par=1";
									Thread thread = new Thread(command);
									thread.start();
									progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));                    
								}
								else{
									Log.i(activityName,"is not checked");
									commandMode = "8001";
									commandStr = "?custom=1&cmd="+commandMode+"&par=0";
									Thread thread = new Thread(command);
									thread.start();
									progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process));        
								}
							}
						});
						Log.w(activityName,"8001 failed");
					}
				}
				break;
			// Posted only by the sleep worker after a 3018 success.
			case 1:
				Intent intent5 = new Intent();
				intent5.setClass(SettingActivity.this, LaunchActivity.class);
				startActivity(intent5);
				finish();
				break;
			case 31:
				progressDialog.dismiss();
				Log.e(activityName,"31 errorStr = "+errorStr);
				// After 3003, 3004 or 3018 the app relaunches with no toast. Other commands show
				// the connection-loss toast first. Both paths open LaunchActivity and finish this
				// one.
				if (commandMode.contains("3003")||commandMode.contains("3004")||commandMode.contains("3018"))
				{
					relaunch();
				}
				else{
					Toast.makeText(SettingActivity.this,R.string.err_lossconnection,Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(SettingActivity.this, LaunchActivity.class);
					startActivity(intent);
					finish();
				}	
				break;
			case 32:
				// Same routing as case 31.
				progressDialog.dismiss();
				Log.e(activityName,"32 errorStr = "+errorStr);
				if (commandMode.contains("3003")||commandMode.contains("3004")||commandMode.contains("3018"))
				{
					relaunch();
				}
				else{
				Toast.makeText(SettingActivity.this,R.string.err_lossconnection,Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(SettingActivity.this, LaunchActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			case 33:
				// Same routing as case 31; this also covers timeouts and replies whose Status
				// could not be extracted.
				progressDialog.dismiss();
				Log.e(activityName,"33 errorStr = "+errorStr);
				if (commandMode.contains("3003")||commandMode.contains("3004")||commandMode.contains("3018"))
				{
					relaunch();
				}
				else{
					Toast.makeText(SettingActivity.this,R.string.err_lossconnection,Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(SettingActivity.this, LaunchActivity.class);
					startActivity(intent);
					finish();
				}	
				break;
			}
		}
	};

	Runnable sleep = new Runnable(){
		@Override
		public void run() {
			try {
				// Runs on its own thread so the 1.5 s wait does not block the UI. An interrupt
				// ends the wait early, and the message is still sent.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = 1;
			resHandler.sendMessage(msg);
		}
	};

	/**
	 * Used after a reset succeeds and when an SSID, password or 3018 command fails.
	 */
	private void relaunch()
	{
		Intent intent = new Intent();
		intent.setClass(SettingActivity.this, LaunchActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncation: 50 dp at density 2.625 gives
	 * 131.25 + 0.5, which truncates to 131.
	 */
	private int Dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Sets the height to item count × (50 dp in pixels + divider height), treating every row as 50
	 * dp tall. With 3 items at density 2.0 and 2 px dividers, the height is 3 × 102 = 306 px. A
	 * list without an adapter is left unchanged.
	 */
	public void setListViewHeight(ListView v) 
	{
		ListAdapter adapter = v.getAdapter();
		if (null == adapter) {
			return;
		}
		int totalHeight = 0;
		for(int i = 0; i < adapter.getCount(); i++) {
			totalHeight += Dp2Px(getApplicationContext(), 50) + v.getDividerHeight();
		}
		ViewGroup.LayoutParams param = v.getLayoutParams();
		param.height = totalHeight;
		v.setLayoutParams(param);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		// The hardware back key takes the same two routes as the back icon. Returning true
		// consumes the key, so default back handling does not finish the activity before 3001 is
		// answered.
		if ((keyCode == KeyEvent.KEYCODE_BACK )) 
		{ 
			if (backStr.contains("Playback"))
			{
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, PlaybackActivity.class);
				startActivity(intent);
				finish();
			}
			else
			{
				commandMode = "3001";
				commandStr = "?custom=1&cmd=3001&par=1";
				Thread thread = new Thread(command);
				thread.start();
				progressDialog = ProgressDialog.show(SettingActivity.this, "", getResources().getString(R.string.progress_process)); 
			}
			return true;
		}
		// Other keys keep their default handling.
		return super.onKeyDown(keyCode, event);

	}
}
