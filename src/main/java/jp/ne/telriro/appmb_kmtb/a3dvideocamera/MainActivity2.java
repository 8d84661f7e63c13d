/*
 * Runs the camera screen: a camera view with this activity as its listener shows the frames, two
 * seek bars feed offset and scale values into that view, and buttons pick video or still capture,
 * camera side, torch and alignment mode. For video, initRec prepares a MediaRecorder on a file
 * from createFilePath and hands it to the camera view, then onT7Button starts it; a second press
 * or Back only sets the view's isFinR. FinRec stops and releases the recorder, has the file
 * scanned and switches to the result controls, while SavePic writes a JPEG and then calls FinRec.
 * ActMode (0 top, 1 recording, 2 finishing) and RecId (0 video, 1 picture) decide what the record
 * button and the Back key do.
 */
package jp.ne.telriro.appmb_kmtb.a3dvideocamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Mat;

public class MainActivity2 extends Activity implements CameraBridgeViewBase.CvCameraViewListener2,
        MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

    static {
        // Runs once when the class loads, so the native OpenCV library is loaded before onCreate
        // builds the camera view.
        System.loadLibrary("opencv_java3");
    }



    public CameraViewCV2 mCameraView;
    public SurfaceView mSurfaceView;

    /**
     * Set when Back has shown the interstitial in picture mode, so the next Back finishes instead;
     * each photo in onT7Button clears it again.
     */
    private boolean isIad = false;
    private boolean isNoF = false;

    private LinearLayout Lay1, Lay1E, Lay2, Lay3;

    int PosDif = 50;
    /**
     * Picks the extension in createFilePath and the container in initRec: 0 gives .3gp with
     * THREE_GPP, 1 gives .mp4 with MPEG_4, 2 gives .jpg for pictures.
     */
    public int fileID = 1;  //[0]:3gp [1]:mp4 [2]:jpg
    /**
     * 0 for the back camera, 1 for the front; copied into the view's DirectId before every
     * enableView so a reopened camera keeps the chosen side.
     */
    private int mDirectId = 0;
    private int camId = CameraBridgeViewBase.CAMERA_ID_BACK;
    /**
     * 1 while the edit panel Lay1E is open; starting a recording or taking a photo closes it and
     * sets this back to 0.
     */
    private int EditId = 0;
    /**
     * 0 in video mode, 1 in picture mode; only onE2Button switches it.
     */
    private int RecId = 0;
    /**
     * From the intent extra intent_DC: 0 saves under DCIM/3D Video, any other value under 3D Video
     * in the external storage root.
     */
    private int pathID = 0;
    /**
     * The last file created, which FinRec passes to the media scanner.
     */
    private String path = "";

    private int ActMode = 0;   //[0]:TOP [1]:REC [2]:PLAY

    private Button ButRec ,ButMove ,ButED ,ButFB, ButFL ,ButST;
    private TextView TxRec;

    private SurfaceHolder holder;
    private MediaRecorder mRecorder;

    private AdView adView_1;
    private InterstitialAd interstitial1;
    private MediaActionSound sound;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main2);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Without the extra the default 0 selects the DCIM folder.
        pathID = getIntent().getIntExtra("intent_DC", 0);

        // Publishes this instance in a static field so code outside the activity can reach it;
        // each new onCreate overwrites it.
        Global.mainactivity2 = this;

        // Must follow setContentView, since initCam looks up the views of main2.
        initCam();
    }



    //初期処理部_______________________________________________________________
    public void initCam(){
        Lay1 = findViewById(R.id.lay1);
        Lay1E = findViewById(R.id.lay1e);
        Lay2 = findViewById(R.id.lay2);
        Lay3 = findViewById(R.id.lay3);

        ButRec = findViewById(R.id.butRec);
        ButMove = findViewById(R.id.but_move);

        ButED = findViewById(R.id.but_edit);
        ButFB = findViewById(R.id.butfb);
        ButFL = findViewById(R.id.butfl);
        ButST = findViewById(R.id.buttype);

        TxRec = findViewById(R.id.RecMark);


        // Only Lay1 shows at start; Lay1E is the edit panel and FinRec shows Lay2 and Lay3 after a
        // recording.
        Lay1E.setVisibility(View.GONE);
        Lay2.setVisibility(View.GONE);
        Lay3.setVisibility(View.GONE);

        TxRec.setVisibility(View.GONE);

        mCameraView = findViewById(R.id.camera_view);
        mCameraView.setCvCameraViewListener(this);

        // On first start onCreate opens the camera here, then onResume sees mEnabled already true
        // and skips its own open.
        if(!mCameraView.mEnabled) {
            mCameraView.DirectId = mDirectId;
            mCameraView.enableView();
            // isNoFront is known only once the camera has connected, so the front/back button is
            // greyed out after enableView.
            if(mCameraView.isNoFront){
                isNoF = true;
                ButFB.setEnabled(false);
                ButFB.setBackgroundResource(R.drawable.but11pp);
            }
        }

        SeekBar sBar1 = findViewById(R.id.seekbar1);
        // The default maximum is already 100, so progress 50 sits at the middle even though setMax
        // comes second.
        sBar1.setProgress(50);
        sBar1.setMax(100);

        sBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // The progress 0 to 100 goes into DiffP unchanged; isOneTime1 is cleared on every
                // move, as onT2Button and onE2Button also do.
                mCameraView.DiffP = value;
                mCameraView.isOneTime1 = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {   }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {    }
        });


        SeekBar sBar2 = findViewById(R.id.seekbar2);
        sBar2.setProgress(0);
        sBar2.setMax(100);

        sBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            int dId = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {

                // Float division maps progress to a scale from 1 upward: 0 gives 1.0, 30 gives
                // 2.0, 100 gives about 4.33.
                mCameraView.LoScale = 1f + (value/30f);
                mCameraView.isOneTime1 = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {   }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {    }
        });
    }



    //実行部_______________________________________________________________
    @Override
    public void onResume() {
        super.onResume();

        // Reopens the camera that onStop closed, on the side stored in mDirectId.
        if (mCameraView != null & !mCameraView.mEnabled){
            mCameraView.DirectId = mDirectId;
            mCameraView.enableView();
            if(mCameraView.isNoFront){
                isNoF = true;
                ButFB.setEnabled(false);
                ButFB.setBackgroundResource(R.drawable.but11pp);
            }
        }

        // A new sound each resume, since onPause releases it; onT7Button plays it only when it is
        // not null.
        sound = new MediaActionSound();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(sound != null){
            sound.release();
            sound = null;
        }

    }

    @Override
    protected void onStop(){
        super.onStop();
        // The camera is released whenever the activity stops; onResume reopens it.
        if (mCameraView != null) mCameraView.disableView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recorder still held at this point is released; FinRec otherwise releases and clears
        // it.
        if (mRecorder != null) mRecorder.release();
        if (mCameraView != null) mCameraView.mode = 0;
        if(adView_1 != null) adView_1.destroy();
        if(interstitial1 != null) interstitial1 = null;
    }

    //イベント部_______________________________________________________________
    //録画・撮影ボタン
    public void onT7Button(View v){

        if(RecId == 0) {
            if (ActMode == 0) {
                ActMode = 1;
                // initRec leaves mRecorder null when prepare fails, which the check below relies
                // on.
                initRec();
                // A recorder that could not be prepared is not started: the top controls stay.
                if (mRecorder == null) {
                    ActMode = 0;
                    return;
                }
                // The recorder was handed to the camera view in initRec before the mode changes
                // and recording starts.
                mCameraView.mode = 1;
                mRecorder.start();

                TxRec.setVisibility(View.VISIBLE);

                ButRec.setBackgroundResource(R.drawable.but6);
                Lay1.setVisibility(View.GONE);
                Lay1E.setVisibility(View.GONE);
                ButED.setBackgroundResource(R.drawable.but12);
                EditId = 0;

                // Loaded when recording begins so that FinRec can show it once the recording ends.
                interstitial1 = new InterstitialAd(getApplicationContext());
                interstitial1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial1.loadAd(adRequest);

            }else if(ActMode == 1){
                // The recorder is not stopped here: the view is flagged with isFinR, and the
                // recorder is stopped only in FinRec.
                ActMode = 2;
                mCameraView.isFinR = true;
            }

        } else{
            // Picture mode writes no file here; SavePic writes the JPEG when it is called with a
            // bitmap.
            if (mCameraView.mode != 2) {
                mCameraView.mode = 2;
            }

            ButRec.setBackgroundResource(R.drawable.but6p);
            Lay1.setVisibility(View.GONE);
            Lay1E.setVisibility(View.GONE);
            ButED.setBackgroundResource(R.drawable.but12);
            EditId = 0;
            if(sound != null)sound.play(MediaActionSound.SHUTTER_CLICK);

            interstitial1 = new InterstitialAd(getApplicationContext());
            interstitial1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial1.loadAd(adRequest);

            // Cleared so that the next Back can show the newly loaded interstitial.
            isIad=false;
        }

    }


    //編集メニュー
    public void onT8Button(View v) {

        if (EditId == 0) {
            EditId = 1;
            ButED.setBackgroundResource(R.drawable.but12p);
            Lay1E.setVisibility(View.VISIBLE);
        } else {
            EditId = 0;
            ButED.setBackgroundResource(R.drawable.but12);
            Lay1E.setVisibility(View.GONE);
        }

    }

    //カメラモードTOP
    public void onT2Button(View v) {
        // Returns from the result controls to the top screen; FinRec had hidden the record button.
        ActMode = 0;
        ButRec.setVisibility(View.VISIBLE);
        ButFB.setVisibility(View.VISIBLE);
        ButRec.setBackgroundResource(R.drawable.but5);
        Lay2.setVisibility(View.GONE);
        Lay3.setVisibility(View.GONE);
        Lay1.setVisibility(View.VISIBLE);

        // Here the front/back button is hidden, whereas initCam and onResume only grey it out.
        if(mCameraView.isNoFront){
            isNoF = true;
            ButFB.setEnabled(false);
            ButFB.setVisibility(View.GONE);
        }
        mCameraView.isOneTime1 = false;
        mCameraView.isOneTime2 = false;

    }

    //保存ファイル
    public void onE1Button(View v){
        // The format toggles only in video mode; in picture mode fileID stays 2.
        if(RecId == 0){
            if(fileID == 0) {
                fileID = 1;//mp4
                v.setBackgroundResource(R.drawable.but10);
            }
            else{
                fileID = 0;//3gp
                v.setBackgroundResource(R.drawable.but9);
            }
        }

    }
    //画像動画
    public void onE2Button(View v){

        if(RecId == 0) {
            // Picture mode: fileID 2 makes createFilePath return PID_<ms>.jpg; alignment is reset
            // to 0 and the format button is disabled.
            RecId = 1;
            fileID = 2;
            v.setBackgroundResource(R.drawable.but13p);
            ButRec.setBackgroundResource(R.drawable.but5p);
            ButMove.setEnabled(false);
            ButMove.setBackgroundResource(R.drawable.but3);

            ButST.setEnabled(false);
            ButST.setBackgroundResource(R.drawable.but11pp);
            mCameraView.MoveId = 0;
            mCameraView.autP = 0;
            mCameraView.isOneTime1 = false;
            mCameraView.isOneTime2 = false;
        }
        else{
            // Back to video, fileID returns to 1 (mp4) whatever format was chosen before.
            RecId = 0;
            fileID = 1;
            v.setBackgroundResource(R.drawable.but13);

            ButMove.setEnabled(true);

            ButST.setEnabled(true);
            ButST.setBackgroundResource(R.drawable.but10);
            ButRec.setBackgroundResource(R.drawable.but5);
        }

    }


    //ライト点灯/消灯
    public void onE3Button(View v){
        // The light only toggles on the back camera. Switching to the front camera in
        // onE5Button also turns it off.
        if(camId != CameraBridgeViewBase.CAMERA_ID_FRONT) {
            // The camera is closed and reopened around the change, so the new isLight takes effect
            // when it opens again; isFBchange stays true for that span.
            mCameraView.isFBchange = true;
            mCameraView.disableView();
            if (camId == CameraBridgeViewBase.CAMERA_ID_BACK) {
                if (mCameraView.isLight) {
                    mCameraView.isLight = false;
                    ButFL.setBackgroundResource(R.drawable.but14);
                } else {
                    mCameraView.isLight = true;
                    ButFL.setBackgroundResource(R.drawable.but14p);
                }
                mCameraView.setCameraIndex(camId);
                mCameraView.enableView();
                mCameraView.isFBchange = false;
            }
        }

    }

    //位置合わせ
    public void onE4Button(View v){
        if(RecId == 0) {
            // MoveId cycles 0, 1, 2, 3 and back to 0, with a matching button image; returning to 0
            // also clears autP.
            if (mCameraView.MoveId == 0) {
                ButMove.setBackgroundResource(R.drawable.but4);
                mCameraView.MoveId = 1;
            } else if (mCameraView.MoveId == 1) {
                ButMove.setBackgroundResource(R.drawable.but4p);
                mCameraView.MoveId = 2;
            } else if (mCameraView.MoveId == 2) {
                ButMove.setBackgroundResource(R.drawable.but4pp);
                mCameraView.MoveId = 3;
            } else {
                ButMove.setBackgroundResource(R.drawable.but3);
                mCameraView.MoveId = 0;
                mCameraView.autP = 0;
            }
        }
    }


    //表裏チェンジ
    public void onE5Button(View v){

        // isFBchange stays true from the close to the reopen and is cleared after enableView.
        mCameraView.isFBchange = true;
        mCameraView.disableView();
        if (camId == CameraBridgeViewBase.CAMERA_ID_BACK) {
            camId = CameraBridgeViewBase.CAMERA_ID_FRONT;
            mDirectId = 1;
            ButFB.setBackgroundResource(R.drawable.but11p);
            // Switching to the front camera turns the torch state off and resets its button.
            mCameraView.isLight = false;
            ButFL.setBackgroundResource(R.drawable.but14);
        } else {
            camId = CameraBridgeViewBase.CAMERA_ID_BACK;
            mDirectId = 0;
            ButFB.setBackgroundResource(R.drawable.but11);
        }
        mCameraView.setCameraIndex(camId);
        // Both the index and DirectId are set before enableView, so the camera that opens is the
        // new side.
        mCameraView.DirectId = mDirectId;
        mCameraView.enableView();

        mCameraView.isFBchange = false;

    }

    //Recorder準備
    public void initRec() {
        mSurfaceView = findViewById(R.id.s_view);
        holder = mSurfaceView.getHolder();
        holder.setType((SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS));
        mRecorder = new MediaRecorder();
        // Frames come from the recorder's input surface, not from a camera; the sources must be
        // set before setProfile, and setProfile before setOutputFile and prepare.
        mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // The default camera's high-quality profile sets the codecs; its container follows
        // fileID, like the extension that createFilePath chooses.
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        // For example fileID 0 gives THREE_GPP, matching the .3gp name that createFilePath then
        // returns.
        profile.fileFormat = (fileID == 0) ? MediaRecorder.OutputFormat.THREE_GPP : MediaRecorder.OutputFormat.MPEG_4;
        mRecorder.setProfile(profile);
        path = createFilePath();
        mRecorder.setOutputFile(path);
        mRecorder.setOnInfoListener(this);
        mRecorder.setOnErrorListener(this);

        try {
            // On failure the recorder is released and cleared, so only a prepared recorder reaches
            // setRecorder.
            mRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            return;
        }
        mCameraView.setRecorder(mRecorder);
    }


    //保存
    public void SavePic(Bitmap bm){

        boolean iok = false;
        // With fileID 2 this yields a PID_<ms>.jpg path, written below at JPEG quality 100.
        path = createFilePath();

        // The stream is closed also when compressing or writing fails.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)) throw new IOException("JPEG not written");

            fos.flush();
            iok = true;

        }catch(Exception e){}

        // With RecId 1, FinRec only scans the file and shows Lay1 again; on failure a toast is
        // shown and nothing is scanned.
        if(iok) FinRec();
        else  Toast.makeText(this, getResources().getString(R.string.to2), Toast.LENGTH_SHORT).show();

    }


    //録画終了
    public void FinRec(){

        // stop throws a RuntimeException when no valid data was recorded; release still runs after
        // the catch.
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                mRecorder.reset();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mRecorder.release();
            mRecorder = null;
        }


        // Asks the media scanner to index the new file so other apps can see it.
        MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
        // In video mode the record controls give way to the result panels, a banner load and the
        // interstitial if it has loaded.
        if(RecId == 0) {
            TxRec.setVisibility(View.GONE);
            ButRec.setVisibility(View.GONE);
            Lay2.setVisibility(View.VISIBLE);
            Lay3.setVisibility(View.VISIBLE);

            adView_1 = findViewById(R.id.adView1);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView_1.loadAd(adRequest);

            if(interstitial1!=null && interstitial1.isLoaded()) {
                interstitial1.show();
            }

        }else{
            ButRec.setBackgroundResource(R.drawable.but5p);
            Lay1.setVisibility(View.VISIBLE);
        }
    }


    private String createFilePath() {

        File Out;

        // For example pathID 0 gives DCIM/3D Video, and pathID 1 gives 3D Video under the external
        // storage root.
        if (pathID == 0) {
            Out = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        } else {
            Out = Environment.getExternalStorageDirectory();
        }
        File mediaStorage = new File(Out, "3D Video");

        if (!mediaStorage.exists()) mediaStorage.mkdir();
        // Names carry the current time in milliseconds: VID_<ms>.3gp by default, .mp4 for fileID 1
        // and PID_<ms>.jpg for fileID 2.
        String filePath = "VID_" + System.currentTimeMillis() + ".3gp";
        if (fileID == 1) {
            filePath = "VID_" + System.currentTimeMillis() + ".mp4";
        } else if (fileID == 2) {
            filePath = "PID_" + System.currentTimeMillis() + ".jpg";
        }
        File mediaFile = new File(mediaStorage, filePath);
        return mediaFile.getAbsolutePath();

    }

    //OpenCV_________________________________________
    @Override
    public void onCameraViewStarted(int width, int height) {
    }
    @Override
    public void onCameraViewStopped() {
    }

    @Override
    public void onInfo(MediaRecorder m, int what, int extra){

    }

    @Override
    public void onError(MediaRecorder m, int what, int extra){

    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {

        // Frames are returned unchanged as RGBA.
        return inputFrame.rgba();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // In picture mode the first Back shows a loaded interstitial and sets isIad; a later
            // Back, or one with no loaded ad, finishes.
            if (RecId == 1) {
                if (!isIad) {

                    if (interstitial1 != null) {

                        if (interstitial1.isLoaded()) {
                            interstitial1.show();
                            isIad = true;
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }

                } else {
                    finish();
                }

            } else if (RecId == 0) {

                // During a recording Back acts as a second press of the record button instead of
                // leaving.
                if (ActMode == 1) {
                    ActMode = 2;
                    mCameraView.isFinR = true;
                } else {
                    finish();
                }
            }

            // Back is always consumed here; other keys return false, so this method does not
            // handle them.
            return true;
        }

        return false;
    }

}
