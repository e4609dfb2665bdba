/*
 * Tests the camera settings screen, reached from the record screen's settings button, and the
 * system settings screen. Each option list sends the chosen item's camera index, saves it and
 * shows its label; a failed command leaves all three unchanged. The tests also cover the two
 * switches, card capacity and format, reset, wifi name and password changes (which relaunch the
 * app), back navigation by the BACK extra, and a lost camera. choose() opens a row, clicks a list
 * item and settles, so assertions see the camera's reply.
 */
package com.dormevia.lzx.lzxviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: the camera's settings and the system settings. */
public class SettingActivityTest extends AppTestBase {

    private SettingActivity settingsScreen() {
        RecordActivity record = launch();
        click(record, R.id.record_tittle_settingIV);
        return follow(SettingActivity.class);
    }

    /**
     * Clicking the row must show its list; the item is clicked through the adapter's own view for
     * that position, and the screen then settles.
     */
    private void choose(SettingActivity screen, int row, int list, int position) {
        click(screen, row);
        ListView listView = screen.findViewById(list);
        assertEquals(View.VISIBLE, listView.getVisibility());
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        settle();
    }

    private static String text(SettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Types into the input field of the latest dialog, then confirms that dialog.
     */
    private void typeAndConfirm(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_inputET)).setText(text);
        confirm();
    }

    @Test
    public void eachListSendsTheChosenItemAndShowsIt() throws Exception {
        SettingActivity screen = settingsScreen();
        // Each row gives the camera command, the setting row, its list, its value text, the
        // position to click and the label expected for it.
        Object[][] rows = {
                {"1002", R.id.capsetting_densityRL, R.id.capsetting_densityLV, R.id.capsetting_densityTV, 2, "8M"},
                {"2002", R.id.setting_densityRL, R.id.setting_densityLV, R.id.setting_densityTV, 1, "720P"},
                {"2010", R.id.setting_lvdensityRL, R.id.setting_lvdensityLV, R.id.setting_lvdensityTV, 1, "480P"},
                {"2005", R.id.setting_evRL, R.id.setting_evLV, R.id.setting_evTV, 0, "+1.0"},
                {"2003", R.id.setting_cycleRL, R.id.setting_cycleLV, R.id.setting_cycleTV, 2, "5Mins"},
                {"3007", R.id.setting_autooffRL, R.id.setting_autooffLV, R.id.setting_autooffTV, 3, "10Mins"}};
        for (Object[] row : rows) {
            choose(screen, (Integer) row[1], (Integer) row[2], (Integer) row[4]);
            // Here each position equals the index the camera gets, so the same number is sent,
            // saved and compared.
            assertEquals(row[4].toString(), cameraSetting((String) row[0]));
            assertEquals(row[4], settings.getInt((String) row[0], -1));
            // The value text is the label followed by two spaces and ">".
            assertEquals(row[5] + "  >", text(screen, (Integer) row[3]));
            // Choosing an item closes its list again.
            assertEquals(View.GONE, screen.findViewById((Integer) row[2]).getVisibility());
        }
    }

    @Test
    public void sizesAreShownByTheCamerasIndexNotTheirPlace() throws Exception {
        // This camera numbers its photo and video sizes from the last one up.
        String[][] items = {{"1002", "12M", "10M", "8M", "5M", "3M", "2MHD", "VGA", "1M"}, {"2002", "1080FHD", "720P", "WVGA", "VGA"}};
        // Each option gets index length - 1 - i: for the nine-entry 1002 item, "12M" at i=1 gets
        // 7, and for the five-entry 2002 item, "1080FHD" gets 3.
        StringBuilder lists = new StringBuilder("<LIST>\n");
        for (String[] item : items) {
            lists.append("<Item>\n<Cmd>").append(item[0]).append("</Cmd>\n<MenuList>\n");
            for (int i = 1; i < item.length; i++) {
                lists.append("<Option>\n<Index>").append(item.length - 1 - i).append("</Index>\n<Id>").append(item[i]).append("</Id>\n</Option>\n");
            }
            lists.append("</MenuList>\n</Item>\n");
        }
        String own = camera("3031&str=all");
        // The reply is the rebuilt 1002 and 2002 lists followed by the camera's own reply from the
        // 2005 item onward.
        answer("cmd=3031", ok(lists + own.substring(own.indexOf("<Item>\n<Cmd>2005"))));
        SettingActivity screen = settingsScreen();

        // Clicking position 0 must send the index 7, not 0, while the text still shows 12M.
        choose(screen, R.id.capsetting_densityRL, R.id.capsetting_densityLV, 0);
        assertEquals("7", cameraSetting("1002"));
        assertEquals("12M  >", text(screen, R.id.capsetting_densityTV));
        // Likewise, position 0 of the video sizes sends 3 and shows 1080FHD.
        choose(screen, R.id.setting_densityRL, R.id.setting_densityLV, 0);
        assertEquals("3", cameraSetting("2002"));
        assertEquals("1080FHD  >", text(screen, R.id.setting_densityTV));
    }

    @Test
    public void aFailingStatusKeepsTheOldValue() throws Exception {
        SettingActivity screen = settingsScreen();
        // After 2001 is sent with par=1, choosing 720P at position 1 must fail.
        camera("2001&par=1");
        choose(screen, R.id.setting_densityRL, R.id.setting_densityLV, 1);

        // The failure toast appears, while the camera, the saved value and the text all keep 0 and
        // 1080FHD.
        assertEquals("指令執行失敗，請再次嘗試", ShadowToast.getTextOfLatestToast());
        assertEquals("0", cameraSetting("2002"));
        assertEquals(0, settings.getInt("2002", -1));
        assertEquals("1080FHD  >", text(screen, R.id.setting_densityTV));
    }

    @Test
    public void theSwitchesSendTheirStateAndAFailingGuardFlipsBack() throws Exception {
        SettingActivity screen = settingsScreen();
        Switch guard = screen.findViewById(R.id.setting_guardSW);
        Switch sound = screen.findViewById(R.id.setting_audioSW);
        // The sound switch starts on.
        assertTrue(sound.isChecked());
        guard.setChecked(true);
        settle();
        sound.setChecked(false);
        settle();
        // Turning guard on sends 8001 as 1, and turning sound off sends 2007 as 0; both are saved.
        assertEquals("1", cameraSetting("8001"));
        assertEquals(1, settings.getInt("8001", -1));
        assertEquals("0", cameraSetting("2007"));
        assertEquals(0, settings.getInt("2007", -1));

        // With the failing status the guard switch is turned back on, no dialog is left showing
        // and 8001 stays 1.
        camera("2001&par=1");
        guard.setChecked(false);
        settle();
        assertTrue(guard.isChecked());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, settings.getInt("8001", -1));
    }

    @Test
    public void capacityAndFormat() throws Exception {
        camera("1001");
        SettingActivity screen = settingsScreen();
        click(screen, R.id.setting_cardcapRL);
        settle();
        // Opening the capacity row asks the camera and shows the free space.
        assertEquals("29.72 Gb", text(screen, R.id.setting_cardcap_infoTV));

        ((TextView) screen.findViewById(R.id.setting_cardcap_infoTV)).setText("");
        click(screen, R.id.setting_formatcar_tittleTV);
        confirm();
        waitFor(() -> text(screen, R.id.setting_cardcap_infoTV).length() > 0);
        // Formatting empties the card's PHOTO folder.
        assertEquals(0, new File(card, "CARDV/PHOTO").list().length);
        assertEquals("29.72 Gb", text(screen, R.id.setting_cardcap_infoTV));

        // Under 1000 MB the divided value is shown; one decimal digit is kept as it is.
        for (String[] free : new String[][]{{"600000000", "572.20 Mb"}, {"8589934592", "8.0 Gb"},
                {"523239424", "499.0 Mb"}}) {
            // The camera now reports this byte count as free space.
            camera.cardBytes = Long.parseLong(free[0]);
            click(screen, R.id.setting_cardcapRL); // closes the row; it asks again when it opens
            click(screen, R.id.setting_cardcapRL);
            settle();
            assertEquals(free[1], text(screen, R.id.setting_cardcap_infoTV));
        }
    }

    @Test
    public void resetRestoresTheCamerasSettingsAndRelaunches() throws Exception {
        // The camera's 2002 value is set to 2 first, so the reset has something to restore.
        camera("2002&par=2");
        SettingActivity screen = settingsScreen();
        click(screen, R.id.setting_resetRL);
        confirm();

        started(LaunchActivity.class);
        // After the reset the app relaunches and 2002 is back at 0.
        assertEquals("0", cameraSetting("2002"));
    }

    @Test
    public void aNewWifiNameIsSentThenTheAppRelaunches() throws Exception {
        SettingActivity screen = settingsScreen();
        // The screen shows the camera's current wifi name and firmware text.
        assertEquals("CAMSTUB", text(screen, R.id.setting_ssid_nameTV));
        assertEquals("CAMSTUB-1.0", text(screen, R.id.setting_frameworknumberTV));
        click(screen, R.id.setting_ssidRL);
        click(screen, R.id.setting_ssid_editBT);
        typeAndConfirm("ROADCAM");

        started(LaunchActivity.class);
        // The camera's 3029 reply must now carry the new SSID.
        assertTrue(camera("3029").contains("<SSID>ROADCAM</SSID>"));
    }

    @Test
    public void aShortPasswordOnlyShowsItsToastALongOneIsSent() throws Exception {
        SettingActivity screen = settingsScreen();
        click(screen, R.id.setting_pwdRL);
        // "short" has five characters and is rejected with a toast; the camera keeps passphrase
        // 12345678.
        typeAndConfirm("short");
        assertEquals(screen.getString(R.string.setting_pwd_err), ShadowToast.getTextOfLatestToast());
        assertTrue(camera("3029").contains("<PASSPHRASE>12345678</PASSPHRASE>"));

        click(screen, R.id.setting_pwdRL);
        // A fifteen-character password is sent, and the app relaunches.
        typeAndConfirm("longer password");
        started(LaunchActivity.class);
        assertTrue(camera("3029").contains("<PASSPHRASE>longer password</PASSPHRASE>"));
    }

    @Test
    public void backGoesThroughTheModeSwitchOrStraightToPlayback() throws Exception {
        // With 3001 set to 2 on the camera, the back button goes through SwitchActivity with MODE
        // 0.
        camera("3001&par=2");
        SettingActivity screen = settingsScreen();
        click(screen, R.id.setting_backIV);
        Intent next = started(SwitchActivity.class);
        assertEquals(0, next.getIntExtra("MODE", -1));

        // When BACK is "Playback", the back key opens PlaybackActivity directly.
        screen = open(SettingActivity.class, new Intent(app, SettingActivity.class).putExtra("BACK", "Playback"));
        pressBack(screen);
        started(PlaybackActivity.class);
    }

    @Test
    public void theCameraGoneShowsTheToastThenLaunch() throws Exception {
        SettingActivity screen = settingsScreen();
        // With the camera gone, choosing a cycle item shows the lost-connection toast and opens
        // LaunchActivity.
        camera.stop();
        choose(screen, R.id.setting_cycleRL, R.id.setting_cycleLV, 1);

        assertEquals(screen.getString(R.string.err_lossconnection), ShadowToast.getTextOfLatestToast());
        started(LaunchActivity.class);
    }

    @Test
    public void systemSettingsShowTheVersionAndGoBack() {
        SystemSettingActivity system = open(SystemSettingActivity.class, new Intent(app, SystemSettingActivity.class).putExtra("BACK", "File"));
        // The system screen shows "Ver. 1.0".
        assertEquals("Ver. 1.0", ((TextView) system.findViewById(R.id.setting_versionTV)).getText().toString());
        click(system, R.id.system_setting_backIV);
        // From "File", the back button opens FileActivity, but the back key only finishes the
        // screen and starts nothing.
        started(FileActivity.class);
        system = open(SystemSettingActivity.class, new Intent(app, SystemSettingActivity.class).putExtra("BACK", "File"));
        pressBack(system);
        assertTrue(system.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // From "Playback", both the back button and the back key open PlaybackActivity.
        system = open(SystemSettingActivity.class, new Intent(app, SystemSettingActivity.class).putExtra("BACK", "Playback"));
        click(system, R.id.system_setting_backIV);
        started(PlaybackActivity.class);
        pressBack(system);
        started(PlaybackActivity.class);

        // With no extras at all it goes back to the camera's files as well.
        system = open(SystemSettingActivity.class, new Intent(app, SystemSettingActivity.class));
        click(system, R.id.system_setting_backIV);
        started(PlaybackActivity.class);
    }
}
