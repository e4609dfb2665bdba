/*
 * Checks the local files screen with files that were really downloaded. localFiles goes from the
 * launch to the camera's files, which hold one movie and one photo. It downloads every row and
 * then follows the menu to FileActivity. The tests then read the list, check rows through their
 * check icons and press the multi-action buttons. They assert on files under LZX/CamCan in
 * external storage, on fileTable rows, toasts and dialogs, and on the intents started for playing,
 * for other screens and for leaving.
 */
package com.dormevia.lzx.lzxviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/** Job 6: the local files, downloaded from the camera's files screen; and playing one (job 7). */
public class FileActivityTest extends AppTestBase {

    /**
     * No extra names go to cameraFiles, so both downloads make a list of two rows.
     */
    private FileActivity localFiles() throws Exception {
        PlaybackActivity playback = cameraFiles();
        downloadAll(playback);
        click(playback, R.id.playback_menulocalTV);
        return follow(FileActivity.class);
    }

    private static int count(FileActivity files) {
        return ((ListView) files.findViewById(R.id.file_itemLV)).getAdapter().getCount();
    }

    private static void check(FileActivity files, int position) {
        // Each click on a row's check icon toggles that row in the activity's choose array, so a
        // second click unchecks it.
        row(files, R.id.file_itemLV, position).findViewById(R.id.list_item_checkIV).performClick();
    }

    @Test
    public void theListShowsEveryDownloadedFileWithItsThumbnail() throws Exception {
        FileActivity files = localFiles();

        assertEquals(2, count(files));
        for (int i = 0; i < 2; i++) {
            // Listed names map straight onto files in DCIM, with no subfolder.
            assertTrue(storage("DCIM/" + name(files, R.id.file_itemLV, i)).isFile());
            assertNotNull(((ImageView) row(files, R.id.file_itemLV, i).findViewById(R.id.list_itemIV)).getDrawable());
        }
    }

    @Test
    public void withNoFilesAToastSaysSo() {
        // RequestActivity runs first, so the database it copies is in place before the file screen
        // opens with nothing downloaded.
        open(RequestActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        FileActivity files = open(FileActivity.class, new Intent(app, FileActivity.class));

        assertEquals(files.getString(R.string.playback_nofile), ShadowToast.getTextOfLatestToast());
        // With no files, the list is hidden as well as the toast being shown.
        assertEquals(View.GONE, files.findViewById(R.id.file_itemLV).getVisibility());
    }

    @Test
    public void deleteRemovesTheFileItsThumbnailAndItsRow() throws Exception {
        FileActivity files = localFiles();
        String deleted = name(files, R.id.file_itemLV, 0);
        String kept = name(files, R.id.file_itemLV, 1);
        check(files, 0);
        assertEquals(View.VISIBLE, files.findViewById(R.id.file_multi_actionLL).getVisibility());
        // Deleting must remove the file in DCIM, its PNG under DCIM/.thum and its fileTable row,
        // and then hide the multi-action bar.
        click(files, R.id.file_menu_multi_delIV);

        assertTrue(!storage("DCIM/" + deleted).exists());
        assertTrue(!storage("DCIM/.thum/" + deleted + ".png").exists());
        assertEquals(0, rows("SELECT * FROM fileTable WHERE f_name = '" + deleted + "'"));
        assertEquals(1, count(files));
        assertEquals(kept, name(files, R.id.file_itemLV, 0));
        assertEquals(View.GONE, files.findViewById(R.id.file_multi_actionLL).getVisibility());
    }

    @Test
    public void cancelClearsTheChecks() throws Exception {
        FileActivity files = localFiles();
        check(files, 0);
        check(files, 1);
        click(files, R.id.file_menu_multi_cancelIV);

        assertEquals(View.GONE, files.findViewById(R.id.file_multi_actionLL).getVisibility());
        for (boolean chosen : (boolean[]) ReflectionHelpers.getField(files, "choose")) {
            assertTrue(!chosen);
        }
    }

    @Test
    public void shareNeedsExactlyOneFileAndAWorkingNetwork() throws Exception {
        FileActivity files = localFiles();
        // With nothing checked, share shows share_err, and with two rows checked it does too, so
        // exactly one row must be checked.
        click(files, R.id.file_menu_multi_shareIV);
        assertEquals(files.getString(R.string.share_err), ShadowToast.getTextOfLatestToast());
        check(files, 0);
        check(files, 1);
        // The toast is reset so that the second share_err can only come from this click.
        ShadowToast.reset();
        click(files, R.id.file_menu_multi_shareIV);
        assertEquals(files.getString(R.string.share_err), ShadowToast.getTextOfLatestToast());

        // A second click on row 1 unchecks it, which leaves only row 0 checked.
        check(files, 1);
        click(files, R.id.file_menu_multi_shareIV);
        // This machine reaches no outside host, so the network check fails.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        // The wait skips the ProgressDialog, itself an AlertDialog, so the message read here comes
        // from the error dialog.
        assertEquals(files.getString(R.string.err_nonetwork),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void tappingAFilePlaysItFromStorageAndBackReturns() throws Exception {
        FileActivity files = localFiles();
        String name = name(files, R.id.file_itemLV, 0);
        // The thumbnail, not the row, is what starts the player.
        row(files, R.id.file_itemLV, 0).findViewById(R.id.list_itemIV).performClick();
        PlayerActivity player = follow(PlayerActivity.class);

        MediaPlayer media = ReflectionHelpers.getField(player, "mMediaPlayer");
        // No filepath extra is sent, so the player builds a file URI from DCIM and the name.
        assertEquals("file://" + storage("DCIM/" + name).getPath(), media.getMedia().getUri().toString());
        assertTrue(media.isPlaying());
        pressBack(player);
        // The player's Back extra is not PlayBack here, so the back key leads to FileActivity.
        follow(FileActivity.class);
    }

    @Test
    public void theTitleButtonsAndTheMenuOpenTheirScreens() throws Exception {
        FileActivity files = localFiles();
        click(files, R.id.file_tittle_recordIV);
        // For the record icon only MODE 0 is checked, not the class; the capture icon leads to the
        // switch screen with MODE 1.
        assertEquals(0, nextStarted().getIntExtra("MODE", -1));
        click(files, R.id.file_tittle_captureIV);
        Intent next = started(SwitchActivity.class);
        assertEquals(1, next.getIntExtra("MODE", -1));
        click(files, R.id.file_menucamTV);
        started(PlaybackActivity.class);
        click(files, R.id.file_menucamsetTV);
        next = started(SettingActivity.class);
        // Both setting screens get BACK File.
        assertEquals("File", next.getStringExtra("BACK"));
        click(files, R.id.file_menusyssetTV);
        next = started(SystemSettingActivity.class);
        assertEquals("File", next.getStringExtra("BACK"));
    }

    @Test
    public void theBackKeyAsksThenClearsTheThumbnailCache() throws Exception {
        FileActivity files = localFiles();
        // Back first asks in a dialog. After OK the activity finishes and DCIM/.tmp must be empty
        // yet still exist, because list on a missing folder returns null.
        pressBack(files);
        confirm();

        assertTrue(files.isFinishing());
        assertEquals(0, storage("DCIM/.tmp").list().length);
    }
}
