/*
 * Stand-in for the VLC library's media (see LibVLC): it keeps its address. It decodes
 * nothing, so it has no video tracks.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Media(LibVLC libVLC, String mrl) {
        this(libVLC, Uri.parse(mrl));
    }

    public Uri getUri() {
        return uri;
    }

    public void addOption(String option) {
    }

    public void release() {
    }

    public static class VideoTrack {

        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public int orientation;

        public static class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }
    }
}
