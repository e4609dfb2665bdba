package com.dormevia.lzx.lzxviewer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

/** Job 3: the mode switch. */
public class SwitchActivityTest extends AppTestBase {

    @Test
    public void modeZeroOpensTheRecordScreenWithTheCamerasValues() throws Exception {
        camera.battery = 2;
        // Starting from the launcher intent runs the whole chain before the switch.
        open(RequestActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        follow(LaunchActivity.class);
        follow(SwitchActivity.class);
        Intent record = started(RecordActivity.class);
        assertEquals(2, record.getIntExtra("Battery", -1));
        assertEquals(30436, record.getIntExtra("MaxValue", -1));
        assertEquals(0, record.getIntExtra("RecMode", -1));
        assertEquals(0, settings.getInt("RecMode", -1));
        assertEquals(true, settings.getBoolean("ISFIRSTLOAD", false));
    }

    @Test
    public void modeOneAfterTheLiveViewStoppedOpensTheRecordScreenInCaptureMode() throws Exception {
        launch();
        camera("3001&par=2");
        open(SwitchActivity.class, new Intent(app, SwitchActivity.class).putExtra("MODE", 1));
        Intent record = started(RecordActivity.class);
        assertEquals(1, record.getIntExtra("RecMode", -1));
        assertEquals(1, settings.getInt("RecMode", -1));
    }

    @Test
    public void theCameraGoneSendsTheAppBackToLaunch() throws Exception {
        launch();
        camera.stop();
        // With the server socket closed, the switch screen's requests can no longer connect.
        open(SwitchActivity.class, new Intent(app, SwitchActivity.class).putExtra("MODE", 0));

        started(LaunchActivity.class);
    }

    @Test
    public void aLiveViewRequestThatFailsOrAReplyWithoutItsStatusGoesBackToLaunch() throws Exception {
        launch();
        // The camera drops the request for the live-view links.
        answer("cmd=2019", "");
        open(SwitchActivity.class, new Intent(app, SwitchActivity.class).putExtra("MODE", 0));
        started(LaunchActivity.class);

        answer("cmd=2019", ok("<Function></Function>"));
        open(SwitchActivity.class, new Intent(app, SwitchActivity.class).putExtra("MODE", 0));
        started(LaunchActivity.class);
    }
}
