/*
 * Lists the recorded files stored in the database table fileTable and shows each with its
 * thumbnail from the hidden .thum folder under the DCIM path. From the list the user can open a
 * file in the player, share exactly one checked file after a network check, or delete several
 * checked files. onResume creates the adapter and calls refreshList, which rebuilds the parallel
 * arrays fileName, bitmap and choose that the adapter reads by position. The share check runs ping
 * on a worker thread and posts a message code to resHandler, which acts on the UI thread. The
 * title and menu buttons start other activities and finish this one.
 */
package com.dormevia.lzx.lzxviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class FileActivity extends Activity {
    /**
     * Serves as the log tag and as the name of the log file that onCreate deletes.
     */
    private static String activityName = "FileActivity";
    //Log writing
    private static String sdPath, logPath;

    //Screen
    private PowerManager powerManager;
    /**
     * Acquired in onResume and released in onPause, so it is held only while the activity is in
     * the foreground.
     */
    private PowerManager.WakeLock wakeLock;

    private ImageView file_tittle_menuIV, file_tittle_recordIV, file_tittle_captureIV,
            file_menu_playIV, file_menu_multi_shareIV, file_menu_multi_delIV, file_menu_multi_cancelIV;

    //Menu buttons
    private TextView file_menucamTV, file_menucamsetTV, file_menusyssetTV;
    /**
     * file_menuLL is the slide-in menu; menuSwitch moves it off screen instead of hiding it, and
     * file_multi_actionLL is the bar for share, delete and cancel.
     */
    private LinearLayout file_menuLL, file_actionLL, file_multi_actionLL;
    /**
     * isOpen records whether the menu is on screen; isInit lets refreshList attach the adapter;
     * isConnectCam is only ever set to true in the shown code.
     */
    private boolean isOpen, isInit, isConnectCam;
    private ListView file_itemLV;
    private ListAdapter listAdapter;
    private Display screeninfo;
    private DBManager database;
    private String path;
    /**
     * fileName, bitmap and choose share one index per list row, and refreshList always rebuilds
     * the three together.
     */
    private String[] fileName, filePath, fileDate, fileTime, fileTimelong, fileSize, tmp;
    private Bitmap[] bitmap;
    /**
     * The host that isConnectNetwork pings.
     */
    private static String  target = "www.baidu.com";
    private boolean[] choose;
    /**
     * itemWidth is the thumbnail side; isChoose counts checked rows; chooseNum holds the index of
     * the file to share.
     */
    private int itemWidth, isChoose, chooseNum = 0;

    /**
     * Shown while checkNet runs and dismissed by resHandler for either result code.
     */
    private ProgressDialog progressDialog;

    //bitmap
    private Bitmap thumbBitmap;

    //SHARE file
    private static final int REQ_SELECT_PHOTO = 1, REQ_START_SHARE = 2;

    private Process process;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

        //instantiation Log writing
        sdPath = Environment.getExternalStorageDirectory().toString();
        logPath = sdPath + "/LZX/CamCan/logcat";
        // Deletes any previous log file named after this activity, so each launch starts with no
        // old file.
        File file = new File(logPath, activityName);
        if (file.exists()) {
            file.delete();
        }

        //Screen Wakelock
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Keep Screen On");
        // Starting as true means the menuSwitch call at the end of onCreate flips it to false and
        // slides the menu off screen, so the screen opens with the menu closed.
        this.isOpen = true;
        this.isConnectCam = true;
        // Ends with a slash, so file names are appended with no separator, as in path +
        // fileName[i].
        this.path = Environment.getExternalStorageDirectory().toString() + "/LZX/CamCan/DCIM/";
        this.database = new DBManager(FileActivity.this);
        database.openDatabase();
        this.screeninfo = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        screeninfo.getMetrics(dm);
        // A quarter of the screen width is used as the thumbnail side; for example, a 1080 px wide
        // screen gives 270 px square thumbnails.
        this.itemWidth = dm.widthPixels / 4;

        //Menu button click event
        this.file_tittle_menuIV = findViewById(R.id.file_tittle_menuIV);
        file_tittle_menuIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuSwitch();
            }
        });
        this.file_tittle_recordIV = findViewById(R.id.file_tittle_recordIV);
        file_tittle_recordIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // MODE 0 here and MODE 1 for the capture button tell SwitchActivity which of the
                // two buttons was pressed; finish removes this screen from the back stack.
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", 0);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(FileActivity.this, SwitchActivity.class);
                startActivity(intent);
                finish();
            }
        });
        this.file_tittle_captureIV = findViewById(R.id.file_tittle_captureIV);
        file_tittle_captureIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", 1);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(FileActivity.this, SwitchActivity.class);
                startActivity(intent);
                finish();
            }
        });
        this.file_itemLV = findViewById(R.id.file_itemLV);
        this.file_menuLL = findViewById(R.id.file_menuLL);
        file_menuLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuSwitch();
            }
        });
        this.file_menucamTV = findViewById(R.id.file_menucamTV);
        file_menucamTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FileActivity.this, PlaybackActivity.class);
                startActivity(intent);
                finish();
            }
        });
        //Camera Settings button
        this.file_menucamsetTV = findViewById(R.id.file_menucamsetTV);
        file_menucamsetTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the camera counts as connected, camera settings open with BACK set to File;
                // otherwise the user is asked to switch Wi-Fi.
                if (isConnectCam) {
                    Bundle bundle = new Bundle();
                    bundle.putString("BACK", "File");
                    Intent intent = new Intent();
                    intent.setClass(FileActivity.this, SettingActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                } else {
                    switchWiFi();
                }
            }
        });
        this.file_menusyssetTV = findViewById(R.id.file_menusyssetTV);
        file_menusyssetTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("BACK", "File");
                Intent intent = new Intent();
                intent.setClass(FileActivity.this, SystemSettingActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });
        //playback button
        this.file_actionLL = findViewById(R.id.file_actionLL);
        // Starts hidden; file_multi_actionLL below is shown later only by checkChoose.
        file_actionLL.setVisibility(View.GONE);
        this.file_menu_playIV = findViewById(R.id.file_menu_playIV);
        file_menu_playIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        this.file_multi_actionLL = findViewById(R.id.file_multi_actionLL);
        file_multi_actionLL.setVisibility(View.GONE);
        this.file_menu_multi_shareIV = findViewById(R.id.file_menu_multi_shareIV);
        file_menu_multi_shareIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts the checked rows, and chooseNum ends at the last checked index; for
                // example, choose = {false, true, false} gives isShare 1 and chooseNum 1, while
                // two checked rows give the error toast.
                chooseNum = 0;
                int isShare = 0;
                for (int i = 0; i < choose.length; i++) {
                    if (choose[i]) {
                        isShare++;
                        chooseNum = i;
                    }
                }
                if (isShare == 1) {
                    // The dialog is shown before the thread starts and stays up until resHandler
                    // receives the ping result.
                    progressDialog = ProgressDialog.show(FileActivity.this, "", "Processing");
                    new Thread(checkNet).start();
                }
                else {
                    Toast.makeText(FileActivity.this, R.string.share_err, Toast.LENGTH_SHORT).show();
                }
            }
        });
        this.file_menu_multi_delIV = findViewById(R.id.file_menu_multi_delIV);
        file_menu_multi_delIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For each checked row, this deletes the file, its thumbnail and its database row.
                // Single quotes are doubled so a name such as a'b still matches as 'a''b' in the
                // SQL text.
                for (int i = 0; i < fileName.length; i++) {
                    if (choose[i]) {
                        new File(path + fileName[i]).delete();
                        new File(path + ".thum/" + fileName[i] + ".png").delete();
                        String del = "DELETE FROM fileTable WHERE f_name = '" + fileName[i].replace("'", "''") + "';";
                        Log.i(activityName, del);
                        database.exeSQL(del);
                    }
                }
                // Resets the counter to match the fresh choose array, in which refreshList sets
                // every entry to false.
                isChoose = 0;
                refreshList();
                if (file_multi_actionLL.getVisibility() == View.VISIBLE) {
                    file_multi_actionLL.setVisibility(View.GONE);
                }
            }
        });
        this.file_menu_multi_cancelIV = findViewById(R.id.file_menu_multi_cancelIV);
        file_menu_multi_cancelIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelChoose();
            }
        });
        // Closes the menu, because isOpen was set to true above.
        menuSwitch();
    }
    //on Activity
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(activityName, "onResume");
        wakeLock.acquire();
        this.isInit = true;
        // A new adapter is made on every resume, and isInit is set first so that refreshList
        // attaches it to the ListView.
        this.listAdapter = new ListAdapter();
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(activityName, "onPause");
        wakeLock.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(activityName, "onDestroy");
        // Frees the thumbnail bitmaps that refreshList decoded; entries that failed to decode are
        // null and are skipped.
        if (bitmap != null) {
            for (int i = 0; i < bitmap.length; i++) {
                if (bitmap[i] != null) {
                    bitmap[i].recycle();
                    bitmap[i] = null;
                }
            }
            listAdapter = null;
        }
    }
    //Switch Menu
    private void menuSwitch() {
        // The menu is moved 1500 px to the left to hide it and back to x = 0 to show it, and
        // isOpen tracks which of the two states is current.
        if (isOpen) {
            this.isOpen = false;
            file_menuLL.setX(-1500);
        } else {
            this.isOpen = true;
            file_menuLL.setX(0);
        }
    }
    //Prompt Switch Wi-Fi
    private void switchWiFi() {
        // The positive button opens the system Wi-Fi settings and keeps this screen; the negative
        // button returns to LaunchActivity and finishes this one.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.missconnect)
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setClass(FileActivity.this, LaunchActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .show();
    }
    //check network
    Runnable checkNet = new Runnable() {
        @Override
        public void run() {
            // Sends one ping with a one-second deadline. Exit status 0 means a reply arrived and
            // gives code 0; a non-zero status or any exception gives code 1. The result is posted
            // to resHandler because the dialog and startActivity must run on the UI thread.
            Message message = new Message();
            try {
                Process p = Runtime.getRuntime().exec("ping -c 1 -w 1 www.baidu.com");
                if (p.waitFor() == 0) {
                    message.what = 0;
                } else {
                    message.what = 1;
                }
            } catch (IOException e) {
                Log.w(activityName, e.toString());
                message.what = 1;
            } catch (InterruptedException e) {
                Log.w(activityName, e.toString());
                message.what = 1;
            }
            resHandler.sendMessage(message);
        }
    };
    //Thread result
    Handler resHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 0 means the network answered, so share; 1 means it did not; 3 comes
            // from checkChoose and asks for a redraw of the list.
            switch (msg.what) {
                case 0: //start share file
                    progressDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // Shares the file at chooseNum, the single checked row found by the share
                    // button.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path + fileName[chooseNum])));
                    // The MIME type comes from a case-sensitive search for JPG in the name; for
                    // example, photo.JPG is sent as image/jpeg, while clip.MOV or photo.jpg take
                    // the video/mov branch.
                    if (fileName[chooseNum].contains("JPG")) {
                        intent.setType("image/jpeg");
                    } else {
                        intent.setType("video/mov");
                    }
                    startActivity(Intent.createChooser(intent, "Send with"));
                    break;
                case 1: //Network is disconnect
                    progressDialog.dismiss();
                    new AlertDialog.Builder(FileActivity.this)
                            .setTitle("Network is disconnect")
                            .setMessage(R.string.err_nonetwork)
                            .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(FileActivity.this, "Your network is unavailable, \n" +
                                            "please switch Wi-Fi AP to access internet", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .show();
                    break;
                case 3:
                    // Redraws the rows so the check icons match the choose array.
                    listAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    //Check internet connection
    private boolean isConnectNetwork() {
        // Returns false if the ping fails or throws, since netstate keeps its starting value when
        // an exception is caught.
        boolean netstate = false;
        try {
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 1 " + target);
            if (p.waitFor() == 0) {
                netstate = true;
            } else {
                netstate = false;
            }
        } catch (IOException e) {
            Log.w(activityName, e.toString());
        } catch (InterruptedException e) {
            Log.w(activityName, e.toString());
        }
        return netstate;
    }
    //Update file list
    private void refreshList() {
        // Reads every row; column index 1 of each row holds the file name.
        String sql = "SELECT * FROM fileTable ;";
        Cursor cursor = database.seleraw(sql, null);
        // The arrays are sized to the row count, so choose starts with every entry false and any
        // earlier selection is dropped.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            fileName = new String[cursor.getCount()];
            bitmap = new Bitmap[cursor.getCount()];
            choose = new boolean[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                fileName[i] = cursor.getString(1);
                // decodeFile yields null when the thumbnail is missing, and the row's ImageView is
                // then given a null bitmap.
                bitmap[i] = BitmapFactory.decodeFile(path + ".thum/" + fileName[i] + ".png");
                Log.i(activityName, path + ".thum/" + fileName[i] + ".png");
                cursor.moveToNext();
            }
            cursor.close();
            // The adapter is attached only when isInit is set, which onResume does before calling
            // this method.
            listAdapter.notifyDataSetChanged();
            if (this.isInit) {
                file_itemLV.setAdapter(listAdapter);
            }
        } else {
            // With no rows, the list is hidden and the arrays keep what they held before.
            Toast.makeText(this, R.string.playback_nofile, Toast.LENGTH_SHORT).show();
            file_itemLV.setVisibility(View.GONE);
            cursor.close();
        }
    }
    //Playback local video
    private void playOnclick(int p) {
        // Opens PlayerActivity with the selected name and finishes this screen.
        Bundle bundle = new Bundle();
        bundle.putString("filename", fileName[p]);
        bundle.putString("Back", "File");
        //Jump to Player Activity
        Intent intent = new Intent();
        intent.setClass(FileActivity.this, PlayerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
    //Listview adapter
    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Depends on refreshList having filled fileName before the list asks for its count.
            return fileName.length;
        }

        @Override
        public Object getItem(int i) {
            return fileName[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view still carries the listeners of its old position, so each one is
            // set again below for position i.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(FileActivity.this);
                view = inflater.inflate(R.layout.item_listview, viewGroup, false);
            }
            //adjust ImageView
            ImageView item = view.findViewById(R.id.list_itemIV);
            // Sizes each thumbnail as an itemWidth square before the layout params are applied.
            ViewGroup.LayoutParams params = item.getLayoutParams();
            params.width = itemWidth;
            params.height = itemWidth;

            item.setImageBitmap(bitmap[i]);
            item.setLayoutParams(params);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(activityName, i + " imageview is onClick");
                    playOnclick(i);
                }
            });
            //file name
            TextView name = view.findViewById(R.id.list_item_nameTV);
            name.setText(fileName[i]);
            name.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(activityName, i + " textview is onClick");
                    playOnclick(i);
                }
            });

            //multi select
            ImageView iv = view.findViewById(R.id.list_item_checkIV);
            // Sets the check icon from choose[i] so that recycled rows show the state of their own
            // position.
            if (choose[i]) {
                iv.setImageResource(R.mipmap.icon_check);
            } else {
                iv.setImageResource(R.mipmap.icon_checkbox);
            }
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the row, keeps isChoose equal to the number of true entries in
                    // choose, then lets checkChoose update the action bar.
                    if (choose[i]) {
                        choose[i] = false;
                        iv.setImageResource(R.mipmap.icon_checkbox);
                        isChoose--;
                        checkChoose();
                    } else {
                        choose[i] = true;
                        iv.setImageResource(R.mipmap.icon_check);
                        isChoose++;
                        checkChoose();
                    }
                }
            });
            return view;
        }
    }
    //Show or hide the multi-select actions and redraw the list
    private void checkChoose() {
        // The action bar is visible while at least one row is checked. The redraw is posted as
        // message 3, so it runs after this click handler returns.
        if (isChoose > 0) {
            file_multi_actionLL.setVisibility(View.VISIBLE);
        } else {
            file_multi_actionLL.setVisibility(View.GONE);
        }
        Message message = new Message();
        message.what = 3;
        resHandler.sendMessage(message);
    }

    private void cancelChoose() {
        // Clears every selection and the counter, then hides the bar and redraws through
        // checkChoose.
        isChoose = 0;
        for (int i = 0; i < choose.length; i++) {
            choose[i] = false;
        }
        checkChoose();
    }

    //Confirm leaving and clear temporary files
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key by returning true and asks for confirmation before leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(FileActivity.this)
                    .setMessage(R.string.checkLeave)
                    .setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // On confirm, this finishes the activity and deletes the files
                            // directly inside the .tmp folder; the extra slash after path still
                            // names the same folder.
                            FileActivity.this.finish();
                            File clearFile = new File(path + "/.tmp");
                            if (clearFile.isDirectory()) {
                                String[] tempFile = clearFile.list();
                                for (int j = 0; j < tempFile.length; j++) {
                                    File f = new File(clearFile, tempFile[j]);
                                    f.delete();
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return true;
        } else {
            // Any other key gets the default handling.
            return super.onKeyDown(keyCode, event);
        }
    }
}
