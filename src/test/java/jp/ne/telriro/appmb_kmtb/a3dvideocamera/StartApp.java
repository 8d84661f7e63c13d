/*
 * Launches the activity named by the "activity" property under Robolectric, feeds the picture read
 * from "frame" to its camera view, and applies each comma-separated tap in order. After every tap
 * the same picture is delivered again, so the tap's effect reaches a frame before the recorder is
 * checked. It then saves the last screen and recorded pictures, prints the camera, visibility,
 * toast and folder state, and copies the folder's files. Device is set up before the launch.
 */
package jp.ne.telriro.appmb_kmtb.a3dvideocamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: runs MainActivity or MainActivity2 with Robolectric as its host, on a
 * picture given as the camera's view, presses the given controls and shows what came out.
 * mvn -q test -Dtest=StartApp -Dactivity=MainActivity2 -Dframe=pic.png -Dtaps=but_edit,seekbar1=80,butRec [-Ddc=1]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.setUp(true);
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("activity", "MainActivity")).asSubclass(Activity.class);
        String dc = System.getProperty("dc");
        // Without -Ddc the launch gets null; with -Ddc=1 it gets 1.
        Activity activity = Device.launch(type, dc == null ? null : Integer.valueOf(dc)).get();
        byte[] bytes = Files.readAllBytes(Paths.get(System.getProperty("frame")));
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        View view = activity.findViewById(R.id.camera_view);
        Device.deliver(view, picture);
        Bitmap recorded = null;
        for (String tap : System.getProperty("taps", "").split(",")) {
            // For example, "seekbar1=80" gives ["seekbar1", "80"] and sets that bar's progress to
            // 80, while "butRec" alone is clicked.
            String[] t = tap.split("=");
            if (t[0].equals("back")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (!t[0].isEmpty()) {
                View control = activity.findViewById(activity.getResources().getIdentifier(t[0], "id", activity.getPackageName()));
                // A hidden or disabled control is only reported, which mirrors a user who cannot
                // reach it.
                if (!control.isShown() || !control.isEnabled()) System.out.println(t[0] + ": not shown or disabled, not pressed");
                else if (t.length > 1) ((SeekBar) control).setProgress(Integer.parseInt(t[1]));
                else control.performClick();
            }
            Device.deliver(view, picture);
            MediaRecorder recorder = view instanceof CameraViewCV ? ((CameraViewCV) view).mRecorder : ((CameraViewCV2) view).mRecorder;
            // Only a non-null picture replaces the kept one, so a later tap that stops recording
            // does not erase the last picture recorded.
            if (Device.recorded(recorder) != null) recorded = Device.recorded(recorder);
        }
        save(Device.screen(view), "target/screen.png");
        save(recorded, "target/recorded.png");
        Camera camera = Device.camera(view);
        System.out.println(camera == null ? "camera: none open"
                : "camera " + ShadowCamera.getLastOpenedCameraId() + " open, flash " + camera.getParameters().getFlashMode());
        StringBuilder shown = new StringBuilder("shown:");
        for (String name : new String[] {"lay1", "lay1e", "lay2", "lay3", "butRec", "RecMark"}) {
            if (activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).isShown()) shown.append(' ').append(name);
        }
        System.out.println(shown + (activity.isFinishing() ? "; the activity has finished" : ""));
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // The folder index is 0 when dc is absent.
        File[] files = Device.folder(dc == null ? 0 : Integer.parseInt(dc)).listFiles();
        new File("target/saved").mkdirs();  // the host's folders go when it ends: a copy stays here
        // listFiles gives null when the folder does not exist, and that case copies nothing.
        for (File file : files == null ? new File[0] : files) {
            System.out.println(file + " " + file.length() + " bytes, copied to target/saved");
            Files.copy(file.toPath(), Paths.get("target/saved", file.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        // A null bitmap, such as when nothing was ever recorded, writes no file and prints
        // nothing.
        if (bitmap == null) return;
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(path + ": " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
