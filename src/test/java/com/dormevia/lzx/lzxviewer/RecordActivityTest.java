/*
 * Tests the record screen. It covers live-view playback of the RECPATH stream, starting and
 * stopping recording, the no-card and locked-card toasts, photo mode and preview-mode swipes, as
 * well as navigation and leaving. Each test opens the screen with launch() and acts through
 * press(), which clicks and then settles. Results are read in three places: the camera's own
 * setting values, the app's saved settings and the number of files the camera wrote under
 * CARDV/MOVIE or CARDV/PHOTO. The camera field's cardState is changed between presses to simulate
 * the card's condition.
 */
package com.dormevia.lzx.lzxviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/** Job 4: live view, recording, photos, preview mode and the record screen's buttons. */
public class RecordActivityTest extends AppTestBase {

    /**
     * The folder must exist under the card's CARDV, since File.list returns null for a path that
     * is not a directory.
     */
    private int files(String folder) {
        return new java.io.File(card, "CARDV/" + folder).list().length;
    }

    /**
     * Settling after the click lets the camera's replies be handled before the caller asserts.
     */
    private void press(RecordActivity record, int id) {
        click(record, id);
        settle();
    }

    @Test
    public void theLiveViewPlaysAndTheFirstLoadSendsThePreviewMode() throws Exception {
        // Sends 3028 with par=2 to the camera before the app starts, so the first load can pick up
        // that value.
        camera("3028&par=2");
        RecordActivity record = launch();

        MediaPlayer player = ReflectionHelpers.getField(record, "mMediaPlayer");
        // The live view plays exactly the saved RECPATH address.
        assertEquals(settings.getString("RECPATH", ""), player.getMedia().getUri().toString());
        assertTrue(player.isPlaying());
        assertEquals(2, settings.getInt("3028", -1));
        assertEquals(View.GONE, record.findViewById(R.id.record_liveview_infoIV).getVisibility());
        // After this launch the ISFIRSTLOAD flag is saved as false.
        assertEquals(false, settings.getBoolean("ISFIRSTLOAD", true));
    }

    @Test
    public void theRecordButtonStartsAndStopsRecording() throws Exception {
        RecordActivity record = launch();
        press(record, R.id.record_control_control_recordIV);
        // Setting 2016 reads "1" on the camera and 1 in the saved settings after the first press.
        assertEquals("1", cameraSetting("2016"));
        assertEquals(1, settings.getInt("2016", -1));
        View redPoint = record.findViewById(R.id.record_redpointIV);
        // The red point appears asynchronously, so the test waits for it rather than checking at
        // once.
        waitFor(() -> redPoint.getVisibility() == View.VISIBLE);

        press(record, R.id.record_control_control_recordIV);
        assertEquals("0", cameraSetting("2016"));
        // Stopping leaves exactly one movie on the card, and the live view plays again.
        assertEquals(1, files("MOVIE"));
        assertEquals(View.GONE, redPoint.getVisibility());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(record, "mMediaPlayer")).isPlaying());
    }

    @Test
    public void noCardOrALockedCardStartsNothing() throws Exception {
        RecordActivity record = launch();
        // A cardState of 0 must give the no-card toast, and 2 the locked-card toast.
        camera.cardState = 0;
        press(record, R.id.record_control_control_recordIV);
        assertEquals(record.getString(R.string.err_nocard), ShadowToast.getTextOfLatestToast());
        camera.cardState = 2;
        press(record, R.id.record_control_control_recordIV);
        assertEquals(record.getString(R.string.err_cardlock), ShadowToast.getTextOfLatestToast());

        // Neither press may have started recording on the camera or in the saved settings.
        assertEquals("0", cameraSetting("2016"));
        assertEquals(0, settings.getInt("2016", -1));
    }

    @Test
    public void aRefusedOrUnreadableReplyClosesTheDialog() throws Exception {
        RecordActivity record = launch();
        // Out of video mode the camera refuses to record, with a status that has no message.
        camera("3001&par=0");
        press(record, R.id.record_control_control_recordIV);
        // After the refusal the live view keeps playing and 2016 stays at 0.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(record, "mMediaPlayer")).isPlaying());
        assertEquals(0, settings.getInt("2016", -1));

        // A cmd=3024 reply with an empty Function element cannot be read, and the screen reports
        // it as a lost connection.
        answer("cmd=3024", ok("<Function></Function>"));
        press(record, R.id.record_control_control_recordIV);
        assertEquals(record.getString(R.string.err_lossconnection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterAModeSwitchWhileRecordingTheNextStopResumesThePreview() throws Exception {
        RecordActivity record = launch();
        // The sequence is: start recording, press capture and confirm the mode switch (which ends
        // the first movie), press capture again to return to video, then start and stop a second
        // recording.
        press(record, R.id.record_control_control_recordIV);
        click(record, R.id.record_control_control_captureIV);
        confirm();
        settle();
        press(record, R.id.record_control_control_captureIV);
        press(record, R.id.record_control_control_recordIV);
        press(record, R.id.record_control_control_recordIV);

        // Two movies on the card, one per recording, and the last stop hides the red point and
        // resumes the live view.
        assertEquals(2, files("MOVIE"));
        assertEquals(View.GONE, record.findViewById(R.id.record_redpointIV).getVisibility());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(record, "mMediaPlayer")).isPlaying());
    }

    @Test
    public void captureModeSwitchesAndShoots() throws Exception {
        RecordActivity record = launch();
        ImageView shoot = record.findViewById(R.id.record_control_control_recordIV);
        TextView resolution = record.findViewById(R.id.record_control_status_resolutionTV);
        // In video mode the status shows 1080FHD.
        assertEquals("1080FHD", resolution.getText().toString());

        press(record, R.id.record_control_control_captureIV);
        // In photo mode the record button shows the shoot icon, the status shows 12M and RecMode
        // is saved as 1.
        assertEquals(R.mipmap.icon_shoot, shadowOf(shoot.getDrawable()).getCreatedFromResId());
        assertEquals("12M", resolution.getText().toString());
        assertEquals(1, settings.getInt("RecMode", -1));
        press(record, R.id.record_control_control_recordIV);
        // A press in photo mode writes one photo.
        assertEquals(1, files("PHOTO"));

        press(record, R.id.record_control_control_captureIV);
        assertEquals(R.mipmap.icon_record, shadowOf(shoot.getDrawable()).getCreatedFromResId());
        // Switching back restores the record icon and RecMode 0.
        assertEquals(0, settings.getInt("RecMode", -1));
    }

    /**
     * Sends a touch-down at fromX and a touch-up at toX, both at y 50 and 10 ms apart, to the view
     * inside the video frame, then settles.
     */
    private void swipe(RecordActivity record, float fromX, float toX) {
        View surface = ((FrameLayout) record.findViewById(R.id.video_surface_frame)).getChildAt(0);
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 50, 0));
        settle();
    }

    @Test
    public void swipesChangeThePreviewModeAndWrap() throws Exception {
        RecordActivity record = launch();
        // A rightward swipe sets preview mode 3 and a leftward one sets 0, on the camera and in
        // the saved settings.
        swipe(record, 100, 200);
        assertEquals("3", cameraSetting("3028"));
        assertEquals(3, settings.getInt("3028", -1));
        swipe(record, 200, 100);
        assertEquals("0", cameraSetting("3028"));
        assertEquals(0, settings.getInt("3028", -1));
    }

    @Test
    public void theButtonsOpenPlaybackAndSettings() throws Exception {
        RecordActivity record = launch();
        click(record, R.id.record_tittle_settingIV);
        Intent setting = started(SettingActivity.class);
        assertEquals("Record", setting.getStringExtra("BACK"));
        // The settings screen is told it came from the record screen, in MODE 0.
        assertEquals(0, setting.getIntExtra("MODE", -1));
        // Both the title back button and the playback control open PlaybackActivity.
        click(record, R.id.record_tittle_backIV);
        started(PlaybackActivity.class);
        click(record, R.id.record_control_control_playbackIV);
        started(PlaybackActivity.class);
    }

    @Test
    public void whileRecordingEachButtonAsksThenStopsRecording() throws Exception {
        RecordActivity record = launch();
        press(record, R.id.record_control_control_recordIV);
        // While recording, leaving asks first; after confirm() the recording stops with one movie
        // saved before the playback screen opens.
        click(record, R.id.record_control_control_playbackIV);
        confirm();

        started(PlaybackActivity.class);
        assertEquals("0", cameraSetting("2016"));
        assertEquals(1, files("MOVIE"));
    }

    @Test
    public void theBackKeyAsksBeforeLeaving() {
        RecordActivity record = launch();
        pressBack(record);
        // Back alone only asks; the screen finishes on confirm().
        assertTrue(!record.isFinishing());
        confirm();
        assertTrue(record.isFinishing());
    }

    @Test
    public void leavingWhileRecordingEndsTheBlinking() throws Exception {
        RecordActivity record = launch();
        press(record, R.id.record_control_control_recordIV);
        pressBack(record);
        confirm();
        // The activity is driven through pause, stop and destroy, with sleeps around a main-looper
        // idle so delayed messages get a chance to run. After that, no message with what 3 may
        // remain queued on resHandler.
        current.pause().stop().destroy();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        assertTrue(!record.resHandler.hasMessages(3));
    }
}
