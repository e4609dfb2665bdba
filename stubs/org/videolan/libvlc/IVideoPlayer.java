/*
 * Stand-in for the older VLC library's video size callback (see LibVLC).
 */
package org.videolan.libvlc;

public interface IVideoPlayer {

    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
