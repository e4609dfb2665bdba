/*
 * Stand-in for the VLC player library, which is a renderer and is not rebuilt here. It keeps what
 * it is asked to play and whether it plays, and draws nothing. It has the members the app calls,
 * of both API forms: the older one (getInstance, the media list, IVideoPlayer, EventHandler) that
 * CaptureActivity uses, and the newer one (new LibVLC, MediaPlayer, IVLCVout).
 */
package org.videolan.libvlc;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.File;
import java.util.ArrayList;

public class LibVLC {

    public static final int HW_ACCELERATION_DISABLED = 0;
    public static final int AOUT_OPENSLES = 1;

    private static LibVLC instance;

    private final MediaList mediaList = new MediaList();
    private String playingMrl;
    private boolean playing;

    public LibVLC(Context context, ArrayList<String> options) {
    }

    public static LibVLC getInstance() {
        if (instance == null) {
            instance = new LibVLC(null, new ArrayList<String>());
        }
        return instance;
    }

    /** Set by a test to stand for a player that cannot start, as when its native part fails. */
    public static boolean failsToStart;

    public static void restart(Context context) {
        if (failsToStart) {
            throw new IllegalStateException("the player could not start");
        }
    }

    public static String PathToURI(String path) {
        return path.contains("://") ? path : Uri.fromFile(new File(path)).toString();
    }

    public void setHardwareAcceleration(int mode) {
    }

    public void setSubtitlesEncoding(String encoding) {
    }

    public void setAout(int aout) {
    }

    public void setTimeStretching(boolean enable) {
    }

    public void setChroma(String chroma) {
    }

    public void setVerboseMode(boolean verbose) {
    }

    public MediaList getMediaList() {
        return mediaList;
    }

    public void playIndex(int position) {
        playingMrl = mediaList.getMRL(position);
        playing = true;
    }

    public void play() {
        playing = playingMrl != null;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void attachSurface(Surface surface, IVideoPlayer player) {
    }

    public void detachSurface() {
    }

    public void closeAout() {
    }

    public void destroy() {
        stop();
        instance = null;
    }

    public void release() {
        stop();
    }
}
