package jp.ne.telriro.appmb_kmtb.a3dvideocamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Device.setUp(true);
    }

    @Test
    public void launchOpensBackCameraAndFrontAfterToggle() {
        MainActivity activity = Device.launch(MainActivity.class, null).get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Device.camera(activity.mCameraView)).isPreviewing());
        activity.findViewById(R.id.butfb).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Device.camera(activity.mCameraView)).isPreviewing());
    }
}
