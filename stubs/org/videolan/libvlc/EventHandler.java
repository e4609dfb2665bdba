/*
 * Stand-in for the older VLC library's event hub (see LibVLC): it keeps the handlers added to it.
 */
package org.videolan.libvlc;

import android.os.Handler;

import java.util.ArrayList;

public class EventHandler {

    public static final int MediaPlayerEndReached = 0x109;

    private static final EventHandler instance = new EventHandler();

    private final ArrayList<Handler> handlers = new ArrayList<Handler>();

    public static EventHandler getInstance() {
        return instance;
    }

    public void addHandler(Handler handler) {
        handlers.add(handler);
    }

    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }
}
