/*
 * Plays one video URI through a MediaPlayer that draws on this TextureView, with an on-screen
 * control bar and a handoff to a full-screen activity. The player is built only when the surface
 * texture becomes available and is torn down when that texture is destroyed, so the URI must be
 * set before the view gets its surface. Playback progress lives in two static integer states
 * shared by every instance, which the player callbacks, the control interface and the touch
 * handler read or set. Video size callbacks drive the layout, sizing the view to the whole screen
 * or to a fixed-size box while keeping the video's aspect ratio.
 */
package com.ixrovik.presencepro.widget.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.ixrovik.presencepro.interfaces.IPPMediaControlListener;
import com.ixrovik.presencepro.interfaces.VisibilityListener;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.views.videos.PPVideoFullScreenActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;

import java.io.IOException;

@SuppressLint("NewApi")
public class PPMediaView extends TextureView implements MediaController.MediaPlayerControl, IPPMediaControlListener {

	/**
	 * Passed to setDataSource and read only when the surface becomes available, so a later change
	 * takes effect only on the next surface.
	 */
	private String uri = null;
	
	/**
	 * Created in openVideo and nulled in release; playback calls check it directly or through
	 * isInPlaybackState.
	 */
	private MediaPlayer mediaPlayer = null;	
	private MediaControls mediaControls = null;
	private Surface surface = null;
	
	public boolean looping = false;
	public boolean fullScreen = false;
	/**
	 * Set on touch down and consumed by the matching touch up to fire performClick.
	 */
	boolean pendingClick = false;

	private MediaPlayer.OnCompletionListener externalCompletionListener;
	private MediaPlayer.OnPreparedListener externalPreparedListener;
	private MediaPlayer.OnErrorListener externalErrorListener;
	private MediaPlayer.OnInfoListener externalInfoListener;
	private Context context = null;
    private Runnable playCheckRunnable = null;
    private Handler mainHandler = new Handler();
    
	private boolean flagY = false;
	/**
	 * True after the boxed layout was sized for a video that is not wider than tall;
	 * toggleController then asks the controls to adjust.
	 */
	private boolean smallLayout = false;
	private boolean portrait = false;
	/**
	 * Last computed pixel size of this view; layoutWidth is handed to the controls when they are
	 * shown.
	 */
	private int layoutWidth = 0;
	private int layoutHeight = 0;
	/**
	 * Latest video size from the player, kept so adjustLayoutToScreen can recompute after a
	 * rotation; zero until the first size callback.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	private VisibilityListener ippScrollControl = null;
	/**
	 * Optional box around this view; when set, windowed layout also resizes it and centres it in a
	 * RelativeLayout parent.
	 */
	private FrameLayout frameContainer = null;
	
	/**
	 * Receives message 6 when the post-start duration check fails; release nulls it, after which
	 * that check can no longer report.
	 */
	private Handler callbackHandler = null;

	// Media Player
	public static int currentState = 0;
	/**
	 * Both states are static, so all instances share one pair and each new view resets them to 0.
	 * They become 1 after prepareAsync, 2 when prepared, 3 after start, 4 after pause, 5 on
	 * completion, -1 on an open or duration failure, and 0 again on release.
	 */
	public static int targetState = 0;

	public PPMediaView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public PPMediaView(Context context, VisibilityListener ippScrollControl) {
		super(context);
		this.context = context;
		this.ippScrollControl = ippScrollControl;
		init();
	}

	/**
	 * Same as the other constructors, but also stores the handler used by the playback-duration
	 * check.
	 */
	public PPMediaView(Context context, VisibilityListener ippScrollControl, Handler hc) {
		super(context);
		this.context = context;
		this.ippScrollControl = ippScrollControl;
		this.callbackHandler = hc;
		init();
	}

	/**
	 * Takes focus so touch and trackball input reach this view.
	 */
	private void init() {
		setSurfaceTextureListener(surfaceTextureListener);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		currentState = 0;
		targetState = 0;
	}

	// Track the orientation and resize the surface in full screen mode
	@Override
	protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The flag is updated before the full-screen resize below, because adjustLayoutToScreen
		// picks its formula from it; other orientation values leave the flag unchanged.
		if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			portrait = false;
			AppLogger.logDebug("PPMediaView", "ORIENTATION_LANDSCAPE");
		}
		else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			portrait = true;
			AppLogger.logDebug("PPMediaView", "ORIENTATION_PORTRAIT");
		}

		if (fullScreen) {
			adjustLayoutToScreen();
		}
	}

	// Texture Listener
	TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
			
		}
		
		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2) {
			
		}
		
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
			// The player is released before the Surface it renders into.
			release();
			if(surface != null) {
				surface.release();
			}
			// Returning true lets the TextureView release the SurfaceTexture itself; nothing may
			// draw into it afterward.
			return true;
		}

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
            // Each new texture gets a fresh Surface and a fresh player, so a view that loses and
            // regains its surface prepares again from the start.
            surface = new Surface(surfaceTexture);
            openVideo();
        }
    };

	/*
	 * open the media with the appropriate UI layout
	 */
	private void openVideo() {
		// Without a URI nothing is created and both states stay as they were.
		if (uri == null) {
			return;
		}
				
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnInfoListener(infoListener);
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
			
			mediaPlayer.setDataSource(uri);
			mediaPlayer.setSurface(surface);
            // Preparation runs in the background; until preparedListener sets state 2,
            // isInPlaybackState is false, so start only records targetState and seekTo does
            // nothing.
            mediaPlayer.prepareAsync();
			mediaPlayer.setLooping(looping);		
			// A new control bar is built each time the player is opened.
			mediaControls = new MediaControls(context, ippScrollControl);
		}
		catch (IllegalArgumentException ex) {
			AppLogger.logDebug("PPMediaView", "Unable to open content: " + uri, ex);
			// Each failure path marks both states -1 and routes through errorListener, so the
			// external error listener hears about it the same way as a player error.
			currentState = -1;
			targetState = -1;
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		} 
		catch (SecurityException ex) {
			AppLogger.logDebug("PPMediaView", "Unable to open content: " + uri, ex);
			currentState = -1;
			targetState = -1;
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		catch (IllegalStateException ex) {
			AppLogger.logDebug("PPMediaView", "Unable to open content: " + uri, ex);
			currentState = -1;
			targetState = -1;
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		} 
		catch (IOException ex) {
			AppLogger.logDebug("PPMediaView", "Unable to open content: " + uri, ex);
			currentState = -1;
			targetState = -1;
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		
		// State 1 is reached only when prepareAsync returned without throwing.
		currentState = 1;
		attachController(fullScreen);		
	}

	/*
	 * attach media controller to media player
	 */
	private void attachController(boolean bFullScreen) {
		// Does nothing until openVideo has built both the player and the controls.
		if (mediaPlayer == null || mediaControls == null) {
			return;
		}
		
		// The controls are added to this view's parent, so the view must already sit inside a
		// ViewGroup.
		mediaControls.attachTo((ViewGroup)this.getParent(), bFullScreen);
		mediaControls.setMediaPlayer(this);
		mediaControls.setEnabled(true);
	}

	/*
	 * Event Listener Definition
	 */

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // With looping on, completion restarts playback instead of reaching state 5, and the
            // external listener is not told.
            if (looping) {
                start();

            } else {
                AppLogger.logDebug("PPMediaView", ">>onCompletion(MediaPlayer mp)");

                currentState = 5;
                targetState = 5;

                if (externalCompletionListener != null) {
                    externalCompletionListener.onCompletion(mediaPlayer);
                }

                AppLogger.logDebug("PPMediaView", "<<onCompletion(MediaPlayer mp)");
            }
        }
    };
	
	MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
	    public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// The external listener sees every info event before the logging below; its return
			// value is ignored.
			if (externalInfoListener != null) {
		    	externalInfoListener.onInfo(mp, what, extra);
			}

		    if (what == MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING) {
		    	AppLogger.logDebug("PPMediaView", "Media Info, Media Info Bad Interleaving " + extra);
		    }
		    else if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
		    	AppLogger.logDebug("PPMediaView", "Media Info, Media Info Not Seekable " + extra);
		    }
		    else if (what == MediaPlayer.MEDIA_INFO_UNKNOWN) {
		    	AppLogger.logDebug("PPMediaView", "Media Info, Media Info Unknown " + extra);
		    }
		    else if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
		    	AppLogger.logDebug("PPMediaView", "MediaInfo, Media Info Video Track Lagging " + extra);
		    }
		    else if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE) {
		    	AppLogger.logDebug("PPMediaView", "MediaInfo, Media Info Metadata Update " + extra);
		    }
	          
	    	return false;
	    }
	};
	
	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			AppLogger.logDebug("PPMediaView", ">>onPrepared(MediaPlayer mp)");

			// State 2 makes isInPlaybackState true, so start or seek calls made from the external
			// prepared listener below take effect.
			currentState = 2;

			// Removes whatever view sits at index 1 of the parent, every time preparation
			// finishes.
			removeOverlayView();

			if (externalPreparedListener != null) {
				externalPreparedListener.onPrepared(mediaPlayer);
			}			
			if (mediaControls != null) {
				mediaControls.setEnabled(true);
			}
			
			AppLogger.logDebug("PPMediaView", "<<onPrepared(MediaPlayer mp)");
		}
	};
	
	MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		public void onSeekComplete(MediaPlayer mp) {
			AppLogger.logDebug("PPMediaView", ">>onSeekComplete(MediaPlayer mp)");
			AppLogger.logDebug("PPMediaView", "<<onSeekComplete(MediaPlayer mp)");
			
			// Any completed seek leaves the video playing: a player that is not playing is started
			// again.
			if (mp != null && mp.isPlaying() == false) {
				start();
			}
		}	
	};
	
	MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        	// Sizes are stored before layout so a later rotation can reuse them.
        	videoWidth = width;
        	videoHeight = height;
        	updateVideoLayout(mp, width, height);
        }
	};
	
	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				AppLogger.logDebug("PPMediaView", "Media Error, Server Died " + extra);
			}
			else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				AppLogger.logDebug("PPMediaView", "Media Error, Error Unknown " + extra);
			}

			if (externalErrorListener != null) {
				externalErrorListener.onError(mp, what, extra);
			}

			// For errors raised by the player, returning false makes MediaPlayer go on to call its
			// completion listener, which for a non-looping view sets state 5.
			return false;
		}
	};

	/*
	 * update the size of the media display surface with multiple conditions
	 */
	private void updateVideoLayout(MediaPlayer mp, int width, int height) {
		// A zero dimension is skipped, which also keeps the divisions below from dividing by zero.
		if (mp == null || width == 0 || height == 0) {
			return;
		}		
		
		if (fullScreen) {
			
			// The context must be an Activity here.
			Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
			Point size = new Point(); 
		    display.getSize(size);
		    int vw = size.x;
		    int vh = size.y;

			ViewGroup.LayoutParams vp = this.getLayoutParams();

			if( portrait ) {
				vp.width = vw;
				layoutWidth = vw;
				// Example: a 1080x1920 portrait screen and a 1280x720 video give width 1080 and
				// height 1080*720/1280 = 607, integer division truncating.
				vp.height = vw * height / width;
				layoutHeight = vw * height / width;
			}
			else { 
				// Example: on a 1920x1080 landscape screen the same video gets height 1080 and
				// width 1080*1280/720 = 1920.
				vp.width = vh * width / height;
				layoutWidth = vh * width / height;
				vp.height = vh;
				layoutHeight = vh;
			}
			
			this.setLayoutParams(vp);

			smallLayout = false;
		} else {
			ViewGroup.LayoutParams vp = this.getLayoutParams();

			if (frameContainer != null) {
				// Wider-than-tall videos get a fixed 270 dp width; others, square ones included,
				// get a fixed 200 dp height, with the other side scaled by the aspect ratio.
				if (width > height) { 
					vp.width = VirtuosoUtils.dpToPx(context, 270.0);
					layoutWidth = vp.width;
					// Example: if 270 dp comes out as 810 px, a 1280x720 video gets a height of
					// 810*720/1280 = 455 px.
					vp.height = VirtuosoUtils.dpToPx(context, 270.0) * height / width;
					layoutHeight = vp.height;
					
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(vp.width, vp.height);
					rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
					frameContainer.setLayoutParams(rlp);

					smallLayout = false;
				}
				else {
					vp.width = VirtuosoUtils.dpToPx(context, 200.0) * width / height;
					layoutWidth = vp.width;
					vp.height = VirtuosoUtils.dpToPx(context, 200.0);
					layoutHeight = vp.height;
					
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(vp.width, vp.height);
					rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
					frameContainer.setLayoutParams(rlp);
					
					smallLayout = true;
				}
			}
					
			// Without a frame container the params are written back unchanged and smallLayout
			// keeps its previous value.
			this.setLayoutParams(vp);
		}
	}
	
	/*
	 * adjust size of surface according to full screen display relative to aspect ratio of media
	 */
	private void adjustLayoutToScreen() {
		if (videoWidth == 0 || videoHeight == 0) {
			return;
		}
		
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		Point size = new Point(); 
	    display.getSize(size);		
	    int vw = size.x;
	    int vh = size.y;
		
		ViewGroup.LayoutParams vp = this.getLayoutParams();

		// This uses the size from the last onVideoSizeChanged, so it reflects the current video
		// only after that callback has fired; while that size is 0 nothing is changed.
		if( portrait ) {
			vp.width = vw;
			layoutWidth = vw;
			vp.height = vw * videoHeight / videoWidth;
			layoutHeight = vw * videoHeight / videoWidth;
		}
		else { 
			vp.width = vh * videoWidth / videoHeight;
			layoutWidth = vh * videoWidth / videoHeight;
			vp.height = vh;
			layoutHeight = vh;
		}
		
		this.setLayoutParams(vp);
	}
	
	
	/*
	 * remove any overlay view placed above the video in the parent
	 */
	private void removeOverlayView() {
			ViewGroup m_parent = (ViewGroup) this.getParent();
			// Only the child at index 1 is removed, whatever view it is.
			if (m_parent != null && m_parent.getChildAt(1) != null) {
				m_parent.removeViewAt(1);
			}
	}
	
	
	/*
	 * Event Handler
	 */

	// toggle controller UI on touch
 	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;
		// The superclass still sees the event, but its result is ignored.
		super.onTouchEvent(event);

		switch (event.getAction()) {
			// Each press flips the controls between shown and hidden.
			case MotionEvent.ACTION_DOWN: {
				if (mediaControls != null) {
					toggleController();
				}
				pendingClick = true;
				consumed = true;
				break;
			}
			// When no press is pending this case falls through to default, so an unmatched up is
			// not consumed.
			case MotionEvent.ACTION_UP: {
				if (pendingClick == true) {
					pendingClick = false;
					performClick();
					consumed = true;
					break;
				}
			}
			default:
				consumed = false;
			break;
		}
	          
		return consumed;
	}

	/**
	 * Always reports the click as handled.
	 */
	public boolean performClick() {
	    super.performClick();
	    return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		if (mediaControls != null) {
			toggleController();
		}
	    // Returns false so the trackball event continues to other handlers.
	    return false;
	}

	/*
	 * MediaController.MediaPlayerControl Implementation
	 */

	public boolean canPause() {
	    // This and the two seek checks always answer false, and the buffer percentage is always 0,
	    // whatever the player's state.
	    return false;
	  }

	@Override
	public boolean canSeekBackward() {
	    return false;
	}

	@Override
	public boolean canSeekForward() {
	    return false;
	}

	@Override
	public int getBufferPercentage() {
	    return 0;
	}

	@Override
	public int getCurrentPosition() {
	    // Returns 0 before preparation, after an error or after release.
	    return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
	    // Returns -1 when no duration is available, so the post-start check below only fires on a
	    // zero duration reported by the player itself.
	    return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
	}

	@Override
	public boolean isPlaying() {
	    return (mediaPlayer != null && isInPlaybackState() && mediaPlayer.isPlaying());
	}

	@Override
	public void pause() {
	    if (isInPlaybackState()) {
	    	mediaPlayer.pause();
	    	currentState = 4;
	    }
	    
		// targetState records the request even when the player is not ready to pause.
		targetState = 4;
	}

	@Override
	public void seekTo(int time) {
		// Seeks requested before preparation are dropped, not deferred.
		if (isInPlaybackState()) {
			AppLogger.logDebug("PPMediaView", "seekTo: " + time);
		    mediaPlayer.seekTo(time);
		}    
	}

	@Override
	public void start() {
	    if (isInPlaybackState()) {
	    	mediaPlayer.start();
	    	currentState = 3;

			// A new check is created on every start, including looping and post-seek restarts, and
			// each is posted separately.
			playCheckRunnable = new Runnable() {
				public void run() {
					// report a playback error when the video still has no duration
					if (callbackHandler != null) {
						// Two seconds after starting, a zero duration counts as failure: message 6
						// goes to callbackHandler and the shared state becomes -1.
						if(getDuration() == 0){
							callbackHandler.sendEmptyMessage(6);
							PPMediaView.currentState = -1;
							AppLogger.logDebug("PPMediaView","VIDEO_PLAY video duration is 0 play error!");
						}
					}
					if (callbackHandler != null) {
						callbackHandler.removeCallbacks(playCheckRunnable);
					}
				}
			};
			// release nulls mainHandler, so it is recreated here.
			if(mainHandler == null)
				mainHandler = new Handler();
			mainHandler.postDelayed(playCheckRunnable,2000L);

	    }    

		targetState = 3;
	}

	/*
	 * Additional Interface Definition
	 */

    // set the button layout UI mode
    public void setPortrait(boolean isPortrait)
    {
    	portrait = isPortrait;
    }

	//set the FrameLayout container and its parent layout
	public void setFrameContainer(FrameLayout flVideoView) {
		frameContainer = flVideoView;
	}

	//set Mediaplayer source 
	public void setUri(String m_sUri) {
		this.uri = m_sUri;
	}
	
    //get Mediaplayer source
    public String getUri (){
    	return uri;
    }

	//release media player
	public void release() {
		// States return to 0 only if a player existed.
		if(mediaPlayer != null) 
		{
			currentState = 0;
			targetState = 0;
			
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// After this, layout no longer resizes a box until setFrameContainer is called again.
		if (frameContainer != null) {
			frameContainer = null;
		}
		// callbackHandler is never recreated, so after release the duration check cannot report.
		if(callbackHandler!=null){
			callbackHandler.removeCallbacks(playCheckRunnable);
			callbackHandler = null;
		}
		if(mainHandler != null){
			mainHandler.removeCallbacks(playCheckRunnable);
			mainHandler = null;
		}
		if(playCheckRunnable!=null)
			playCheckRunnable = null;

	}

	/*
	 * media control utility interface
	 */

	private void toggleController() {
		if (mediaControls.isShowing()) {
			mediaControls.hide();
		}
		else {
			// While in state 1 the controls are not shown, yet the small-layout adjustment below
			// still runs.
			if (currentState != 1) {
				mediaControls.show(layoutWidth);
			}
			if (smallLayout) {
				mediaControls.adjustForSmallLayout();
			} 
		}
	}
	public void detachController () {
		// After this, touch and trackball events no longer toggle any controls.
		mediaControls = null;	
	}

	//check whether media player is ready
	private boolean isInPlaybackState() {
		// True only for states 2, 3, 4 and 5 with a live player.
		return (mediaPlayer != null &&
				currentState != 0 &&
				currentState != -1 &&
				currentState != 1);
	}
		
	/**
	 * One listener per kind; setting another replaces the earlier one, and each is called from
	 * this view's own handler.
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener m_Listener) {
		externalPreparedListener = m_Listener;
	}
	
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener m_Listener) {
		externalCompletionListener = m_Listener;
	}
	
	public void setOnErrorListener(MediaPlayer.OnErrorListener m_Listener) {
		externalErrorListener = m_Listener;
	}
	
	public void setOnInfoListener(MediaPlayer.OnInfoListener m_Listener) {
		externalInfoListener = m_Listener;
	}

	/*
	 * Media Controller UI Listener implementation
	 */	
	 @Override
	 public boolean isFullScreen() 
	   {
	   	return fullScreen;
	   }

	  @Override
	  public void toggleFullScreen() 
	   {
	   	// In full screen, toggling ends the activity with result -1 and a SEEK extra holding the
	   	// position, plus FULLSCREEN, so the caller can resume.
	   	if (fullScreen == true){	 
		    Intent returnIntent=new Intent();
		    Activity m_Activity = (Activity) context;
			m_Activity.setResult(-1,returnIntent);
			if(mediaPlayer!=null){
				returnIntent.putExtra("SEEK", mediaPlayer.getCurrentPosition());
				if (fullScreen){
					returnIntent.putExtra("FULLSCREEN", true);
				}
				// The position is read before release, since release nulls the player.
				release();
			}
			m_Activity.finish();
		}
		else {
			startFullScreenActivity();
		}
	  }

	public void startFullScreenActivity(){
		// Opens the full-screen activity with request code 2, passing the URI and, when a player
		// exists, its position in SEEK; the local player is released first.
		Intent m_IntentCallFullScreen = new Intent(context, PPVideoFullScreenActivity.class);	        	
		m_IntentCallFullScreen.putExtra("URI", uri);
		if(mediaPlayer!=null) {
			m_IntentCallFullScreen.putExtra("SEEK", mediaPlayer.getCurrentPosition());
			m_IntentCallFullScreen.putExtra("VIDEO", "MP4");
			release();
		}
		((Activity)context).startActivityForResult(m_IntentCallFullScreen, 2);
	}

	@Override
	public int getAudioSessionId() {
		// Returns 0 when no player exists.
		return (mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0);
	}
}
