/*
 * Stand-in for the VLC library's media list (see LibVLC): it keeps the media added to it.
 */
package org.videolan.libvlc;

import java.util.ArrayList;

public class MediaList {

    private final ArrayList<Media> items = new ArrayList<Media>();

    public void clear() {
        items.clear();
    }

    public void add(Media media, boolean noVideo) {
        items.add(media);
    }

    public String getMRL(int position) {
        return items.get(position).getUri().toString();
    }
}
