/*
 * Robolectric tests of MainActivity2 on a simulated device. Before each test, Device.setUp
 * registers a back camera, a front camera and a 1280x720 high-quality profile. Each test then
 * launches the activity and drives it with clicks and delivered frames. frame() sends a picture,
 * black above and white below, through the preview callback and measures the cyan band along
 * COLUMN. A picture or the end of a recording completes only after frame() delivers the next
 * frame. The tap, saved and shown helpers come from MainActivityTest.
 */
package jp.ne.telriro.appmb_kmtb.a3dvideocamera;

import static jp.ne.telriro.appmb_kmtb.a3dvideocamera.MainActivityTest.saved;
import static jp.ne.telriro.appmb_kmtb.a3dvideocamera.MainActivityTest.shown;
import static jp.ne.telriro.appmb_kmtb.a3dvideocamera.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {

    // With DiffP 50 the screen draws the 640x430 merge at y -55, unscaled: the frame's edge at
    // y 240 gives a cyan band (red from y, green and blue from y + 50) at rows 135 to 184.
    private static final int COLUMN = 235;

    private MainActivity2 activity;

    /**
     * Each call delivers a new frame and returns {first row, count} of the cyan pixels in the
     * latest screen picture. The activity must be launched first.
     */
    private int[] frame() {
        Device.deliver(activity.mCameraView, Device.edge(false));
        return Device.band(Device.screen(activity.mCameraView), Color.CYAN, false, COLUMN);
    }

    @Before
    public void setUp() {
        Device.setUp(true);
    }

    @Test
    public void launchOpensBackCameraAndFrontAfterToggle() {
        // No intent_DC is passed, so pathID stays 0 and files go under DCIM/3D Video, the folder
        // that saved(0) reads.
        activity = Device.launch(MainActivity2.class, null).get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Device.camera(activity.mCameraView)).isPreviewing());
        activity.findViewById(R.id.butfb).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Device.camera(activity.mCameraView)).isPreviewing());
    }

    @Test
    public void previewIsRedCyanShiftedVertically() {
        activity = Device.launch(MainActivity2.class, null).get();
        assertEquals(135, frame()[0]);
        assertEquals(50, frame()[1]);
        assertEquals(0, Device.band(Device.screen(activity.mCameraView), Color.RED, false, COLUMN)[1]);
    }

    @Test
    public void pictureIsTurned90Degrees() throws Exception {
        activity = Device.launch(MainActivity2.class, null).get();
        // but_pic switches to picture mode and butRec asks for a capture. saved(0) then expects
        // exactly one scanned PID_ jpg.
        tap(activity, R.id.but_pic, R.id.butRec);
        frame();
        Bitmap picture = saved(0);
        assertEquals(320, picture.getWidth());
        assertEquals(470, picture.getHeight());
        // The 470x320 crop's rows 135 to 184 are now columns 135 to 184.
        assertEquals(135, Device.band(picture, Color.CYAN, true, 235)[0], 1);
        assertEquals(50, Device.band(picture, Color.CYAN, true, 235)[1], 2);
    }

    @Test
    public void recordingEndsThroughMainActivity2() {
        // Clears the MainActivity reference in Global, so only the reference that MainActivity2's
        // onCreate sets is present.
        Global.mainactivity = null;
        activity = Device.launch(MainActivity2.class, null).get();
        tap(activity, R.id.butRec);
        frame();
        MediaRecorder recorder = activity.mCameraView.mRecorder;
        // 720 is the height of the profile from Device.setUp. The second tap below only flags the
        // finish, and the following frame() lets the recorder be stopped and released.
        assertEquals(720, Device.recorded(recorder).getHeight());
        tap(activity, R.id.butRec);
        frame();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(shown(activity, R.id.lay2));
    }
}
