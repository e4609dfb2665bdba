/*
 * Checks storage permission at start and asks for it if missing. It then builds a fixed folder
 * tree under external storage, copies a bundled database out of the raw resources if absent, and
 * hands off to LaunchActivity. Both the immediate path in onCreate and the granted path in
 * onRequestPermissionsResult reach setSystemPath, which always ends by finishing this activity. A
 * refusal instead shows a dialog whose OK button finishes it, so the app stops there until the
 * next launch.
 */
package com.dormevia.lzx.lzxviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RequestActivity extends Activity{

    /**
     * Request code handed to requestPermissions and matched in onRequestPermissionsResult; a
     * callback with any other code falls through the switch and does nothing.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 8620;

    private boolean isGetPermission;

    /**
     * Root of every path below; setSystemPath fills them all from it, so the whole tree moves if
     * this root changes.
     */
    private String  sdPath;
    private String  snPath;
    private String  systemPath;
    private String  systemfilePath;
    private String  thumPath;
    private String  tmpPath;
    private String  logPath;
    private String  filePath;
    private String  dbPath;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);

        isGetPermission = false;

        // Below API 23 the check always passes, so the request is only ever made on newer systems.
        if (!isWriteStoragePermissionGranted()){
            // The answer arrives later in onRequestPermissionsResult, so setSystemPath must not
            // run here; it runs from that callback instead.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
        }else {
            isGetPermission = true;
            setSystemPath();
        }


    }

    /**
     * Before API 23 permissions are granted at install time, so this returns true; from API 23 on
     * only the write permission is checked, not read.
     */
    private boolean isWriteStoragePermissionGranted(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                return true;
            }else {
                return false;
            }
        }else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode){
            case REQUEST_EXTERNAL_STORAGE:

                // Only the first result, WRITE_EXTERNAL_STORAGE, decides; the READ result at index
                // 1 is not checked. An interrupted request has no results and counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    isGetPermission = true;
                    setSystemPath();
                }else {
                    // The activity stays open behind the dialog until OK is pressed.
                    new AlertDialog.Builder(this).setTitle("")
                            .setMessage("Please launch APP again and agree with the request of using external storage")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).show();
                }
                break;
        }
    }

    /**
     * With root R, dbPath becomes R/LZX/CamCan/.system/systemv1, thumPath R/LZX/CamCan/DCIM/.thum
     * and logPath R/LZX/CamCan/logcat.
     */
    private void setSystemPath(){
        sdPath = Environment.getExternalStorageDirectory().toString();
        snPath = sdPath + "/LZX";
        systemPath = snPath + "/CamCan";
        systemfilePath = systemPath + "/.system";
        dbPath = systemfilePath + "/systemv1";
        filePath = systemPath + "/DCIM";
        thumPath = filePath + "/.thum";
        tmpPath = filePath + "/.tmp";
        logPath = systemPath + "/logcat";

        // mkdirs also creates missing parents, so creating logPath first already makes snPath and
        // systemPath, and their later exists checks find them present.
        File fLog = new File(logPath);
        if (!fLog.exists()){
            fLog.mkdirs();
        }

        File fSn = new File(snPath);
        if (!fSn.exists()){
            fSn.mkdirs();
        }

        File fSystem = new File(systemPath);
        if (!fSystem.exists()){
            fSystem.mkdirs();
        }

        File fSysFile = new File(systemfilePath);
        if (!fSysFile.exists()){
            fSysFile.mkdirs();
        }

        File fFile = new File(filePath);
        if (!fFile.exists()){
            fFile.mkdirs();
        }

        File fThum = new File(thumPath);
        if (!fThum.exists()){
            fThum.mkdirs();
        }

        File fTmp = new File(tmpPath);
        if (!fTmp.exists()){
            fTmp.mkdirs();
        }

        // Copy the bundled database out of the raw resources on first launch
        File dbFile = new File(dbPath);
        if (!dbFile.exists()){
            try{
                InputStream ins = getResources().openRawResource(R.raw.systemv1);
                FileOutputStream fos = new FileOutputStream(dbPath);
                byte[] buffer = new byte[2048];
                int count = 0;
                // read returns -1 at the end of the resource, which ends the loop; each pass
                // writes only the count bytes actually read, at most 2048.
                while ((count = ins.read(buffer)) > 0){
                    fos.write(buffer, 0, count);
                }
                fos.close();
                ins.close();
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }catch (IOException e){
                e.printStackTrace();
                // A copy cut off midway, e.g. by full storage, is removed so that the next launch
                // copies the database again; the app cannot go on without it.
                dbFile.delete();
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                finish();
                // Returning here skips the hand-off to LaunchActivity below.
                return;
            }
        }

        // Reached when the copy succeeded or the database was already there; a copy that
        // could not even open its file is only printed.
        Intent intent = new Intent();
        intent.setClass(RequestActivity.this, LaunchActivity.class);
        startActivity(intent);
        // Finishing removes this activity from the back stack, so Back from LaunchActivity does
        // not return here.
        finish();
    }
}
