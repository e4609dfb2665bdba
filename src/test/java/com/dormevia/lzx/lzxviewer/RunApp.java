package com.dormevia.lzx.lzxviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The program's start (not a test): Android here is Robolectric, and this is the host's part. It
 * opens the launcher activity from the manifest with storage permission granted and the camera
 * stand-in up on 127.0.0.1 (camera.address points at it), follows each screen the app opens to the
 * next, and prints each one with its extras and visible texts, until the record screen shows.
 * Run it with: mvn -q test -Dtest=RunApp
 */
public class RunApp extends AppTestBase {

    @Test
    public void run() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (true) {
            Activity screen = open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            if (screen instanceof RecordActivity) {
                settle();
            }
            StringBuilder texts = new StringBuilder();
            texts(screen.getWindow().getDecorView(), texts);
            System.out.println("== " + screen.getClass().getSimpleName() + " " + intent.getExtras() + "\n" + texts);
            if (screen instanceof RecordActivity) {
                return;
            }
            intent = nextStarted();
        }
    }

    private static void texts(View view, StringBuilder texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("   ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
