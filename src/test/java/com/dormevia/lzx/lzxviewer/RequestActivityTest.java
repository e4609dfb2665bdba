/*
 * Tests the first-launch screen opened from the launcher intent. With storage permission granted
 * it must create the DCIM/.thum, DCIM/.tmp, logcat and .system folders, provide a database with
 * empty device, command and file tables, and open LaunchActivity. An existing database file must
 * be left as it is. With permission refused, or a permission result that comes back empty, it must
 * show a dialog whose confirm closes the screen without creating .system.
 */
package com.dormevia.lzx.lzxviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the first launch. */
public class RequestActivityTest extends AppTestBase {

    @Test
    public void grantedMakesTheFoldersCopiesTheDatabaseAndOpensLaunch() {
        open(RequestActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        for (String folder : new String[]{"DCIM/.thum", "DCIM/.tmp", "logcat", ".system"}) {
            assertTrue(folder, storage(folder).isDirectory());
        }
        // Row counts cannot be negative, so a sum of 0 means all three tables are empty.
        assertEquals(0, rows("SELECT * FROM deviceTable") + rows("SELECT * FROM cmdTable") + rows("SELECT * FROM fileTable"));
        started(LaunchActivity.class);
    }

    @Test
    public void anExistingDatabaseIsKept() throws Exception {
        // A three-byte file placed at .system/systemv1 beforehand must come through byte for byte.
        File database = storage(".system/systemv1");
        database.getParentFile().mkdirs();
        Files.write(database.toPath(), new byte[]{1, 2, 3});

        open(RequestActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(database.toPath()));
    }

    @Test
    public void refusedShowsTheDialogWhoseOkCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RequestActivity request = open(RequestActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Write permission must be the first one the screen asks for.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(request).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered by calling the result callback directly with 8620 and both
        // permissions denied.
        request.onRequestPermissionsResult(8620, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        confirm();

        assertTrue(request.isFinishing());
        // A refusal must create no .system folder.
        assertTrue(!storage(".system").exists());

        // An interrupted request comes back with no results, which counts as refused.
        request = open(RequestActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Empty permission and result arrays must close the screen in the same way.
        request.onRequestPermissionsResult(8620, new String[0], new int[0]);
        confirm();
        assertTrue(request.isFinishing());
    }
}
