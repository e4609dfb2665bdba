/*
 * Checks the Wi-Fi chooser against Robolectric's WifiManager shadow. scanFinds sets the scan
 * results that the list shows. A network saved as CAMSTUB connects without a password, while a new
 * one asks for its password in a dialog. The tests then follow the intents to the mode switch and
 * read what was stored in the LZXVIEWER preferences. Other cases cover a status reply without
 * statuses, Wi-Fi switched off, a connection that never gets an address, and the back key.
 */
package com.dormevia.lzx.lzxviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 10: connecting to a camera's Wi-Fi. */
public class ConnectActivityTest extends AppTestBase {

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private void scanFinds(String... ssids) {
        // Each result gets a BSSID that ends in its name's length, WPA2 security, a signal of -50
        // and 2412 MHz. So HOME and CAMSTUB end in 4 and 7, and two names of the same length would
        // share a BSSID.
        shadowOf(wifi()).setScanResults(Arrays.stream(ssids)
                .map(ssid -> ShadowScanResult.newInstance(ssid, "00:00:00:00:00:0" + ssid.length(), "[WPA2-PSK]", -50, 2412))
                .collect(java.util.stream.Collectors.toList()));
    }

    private static String item(ConnectActivity connect, int position) {
        ListView list = connect.findViewById(R.id.connect_wifichooseLV);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.item_wifiTV)).getText().toString();
    }

    private static void choose(ConnectActivity connect, int position) {
        ListView list = connect.findViewById(R.id.connect_wifichooseLV);
        // Runs the list's item listener for that position with no view, as a tap on the row would.
        list.performItemClick(null, position, position);
    }

    private void chooseTheSavedCamera() {
        WifiConfiguration saved = new WifiConfiguration();
        // A saved network keeps its SSID in double quotes, while the scan reports the bare name.
        saved.SSID = "\"CAMSTUB\"";
        wifi().addNetwork(saved);
        scanFinds("CAMSTUB");
        // The chooser opens straight from an intent; no launch runs before it.
        choose(open(ConnectActivity.class, new android.content.Intent(app, ConnectActivity.class)), 0);
    }

    @Test
    public void theScanListsNetworksAndRefreshScansAgain() {
        scanFinds("HOME", "CAMSTUB");
        ConnectActivity connect = open(ConnectActivity.class, new android.content.Intent(app, ConnectActivity.class));
        assertEquals(2, ((ListView) connect.findViewById(R.id.connect_wifichooseLV)).getAdapter().getCount());
        assertEquals("CAMSTUB", item(connect, 1));

        scanFinds("ROADCAM");
        click(connect, R.id.connect_refreshBT);
        assertEquals(1, ((ListView) connect.findViewById(R.id.connect_wifichooseLV)).getAdapter().getCount());
        assertEquals("ROADCAM", item(connect, 0));
    }

    @Test
    public void aSavedNetworkConnectsStoresTheStatusesAndGoesOnToRecord() throws Exception {
        // The camera's value under 2005 is changed to 6 first, so the stored 6 can only come from
        // the camera's reply.
        camera("2005&par=6");
        open(RequestActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The first screen that RequestActivity starts is taken off the queue; the chooser is then
        // opened directly.
        nextStarted();
        chooseTheSavedCamera();

        follow(SwitchActivity.class);
        // Statuses are stored as ints under their command numbers.
        assertEquals(6, settings.getInt("2005", -1));
        assertEquals(0, settings.getInt("2016", -1));
        // The camera reports no 2004, so nothing is stored under it.
        assertTrue(!settings.contains("2004"));
        follow(RecordActivity.class);
    }

    @Test
    public void aStatusReplyWithoutStatusesStillGoesOn() throws Exception {
        // Only the status request gets the empty Function element; every other request still
        // reaches the camera through the relay.
        answer("cmd=3014", ok("<Function></Function>"));
        chooseTheSavedCamera();
        started(SwitchActivity.class);
        // With no statuses in the reply, no key is written, yet the switch screen still opens.
        assertTrue(!settings.contains("1002"));
    }

    /** Wi-Fi switched off: the phone gives no list of saved networks. */
    @Implements(WifiManager.class)
    public static class WifiOff extends ShadowWifiManager {
        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // A null list rather than an empty one; a refresh must still list the scanned network.
            return null;
        }
    }

    /**
     * The Config shadows add WifiOff for this test only, on top of Robolectric's defaults.
     */
    @Test
    @Config(shadows = WifiOff.class)
    public void withWifiOffTheScanListsNoSavedNetwork() {
        scanFinds("CAMSTUB");
        ConnectActivity connect = open(ConnectActivity.class, new android.content.Intent(app, ConnectActivity.class));
        click(connect, R.id.connect_refreshBT);
        assertEquals("CAMSTUB", item(connect, 0));
    }

    @Test
    public void aNewNetworkAsksForItsPassword() {
        scanFinds("CAMSTUB");
        ConnectActivity connect = open(ConnectActivity.class, new android.content.Intent(app, ConnectActivity.class));
        choose(connect, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialogET)).setText("camera-pass");
        // OK adds the network with its SSID and password both in double quotes, then the switch
        // screen opens.
        confirm();

        started(SwitchActivity.class);
        WifiConfiguration added = wifi().getConfiguredNetworks().get(0);
        assertEquals("\"CAMSTUB\"", added.SSID);
        assertEquals("\"camera-pass\"", added.preSharedKey);
    }

    @Test
    public void aConnectThatNeverGetsAnAddressShowsTheToast() {
        shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        chooseTheSavedCamera();

        // The toast comes later, so the looper runs until one shows; it must start with #1002 and
        // the progress dialog must be closed.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("#1002"));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theBackKeyLeaves() {
        // An empty scan leaves the list empty, so only the back key is tested.
        scanFinds();
        ConnectActivity connect = open(ConnectActivity.class, new android.content.Intent(app, ConnectActivity.class));
        pressBack(connect);
        assertTrue(connect.isFinishing());
    }
}
