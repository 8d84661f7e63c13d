/*
 * Robolectric tests of MainActivity on a simulated camera. They also provide the tap, back, shown
 * and saved helpers that MainActivity2Test imports. Each test registers the cameras, launches with
 * an intent_DC value and drives the activity with clicks, key events and frames. frame() feeds a
 * picture that is black on the left and white on the right, then measures the red band along ROW
 * of the screen picture. The checks cover the preview shift, the sliders, the swing, saved
 * pictures, storage failure, the recording flow, the container choice, the light, the Back key and
 * the stop/resume lifecycle.
 */
package jp.ne.telriro.appmb_kmtb.a3dvideocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // With DiffP 50 the screen draws the 590 px wide merge centred, from x -60: the frame's edge at
    // x 320 gives a red band (red from x + 50, green and blue from x) 50 px wide at 210.
    private static final int ROW = 160;

    /**
     * Kept so that a test can drive the lifecycle itself, as
     * stopReleasesCameraAndResumeReopensTheChosenSide does with pause, stop, restart and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Device.setUp(true);
    }

    /**
     * dc goes in as intent_DC. 0 selects DCIM/3D Video, and any other value selects the storage
     * root, matching Device.folder.
     */
    private void launch(int dc) {
        controller = Device.launch(MainActivity.class, dc);
        activity = controller.get();
    }

    /**
     * Clicks the views in the given order, and the order matters. For example, but_pic must come
     * before butRec so the press takes a picture instead of starting a recording.
     */
    static void tap(Activity activity, int... ids) {
        for (int id : ids) activity.findViewById(id).performClick();
    }

    /**
     * Sends only a key-down event, which is enough because the activities handle Back in
     * onKeyDown.
     */
    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * isShown is false when the view or any of its ancestors is not visible, so hiding a parent
     * layout also makes this false.
     */
    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /** Decodes the one file saved in the folder, after checking its name. */
    static Bitmap saved(int dc) throws Exception {
        // A name check alone would pass with leftovers, so the folder must hold exactly one file,
        // and that file must have been passed to the media scanner.
        File[] files = Device.folder(dc).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("PID_\\d+\\.jpg"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getAbsolutePath()));
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Each call delivers a new frame and returns {first column, count} of the red pixels along ROW
     * of the latest screen picture.
     */
    private int[] frame() {
        Device.deliver(activity.mCameraView, Device.edge(true));
        return Device.band(Device.screen(activity.mCameraView), Color.RED, true, ROW);
    }

    @Test
    public void launchOpensBackCameraAndFrontAfterToggle() {
        launch(0);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Device.camera(activity.mCameraView)).isPreviewing());
        tap(activity, R.id.butfb);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Device.camera(activity.mCameraView)).isPreviewing());
    }

    @Test
    public void previewIsRedCyanShiftedSideways() {
        launch(0);
        assertEquals(210, frame()[0], 1);
        assertEquals(50, frame()[1], 1);
        // The row has no cyan pixels, so the shift shows only as the red band.
        assertEquals(0, Device.band(Device.screen(activity.mCameraView), Color.CYAN, true, ROW)[1]);
    }

    @Test
    public void slidersSetShiftAndZoom() {
        launch(0);
        // Opens the edit panel that holds the seek bars, as a user would before sliding them.
        tap(activity, R.id.but_edit);
        ((SeekBar) activity.findViewById(R.id.seekbar1)).setProgress(80);
        // Shift slider at 80: the band is 80 px wide.
        assertEquals(80, frame()[1], 1);
        ((SeekBar) activity.findViewById(R.id.seekbar2)).setProgress(30);
        // Zoom slider at 30 gives scale 1 + 30/30 = 2, so the band becomes 2 × 80 = 160 px.
        assertEquals(160, frame()[1], 1);  // scale 2
    }

    @Test
    public void newShiftDimsOneFrameThenDrawsTheNewWidth() {
        launch(0);
        // A first frame lets the view cache its layout for DiffP 50.
        frame();
        // Setting the field directly skips the slider listener, so the cached layout is not reset
        // the way a slider move would reset it.
        activity.mCameraView.DiffP = 80;  // a change that the cached layout has not seen
        // The first frame after the change shows no red band. The screen is dimmed to black at
        // alpha 180 instead.
        assertEquals(0, frame()[1]);
        assertEquals(Color.argb(180, 0, 0, 0), Device.screen(activity.mCameraView).getPixel(235, ROW));
        assertEquals(80, frame()[1], 1);
    }

    @Test
    public void swingTurnsBackPast20AndStopsOnTheFourthTap() {
        launch(0);
        // x0 is the band start with the swing off.
        int x0 = frame()[0];
        // The first tap moves the band by 1 px.
        tap(activity, R.id.but_move);
        assertEquals(x0 + 1, frame()[0]);
        // Two more taps reach the swinging setting. The loop below records how far the band
        // travels over 30 frames.
        tap(activity, R.id.but_move, R.id.but_move);
        int min = 0, max = 0;
        for (int i = 0; i < 30; i++) {
            int offset = frame()[0] - x0;
            min = Math.min(min, offset);
            max = Math.max(max, offset);
        }
        assertEquals(22, max);  // from 1 in steps of 3: 19, 22, then back
        assertEquals(-23, min);
        // The fourth tap turns the swing off and the band returns exactly to x0.
        tap(activity, R.id.but_move);
        assertEquals(x0, frame()[0]);
    }

    @Test
    public void pictureIsCroppedSavedAndScanned() throws Exception {
        launch(0);
        tap(activity, R.id.but_pic, R.id.butRec);
        // lay1 is hidden as soon as the capture is asked for, before any frame arrives.
        assertFalse(shown(activity, R.id.lay1));
        frame();
        Bitmap picture = saved(0);  // what the screen shows
        // The saved picture stays landscape at 470x320, unlike MainActivity2's 320x470.
        assertEquals(470, picture.getWidth(), 1);
        assertEquals(320, picture.getHeight(), 1);
        assertEquals(210, Device.band(picture, Color.RED, true, 160)[0], 2);
        assertEquals(50, Device.band(picture, Color.RED, true, 160)[1], 2);
        // The top controls return once the picture is written.
        assertTrue(shown(activity, R.id.lay1));
    }

    @Test
    public void pictureGoesToTheStorageRootWithIntentDc() throws Exception {
        // intent_DC 1 makes the picture go to the storage root's 3D Video folder, which saved(1)
        // reads.
        launch(1);
        tap(activity, R.id.but_pic, R.id.butRec);
        frame();
        assertEquals(470, saved(1).getWidth(), 1);
    }

    @Test
    public void storageThatCannotBeWrittenStartsNoRecordingAndShowsToastForPicture() throws Exception {
        // A plain file occupies the folder's path, so the folder cannot be created and nothing can
        // be written inside it.
        assertTrue(Device.folder(0).createNewFile());  // a file where the folder should be
        launch(0);
        tap(activity, R.id.butRec);
        // The recorder cannot be prepared, so no recording starts and the top controls stay.
        assertFalse(shown(activity, R.id.RecMark));
        assertTrue(shown(activity, R.id.lay1));
        tap(activity, R.id.but_pic, R.id.butRec);
        frame();
        // The failed picture write shows the to2 toast.
        assertEquals(activity.getString(R.string.to2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingDrawsFramesThenEndsWithAfterControls() {
        launch(0);
        tap(activity, R.id.butRec);
        assertTrue(shown(activity, R.id.RecMark));
        assertFalse(shown(activity, R.id.lay1));
        frame();
        // The recorder is read from the camera view after a frame has been drawn into it.
        MediaRecorder recorder = activity.mCameraView.mRecorder;
        Bitmap recorded = Device.recorded(recorder);
        // 1280 is the profile width from Device.setUp.
        assertEquals(1280, recorded.getWidth());
        // Scale max(1280 / 640, 720 / 480) = 2: the band is 100 px wide at 50 + 2 * 270.
        assertEquals(590, Device.band(recorded, Color.RED, true, 360)[0], 1);
        assertEquals(100, Device.band(recorded, Color.RED, true, 360)[1], 2);
        tap(activity, R.id.butRec);
        frame();
        // The second tap plus one frame ends the recording, and the recorder is released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // The recorder's output path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shadowOf(recorder).getOutputPath()));
        assertTrue(shown(activity, R.id.lay2));
        assertTrue(shown(activity, R.id.adView1));
        assertFalse(shown(activity, R.id.butRec));
        // but_top returns to the top controls and hides lay3.
        tap(activity, R.id.but_top);
        assertTrue(shown(activity, R.id.lay1));
        assertTrue(shown(activity, R.id.butRec));
        assertFalse(shown(activity, R.id.lay3));
    }

    @Test
    public void fileFormatToggleSetsContainerAndExtension() {
        // Both activities use the same view ids, so one loop checks both of them.
        for (Class<? extends Activity> type : new Class[] {MainActivity.class, MainActivity2.class}) {
            Activity activity = Device.launch(type, 0).get();
            View view = activity.findViewById(R.id.camera_view);
            for (String extension : new String[] {".3gp", ".mp4"}) {
                // The first pass toggles the default mp4 to 3gp. The second pass toggles it back,
                // which matches the .3gp, .mp4 order.
                tap(activity, R.id.buttype, R.id.butRec);
                Device.deliver(view, Device.edge(true));
                // The camera view's class differs per activity, so the recorder is read from
                // whichever class this view is.
                MediaRecorder recorder = view instanceof CameraViewCV ? ((CameraViewCV) view).mRecorder : ((CameraViewCV2) view).mRecorder;
                assertTrue(shadowOf(recorder).getOutputPath().endsWith(extension));
                assertEquals(extension.equals(".3gp") ? MediaRecorder.OutputFormat.THREE_GPP : MediaRecorder.OutputFormat.MPEG_4,
                        shadowOf(recorder).getOutputFormat());
                // The recording is ended and the activity returned to the top, so that the next
                // pass's butRec starts a new recording.
                tap(activity, R.id.butRec);
                Device.deliver(view, Device.edge(true));
                tap(activity, R.id.but_top);
            }
        }
    }

    @Test
    public void lightRestartsBackCameraWithTorchAndNotTheFrontOne() {
        launch(0);
        tap(activity, R.id.butfl);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Device.camera(activity.mCameraView).getParameters().getFlashMode());
        tap(activity, R.id.butfl);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Device.camera(activity.mCameraView).getParameters().getFlashMode());
        // Turns the light on again, then switches to the front camera, which must also turn the
        // light off.
        tap(activity, R.id.butfl, R.id.butfb);
        Camera front = Device.camera(activity.mCameraView);
        tap(activity, R.id.butfl);
        // On the front camera the light button does not restart the camera: the same Camera object
        // remains and its flash stays off.
        assertSame(front, Device.camera(activity.mCameraView));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, front.getParameters().getFlashMode());
    }

    @Test
    public void withoutFrontCameraTheToggleIsDisabled() {
        // Removes the two cameras registered in @Before, so only the back camera exists.
        ShadowCamera.clearCameraInfo();
        Device.setUp(false);
        launch(0);
        assertFalse(activity.findViewById(R.id.butfb).isEnabled());
    }

    @Test
    public void editMenuToggles() {
        launch(0);
        tap(activity, R.id.but_edit);
        assertTrue(shown(activity, R.id.lay1e));
        tap(activity, R.id.but_edit);
        assertFalse(shown(activity, R.id.lay1e));
    }

    @Test
    public void formatAndSwingDoNothingInPictureMode() throws Exception {
        launch(0);
        tap(activity, R.id.but_pic);
        int x0 = frame()[0];
        // In picture mode the format and swing buttons are ignored, so the band stays at x0.
        tap(activity, R.id.buttype, R.id.but_move);
        assertEquals(x0, frame()[0]);
        tap(activity, R.id.butRec);
        frame();
        // saved checks for a PID_ jpg name, so the format also stayed jpg.
        saved(0);
    }

    @Test
    public void backEndsRecordingElseLeaves() {
        launch(0);
        tap(activity, R.id.butRec);
        frame();
        // Back during a recording only ends the recording. The next frame then shows lay2.
        back(activity);
        assertFalse(activity.isFinishing());
        frame();
        assertTrue(shown(activity, R.id.lay2));
        // With the recording finished, Back closes the activity.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backInPictureModeShowsLoadedInterstitialOnceThenLeaves() {
        launch(0);
        tap(activity, R.id.but_pic, R.id.butRec);
        frame();
        // The first Back after a picture expects a loaded interstitial to be shown and one log
        // entry under its tag.
        back(activity);
        assertFalse(activity.isFinishing());
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        // The second Back finishes the activity, and the log count stays at 1.
        back(activity);
        assertTrue(activity.isFinishing());
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void stopReleasesCameraAndResumeReopensTheChosenSide() {
        launch(0);
        tap(activity, R.id.butfb);
        Camera front = Device.camera(activity.mCameraView);
        // Stopping must release the front camera that is open.
        controller.pause().stop();
        assertTrue(shadowOf(front).isReleased());
        controller.restart().resume();
        // Resume reopens camera 1, the side chosen before the stop.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Device.camera(activity.mCameraView)).isPreviewing());
    }
}
