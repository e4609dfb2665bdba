/*
 * Shows the app's version name and sends the user back to the screen named by the BACK extra. The
 * back icon knows two targets, Playback and File. The Back key knows only Playback, and any other
 * value just finishes.
 */
package com.dormevia.lzx.lzxviewer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SystemSettingActivity extends Activity{

    private String activityName = "SystemSettingActivity";

    private String backStr;

    /**
     * Stays null if the package lookup fails, and the version TextView then shows no text.
     */
    private String version;

    private ImageView system_setting_backIV;

    private TextView setting_versionTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);

        Bundle b = getIntent().getExtras();

        // Defaults to "Playback" when BACK or all extras are absent. Matching uses contains, so
        // any value containing "Playback" counts.
        backStr = (b == null) ? "Playback" : b.getString("BACK", "Playback");

        Log.i(activityName, "backStr = " + backStr);

        PackageManager pm = getPackageManager();

        try {
            PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
            // The manifest versionName "1.2" is shown as "Ver. 1.2".
            version = "Ver. " + pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setting_versionTV = findViewById(R.id.setting_versionTV);
        setting_versionTV.setText(version);

        system_setting_backIV = findViewById(R.id.system_setting_backIV);
        system_setting_backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is tested first, so a value containing both "Playback" and "File" opens
                // PlaybackActivity. Any other value finishes and returns to whatever lies below in
                // the task.
                if (backStr.contains("Playback")){
                    Intent intent = new Intent();
                    intent.setClass(SystemSettingActivity.this, PlaybackActivity.class);
                    startActivity(intent);
                    finish();
                }else if (backStr.contains("File")){
                    Intent intent = new Intent();
                    intent.setClass(SystemSettingActivity.this, FileActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    finish();
                }
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch (keyCode){
            // Unlike the back icon there is no File branch, so a "File" value just finishes.
            case KeyEvent.KEYCODE_BACK:
                if (backStr.contains("Playback")){
                    Intent intent = new Intent();
                    intent.setClass(SystemSettingActivity.this, PlaybackActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    finish();
                }
                // Returning true consumes the key, so the default Back handling does not also run.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
