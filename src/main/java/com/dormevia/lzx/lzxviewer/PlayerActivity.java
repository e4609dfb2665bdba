/*
 * Plays one video with LibVLC on the player surface, choosing the source from the intent extras.
 * With a filepath extra, the source is the camera's HTTP address plus that path; otherwise it is
 * the named file in the DCIM folder on external storage. onCreate builds the LibVLC instance and
 * the player, and onDestroy stops and releases them in reverse order. The back key opens the
 * playback or the file screen, as the Back extra says, and finishes this one.
 */
package com.dormevia.lzx.lzxviewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceView;

import java.io.File;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Plays one file: a camera file (extras filename, filepath, Back "PlayBack") from addStr, or a
 * downloaded file (extras filename, Back "File") from DCIM. The back key returns to the screen
 * named by Back.
 */
public class PlayerActivity extends Activity {

    /**
     * Read once, when the class loads; a camera.address system property set before then replaces
     * the default, which is how the tests point it at their local server.
     */
    private static String addStr = System.getProperty("camera.address", "http://192.168.1.254/");

    private String backStr;

    private LibVLC mLibVLC;
    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Bundle bundle = getIntent().getExtras();
        // A missing Back extra counts as File, so the back key then leads to the file screen.
        backStr = bundle.getString("Back", "File");
        String filepath = bundle.getString("filepath");
        // Camera paths use backslashes, which become slashes in the URL as for a download.
        Uri uri = (filepath == null)
                ? Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/LZX/CamCan/DCIM", bundle.getString("filename")))
                : Uri.parse(addStr + filepath.replace("\\", "/"));

        // An empty option list starts LibVLC with its default settings.
        mLibVLC = new LibVLC(this, new ArrayList<String>());
        mMediaPlayer = new MediaPlayer(mLibVLC);
        IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.setVideoView((SurfaceView) findViewById(R.id.player_surfaceSV));
        vout.attachViews(null);
        Media media = new Media(mLibVLC, uri);
        mMediaPlayer.setMedia(media);
        media.release();
        mMediaPlayer.play();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback stops before the views are detached, and the player is released before the
        // LibVLC instance it was built from.
        mMediaPlayer.stop();
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.release();
        mLibVLC.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            // Any Back value other than exactly PlayBack, File included, leads to FileActivity.
            intent.setClass(PlayerActivity.this, backStr.equals("PlayBack") ? PlaybackActivity.class : FileActivity.class);
            startActivity(intent);
            finish();
            // Returning true consumes the key, so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
