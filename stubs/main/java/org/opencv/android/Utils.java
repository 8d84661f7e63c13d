/*
 * Stand-in for OpenCV's Android Utils (see CameraBridgeViewBase): only matToBitmap, for RGBA Mats.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /** Copies an RGBA Mat of the bitmap's size into the bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        // BGRA bytes read as little-endian ints are the ARGB ints that setPixels takes.
        Mat bgra = new Mat();
        Imgproc.cvtColor(mat, bgra, Imgproc.COLOR_RGBA2BGRA);
        byte[] bytes = new byte[(int) bgra.total() * 4];
        bgra.get(0, 0, bytes);
        bgra.release();
        int[] pixels = new int[bytes.length / 4];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels);
        bmp.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
