package com.dormevia.lzx.lzxviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import dashcam.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Runs the app's screens under Robolectric the way Android joins them: each test has a fresh
 * camera stand-in on one loopback port (the activities read camera.address once), storage
 * permission granted and the phone on the camera's Wi-Fi; a screen is opened from the intent its
 * caller sent, while the main looper runs the replies that the app's threads post.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static int port;

    protected CameraStandIn camera;
    protected File card;
    protected Application app;
    protected SharedPreferences settings;
    protected ActivityController<? extends Activity> current;

    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
    private ServerSocket relay;

    @Before
    public void startCamera() throws IOException {
        card = Files.createTempDirectory("card").toFile();
        camera = new CameraStandIn(card);
        String address = camera.start(port);
        port = Integer.parseInt(address.replaceAll(".*:(\\d+)/$", "$1"));
        System.setProperty("camera.address", address);
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("LZXVIEWER", Context.MODE_PRIVATE);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("CAMSTUB");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.0.2.10"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @After
    public void stopCamera() throws IOException {
        camera.stop();
        if (relay != null) {
            relay.close();
        }
    }

    /**
     * From now on a request whose target holds {@code request} gets the raw HTTP {@code response}
     * instead of the camera's reply; every other request still reaches the camera, which moves
     * behind a relay on its port.
     */
    protected void answer(String request, String response) throws Exception {
        answers.put(request, response);
        if (relay != null) {
            return;
        }
        camera.stop();
        int behind = Integer.parseInt(camera.start(0).replaceAll(".*:(\\d+)/$", "$1"));
        // The camera's port is free once its accept thread has let go of it.
        for (int tries = 0; relay == null; tries++) {
            try {
                relay = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (BindException e) {
                assertTrue("port still taken", tries < 250);
                Thread.sleep(20);
            }
        }
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = relay.accept();
                    new Thread(() -> relay(client, behind)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** A raw HTTP reply with status 200 and this body. */
    protected static String ok(String body) {
        return "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body;
    }

    private void relay(Socket client, int behind) {
        try (Socket socket = client) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                head.write(in.read());
            }
            String target = head.toString("ISO-8859-1").split(" ")[1];
            OutputStream out = socket.getOutputStream();
            for (Map.Entry<String, String> answer : answers.entrySet()) {
                if (target.contains(answer.getKey())) {
                    out.write(answer.getValue().getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
            }
            try (Socket camera = new Socket(InetAddress.getLoopbackAddress(), behind)) {
                camera.getOutputStream().write(head.toByteArray());
                camera.getInputStream().transferTo(out);
            }
        } catch (IOException e) {
            // the app gave up on the request
        }
    }

    /** Opens the screen an intent names, closing the screen before it when that one finished. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        if (current != null && current.get().isFinishing()) {
            current.pause().stop().destroy();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        current = controller;
        return controller.get();
    }

    /** Waits for the screen the app starts next, checks its class and opens it. */
    protected <T extends Activity> T follow(Class<T> type) {
        return open(type, started(type));
    }

    /** Waits for the screen the app starts next and checks its class. */
    protected Intent started(Class<? extends Activity> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper until the condition holds; up to 30 s while the app's threads work. */
    protected void waitFor(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1500);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's progress dialog has closed. */
    protected void settle() {
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** From the launcher: RequestActivity, the handshake and the mode switch, to the record screen. */
    protected RecordActivity launch() {
        open(RequestActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        follow(LaunchActivity.class);
        follow(SwitchActivity.class);
        RecordActivity record = follow(RecordActivity.class);
        settle();
        return record;
    }

    /** The camera holds a movie and a photo; the app goes from the record screen to its files. */
    protected PlaybackActivity cameraFiles(String... moreOnCard) throws Exception {
        camera("2001&par=1");
        camera("2001&par=0");
        camera("1001");
        RecordActivity record = launch();
        for (String name : moreOnCard) {
            Files.write(new File(card, "CARDV/MOVIE/" + name).toPath(), new byte[]{1});
            Files.write(storage("DCIM/.tmp/" + name + ".png").toPath(), new byte[]{1});
        }
        click(record, R.id.record_control_control_playbackIV);
        PlaybackActivity playback = follow(PlaybackActivity.class);
        settle();
        return playback;
    }

    protected static View row(Activity activity, int list, int position) {
        ListView listView = activity.findViewById(list);
        return listView.getAdapter().getView(position, null, listView);
    }

    protected static String name(Activity activity, int list, int position) {
        return ((TextView) row(activity, list, position).findViewById(R.id.list_item_nameTV)).getText().toString();
    }

    protected static File cardFile(File card, String name) {
        return new File(card, "CARDV/" + (name.endsWith("JPG") ? "PHOTO/" : "MOVIE/") + name);
    }

    /** Checks each row and downloads them; returns the names listed. */
    protected String[] downloadAll(PlaybackActivity playback) {
        int count = ((ListView) playback.findViewById(R.id.playback_itemLV)).getAdapter().getCount();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = name(playback, R.id.playback_itemLV, i);
            row(playback, R.id.playback_itemLV, i).findViewById(R.id.list_item_checkIV).performClick();
        }
        click(playback, R.id.playback_menu_multi_downloadIV);
        waitFor(() -> "Download Process is finished".equals(ShadowToast.getTextOfLatestToast()));
        return names;
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void pressBack(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Presses OK on the dialog that shows now. */
    protected void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The test's own request to the camera, e.g. "3014" or "2001&par=1". */
    protected String camera(String command) throws IOException {
        InputStream in = new URL(System.getProperty("camera.address") + "?custom=1&cmd=" + command).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString("UTF-8");
    }

    /** The status the camera's 3014 reply gives a setting. */
    protected String cameraSetting(String cmd) throws IOException {
        String state = camera("3014");
        int at = state.indexOf("<Cmd>" + cmd + "</Cmd>");
        return state.substring(state.indexOf("<Status>", at) + 8, state.indexOf("</Status>", at));
    }

    protected static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), "LZX/CamCan/" + path);
    }

    protected int rows(String sql) {
        DBManager database = new DBManager(app);
        database.openDatabase();
        Cursor cursor = database.seleraw(sql, null);
        int count = cursor.getCount();
        cursor.close();
        database.closeDatabase();
        return count;
    }
}
