package jp.ne.telriro.appmb_kmtb.a3dvideocamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;

import jp.ne.telriro.appmb_kmtb.a3dvideocamera.device.ShadowRecorderSurface;
import jp.ne.telriro.appmb_kmtb.a3dvideocamera.device.ShadowScreen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The host's part, shared by the tests and StartApp: the device, the launch and the camera's frames. */
class Device {

    /** A back camera (0) and, when asked, a front one (1); a quality-1 profile for the back one. */
    static void setUp(boolean front) {
        for (int id = 0; id < (front ? 2 : 1); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;  // CAMERA_FACING_BACK is 0, CAMERA_FACING_FRONT 1
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                12000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
    }

    /** Starts the activity as the launcher does, with intent_DC when dc is given. */
    static <T extends Activity> ActivityController<T> launch(Class<T> activity, Integer dc) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (dc != null) intent.putExtra("intent_DC", dc);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    static Camera camera(View cameraView) {
        return ReflectionHelpers.getField(cameraView, "mCamera");
    }

    /** The picture, scaled to the preview size, as NV21 through the preview callback; then the main looper idles. */
    static void deliver(View cameraView, Bitmap picture) {
        Camera camera = camera(cameraView);
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap frame = Bitmap.createScaledBitmap(picture, size.width, size.height, true);
        int w = size.width, h = size.height;
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                nv21[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A black picture, white from the middle on: the right half (across) or the bottom half. */
    static Bitmap edge(boolean across) {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(picture).drawRect(across ? 320 : 0, across ? 0 : 240, 640, 480, white);
        return picture;
    }

    /** {first, count} of the pixels near the colour along row (across) or column line. */
    static int[] band(Bitmap bitmap, int color, boolean across, int line) {
        int first = -1, count = 0;
        for (int i = 0; i < (across ? bitmap.getWidth() : bitmap.getHeight()); i++) {
            int p = across ? bitmap.getPixel(i, line) : bitmap.getPixel(line, i);
            if (Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60
                    && Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
                if (first < 0) first = i;
                count++;
            }
        }
        return new int[] {first, count};
    }

    /** The save folder for intent_DC dc, as the activities choose it. */
    static File folder(int dc) {
        return new File(dc == 0 ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                : Environment.getExternalStorageDirectory(), "3D Video");
    }

    /** The last picture posted to the view's screen. */
    static Bitmap screen(View view) {
        return ((ShadowScreen) Shadow.extract(view)).posted;
    }

    /** The last picture posted to the recorder's input surface. */
    static Bitmap recorded(MediaRecorder recorder) {
        return recorder == null ? null : ((ShadowRecorderSurface) Shadow.extract(recorder)).posted;
    }
}
