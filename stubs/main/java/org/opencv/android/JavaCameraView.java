/*
 * Stand-in for OpenCV's JavaCameraView, in the modified form that this app uses (see
 * CameraBridgeViewBase): opens the chosen side's camera, turns each NV21 preview frame into an
 * RGBA Mat and hands it to deliverAndDrawFrame.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public abstract class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {

    public int DirectId = 0;           // 0: back camera, 1: front camera
    public boolean isNoFront = false;  // the device has no front camera
    public boolean isLight = false;    // the camera opens with its torch on
    public int DispId = 1;             // factor on the recorder's picture scale

    protected Camera mCamera;
    private Mat mYuv;
    private final Mat mRgba = new Mat();

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera() {
        int back = -1, front = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) front = i;
            else back = i;
        }
        isNoFront = front < 0;
        int id = DirectId == 1 ? front : back;
        if (id < 0) return false;
        mCamera = Camera.open(id);
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode(isLight ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(params);
        Camera.Size size = params.getPreviewSize();
        mFrameWidth = size.width;
        mFrameHeight = size.height;
        mCacheBitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
        mYuv = new Mat(mFrameHeight * 3 / 2, mFrameWidth, CvType.CV_8UC1);
        mCamera.addCallbackBuffer(new byte[mFrameWidth * mFrameHeight * 3 / 2]);
        mCamera.setPreviewCallbackWithBuffer(this);
        mCamera.startPreview();
        return true;
    }

    @Override
    protected void disconnectCamera() {
        mCamera.setPreviewCallbackWithBuffer(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mYuv.put(0, 0, data);
        Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        deliverAndDrawFrame(() -> mRgba);
        camera.addCallbackBuffer(data);
    }
}
