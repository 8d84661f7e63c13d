/*
 * Stand-in for the video encoder's input surface: MediaRecorder.getSurface() gives a surface whose
 * canvas is the profile's video size and keeps the last picture posted. prepare() opens the output
 * file, as the platform does, and fails where it can't. The encoder is not rebuilt: no video is
 * written.
 */
package jp.ne.telriro.appmb_kmtb.a3dvideocamera.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.view.Surface;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowRecorderSurface extends ShadowMediaRecorder {

    private Surface surface;
    /** The last picture posted, or null. */
    public Bitmap posted;

    @Implementation
    @Override
    protected void prepare() {
        try {
            new RandomAccessFile(getOutputPath(), "rw").close();
        } catch (IOException e) {
            ShadowRecorderSurface.<RuntimeException>raise(e);  // the IOException that prepare() declares
        }
        super.prepare();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable e) throws T {
        throw (T) e;
    }

    @Implementation
    @Override
    protected Surface getSurface() {
        super.getSurface();  // the recorder's own state checks
        if (surface == null) {
            surface = new Surface() {
                private Bitmap drawing;

                @Override
                public Canvas lockCanvas(Rect dirty) {
                    drawing = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888);
                    return new Canvas(drawing);
                }

                @Override
                public void unlockCanvasAndPost(Canvas canvas) {
                    posted = drawing;
                }
            };
        }
        return surface;
    }
}
