/*
 * Turns each camera frame into a red/cyan anaglyph and draws it on the preview, and optionally on
 * a MediaRecorder surface and into a saved snapshot. deliverAndDrawFrame tints two copies of the
 * frame, crops them DiffP pixels apart horizontally and merges them into one bitmap. That bitmap
 * is drawn into a centred destination rectangle that autP can sway sideways. The layout rectangles
 * are worked out once and kept until isOneTime1 or isOneTime2 is cleared. The mode field, set from
 * outside, asks for recording (1) or a one-shot snapshot (2), and the results reach the main
 * activity through Global on the handler's thread.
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

/**
 * Extends OpenCV's JavaCameraView and replaces only its frame-drawing step; opening the camera and
 * running the frame loop stay with the base class.
 */
public class CameraViewCV extends JavaCameraView {

    // 録画用
    protected MediaRecorder mRecorder;
    /**
     * Bound to the Looper of the thread that constructs the view; FinRec and SavePic are posted
     * through it rather than run on the frame thread.
     */
    private Handler mHandler = new Handler();
    public boolean isFinR = false;  //録画終了
    /**
     * Read once per frame. A 2 becomes 3 as soon as one snapshot is taken, so the same request is
     * not served twice, and a 1 drops back to 0 after the frame that finishes a recording.
     */
    int mode = 0; //0:通常時、1:録画状態　2:スナップショット 3:画面保存中

    protected Surface mSurface = null;
    public boolean isOneTime1 = false;     //画面描画の初期設定を一度だけ実行する為のフラグ
    public boolean isOneTime2 = false;     //録画描画の初期設定を一度だけ実行する為のフラグ
    public boolean isFBchange = false;      //カメラ前後変更時の処理

    /**
     * Step added to autP on every frame while non-zero; a larger step sways faster and can pass
     * the ±20 turning points by up to one step.
     */
    public int MoveId = 0;      //自動調節時の動作（0以外：動く　0：動かない）
    public int Direction = 1;   //自動調節時、動作方向を記憶する変数（1または-1）
    /**
     * Sway offset in frame pixels; it is scaled and added to the x edges of the preview and
     * recorder rectangles.
     */
    public int autP = 0;        //自動調節時のずらし量
    /**
     * Horizontal gap between the two crops, and also the width lost from the output: a 640-wide
     * frame with 50 gives 590-wide crops and a 590-wide rslt.
     */
    int DiffP = 50;    //オーバレイ表示時のずらし幅
    /**
     * Frame-to-recorder scale, set when the recorder layout is recomputed; it also scales autP on
     * the recording.
     */
    public float Rscale = 1.0f;

    /**
     * Crop windows into the two tinted frames, cached with the preview layout.
     */
    private org.opencv.core.Rect roiLeft;
    private org.opencv.core.Rect roiRight;
    /**
     * Source rectangle covering all of rslt, used for both preview and recorder drawing.
     */
    private Rect rectB;
    /**
     * Rebuilt on every frame from the cached edges below plus the current sway.
     */
    private Rect rectC1;
    private Rect rectC2;

    /**
     * Cached edges of the centred preview (C1) and recorder (C2) rectangles, before sway is added.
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
     * Multiplied into the base-class scale on every frame, but the cached rectangle edges only
     * follow a change after isOneTime1 or isOneTime2 is cleared.
     */
    public float  LoScale = 1.0f;       // 表示倍率
    /**
     * View size divided by the scaled image size. Below 1, the scaled image overflows the view in
     * that direction, and the snapshot keeps only the central fraction.
     */
    public float rw = 1.0f;
    public float rh = 1.0f;

    public CameraViewCV(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    /**
     * Passing null stops recording output, because mRecorder becomes null, while mSurface keeps
     * the surface it already had.
     */
    public void setRecorder(MediaRecorder recorder) {
        mRecorder = recorder;
        if(mRecorder != null) {
            //MediaRecorderクラスにあるSurfaceクラスのインスタンスを拝借。加工用Bitmapのキャンバスとして利用
            mSurface = mRecorder.getSurface();
        }
    }

    /**
     * Takes the listener's frame (or the raw RGBA frame), builds the anaglyph bitmap rslt, draws
     * it on the preview and then, if asked, on the recorder surface and into a snapshot. All of
     * this runs inside synchronized(this), so other code that locks this view waits until the
     * frame is done.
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

            // When a camera switch is flagged at frame start, nothing is drawn, so the last posted
            // picture stays on screen.
            if(!isFBchange) { //カメラ切替時は処理をスキップ
                if (mCacheBitmap != null) {
                    Canvas canvas = getHolder().lockCanvas();
                    if (canvas != null) {

                        canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
                        // Fields are copied once so the whole frame uses one consistent set of
                        // values; the writes further down still go to the fields.
                        int localMode = mode;
                        boolean localisOneTime1 = isOneTime1;
                        boolean localisOneTime2 = isOneTime2;
                        boolean localisFinR = isFinR;
                        int localDiffP = DiffP;
                        // The base class leaves mScale at 0 when it isn't scaling, and that is
                        // treated as 1; for example, mScale 1.5 with LoScale 1.0 gives 1.5.
                        float localscale = ((mScale == 0) ? 1.0f : mScale) * LoScale;
                        // A new bitmap on every frame, already narrowed by DiffP, so it matches
                        // the merged Mat only when the cached crops were made for the same frame
                        // size and DiffP.
                        @SuppressLint("DrawAllocation") Bitmap rslt = Bitmap.createBitmap(mFrameWidth - localDiffP, mFrameHeight, Bitmap.Config.ARGB_8888);

                        // 通常画面　及び録画時画面の処理開始
                        if (canvas != null) {

                            // 揺れ動作を作る(MoveIdを0にすれば動きは停まる）
                            if (MoveId != 0) {
                                // Bounces autP. With MoveId 1 it climbs to 21, turns, falls to -21
                                // and turns again.
                                if (autP > 20) {
                                    Direction = -1;
                                } else if (autP < -20) {
                                    Direction = 1;
                                }
                                autP = autP + (MoveId * Direction);
                            }
                            // 左目用・右目用画像をMatとして生成
                            Mat Left = new Mat();
                            // With 8-bit channels the addition saturates, so Left keeps red and
                            // has green and blue forced to 255, while Right keeps green and blue
                            // with red forced to 255.
                            Core.add(modified, new Scalar(0, 255.0, 255.0, 0), Left);
                            Mat Right = new Mat();
                            Core.add(modified, new Scalar(255.0, 0, 0, 0), Right);

                            // 画面サイズの再設定が必要な場合の処理開始
                            if (!localisOneTime1) {
                                // 切り出し単位の決定(ビットマップ、メインパネル）
                                roiLeft = new org.opencv.core.Rect(localDiffP, 0, mFrameWidth - localDiffP, mFrameHeight);
                                // Equal-width windows: Left starts at x = DiffP and Right at x =
                                // 0, so the red at each output pixel comes from DiffP pixels to
                                // the right of its green and blue.
                                roiRight = new org.opencv.core.Rect(0, 0, mFrameWidth - localDiffP, mFrameHeight);
                                rectB = new Rect(0, 0, mFrameWidth - localDiffP, mFrameHeight);

                                // Surfaceビューの大きさ
                                int localSWidth = canvas.getWidth();   // Surfaceビューの横幅
                                int localSHeight = canvas.getHeight();  // Surfaceビューの縦幅
                                // 描画先の矩形
                                rectC1Left = (localSWidth - (int) ((mFrameWidth - localDiffP) * localscale)) / 2;
                                // Centres the scaled image. A 1080-wide canvas and 590 × 1.5 = 885
                                // give left 97 and right 982; a negative value means the image
                                // overflows and the canvas clips it.
                                rectC1Top = (localSHeight - (int) ((mFrameHeight) * localscale)) / 2;
                                rectC1Right = (localSWidth - (int) ((mFrameWidth - localDiffP) * localscale)) / 2 + (int) ((mFrameWidth - localDiffP) * localscale);
                                rectC1Bottom = (localSHeight - (int) ((mFrameHeight) * localscale)) / 2 + (int) (mFrameHeight * localscale);

                                // スナップショット用画像切り取りの縦横比
                                rw = localSWidth / ((mFrameWidth - localDiffP) * localscale);
                                // For example, an 800-wide view and an 885-wide scaled image give
                                // rw of about 0.904.
                                rh = localSHeight / ((mFrameHeight) * localscale);

                                isOneTime1 = true;         //この処理は一度だけ行う
                            }
                            // Sway is added to both x edges in screen pixels, so the picture
                            // slides sideways without changing size.
                            rectC1 = new Rect(rectC1Left + (int) (autP * localscale), rectC1Top, rectC1Right + (int) (autP * localscale), rectC1Bottom);
                            // MatからBitmapへ変換
                            Mat roiImg1 = new Mat(Left, roiLeft);
                            Mat roiImg2 = new Mat(Right, roiRight);

                            Mat marge = new Mat();
                            // Taking the absolute difference and then inverting gives 255 − |a −
                            // b| per channel. Red becomes Left's red, green and blue become
                            // Right's, and alpha is 255 wherever both crops have equal alpha.
                            Core.absdiff(roiImg1, roiImg2, marge);
                            Core.bitwise_not(marge,marge);
                            boolean checkRow = (marge.rows() != rslt.getHeight());
                            boolean checkCol = (marge.cols() != rslt.getWidth());
                            // A size mismatch means the cached crops belong to another frame size
                            // or DiffP. The preview is dimmed for this frame and isOneTime1 is
                            // cleared so the next frame recomputes the layout, and rslt stays
                            // blank for the steps below.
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
                                // Reads the field, not the local copy, so a camera switch flagged
                                // during this frame dims the preview straight away.
                                Paint bpaint = new Paint();
                                bpaint.setColor(Color.argb(180, 0, 0, 0));
                                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), bpaint);
                            }

                            // Surfaceへの描画終了
                            getHolder().unlockCanvasAndPost(canvas);
                        }

                        // オプションとして：録画Surfaceがセットされていた場合の処理
                        if (mRecorder != null & localMode == 1) {
                            // Runs only while recording with a recorder set, and draws the same
                            // rslt onto the recorder's surface through a software canvas.
                            Canvas canvasa = mSurface.lockCanvas(null);
                            canvasa.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);

                            // Video キャンバスサイズの確定（変化した場合の調整用）
                            if (!localisOneTime2) {
                                int SWidth = canvasa.getWidth();   // Surfaceビューの横幅
                                int SHeight = canvasa.getHeight();  // Surfaceビューの縦幅
                                // Cover scale: taking the larger ratio makes the frame fill the
                                // surface, with any overflow cropped; 1280×720 over 640×480 gives
                                // max(2, 1.5) = 2.
                                float rate = Math.max((float) SWidth / (mFrameWidth), (float) SHeight / (mFrameHeight)); //表示領域の最大サイズ
                                Rscale = DispId * rate * LoScale;
                                // With Rscale 2 and a 590×480 rslt on 1280×720, the rectangle is
                                // 1180×960, giving left 50 and top −120.
                                rectC2Left = (SWidth - (int) ((mFrameWidth - localDiffP) * Rscale)) / 2;
                                rectC2Top = (SHeight - (int) (mFrameHeight * Rscale)) / 2;
                                rectC2Right = rectC2Left + (int) ((mFrameWidth - localDiffP) * Rscale);
                                rectC2Bottom = rectC2Top + (int) (mFrameHeight * Rscale);
                                isOneTime2 = true;
                            }
                            // Sway moves the recording sideways, scaled by Rscale.
                            rectC2 = new Rect(rectC2Left + (int) (Rscale * autP), rectC2Top, rectC2Right + (int) (Rscale * autP), rectC2Bottom);
                            canvasa.drawBitmap(rslt, rectB, rectC2, null);

                            mSurface.unlockCanvasAndPost(canvasa);

                            // 録画完了時の処理
                            if (localisFinR) {
                                // Reached only after the final frame has been written. mode
                                // returns to 0, FinRec runs later on the handler's thread, and
                                // isFinR is cleared for the next recording.
                                mode = 0;   //録画状態を解除
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Global.mainactivity.FinRec();  //録画停止時の処理に移行
                                    }
                                });
                                isFinR = false;
                            }
                        }

                        // オプションとして：Snapshot保存時の処理]
                        if (localMode == 2) {
                            // Set before cropping so later frames, which read mode again, see 3
                            // and take no second snapshot.
                            mode = 3;
                            //切り取り範囲計算
                            int xStart = (int) ((1 - rw) * 0.5f * rslt.getWidth()); //切り取り開始位置（横）
                            // Keeps the centre of rslt that the view shows; with rw 0.904 and
                            // width 590, xStart is 28 and rWidth is 533.
                            int yStart = (int) ((1 - rh) * 0.5f * rslt.getHeight()); //切り取り開始位置（縦）
                            int rWidth = (int) (rslt.getWidth() * rw);  //切り取り範囲（横）
                            int rHeight = (int) (rslt.getHeight() * rh); //切り取り範囲（縦）

                            Matrix matrix = new Matrix();
                            // Scales the crop by the display scale, so 533 × 1.5 ≈ 800 matches the
                            // view width.
                            matrix.postScale(localscale,localscale);

                            //切り取り＋リサイズ
                            Bitmap cropped = Bitmap.createBitmap(rslt, xStart, yStart, rWidth, rHeight, matrix,true);

                            // The cropped bitmap is saved on the handler's thread, and this frame
                            // carries on without waiting.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Global.mainactivity.SavePic(cropped);   //画像保存処理に移行
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
