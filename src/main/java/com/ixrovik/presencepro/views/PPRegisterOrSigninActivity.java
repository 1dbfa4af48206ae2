/*
 * A full-screen Android launch screen that loops a bundled video, offers sign-in, registration, a
 * store page and a URL-setting screen, and switches the shared server URL between a developer-mode
 * value and a saved or default value. onCreate wires the views, reads orientation and screen size,
 * then prepares the video, whose prepared callback sizes the view and starts looping playback from
 * the saved position. Touch handling counts taps to reveal the URL setting entry, and on every
 * finger lift re-applies the developer-mode flag from PPApp.dataStore to the logos and the server
 * URL. Results from the sign-in and register screens close this screen when they come back with
 * code 0.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.views.store.PPMarketWebViewActivity;

public class PPRegisterOrSigninActivity extends Activity
{
    private static final String     LOG_TAG =PPRegisterOrSigninActivity.class.getSimpleName();

    // DECLERATION
    //
    private Button      signInButton;
    private Button      placeStoreButton;
    private TextView    registerTextView;
    private RelativeLayout  urlSettingLayout;
    private ImageView   developerLogoView;
    private ImageView   presenceLogoView;
    /**
     * Set when two fingers pinch inward past the threshold in onTouchEvent and cleared on every
     * finger lift.
     */
    private boolean     zooming =false;

    // for touch zone
    //
    int     touchZoneStart =0;
    int     touchZoneEnd =0;

    /**
     * Counts ACTION_DOWN events since the last onResume; it keeps rising past 5, so the setting
     * entry is revealed only on the fifth tap.
     */
    int     tapCount =0;
    /**
     * 1 while one finger is down, 2 after a second finger lands, and 0 after any lift; ACTION_MOVE
     * acts only in modes 1 and 2.
     */
    int     touchMode =0;
    int     lastTouchX =0;
    int     currentTouchX =0;
    int     lastTouchY =0;
    int     currentTouchY =0;
    /**
     * Playback position in milliseconds, kept across instance state so the prepared callback can
     * seek back to it.
     */
    private int savedPosition = 0;

    /**
     * Finger distance in pixels that the last zoom step was measured from; it is reset on each
     * second-finger press.
     */
    float   lastSpacing =1.0f;
    float   currentSpacing =1.0f;

    // variables
    //
    private VideoView videoView = null;
    private int videoWidth=0;
    private int videoHeight=0;
    private int screenWidth=0;
    private int screenHeight=0;
    private float videoAspectRatio=0;
    /**
     * Read in onCreate and onConfigurationChanged; resizeVideoView picks a square layout by this
     * value.
     */
    private int orientation=Configuration.ORIENTATION_PORTRAIT;

    protected void onCreate(Bundle paramBundle){
        super.onCreate(paramBundle);

        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.rl_register_signin);

        this.signInButton 		=(Button)findViewById(R.id.btn_sign_in);
        this.placeStoreButton	=(Button)findViewById(R.id.btn_place_store);
        this.registerTextView 	=(TextView)findViewById(R.id.tv_register);
        this.urlSettingLayout 	=(RelativeLayout)findViewById(R.id.rl_url_setting);
        TextView tmpTextView 	=(TextView)findViewById(R.id.iv_url_setting);
        tmpTextView.setTypeface(PPApp.iconTypeface);
        tmpTextView.setText("\uea58");

        this.videoView =(VideoView) this.findViewById(R.id.vv_launch_video);
        this.developerLogoView  =(ImageView) this.findViewById(R.id.iv_presence_developer_logo);
        this.presenceLogoView  =(ImageView) this.findViewById(R.id.iv_presence_logo);

        this.signInButton.setOnClickListener(this.clickListener);
        this.placeStoreButton.setOnClickListener(this.clickListener);
        this.registerTextView.setOnClickListener(this.clickListener);
        this.urlSettingLayout.setOnClickListener(this.clickListener);

        // Orientation and screen size must be known before the video is prepared, because the
        // prepared callback calls resizeVideoView, which reads them.
        this.orientation =getResources().getConfiguration().orientation;
        readScreenSize();
        setupVideo();
    }

    /**
     * Stores the display size in pixels, used as the width basis for the video's square layout.
     */
    private void readScreenSize() {
        Point  ptSize =new Point();

        // From API 17 getRealSize includes the system bars; older releases only offer getSize,
        // which leaves them out.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN_MR1){
            getWindowManager().getDefaultDisplay().getRealSize(ptSize);
        }
        else{
            getWindowManager().getDefaultDisplay().getSize(ptSize);
        }

        this.screenWidth =ptSize.x;
        this.screenHeight =ptSize.y;
    }

    private void setupVideo(){

        try{
            this.videoView.setMediaController(null);
            // Points the view at the raw video resource bundled in this package; any failure is
            // logged and the view is still set up.
            this.videoView.setVideoURI(Uri.parse("android.resource://" + this.getPackageName() + "/" +R.raw.jupiter_video));
        }
        catch(Exception e){
            AppLogger.logError(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }
        this.videoView.requestFocus();

        // Runs once the player knows the video dimensions, so sizing, looping and the seek to the
        // saved position all wait until this point.
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp)
            {
                videoWidth=mp.getVideoWidth();
                videoHeight=mp.getVideoHeight();
                videoAspectRatio =(float)videoWidth/(float)videoHeight;

                resizeVideoView();
                // Looping keeps the video playing for as long as the screen stays open.
                mp.setLooping(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    mp.setVideoScalingMode(
                            MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                }
                videoView.seekTo(savedPosition);
                videoView.start();
            }
        });


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedPosition =videoView.getCurrentPosition();
        savedInstanceState.putInt("Position", this.savedPosition);
        videoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.savedPosition =savedInstanceState.getInt("Position");
        videoView.seekTo(this.savedPosition);
    }

    protected void onResume(){
        super.onResume();
        // Resetting the counter means the five taps must all happen within one visit to this
        // screen.
        this.tapCount =0;

        if(this.videoView !=null){
            if(this.videoView.isPlaying() ==false){
                this.videoView.resume();
            }
        }

        // With the developer-mode URL active, the developer logo and URL setting entry show and
        // the store button hides; with the other hard-coded URL the setting entry stays hidden
        // until the tap gesture; any other URL, or none, shows it.
        if(PPApp.getServerUrl() !=null && PPApp.getServerUrl().equals("https://dev-server.example")){
            this.placeStoreButton.setVisibility(View.GONE);
            this.developerLogoView.setVisibility(View.VISIBLE);
            this.presenceLogoView.setVisibility(View.GONE);
            this.urlSettingLayout.setVisibility(View.VISIBLE);
        }
        else if(PPApp.getServerUrl() !=null && PPApp.getServerUrl().equals("https://production-server.example")){
            this.urlSettingLayout.setVisibility(View.INVISIBLE);
        }
        else{
            this.urlSettingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Treats the whole screen as a touch surface; the URL and logo state is updated on every
     * finger lift, not only after a gesture.
     */
    public boolean onTouchEvent(MotionEvent event){

        // Masking drops the pointer index bits, so second-finger down and up events match their
        // cases.
        switch(event.getAction() & MotionEvent.ACTION_MASK){

            case MotionEvent.ACTION_DOWN:
                this.lastTouchX =(int)event.getX();
                this.lastTouchY =(int)event.getY();

                // the fifth tap reveals the URL setting icon
                this.tapCount +=1;
                // The fifth tap since resume makes the URL setting entry visible, for example on
                // the production URL where onResume had hidden it.
                if(this.tapCount ==5){
                    this.urlSettingLayout.setVisibility(View.VISIBLE);
                    AppLogger.logDebug(LOG_TAG, "Setting icon VISIBLE");
                }

                AppLogger.logDebug(LOG_TAG, "ACTION_DOWN");
                this.touchMode =1;
                break;

            case MotionEvent.ACTION_UP:
                AppLogger.logDebug(LOG_TAG, "ACTION_UP=" +this.lastSpacing);
            // ACTION_UP has no break, so a last-finger lift runs the same mode and URL update as a
            // second-finger lift.
            case MotionEvent.ACTION_POINTER_UP:
                AppLogger.logDebug(LOG_TAG, "ACTION_POINTER_UP");

                // Developer mode forces the developer-mode URL and saves it, and the notice dialog
                // is shown once, guarded by a flag kept in the data store.
                if(PPApp.dataStore.isDeveloperMode() ==true){
                    this.placeStoreButton.setVisibility(View.GONE);
                    this.developerLogoView.setVisibility(View.VISIBLE);
                    this.presenceLogoView.setVisibility(View.GONE);
                    PPApp.setServerUrl("https://dev-server.example", this);
                    PPApp.dataStore.saveServerUrl(PPApp.getServerUrl());

                    //  DEVELOPER_MODE
                    //
                    if (PPApp.dataStore.isDeveloperModeNoticeShown() ==false)
                    {
                        this.showMessageDialog(
                                this.getString(R.string.developer_mode_message),
                                this.getString(R.string.developer_mode_title));
                        PPApp.dataStore.setDeveloperModeNoticeShown(true);
                    }
                }
                else{
                    this.placeStoreButton.setVisibility(View.VISIBLE);
                    this.developerLogoView.setVisibility(View.GONE);
                    this.presenceLogoView.setVisibility(View.VISIBLE);

                    // Outside developer mode a saved URL is reused unless it is the developer-mode
                    // URL; a null or developer-mode value falls back to the other hard-coded URL,
                    // which is then saved.
                    if(PPApp.dataStore.getSavedServerUrl()!=null && PPApp.dataStore.getSavedServerUrl().equals("https://dev-server.example") == false){
                        PPApp.setServerUrl(PPApp.dataStore.getSavedServerUrl(), this);
                        AppLogger.logDebug(LOG_TAG, "Current server URL == " +PPApp.getServerUrl());
                    }
                    else{
                        PPApp.setServerUrl("https://production-server.example", this);
                        AppLogger.logDebug(LOG_TAG, "Current server URL = " +PPApp.getServerUrl());
                    }
                    PPApp.dataStore.saveServerUrl(PPApp.getServerUrl());
                }

                AppLogger.logDebug(LOG_TAG, "Current server URL === " +PPApp.getServerUrl());

                // Resetting the mode after a lift keeps ACTION_MOVE from measuring finger spacing
                // when fewer than two pointers may be present.
                this.touchMode =0;
                this.zooming =false;
                break;

            case MotionEvent.ACTION_MOVE:

                if(this.touchMode ==1){
                    this.currentTouchX =(int)event.getX();
                    this.currentTouchY =(int)event.getY();

                    // A drag step is logged only when the finger moves more than 20 pixels on
                    // either axis from the last recorded point, which then becomes the new
                    // reference.
                    if((Math.abs(this.currentTouchX - this.lastTouchX) > 20) ||
                        (Math.abs(this.currentTouchY - this.lastTouchY) > 20)){

                        this.lastTouchX =this.currentTouchX;
                        this.lastTouchY =this.currentTouchY;

                        AppLogger.logDebug(LOG_TAG, "ACTION_MOVE DRAG");
                    }
                }
                else if(this.touchMode ==2){
                    this.currentSpacing =getFingerSpacing(event);

                    // Only an inward pinch counts: fingers going from 600 to 440 pixels apart
                    // gives 160, which passes the 150 threshold and resets the reference to 440.
                    if((this.lastSpacing -this.currentSpacing) >150){
                        this.lastSpacing =this.currentSpacing;

                        this.zooming =true;
                        AppLogger.logDebug(LOG_TAG, "ACTION_MOVE ZOOM");
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Both spacing values start from the same distance, so a zoom step needs a fresh
                // 150-pixel closing from this press.
                this.touchMode =2;
                this.currentSpacing =getFingerSpacing(event);
                this.lastSpacing =getFingerSpacing(event);
                break;
        }

        // Returning true for every action keeps the move and up events coming after the first
        // down.
        return true;
    }

    /**
     * Straight-line pixel distance between pointers 0 and 1, for example (0,0) and (300,400) gives
     * 500; it needs at least two pointers in the event.
     */
    private float getFingerSpacing(MotionEvent event){
        float x =event.getX(0) -event.getX(1);
        float y =event.getY(0) -event.getY(1);

        return (float)Math.sqrt(x*x +y*y);

    }

    private void showMessageDialog(String sMessage, String stitle){
        DialogHelper.showAlertDialog(this, stitle, sMessage);
    }

    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Makes the video view square: in portrait the side is the screen width less 80 dp with a 110
     * dp top margin, and in landscape the side is the full screen width with no margin.
     */
    public void resizeVideoView(){
        if(this.orientation ==Configuration.ORIENTATION_PORTRAIT){
            DisplayMetrics metrics =new DisplayMetrics();
            metrics =getResources().getDisplayMetrics();
            float density =metrics.density;
            int offset =80;
            // Worked case: width 1080 px at density 3 is 360 dp, minus 80 gives 280 dp, which
            // applyDimension turns back into an 840 px side.
            int layoutWidth =(int)((float)this.screenWidth /density -offset);
            layoutWidth =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, layoutWidth, metrics);
            //
            FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)videoView.getLayoutParams();
            params.height =layoutWidth;

            params.width =layoutWidth;
            // 110 dp becomes 330 px at density 3, placing the square below the top of the frame.
            int topMargin =(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, metrics);
            params.topMargin =topMargin;

            videoView.setLayoutParams(params);
            videoView.requestLayout();
        }
        else{
            // Using the width for both sides gives a square as wide as the landscape screen, so it
            // can be taller than the display.
            int resolution =this.screenWidth;
            FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)videoView.getLayoutParams();
            params.height =resolution;
            params.width =resolution;
            params.topMargin =0;

            videoView.setLayoutParams(params);
            videoView.requestLayout();
        }
    }

    /**
     * Re-reads orientation and screen size before resizing, because resizeVideoView depends on
     * both.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        this.orientation =newConfig.orientation;
        this.readScreenSize();
        this.resizeVideoView();
    }

    // IMPLEMENTATION
    //
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 2, 3 and 4 match the sign-in, register and URL-setting launches in
        // clickListener.
        switch (requestCode)
        {
            case 2:
                AppLogger.logDebug(LOG_TAG, "SIGN IN RESULT RECEIVED.");
                // A code of 0 is Activity.RESULT_CANCELED; on that result this screen finishes
                // instead of staying behind the child.
                if (resultCode ==0)
                {
                    this.finish();
                }
                break;

            case 3:
                AppLogger.logDebug(LOG_TAG, "REGISTRATION RESULT RECEIVED.");

                if (resultCode ==0)
                {
                    this.finish();
                }
                break;

            case 4:
                AppLogger.logDebug(LOG_TAG, "URL SETTING RESULT RECEIVED.");
                break;

            default:
                AppLogger.logError(LOG_TAG, "INVALID SIGN-IN/REGISTER RESULT RECEIVED.");
                break;
        }
    }

    // GUI LISTENER
    //
    View.OnClickListener clickListener =new View.OnClickListener(){

        // Routes each button by view id; sign-in, register and URL setting wait for a result,
        // while the store page is started without one.
        public void onClick(View paramView){
            switch (paramView.getId())
            {
                case R.id.btn_sign_in:
                    Intent signInIntent =new Intent(PPRegisterOrSigninActivity.this, PPSignInActivity.class);
                    PPRegisterOrSigninActivity.this.startActivityForResult(signInIntent, 2);
                    break;

                case R.id.btn_place_store:
                    Intent placeStoreIntent =new Intent(PPRegisterOrSigninActivity.this, PPMarketWebViewActivity.class);

                    // The store screen receives its page address through the "URL" extra.
                    placeStoreIntent.putExtra("URL", "https://store.example/products");
                    PPRegisterOrSigninActivity.this.startActivity(placeStoreIntent);
                    break;

                case R.id.tv_register:
                    Intent registerIntent =new Intent(PPRegisterOrSigninActivity.this, PPRegisterActivity.class);
                    PPRegisterOrSigninActivity.this.startActivityForResult(registerIntent, 3);
                    break;

                case R.id.rl_url_setting:
                    Intent setIntent =new Intent(PPRegisterOrSigninActivity.this, PPDynamicUrlSettingActivity.class);
                    PPRegisterOrSigninActivity.this.startActivityForResult(setIntent, 4);
                    break;

                default:
                    break;
            }
        }
    };
}
