/*
 * Stand-in for OpenCV's Android camera module (org.opencv.android), in the modified form that this
 * app uses: no registry serves it, and the served Android build's natives don't load on a JVM.
 * Only the members that the app calls; JavaCameraView runs it on android.hardware.Camera.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {

    public static final int CAMERA_ID_BACK = 99;
    public static final int CAMERA_ID_FRONT = 98;

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    protected CvCameraViewListener2 mListener;
    protected Bitmap mCacheBitmap;
    protected int mFrameWidth;
    protected int mFrameHeight;
    /** 0 means no scaling. */
    protected float mScale = 0;
    /** JavaCameraView.DirectId picks the side that opens. */
    protected int mCameraIndex = CAMERA_ID_BACK;
    public boolean mEnabled = false;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    /** Opens the camera at once and starts its frames. */
    public void enableView() {
        mEnabled = connectCamera();
        if (mEnabled && mListener != null) mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
    }

    /** Stops the frames and releases the camera. */
    public void disableView() {
        if (!mEnabled) return;
        mEnabled = false;
        disconnectCamera();
        if (mListener != null) mListener.onCameraViewStopped();
    }

    protected abstract boolean connectCamera();

    protected abstract void disconnectCamera();

    protected abstract void deliverAndDrawFrame(CvCameraViewFrame frame);
}
