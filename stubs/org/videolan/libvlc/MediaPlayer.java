/*
 * Stand-in for the VLC library's player (see LibVLC): it keeps its media and whether it plays,
 * and draws nothing.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;
import android.view.TextureView;

public class MediaPlayer {

    private final VideoOutput vout = new VideoOutput();
    private Media media;
    private boolean playing;

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        playing = media != null;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        stop();
        media = null;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    /**
     * Always null here; libVLC returns the playing video track.
     */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    /**
     * Ignores all views and sizes, where libVLC renders into the attached view.
     */
    private static class VideoOutput implements IVLCVout {

        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        public void setVideoView(TextureView videoTextureView) {
        }

        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
        }

        public void detachViews() {
        }

        public void setWindowSize(int width, int height) {
        }
    }
}
