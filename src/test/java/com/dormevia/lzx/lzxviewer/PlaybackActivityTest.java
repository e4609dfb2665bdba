/*
 * Tests the playback screen, which lists the files on the camera's card. It caches each row's
 * thumbnail under DCIM/.tmp and downloads checked files into DCIM, adding a fileTable row and a
 * DCIM/.thum thumbnail for each. It also deletes checked files, opens the other screens and plays
 * a tapped file in PlayerActivity. Each test starts from cameraFiles(), which hands back the open
 * PlaybackActivity. Results are checked on three sides: the card folder the camera serves, phone
 * storage and the database row counts. Failures are expected to end on LaunchActivity with the
 * lost-connection toast.
 */
package com.dormevia.lzx.lzxviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/** Jobs 5 and 7: the camera's files, and playing a file. */
public class PlaybackActivityTest extends AppTestBase {

    @Test
    public void theListShowsEveryFileWithItsThumbnailCached() throws Exception {
        // With no argument the card holds two files, as the count below asserts.
        PlaybackActivity playback = cameraFiles();

        assertEquals(2, ((ListView) playback.findViewById(R.id.playback_itemLV)).getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            String name = name(playback, R.id.playback_itemLV, i);
            // The name is passed as the assertion message, so a failure says which listed row has
            // no matching file on the card.
            assertTrue(name, cardFile(card, name).isFile());
            // The cached thumbnail is stored as the file name plus ".png" and must not be empty.
            assertTrue(storage("DCIM/.tmp/" + name + ".png").length() > 0);
            assertNotNull(((ImageView) row(playback, R.id.playback_itemLV, i).findViewById(R.id.list_itemIV)).getDrawable());
        }
    }

    @Test
    public void aCachedThumbnailIsNotFetchedAgainAndAFileWithoutOneStillDownloads() throws Exception {
        // The camera cannot make a thumbnail of this file; the list still loads from the cache,
        // where, as on a phone, the one-byte image does not decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The extra name adds a third file to the two the other tests see.
        PlaybackActivity playback = cameraFiles("2000_0101_000000.MOV");

        assertEquals(3, ((ListView) playback.findViewById(R.id.playback_itemLV)).getAdapter().getCount());
        // An image that fails to decode must not close the screen.
        assertTrue(!playback.isFinishing());
        downloadAll(playback);
        // One row per file, including the one the camera made no thumbnail for.
        assertEquals(3, rows("SELECT * FROM fileTable"));
        assertTrue(storage("DCIM/.thum/2000_0101_000000.MOV.png").isFile());
    }

    @Test
    public void downloadBringsEachCheckedFileWithItsRowAndThumbnail() throws Exception {
        PlaybackActivity playback = cameraFiles();
        // downloadAll returns the names it downloaded, so the loop checks exactly those.
        String[] names = downloadAll(playback);

        for (String name : names) {
            // The download must match the card's file byte for byte.
            assertArrayEquals(Files.readAllBytes(cardFile(card, name).toPath()), Files.readAllBytes(storage("DCIM/" + name).toPath()));
            assertTrue(storage("DCIM/.thum/" + name + ".png").length() > 0);
            // The row's date and time come from the card file's last-modified time in the default
            // time zone; a file modified at local midnight on 1 January 2000 must give date
            // '2000/01/01' and time '00:00:00'.
            Date taken = new Date(cardFile(card, name).lastModified());
            assertEquals(1, rows("SELECT * FROM fileTable WHERE f_name = '" + name + "' AND date = '" + new SimpleDateFormat("yyyy/MM/dd").format(taken)
                    + "' AND time = '" + new SimpleDateFormat("HH:mm:ss").format(taken) + "'"));
        }
        // After the download the multi-select action bar is hidden again.
        assertEquals(View.GONE, playback.findViewById(R.id.playback_multi_actionLL).getVisibility());
        // The private 'choose' array keeps each row's tick; its first entry must be cleared once
        // the download ends.
        assertTrue(!((boolean[]) ReflectionHelpers.getField(playback, "choose"))[0]);
    }

    @Test
    public void aFileAlreadyDownloadedIsNotFetchedAgain() throws Exception {
        PlaybackActivity playback = cameraFiles();
        String name = name(playback, R.id.playback_itemLV, 0);
        // A one-byte file already sits at the download path before the download starts.
        Files.write(storage("DCIM/" + name).toPath(), new byte[]{7});
        downloadAll(playback);

        // The existing file keeps its single byte, so it was not overwritten.
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(storage("DCIM/" + name).toPath()));
        // A skipped file gets no database row, while the other file still gets its one row.
        assertEquals(0, rows("SELECT * FROM fileTable WHERE f_name = '" + name + "'"));
        assertEquals(1, rows("SELECT * FROM fileTable"));
    }

    @Test
    public void deleteRemovesTheCheckedFilesFromTheCameraAndListsTheRest() throws Exception {
        PlaybackActivity playback = cameraFiles();
        String deleted = name(playback, R.id.playback_itemLV, 0);
        String kept = name(playback, R.id.playback_itemLV, 1);
        // Ticking the first row's check image selects it for the multi-delete button.
        row(playback, R.id.playback_itemLV, 0).findViewById(R.id.list_item_checkIV).performClick();
        click(playback, R.id.playback_menu_multi_delIV);
        // Deletion finishes asynchronously, so the test waits for the list to shrink to one row
        // before checking the card.
        waitFor(() -> ((ListView) playback.findViewById(R.id.playback_itemLV)).getAdapter().getCount() == 1);
        settle();

        assertTrue(!cardFile(card, deleted).exists());
        assertTrue(cardFile(card, kept).exists());
        assertEquals(kept, name(playback, R.id.playback_itemLV, 0));
    }

    @Test
    public void theTitleButtonsSwitchTheCameraAndTheMenuOpensItsScreens() throws Exception {
        PlaybackActivity playback = cameraFiles();
        // The capture button in the title bar opens SwitchActivity with MODE 1.
        click(playback, R.id.playback_tittle_captureIV);
        Intent next = started(SwitchActivity.class);
        assertEquals(1, next.getIntExtra("MODE", -1));

        // Each settings screen gets BACK "Playback", so it can return here.
        click(playback, R.id.playback_menucamsetTV);
        next = started(SettingActivity.class);
        assertEquals("Playback", next.getStringExtra("BACK"));
        click(playback, R.id.playback_menusyssetTV);
        next = started(SystemSettingActivity.class);
        assertEquals("Playback", next.getStringExtra("BACK"));
        click(playback, R.id.playback_menulocalTV);
        started(FileActivity.class);
    }

    @Test
    public void theBackKeyAsksThenClearsTheThumbnailCache() throws Exception {
        PlaybackActivity playback = cameraFiles();
        // Back only asks; the cache is cleared after confirm().
        pressBack(playback);
        confirm();

        assertTrue(playback.isFinishing());
        // The cache folder still exists but holds no files.
        assertEquals(0, storage("DCIM/.tmp").list().length);
    }

    @Test
    public void tappingAFilePlaysItFromTheCamera() throws Exception {
        PlaybackActivity playback = cameraFiles();
        String name = name(playback, R.id.playback_itemLV, 1);
        // Tapping the name text of row 1, not its check image, opens the player.
        row(playback, R.id.playback_itemLV, 1).findViewById(R.id.list_item_nameTV).performClick();
        PlayerActivity player = follow(PlayerActivity.class);

        MediaPlayer media = ReflectionHelpers.getField(player, "mMediaPlayer");
        // The URI is the camera address, then "CARDV/", the card file's parent folder name and the
        // file name; a file in CARDV/MOVIE therefore plays from <address>CARDV/MOVIE/<name>.
        assertEquals(System.getProperty("camera.address") + "CARDV/" + cardFile(card, name).getParentFile().getName() + "/" + name,
                media.getMedia().getUri().toString());
        assertTrue(media.isPlaying());
        // Leaving the player returns to the playback screen, and the same MediaPlayer instance
        // must have stopped.
        pressBack(player);
        follow(PlaybackActivity.class);
        assertTrue(!media.isPlaying());
    }

    @Test
    public void theCameraRefusingTheListOrGoneShowsTheToastThenLaunch() throws Exception {
        launch();
        // Requests containing cmd=3015 now get an HTTP 500 with an empty body.
        answer("cmd=3015", "HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        PlaybackActivity playback = open(PlaybackActivity.class, new Intent(app, PlaybackActivity.class));
        // On the refusal the screen opens LaunchActivity and shows the lost-connection toast.
        started(LaunchActivity.class);
        assertEquals(playback.getString(R.string.err_lossconnection), ShadowToast.getTextOfLatestToast());

        camera.stop();
        // The toast record is cleared so the second check cannot pass on the first case's toast.
        ShadowToast.reset();
        playback = open(PlaybackActivity.class, new Intent(app, PlaybackActivity.class));
        started(LaunchActivity.class);
        assertEquals(playback.getString(R.string.err_lossconnection), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Shared check for a failed download: it ticks row 0 and presses download, then expects
     * LaunchActivity to start, no file in DCIM and an empty fileTable. Callers pass row 0's name.
     */
    private void download(PlaybackActivity playback, String name) {
        row(playback, R.id.playback_itemLV, 0).findViewById(R.id.list_item_checkIV).performClick();
        click(playback, R.id.playback_menu_multi_downloadIV);
        started(LaunchActivity.class);
        assertTrue(!storage("DCIM/" + name).exists());
        assertEquals(0, rows("SELECT * FROM fileTable"));
    }

    @Test
    public void aDownloadRefusedOrCutOffLeavesNoFileAndGoesBackToLaunch() throws Exception {
        PlaybackActivity playback = cameraFiles();
        String name = name(playback, R.id.playback_itemLV, 0);
        // The file is removed from the card while still listed, so the camera cannot serve it.
        cardFile(card, name).delete();
        download(playback, name);

        // The first failure left the screen, so it is opened again and settled before row 0 is
        // read anew.
        playback = open(PlaybackActivity.class, new Intent(app, PlaybackActivity.class));
        settle();
        name = name(playback, R.id.playback_itemLV, 0);
        // The chunked reply announces 0x10 = 16 bytes, sends exactly "0123456789abcdef" and closes
        // without the final zero-length chunk, so the body is cut off mid-transfer.
        answer("CARDV/", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n10\r\n0123456789abcdef\r\n");
        download(playback, name);
    }
}
