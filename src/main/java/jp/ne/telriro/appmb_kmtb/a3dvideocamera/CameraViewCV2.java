/*
 * Builds the same red/cyan anaglyph as CameraViewCV, but with the two crops offset vertically by
 * DiffP rows. deliverAndDrawFrame tints two copies of each frame, crops them DiffP rows apart and
 * merges them into a bitmap that is DiffP rows shorter than the frame. That bitmap is drawn
 * centred on the preview, with autP swaying it up and down. The layout is cached until isOneTime1
 * or isOneTime2 is cleared. The mode field selects recording to a MediaRecorder surface (1) or a
 * one-shot snapshot (2), which is rotated by 90 degrees before saving. Results go to MainActivity2
 * through Global on the handler's thread, and the frame bitmap is recycled at the end of each
 * drawn frame.
 */
package jp.ne.telriro.appmb_kmtb.a3dvideocamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;

import org.opencv.android.JavaCameraView;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class CameraViewCV2 extends JavaCameraView {

    // 録画用

    protected MediaRecorder mRecorder;
    /**
     * Bound to the Looper of the thread that constructs the view; FinRec and SavePic are posted
     * through it rather than run on the frame thread.
     */
    private Handler mHandler = new Handler();
    public boolean isFinR = false;  //録画終了
    /**
     * A 2 becomes 3 after one snapshot, so the request is served once, and a 1 returns to 0 after
     * the frame that ends a recording.
     */
    int mode = 0; //0:通常時、1:録画状態　2:スナップショット 3:画像保存中

    protected Surface mSurface = null;
    public boolean isOneTime1 = false;     //画面描画の初期設定を一度だけ実行する為のフラグ
    public boolean isOneTime2 = false;     //録画描画の初期設定を一度だけ実行する為のフラグ
    public boolean isFBchange = false;      //カメラ前後変更時の処理

    /**
     * Step added to autP on every frame while non-zero; a larger step sways faster and can pass
     * ±20 by up to one step.
     */
    public int MoveId = 0;      //自動調節時の動作（0以外：動く　0：動かない）
    public int Direction = 1;   //自動調節時、動作方向を記憶する変数（1または-1）
    /**
     * Sway offset in frame rows, scaled and added to the y edges of the preview and recorder
     * rectangles.
     */
    public int autP = 0;        //自動調節時のずらし量
    /**
     * Vertical gap between the crops and the height lost from the output: a 480-high frame with 50
     * gives 430-high crops and rslt. The cached layout only follows a change after isOneTime1 is
     * cleared.
     */
    public int DiffP = 50;    //オーバレイ表示時のずらし幅
    /**
     * Frame-to-recorder scale, set when the recorder layout is recomputed; it also scales autP on
     * the recording.
     */
    public float Rscale = 1.0f;

    /**
     * Crop windows into the tinted frames, cached with the preview layout.
     */
    private org.opencv.core.Rect roiLeft;
    private org.opencv.core.Rect roiRight;
    /**
     * Source rectangle covering all of rslt.
     */
    private Rect rectB;
    /**
     * Rebuilt on every frame from the cached edges plus the current sway.
     */
    private Rect rectC1;
    private Rect rectC2;

    /**
     * Cached edges of the centred preview (C1) and recorder (C2) rectangles, before sway.
     */
    private int rectC1Left;
    private int rectC1Top;
    private int rectC1Right;
    private int rectC1Bottom = 0;
    private int rectC2Left;
    private int rectC2Top;
    private int rectC2Right;
    private int rectC2Bottom = 0;

    /**
     * Multiplied into the base-class scale on every frame; the cached edges only follow a change
     * after a layout reset.
     */
    public float  LoScale = 1.0f;       // 表示倍率
    /**
     * View size over scaled image size; a value below 1 makes the snapshot keep only that central
     * fraction.
     */
    public float rw = 1.0f;
    public float rh = 1.0f;


    public CameraViewCV2(Context context, AttributeSet attrs){
        super(context,attrs);}

    /**
     * Passing null stops recording output, while mSurface keeps the surface it already had.
     */
    public void setRecorder(MediaRecorder recorder) {
        mRecorder = recorder;
        if(mRecorder != null) {
            //MediaRecorderクラスにあるSurfaceクラスのインスタンスを拝借。加工用Bitmapのキャンバスとして利用
            mSurface = mRecorder.getSurface();
        }
    }

    /**
     * Same flow as in CameraViewCV: listener frame, anaglyph bitmap, preview, then optional
     * recording and snapshot, all inside synchronized(this). Here the crop offset and sway run
     * vertically, and rslt is recycled at the end.
     */
    @Override
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {

        Mat modified;     //フレームのRGBA

        synchronized (this) {
            if (mListener != null) {
                // リスナーがあれば加工済みフレームを受け取る
                modified = mListener.onCameraFrame(frame);
            } else {
                modified = frame.rgba();
            }

            if(!isFBchange) { //カメラ切替時は処理をスキップ
                if (mCacheBitmap != null) {
                    Canvas canvas = getHolder().lockCanvas();
                    if (canvas != null) {

                        canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
                        // Copied once so the frame uses consistent values; the writes below still
                        // go to the fields.
                        int localMode = mode;
                        boolean localisOneTime1 = isOneTime1;
                        boolean localisOneTime2 = isOneTime2;
                        boolean localisFinR = isFinR;
                        int localDiffP = DiffP;
                        // An unset mScale (0) counts as 1.
                        float localscale = ((mScale == 0) ? 1.0f : mScale) * LoScale;

                        // A new bitmap on every frame, DiffP rows shorter than the frame, so it
                        // matches the merged Mat only if the cached crops use the same size and
                        // DiffP.
                        @SuppressLint("DrawAllocation") Bitmap rslt = Bitmap.createBitmap(mFrameWidth, mFrameHeight-localDiffP, Bitmap.Config.ARGB_8888);

                        // 通常画面　及び録画時画面の処理開始
                        if (canvas != null) {

                            // 揺れ動作を作る(MoveIdを0にすれば動きは停まる）
                            if (MoveId != 0) {
                                // With MoveId 1, autP climbs to 21, turns, falls to -21 and turns
                                // again.
                                if (autP > 20) {
                                    Direction = -1;
                                } else if (autP < -20) {
                                    Direction = 1;
                                }
                                autP = autP + (MoveId * Direction);
                            }

                            Mat Left = new Mat();
                            // Saturating 8-bit addition: Left keeps red with green and blue at
                            // 255; Right keeps green and blue with red at 255.
                            Core.add(modified, new Scalar(0, 255.0, 255.0, 0), Left);
                            Mat Right = new Mat();
                            Core.add(modified, new Scalar(255.0, 0, 0, 0), Right);


                            // 画面サイズの再設定が必要な場合の処理開始
                            if (!localisOneTime1) {
                                // 切り出し単位の決定(ビットマップ、メインパネル）
                                roiLeft = new org.opencv.core.Rect(0, 0, mFrameWidth, mFrameHeight-localDiffP);
                                // For a 640×480 frame and DiffP 50, both windows are 640×430.
                                // Right starts at row 50, so green and blue at each output pixel
                                // come from 50 rows below its red.
                                roiRight = new org.opencv.core.Rect(0, localDiffP,  mFrameWidth,mFrameHeight-localDiffP);
                                rectB = new Rect(0, 0, mFrameWidth, mFrameHeight-localDiffP);

                                // Surfaceビューの大きさ
                                int localSWidth = canvas.getWidth();   // Surfaceビューの横幅
                                int localSHeight = canvas.getHeight();  // Surfaceビューの縦幅
                                // 描画先の矩形
                                rectC1Left = (localSWidth - (int) ((mFrameWidth) * localscale)) / 2;
                                // A 1080×1920 canvas with scale 1.5 and a 640×430 image gives a
                                // 960×645 rectangle at left 60 and top 637.
                                rectC1Top = (localSHeight - (int) ((mFrameHeight-localDiffP) * localscale)) / 2;
                                rectC1Right = rectC1Left + (int) ((mFrameWidth) * localscale);
                                rectC1Bottom = rectC1Top + (int) ((mFrameHeight-localDiffP) * localscale);

                                // スナップショット用画像切り取りの縦横比
                                rw = localSWidth/((mFrameWidth)*localscale);
                                rh = localSHeight/((mFrameHeight-localDiffP)*localscale);

                                isOneTime1 = true;         //この処理は一度だけ行う
                            }
                            // Sway is added to both y edges, so the picture slides vertically
                            // without changing size.
                            rectC1 = new Rect(rectC1Left, rectC1Top + (int) (autP * localscale), rectC1Right, rectC1Bottom + (int) (autP * localscale));
                            // MatからBitmapへ変換
                            Mat roiImg1 = new Mat(Left, roiLeft);
                            Mat roiImg2 = new Mat(Right, roiRight);

                            Mat marge = new Mat();
                            // Inverting the absolute difference gives Left's red with Right's
                            // green and blue, and alpha 255 where both crops' alpha match.
                            Core.absdiff(roiImg1, roiImg2, marge);
                            Core.bitwise_not(marge,marge);
                            boolean checkRow = (marge.rows() != rslt.getHeight());
                            boolean checkCol = (marge.cols() != rslt.getWidth());
                            // A mismatch means the crops were cached for another frame size or
                            // DiffP. The preview is dimmed, rslt stays blank for the steps below,
                            // and the next frame recomputes the layout.
                            if (checkRow | checkCol) {

                                Paint bpaint = new Paint();
                                bpaint.setColor(Color.argb(180, 0, 0, 0));
                                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), bpaint);
                                isOneTime1 = false;
                            } else {
                                Utils.matToBitmap(marge, rslt);
                                // 出力先Canvasへの転写
                                canvas.drawBitmap(rslt, rectB, rectC1, null);
                            }
                            // The frame's matrices are freed here; rslt holds the merged picture from now on.
                            Left.release(); Right.release(); roiImg1.release(); roiImg2.release(); marge.release();

                            //カメラ前後変更時の黒点描を出力
                            if (isFBchange) {
                                // Reads the field, not the local copy, so a switch flagged during
                                // this frame dims the preview straight away.
                                Paint bpaint = new Paint();
                                bpaint.setColor(Color.argb(180, 0, 0, 0));
                                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), bpaint);
                            }



                            // Surfaceへの描画終了
                            getHolder().unlockCanvasAndPost(canvas);
                        }

                        // オプションとして：録画Surfaceがセットされていた場合の処理
                        if (mRecorder != null & localMode == 1) {
                            // Runs only while recording with a recorder set; the same rslt is
                            // drawn onto the recorder's surface.
                            Canvas canvasa = mSurface.lockCanvas(null);
                            canvasa.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);

                            // Video キャンバスサイズの確定（変化した場合の調整用）
                            if (!localisOneTime2) {
                                // Cover scale from the full frame size: 1280×720 over 640×480
                                // gives max(2, 1.5) = 2.
                                float rate = Math.max((float) canvasa.getWidth() / mFrameWidth, (float) canvasa.getHeight() / (mFrameHeight)); //表示領域の最大サイズ
                                Rscale = rate * LoScale;
                                // With Rscale 2 and a 640×430 rslt on 1280×720, the rectangle is
                                // 1280×860 at left 0 and top −70.
                                rectC2Left = (canvasa.getWidth()-(int)(Rscale*(mFrameWidth)))/2;
                                rectC2Top = (canvasa.getHeight()-(int)(Rscale*(mFrameHeight-localDiffP)))/2;
                                rectC2Right = rectC2Left + (int)(Rscale *(mFrameWidth));
                                rectC2Bottom = rectC2Top + (int)(Rscale *(mFrameHeight-localDiffP));

                                isOneTime2 = true;
                            }

                            // Sway moves the recording up and down, scaled by Rscale.
                            rectC2 = new Rect(rectC2Left, rectC2Top+(int)(Rscale*autP), rectC2Right, rectC2Bottom + (int) (Rscale * autP));
                            canvasa.drawBitmap(rslt, rectB, rectC2, null);

                            mSurface.unlockCanvasAndPost(canvasa);

                            // 録画完了時の処理
                            if (localisFinR) {
                                // Reached after the final frame is written: mode returns to 0,
                                // FinRec is posted, and isFinR is cleared.
                                mode = 0;   //録画状態を解除
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Global.mainactivity2.FinRec();  //録画停止時の処理に移行
                                    }
                                });
                                isFinR = false;
                            }
                        }

                        // オプションとして：Snapshot保存時の処理]
                        if (localMode == 2) {
                            // Later frames read 3, so no second snapshot is taken.
                            mode = 3;
                            //切り取り範囲計算
                            int xStart = (int) ((1 - rw) * 0.5f * rslt.getWidth()); //切り取り開始位置（横）
                            // With rw 0.9 and rh 0.8 on a 640×430 rslt, the crop starts at (32,
                            // 21) and is 576×344.
                            int yStart = (int) ((1 - rh) * 0.5f * rslt.getHeight()); //切り取り開始位置（縦）
                            int rWidth = (int) (rslt.getWidth() * rw);  //切り取り範囲（横）
                            int rHeight = (int) (rslt.getHeight() * rh); //切り取り範囲（縦）

                            Matrix matrix = new Matrix();
                            // Scales the crop by the display scale so it matches the view size.
                            matrix.postScale(localscale,localscale);

                            //切り取り＋リサイズ
                            Bitmap cropped = Bitmap.createBitmap(rslt, xStart, yStart, rWidth, rHeight, matrix,true);

                            // 90度回転
                            Matrix matrix2 = new Matrix();
                            // Rotates by 90 degrees, so the saved image has the crop's width and
                            // height swapped.
                            matrix2.postRotate(90);
                            Bitmap rotated = Bitmap.createBitmap(cropped,0,0,cropped.getWidth(),cropped.getHeight(),matrix2,true);


                            // The rotated bitmap is saved on the handler's thread, and this frame
                            // does not wait.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Global.mainactivity2.SavePic(rotated);   //画像保存処理に移行
                                }
                            });
                        }
                        // Recycled once preview and recorder drawing have finished with it; the
                        // snapshot posted above is a separate bitmap made by createBitmap with a
                        // rotation matrix.
                        if(rslt!=null)rslt.recycle();
                    }
                }
            }
        }
    }
}
