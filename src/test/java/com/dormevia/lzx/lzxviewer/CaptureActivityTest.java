/*
 * Checks the photo live view. Each test first runs the launch path to the record screen, then
 * opens CaptureActivity from an intent with a COUNT extra. It then inspects the screen's LibVLC
 * player, its views and the intents it starts. The cases cover taking a photo, where each button
 * leads, a refused capture or a pause during one, and a player that fails to start.
 */
package com.dormevia.lzx.lzxviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.LibVLC;

/** Job 11: the photo live view. */
public class CaptureActivityTest extends AppTestBase {

    /**
     * The full launch comes first, so the capture screen opens after the record screen as it does
     * in the app; COUNT goes in unchanged.
     */
    private CaptureActivity capture(int count) {
        launch();
        return open(CaptureActivity.class, new Intent(app, CaptureActivity.class).putExtra("COUNT", count));
    }

    @Test
    public void thePhotoStreamPlaysAndCaptureTakesAPhoto() throws Exception {
        // Set before launch, so the resolution label must read the value from the camera, shown
        // below as 5M.
        camera("1002&par=3");
        CaptureActivity capture = capture(0);
        LibVLC player = ReflectionHelpers.getField(capture, "libvlc");
        // The photo stream has a fixed address, not the camera.address that the commands go to.
        assertEquals("http://192.168.1.254:8192", player.getMediaList().getMRL(0));
        assertTrue(player.isPlaying());
        capture.onConfigurationChanged(capture.getResources().getConfiguration());
        assertEquals("5M", ((TextView) capture.findViewById(R.id.capture_control_status_resolutionTV)).getText().toString());
        // Turned to landscape, the live view takes the new screen height.
        RuntimeEnvironment.setQualifiers("+land");
        current.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(capture.getResources().getDisplayMetrics().heightPixels, capture.findViewById(R.id.captureSurface).getLayoutParams().height);

        // The reply that plays again is handled on the main looper, so the stop shows before it idles.
        capture.findViewById(R.id.capture_control_control_captureIV).performClick();
        assertTrue(!player.isPlaying());
        settle();
        assertTrue(player.isPlaying());
        // A single file in the card's PHOTO folder shows that the camera took exactly one photo.
        assertEquals(1, new File(card, "CARDV/PHOTO").list().length);
    }

    @Test
    public void theButtonsOpenTheirScreens() {
        CaptureActivity capture = capture(0);
        click(capture, R.id.capture_control_control_recordIV);
        // MODE 0 goes with the record button; the back key at the end sends MODE 1.
        Intent next = started(SwitchActivity.class);
        assertEquals(0, next.getIntExtra("MODE", -1));
        click(capture, R.id.capture_control_control_playbackIV);
        started(PlaybackActivity.class);
        click(capture, R.id.capture_tittle_settingIV);
        // Only the BACK extra of the setting screen's intent is checked, not its class.
        assertEquals("Capture", nextStarted().getStringExtra("BACK"));
        click(capture, R.id.capture_tittle_backIV);
        started(PlaybackActivity.class);
        pressBack(capture);
        assertEquals(1, nextStarted().getIntExtra("MODE", -1));
    }

    @Test
    public void aRefusedCaptureOrAPauseMeanwhileKeepsTheLiveView() throws Exception {
        CaptureActivity capture = capture(0);
        // With cardState 0 the camera refuses the capture, yet the live view must be playing again
        // once the dialog closes.
        camera.cardState = 0;
        click(capture, R.id.capture_control_control_captureIV);
        settle();
        assertTrue(((LibVLC) ReflectionHelpers.getField(capture, "libvlc")).isPlaying());

        // Another screen comes up while the photo is taken, and the user comes back.
        camera.cardState = 1;
        capture.findViewById(R.id.capture_control_control_captureIV).performClick();
        // A pause while the capture request is under way, followed by a resume, must leave the
        // player running and start no other screen.
        current.pause();
        settle();
        current.resume();
        assertTrue(((LibVLC) ReflectionHelpers.getField(capture, "libvlc")).isPlaying());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPlayerThatFailsToStartGoesOnWithItsRestartCount() {
        // failsToStart is a static flag, so the finally block clears it and later tests are not
        // affected.
        LibVLC.failsToStart = true;
        try {
            capture(0);
            Intent next = started(RecordActivity.class);
            // From COUNT 0, the failed start sends the app to the record screen with COUNT 1.
            assertEquals(1, next.getIntExtra("COUNT", -1));

            // From COUNT 4 the screen gives up instead: the handshake screen opens and the
            // err_create toast shows.
            open(CaptureActivity.class, new Intent(app, CaptureActivity.class).putExtra("COUNT", 4));
            started(LaunchActivity.class);
            assertEquals(app.getString(R.string.err_create), ShadowToast.getTextOfLatestToast());
        } finally {
            LibVLC.failsToStart = false;
        }
    }
}
