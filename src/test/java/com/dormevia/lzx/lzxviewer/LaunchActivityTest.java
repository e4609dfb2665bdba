/*
 * Checks the camera handshake. handshake opens the launcher intent and follows RequestActivity to
 * LaunchActivity, which talks to the test camera. The cases check what a good handshake stores in
 * the preferences and in cmdTable and deviceTable, that a repeat keeps one device row, and that
 * other option items are passed over. They also check that a pause, or a camera that is not there,
 * leaves no dialog showing, and where the icons lead.
 */
package com.dormevia.lzx.lzxviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: the camera handshake. */
public class LaunchActivityTest extends AppTestBase {

    private LaunchActivity handshake() {
        open(RequestActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return follow(LaunchActivity.class);
    }

    @Test
    public void handshakeStoresTheCameraAndOpensSwitch() throws Exception {
        // 2005 is set to 5 first, so the stored 5 shows the value comes from the camera's reply.
        camera("2005&par=5");
        handshake();
        Intent next = started(SwitchActivity.class);
        assertEquals(0, next.getIntExtra("MODE", -1));
        assertEquals(5, settings.getInt("2005", -1));
        assertEquals(1, settings.getInt("2007", -1));
        assertEquals("CAMSTUB-1.0", settings.getString("3012", ""));
        assertEquals("CAMSTUB", settings.getString("SSID", ""));
        assertEquals("66X", settings.getString("CHIP", ""));
        assertEquals("rtsp://127.0.0.1:" + System.getProperty("camera.address").split(":")[2] + "xxx.mov", settings.getString("RECPATH", ""));
        assertTrue(settings.getString("CAPPATH", "").startsWith("http://127.0.0.1:"));
        // The option lists fill cmdTable with 8, 4 and 7 rows for the three c_type values, 19 in
        // all.
        assertEquals(8, rows("SELECT * FROM cmdTable WHERE c_type = '0'"));
        assertEquals(4, rows("SELECT * FROM cmdTable WHERE c_type = '1'"));
        assertEquals(7, rows("SELECT * FROM cmdTable WHERE c_type = '2'"));
        assertEquals(1, rows("SELECT * FROM cmdTable WHERE label = '720P' AND \"index\" = '1' AND c_type = '1'"));
        // deviceTable keeps the SSID with its double quotes.
        assertEquals(1, rows("SELECT * FROM deviceTable WHERE d_name = '\"CAMSTUB\"'"));
    }

    @Test
    public void otherItemsAmongTheOptionListsArePassedOver() throws Exception {
        // One option list for 2003, a command the handshake does not store.
        String loop = "<Item>\n<Cmd>2003</Cmd>\n<MenuList>\n<Option>\n<Index>0</Index>\n<Id>OFF</Id>\n</Option>\n</MenuList>\n</Item>\n";
        String lists = camera("3031&str=all");
        // The extra item is put first in LIST and again before the 2002 item, so it appears both
        // at the start and between known items; the counts must not change.
        answer("cmd=3031", ok(lists.replace("<LIST>\n", "<LIST>\n" + loop).replace("<Item>\n<Cmd>2002", loop + "<Item>\n<Cmd>2002")));
        handshake();
        started(SwitchActivity.class);

        assertEquals(8, rows("SELECT * FROM cmdTable WHERE c_type = '0'"));
        assertEquals(4, rows("SELECT * FROM cmdTable WHERE c_type = '1'"));
        assertEquals(7, rows("SELECT * FROM cmdTable WHERE c_type = '2'"));
    }

    @Test
    public void aReturnWhileTheHandshakeRunsLeavesNoDialogBehind() {
        handshake();
        // A pause and resume while the handshake runs must not leave a progress dialog showing.
        current.pause().resume();
        started(SwitchActivity.class);

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void aSecondHandshakeKeepsOneDeviceRowAndRefillsTheOptions() {
        handshake();
        // Each handshake starts the switch screen; taking its intent lets the next wait see the
        // following one.
        nextStarted();
        open(LaunchActivity.class, new Intent(app, LaunchActivity.class));
        nextStarted();

        assertEquals(1, rows("SELECT * FROM deviceTable"));
        // 19 is 8 + 4 + 7, so the second handshake replaces the options rather than adding to
        // them.
        assertEquals(19, rows("SELECT * FROM cmdTable"));
    }

    @Test
    public void withNoCameraTheDialogClosesAndTheStepsShow() throws Exception {
        // With the camera stopped, every request fails.
        camera.stop();
        LaunchActivity launch = handshake();
        settle();

        // At x 0 the steps layout is in view.
        assertEquals(0f, ((LinearLayout) launch.findViewById(R.id.launch_stepLL)).getX(), 0f);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theIconsOpenWifiSettingsAndLocalFiles() throws Exception {
        camera.stop();
        LaunchActivity launch = handshake();
        settle();

        // Only the action is checked: the system's Wi-Fi settings.
        click(launch, R.id.launch_wifiinfo_settingIV);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
        click(launch, R.id.launch_wifiinfo_playbackIV);
        started(FileActivity.class);
        // Going to the local files also finishes the handshake screen.
        assertTrue(launch.isFinishing());
    }
}
