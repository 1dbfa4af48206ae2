/*
 * Shows one friend's name, email and the devices they share with the user, lets the user block or
 * delete that friend or save per-device mute changes, and plays the friend's shared media files in
 * a horizontal carousel. On resume it registers one response handler with three service singletons
 * and asks for files. onRequestSuccess and onRequestFailure then branch on numeric request ids:
 * the first file-list success requests the friend's own file list, and a later non-empty one
 * builds the carousel adapter. Playback opens a full-screen activity below SDK 14, a PPMediaView
 * for names containing ".mp4" and a MediaPlayerView otherwise, while images (media type 2) are
 * downloaded into a full-screen snapshot view. Fields such as selectedIndex, pendingAction,
 * mediaAction and playPending carry state between the scroll listener, the player callbacks and
 * the server responses.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.adapter.FriendFileAdapter;
import com.ixrovik.presencepro.adapter.SharedDeviceAdapter;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.interfaces.PtzView;
import com.ixrovik.presencepro.interfaces.VisibilityListener;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.videos.PPVideoFullScreenActivity;
import com.ixrovik.presencepro.widget.carousel.CarouselEffect;
import com.ixrovik.presencepro.widget.carousel.PPLinearLayoutManager;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.presencepro.widget.media.MediaPlayerView;
import com.ixrovik.presencepro.widget.media.PPMediaView;
import com.ixrovik.virtuoso.device.DataUploader;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSharedDeviceModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The activity passes itself to the players, the file adapter and the ResponseHandler, and the
 * VisibilityListener, PtzView and ResponseListener methods below are how those objects call back
 * into it.
 */
public class PPFriendSharingWithMeActivity extends Activity implements
		VisibilityListener, PtzView, ResponseListener {

	/**
	 * Also used as the key for registering and unregistering the server handler with each service
	 * and as the tag on every request sent from here.
	 */
	private static final String TAG = PPFriendSharingWithMeActivity.class
			.getSimpleName();

	/********************************************
	 * COMMON RESOURCES
	 **********************************************************/
	private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
	/**
	 * Static, so the value is shared by all instances of this activity and outlives one of them.
	 * The carousel scroll listener overwrites it with the last visible position, and playback,
	 * deletion and the favourite and viewed toggles all use it as the current file index.
	 */
	private static int selectedIndex = 0;
	/**
	 * seekPosition comes from the full-screen player's "SEEK" extra and is consumed once by
	 * preparedListener; sdkLevel is set in initViews and chooses between full-screen and inline
	 * playback.
	 */
	private int seekPosition = 0, sdkLevel;
	private Context context;
	private PPDeviceFileDetailsModel selectedFile;
	/**
	 * Filled in initViews from the stored auto-replay setting. When true, players do not loop and
	 * completionListener moves on to the file at the previous index.
	 */
	private boolean autoPlay = false;
	/**
	 * Set from the result of request 200, with a built-in fallback; onActivityResult replays it
	 * when mediaAction is 2.
	 */
	private String systemVideoUrl = null;
	private PPMediaView videoPlayerView = null;
	private MediaPlayerView mediaPlayerView = null;
	private ProgressBar videoProgressBar = null;
	private GestureDetector gestureDetector = null;
	/**
	 * scrollingRecycler is the RecyclerView last reported by the scroll listener, and
	 * playNextVideo and playCurrentFile search it for the frame to play in.
	 */
	private RecyclerView carouselRecycler = null, scrollingRecycler = null;
	private View headerView = null, footerView = null;
	private TextView centerIndicator = null;
	private PPLinearLayoutManager carouselLayoutManager = null;
	private LinearLayoutManager linearLayoutManager = null;
	/**
	 * Item width in pixels read from resources; setupCarousel uses it to pad the carousel so an
	 * item can sit under the center indicator.
	 */
	private int flexibleSpaceHeight = 0;
	/**
	 * Created with the activity on the main thread, so the delayed scroll in scrollAfterDelay runs
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	private CarouselEffect carouselScrollListener = null;
	private FriendFileAdapter fileAdapter = null;
	/**
	 * Frame that holds the active player and its progress bar; onActivityResult reopens a preview
	 * in this same frame.
	 */
	private FrameLayout currentFrame = null;
	private ImageView playIcon = null;
	/**
	 * Written through setMuted. When true, playCurrentFile plays the file at selectedIndex in the
	 * adapter's current frame instead of the previous file, and then clears the flag.
	 */
	private boolean playPending = false;
	private int mediaType = 0;

	/**
	 * Handed to PPMediaView in showPreview, so an error message that the player sends with what 6
	 * shows the video error dialog.
	 */
	private VideoErrorHandler videoErrorHandler = null;

	/******************** SYNCHRONIZATION RESOURCES ******************************/
	private final ResponseHandler serverHandler = new ResponseHandler(this);
	/**
	 * The three services are app-wide singletons. Each gets serverHandler under TAG in onResume
	 * and drops it in onPause, so their responses reach this activity only while it is resumed.
	 */
	private final FriendsManager friendService = FriendsManager.getInstance();
	private final SettingsManager deviceStateService = SettingsManager.getInstance();
	private final DataUploader deviceFileService = DataUploader.getInstance();
	/**
	 * Built by submitFriendChanges and sent by sendUpdateRequest; while it is null,
	 * sendUpdateRequest only closes the screen.
	 */
	private JSONObject updateRequest = null;
	/**
	 * Public, and only read here: when false, both done buttons close the screen without sending
	 * anything.
	 */
	public boolean hasChanges = false;
	private SharedDeviceAdapter sharedDevicesAdapter;
	private TextView friendNameView, friendEmailView, nothingSharedView;
	private Button doneButton, doneButton2, blockFriendButton,
			deleteFriendButton;
	private ListView sharedDevicesList;
	public ImageLoader loadingDialog;
	AlertDialog.Builder blockDialogBuilder;
	/**
	 * 1 for block and 2 for delete. It is set before each confirmation dialog is shown because
	 * both dialogs share dialogClickListener.
	 */
	private int dialogAction = 0;
	private ImageView snapshotView;

	// data model
	PPFriendsInfoModel friendInfo = null;

	// listeners and handlers
	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Resume from the position handed back by the full-screen player, then reset it to 0
			// so the next prepared file starts from the beginning.
			if (seekPosition > 0) {
				mp.seekTo(seekPosition);
				seekPosition = 0;
			}
			mp.start();
		}
	};
	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			showVideoError();
			// Returning false tells a plain MediaPlayer that the error was not handled, which
			// leads it to call the completion listener as well.
			return false;
		}
	};

	/******************* SWIPER ATTRIBUTES & LISTENERS ****************/
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Reports a scroll once the finger has moved more than 120 px horizontally from the
			// down event, e.g. from x 400 to x 250 is 150 px and returns true. The touch listener
			// below still returns false whatever this returns.
			if (null != e1 && null != e2) {
				float scrolldistanceX = e1.getX() - e2.getX();
				if (Math.abs(scrolldistanceX) > 120)
					return true;
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Same test as onScroll with a 100 px threshold; only the horizontal distance counts,
			// never the velocity.
			if (null != e1 && null != e2) {
				float flingdistanceX = e1.getX() - e2.getX();
				if (Math.abs(flingdistanceX) > 100)
					return true;
			}
			return false;
		}
	};

	/****************
	 * ACTION LISTENERS, CONFIRMATION DIALOGS AND RELATED METHODS
	 **************************/

	// on complete listener
	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			AppLogger.logDebug(TAG, ">>onCompletion(MediaPlayer mp)");

			// Acts only with autoPlay on and the .mp4 player active; the player and its progress
			// bar are released and nulled before the next file is opened in a new player.
			if (autoPlay && videoPlayerView != null) {
				videoPlayerView.setVisibility(View.GONE);

				videoProgressBar.setVisibility(View.GONE);
				pendingAction = 0;
				videoPlayerView.detachController();
				videoPlayerView.release();
				videoPlayerView = null;
				videoProgressBar = null;
				// check if there is next video
				if (selectedIndex > 0) {
					// With selectedIndex 3 the carousel jumps to position 2 and playNextVideo
					// plays fileList[2]. selectedIndex itself is not changed here.
					carouselRecycler.getLayoutManager().scrollToPosition(selectedIndex - 1);
					playNextVideo(autoPlay);
				} else if (0 == selectedIndex) {
					// disable autoplay
					autoPlay = false;
					// With autoPlay now false, playNextVideo returns without playing, so the chain
					// stops at index 0.
					playNextVideo(autoPlay);
				}
			}
			AppLogger.logDebug(TAG, "<<onCompletion(MediaPlayer mp)");
		}
	};
	// button click listener
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final int id = view.getId();
			switch (id) {
			case R.id.btn_block_friend:
				// Block and delete build the same kind of dialog; dialogAction is what tells the
				// shared dialog listener which request to send.
				dialogAction = 1;
				blockDialogBuilder = new AlertDialog.Builder(context);
				blockDialogBuilder.setIcon(R.drawable.ic_friends);
				blockDialogBuilder
						.setTitle(getString(R.string.friends_block_friend)
								+ "?");
				blockDialogBuilder
						.setMessage(getString(R.string.friends_block_confirmation_message));
				blockDialogBuilder.setPositiveButton(R.string.positive,
						dialogClickListener);
				blockDialogBuilder.setNegativeButton(R.string.negative,
						dialogClickListener);
				AlertDialog blockDiag = blockDialogBuilder.create();
				blockDiag.show();
				AppLogger.logDebug(TAG, "block friend dialogue");
				break;

			case R.id.btn_done:
			case R.id.btn_done2:
				// asynchronous call to update friends
				submitFriendChanges();
				break;
			case R.id.btn_delete_friend:
				dialogAction = 2;
				blockDialogBuilder = new AlertDialog.Builder(context);
				blockDialogBuilder.setIcon(R.drawable.ic_friends);
				blockDialogBuilder
						.setTitle(getString(R.string.friends_delete_friend)
								+ "?");
				blockDialogBuilder
						.setMessage(getString(R.string.friends_delete_confirmation_message));
				blockDialogBuilder.setPositiveButton(R.string.positive,
						dialogClickListener);
				blockDialogBuilder.setNegativeButton(R.string.negative,
						dialogClickListener);
				AlertDialog deleteDiag = blockDialogBuilder.create();
				deleteDiag.show();
				AppLogger.logDebug(TAG, "delete friend dialogue");
				break;
			}
		}
	};

	/*** DIALOG CLICK LISTENER ****/
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button sends a request; the negative button just lets the dialog
			// close. The block (296) and delete (293) responses close this screen in
			// onRequestSuccess.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				switch (dialogAction) {
				case 1:
					// The third argument is passed as true for a block request.
					friendService.requestBlockFriend(TAG, friendInfo.getFriendshipID(), true);
					break;
				case 2:
					friendService.requestDeleteFriendship(TAG, friendInfo.getFriendshipID());
					break;
				}
				break;
			}
		}
	};

	/**************************
	 * LIFECYCLE
	 *********************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_sharing_with_me);
		context = this;
		initViews();
	}

	public void initViews() {

		sharedDevicesList = (ListView) findViewById(R.id.lv_share_devices_sharing);
		// The header and footer are inflated with no parent and take their layout params from the
		// ListView when added below.
		headerView = (View) getLayoutInflater().inflate(
				R.layout.friends_sharing_header,
				null);
		footerView = (View) getLayoutInflater().inflate(
				R.layout.friends_sharing_footer,
				null);
		// The count checks stop the header and footer being added twice if initViews runs again on
		// the same list.
		if (sharedDevicesList.getHeaderViewsCount() == 0) {
			sharedDevicesList.addHeaderView(headerView);
		}
		if (sharedDevicesList.getFooterViewsCount() == 0) {
			sharedDevicesList.addFooterView(footerView);
		}

		snapshotView = (ImageView) findViewById(R.id.iv_snapshot);
		// Tapping the full-screen image hides it and shows the carousel, list, header and footer
		// again, undoing what the image branch of showPreview and playMediaInView hid.
		snapshotView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				snapshotView.setVisibility(View.GONE);
				sharedDevicesList.setVisibility(View.VISIBLE);
				carouselRecycler.setVisibility(View.VISIBLE);
				headerView.setVisibility(View.VISIBLE);
				footerView.setVisibility(View.VISIBLE);

			}
		});
		friendNameView = (TextView) findViewById(R.id.tv_friend_name);
		friendEmailView = (TextView) findViewById(R.id.tv_friend_email);
		nothingSharedView = (TextView) findViewById(R.id.tv_nothing_shared);
		doneButton = (Button) findViewById(R.id.btn_done);
		doneButton.setOnClickListener(clickListener);
		doneButton2 = (Button) findViewById(R.id.btn_done2);
		doneButton2.setOnClickListener(clickListener);
		blockFriendButton = (Button) findViewById(R.id.btn_block_friend);
		blockFriendButton.setOnClickListener(clickListener);
		deleteFriendButton = (Button) findViewById(R.id.btn_delete_friend);
		deleteFriendButton.setOnClickListener(clickListener);

		// set up a friend info
		friendInfo = friendService.getSelectedFriend();
		friendNameView.setText(friendInfo.getFullName());
		friendEmailView.setText(friendInfo.getEmail());

		loadingDialog = new ImageLoader(this);

		videoErrorHandler = new VideoErrorHandler();

		// if a friend is selected
		if (null != friendInfo)
			sharedDevicesAdapter = new SharedDeviceAdapter(context,
					R.layout.friends_sharing_row,
					friendInfo.m_FriendDevices,
					friendInfo);
		sharedDevicesList.setAdapter(sharedDevicesAdapter);

		// Shown or hidden together with nothingSharedView, depending on the file count in each
		// file-list response.
		carouselContainer = (RelativeLayout) findViewById(R.id.sharing_carouselView);
		sdkLevel = android.os.Build.VERSION.SDK_INT;
		// set up carousel recycler view and layout manager
		carouselRecycler = (RecyclerView) findViewById(R.id.list);
		carouselLayoutManager = new PPLinearLayoutManager(context);
		// Orientation 0 is horizontal. With reverse layout, position 0 is drawn at the end where a
		// horizontal list would normally start.
		carouselLayoutManager.setOrientation(0);
		carouselLayoutManager.setReverseLayout(true);
		carouselRecycler.setLayoutManager(carouselLayoutManager);
		// Runs after the layout manager is set, because the CarouselEffect built in setupCarousel
		// is given this layout manager.
		setupCarousel();

		centerIndicator = (TextView) findViewById(R.id.centerIndicator);
		gestureDetector = new GestureDetector(this, gestureListener);

		autoPlay = !PPApp.dataStore.isAutoReplayDisabled();

		carouselRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Updated on every scroll state change, including the start of a drag, not only
				// when the scroll settles.
				selectedIndex = carouselLayoutManager.findLastVisibleItemPosition();

				// State 0 is idle. Once a scroll settles over a non-empty file list, a playing
				// video is stopped if either player class reports static state 2, 3 or 4, unless
				// pendingAction is 12.
				if ((newState == 0)
						&& (fileAdapter != null)
						&& (fileAdapter.fileList != null)
						&& (pendingAction != 12)
						&& (fileAdapter.fileList.size() > 0)
						&& ((PPMediaView.currentState == 3)
								|| (PPMediaView.currentState == 2)
								|| (PPMediaView.currentState == 4)
								|| (MediaPlayerView.currentState == 3)
								|| (MediaPlayerView.currentState == 2) || (MediaPlayerView.currentState == 4))) {
					stopVideoPlayback();
				}
				linearLayoutManager = (LinearLayoutManager) recyclerView
						.getLayoutManager();

				// Pivot is the horizontal center of the indicator: left 500 and right 580 give
				// 540.
				int mCenterPivot = (centerIndicator.getLeft() + centerIndicator
						.getRight()) / 2;
				View view = findCenterView(linearLayoutManager, mCenterPivot);

				if (null != view) {
					int scrollNeeded = 0;
					// Snaps the nearest item to the pivot: an item spanning 600 to 760 has center
					// 680, so the carousel scrolls 680 - 540 = 140 px. The scroll is always
					// applied on the x axis.
					if (linearLayoutManager.getOrientation() == 0)
						scrollNeeded = (view.getLeft() + view.getRight()) / 2
								- mCenterPivot;
					else
						scrollNeeded = (view.getTop() + view.getBottom()) / 2
								- mCenterPivot;
					// No snapping while PPMediaView reports static state 1.
					if (PPMediaView.currentState != 1)
						recyclerView.smoothScrollBy(scrollNeeded, 0);
				}

				scrollingRecycler = recyclerView;
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});

		// Returning false leaves every touch to the RecyclerView's own scrolling; the detector
		// only sees the events and its answer is dropped.
		carouselRecycler.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				/* gesture Detection */
				if (gestureDetector.onTouchEvent(event)) {
				}
				return false;
			}
		});
	}

	/********************** HELPER METHODS *************************/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Carousel scrolling is disabled while the result from the full-screen player is handled
		// and enabled again at the end, on every result path.
		setEnabledState(false);

		if (resultCode == RESULT_OK) {
			if (sdkLevel > 14) {
				PPDeviceFileInfoModel m_DeviceFileInfoModel = deviceFileService
						.getFileInfo();
				// Any mediaAction other than 2 reopens the file at selectedIndex inline, at the
				// position the full-screen player reported.
				if (mediaAction != 2) {
					if (m_DeviceFileInfoModel.fileList != null
							&& !m_DeviceFileInfoModel.fileList.isEmpty()) {
						PPDeviceFileDetailsModel m_DeviceFileDetailsList = m_DeviceFileInfoModel.fileList
								.get(selectedIndex);
						// With temp key k1 and file id 42 this gives the server URL followed by
						// /espapi/cloud/json/files/k1/42.
						final String m_sUrl = PPApp.getServerUrl()
								+ "/espapi/cloud/json/files/"
								+ m_DeviceFileInfoModel.sTempKey + "/"
								+ m_DeviceFileDetailsList.sId;
						// A null type counts as 1 and is played as a video; type 2 would be shown
						// as an image.
						final int mediaType = (m_DeviceFileDetailsList.sType != null) ? Integer
								.parseInt(m_DeviceFileDetailsList.sType) : 1;
						seekPosition = data.getIntExtra("SEEK", 0);
						showPreview(m_sUrl, mediaType,
								m_DeviceFileDetailsList.sName, currentFrame);
					}
				} else {
					// The name ".mp4" sends the system video through the PPMediaView branch of
					// showPreview.
					mediaAction = 2;
					showPreview(systemVideoUrl, 1, ".mp4", currentFrame);
				}
			}
		} else if (resultCode == Activity.RESULT_FIRST_USER) {
			if (sdkLevel > 14 && videoPlayerView != null) {
				videoPlayerView.start();
			}
		}
		setEnabledState(true);
	}

	/******* error handling ******/
	public void showVideoError() {
		// Hides the spinner and tears down whichever player exists before the error dialog is
		// shown.
		if (videoProgressBar != null) {
			videoProgressBar.setVisibility(View.GONE);
		}
		if (videoPlayerView != null || mediaPlayerView != null) {
			stopVideoPlayback();
		}
		// show error message and terminate video
		Message m_ErrorMsg = Message.obtain();
		m_ErrorMsg.obj = getString(R.string.video_error);
		CommonDialogs.showErrorMessage(context, m_ErrorMsg);
	}

	/**
	 * Created in initViews on the UI thread, so handleMessage runs there; only what 6 has any
	 * effect.
	 */
	private class VideoErrorHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 6:
				showVideoError();
				AppLogger.logDebug(TAG, "VIDEO_PLAY VIDEO_PLAY_ERROR");
			}

		}
	}

	/**
	 * Scrolls the carousel by dis px after one second. After file-list responses it is called with
	 * 50, so the carousel makes a short scroll that also passes through the scroll listener above.
	 */
	private void scrollAfterDelay(final int dis) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				carouselRecycler.smoothScrollBy(dis, 0);
			}
		}, 1000);
	}

	/**
	 * Runs on every global layout pass. Padding is center minus half the item width, e.g. center
	 * 540 and width 200 give 440 px on each side, so the first and last items can reach the
	 * indicator.
	 */
	private void setupCarousel() {
		centerIndicator = (TextView) findViewById(R.id.centerIndicator);
		// padding will position the image at center of view
		flexibleSpaceHeight = (int) this.getResources().getDimension(
				R.dimen.flexible_space_image_height);
		centerIndicator.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int center = (centerIndicator.getLeft() + centerIndicator
								.getRight()) / 2;
						int padding = (center - (flexibleSpaceHeight / 2));
						carouselScrollListener = new CarouselEffect(context,
								center, carouselLayoutManager, carouselRecycler);
						carouselRecycler.setPadding(padding, 0, padding, 0);
						carouselRecycler.addOnScrollListener(carouselScrollListener);
					}
				});
	}

	private void stopVideoPlayback() {
		// Each player is created with the progress bar, so the bar is non-null whenever a player
		// is. The other-format player is stopped first, before the bar is nulled below. Nulling
		// them makes a second call a no-op.
		if (null != mediaPlayerView) {
			mediaPlayerView.setVisibility(View.GONE);
			videoProgressBar.setVisibility(View.GONE);
			// Resetting pendingAction clears any action set through setSpeed, including the 12
			// that stops an idle scroll from stopping playback.
			pendingAction = 0;
			mediaPlayerView.detachController();
			mediaPlayerView.release();
			mediaPlayerView = null;
		}
		if (null != videoPlayerView) {
			videoPlayerView.setVisibility(View.GONE);
			videoProgressBar.setVisibility(View.GONE);
			pendingAction = 0;
			videoPlayerView.detachController();
			videoPlayerView.release();
			videoPlayerView = null;
			videoProgressBar = null;
		}
	}

	// find the center view
	private View findCenterView(LinearLayoutManager lm, int pivot) {

		int minDistance = 0;
		View returnView = null;
		boolean notFound = true;

		for (int i = lm.findFirstVisibleItemPosition(); i <= lm.findLastVisibleItemPosition() && notFound; i++) {
			View view = lm.findViewByPosition(i);

			if (null != view) {
				int center = 0;

				if (lm.getOrientation() == 0)
					center = (view.getLeft() + view.getRight()) / 2;
				else
					center = (view.getTop() + view.getBottom()) / 2;

				int leastDifference = Math.abs(pivot - center);
				if ((leastDifference > minDistance) && (i != lm.findFirstVisibleItemPosition())) {
					notFound = false;
				} else {
					minDistance = leastDifference;
					returnView = view;
				}
			}
		}
		return returnView;
	}

	@Override
	public void reset() {
		// Reattaches the same layout manager to the carousel.
		carouselRecycler.setLayoutManager(carouselLayoutManager);
	}

	@Override
	public void setEnabledState(boolean bEnable) {
		// Carousel scrolling is switched on and off here through the layout manager.
		carouselLayoutManager.setScrollEnabled(bEnable);
	}

	@Override
	public void start() {
		// Stops and releases any inline player.
		stopVideoPlayback();
	}

	public void playNextVideo(boolean isAutoPlay) {
		// Does nothing with auto-play off or at index 0. Otherwise it plays the file at
		// selectedIndex - 1 from the service's current file info, inside the frame found in the
		// last scrolled RecyclerView.
		if (isAutoPlay && selectedIndex > 0) {
			PPDeviceFileInfoModel m_DeviceFileInfoModel = deviceFileService
					.getFileInfo();
			PPDeviceFileDetailsModel m_DeviceFileDetailsList = m_DeviceFileInfoModel.fileList
					.get(selectedIndex - 1);
			final String m_sUrl = PPApp.getServerUrl()
					+ "/espapi/cloud/json/files/"
					+ m_DeviceFileInfoModel.sTempKey + "/"
					+ m_DeviceFileDetailsList.sId;
			final int mediaType = (m_DeviceFileDetailsList.sType != null) ? Integer
					.parseInt(m_DeviceFileDetailsList.sType) : 1;
			playMediaInView(m_sUrl, mediaType, m_DeviceFileDetailsList.sName,
					scrollingRecycler);
			AppLogger.logDebug(TAG, "Play next video " + "");
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	//
	// FAVORITE TOGGLE, MEDIA PLAYBACK, MEDIA ATTRIBUTES FETCH & CAROUSEL
	// RELATED SETUP
	//
	// ---------------------------------------------------------------------------------------------------------------

	/**************************** TOGGLE FAVOURITE PROPERTY OF SELECTED ITEM **********************/
	public void toggleFavourite(int position) {

		// get selected item
		selectedFile = fileAdapter.fileList.get(position);
		// Changes only the local model and the adapter, with no server request. Removing a
		// favourite also marks the file viewed; adding one leaves the viewed flag alone.
		// setViewedState(false) is called whenever the file had not been viewed yet, before the
		// toggle.
		boolean isFavourite = selectedFile.isFavourite;

		// not viewed yet: update the adapter state
		if (!selectedFile.isViewed) {
			fileAdapter.setViewedState(false);
		}

		// toggle selected item
		if (isFavourite) {
			// remove from favorite list
			selectedFile.isFavourite = false;

			// mark as viewed
			if (!selectedFile.isViewed) {
				selectedFile.isViewed = true;
			}
		} else {
			// add to favorite list
			selectedFile.isFavourite = true;
		}
		refreshFileList();
	}

	@Override
	public void stop() {
		// Asks for a page of files with pageSize and pageOffset, newest first by creationTime, and
		// shows the progress dialog only if one is not already showing.
		deviceFileService.requestFileList(TAG, pageSize, pageOffset, "files",
				"creationTime", "desc");
		if (!CommonDialogs.isProgressShowing())
			CommonDialogs.showProgressDialog(context, false);

	}

	/**************************** TOGGLE VIEWED PROPERTY OF SELECTED ITEM **********************/
	public void toggleViewed(int position) {

		// get selected item
		selectedFile = fileAdapter.fileList.get(position);

		// toggle selected item
		if (selectedFile.isViewed) {
			// mark as not viewed
			if (selectedFile.isViewed)
				selectedFile.isViewed = false;
		} else {
			// mark as viewed
			selectedFile.isViewed = true;
		}
	}

	/**********************************************/
	@Override
	public void showPreview(String m_sUrl, int mediaType, String mediaName,
			FrameLayout currentFrame) {

		// The frame is kept so onActivityResult can reopen a preview in the same place later.
		this.currentFrame = currentFrame;

		// Type 2 is shown as a full-screen image: the list and carousel are hidden at once, and
		// the image view keeps its previous bitmap until the download finishes.
		if (mediaType == 2) {
			new BitmapLoadTask(m_sUrl, snapshotView).execute();
			snapshotView.setVisibility(View.VISIBLE);
			carouselRecycler.setVisibility(View.GONE);
			headerView.setVisibility(View.GONE);
			footerView.setVisibility(View.GONE);
			sharedDevicesList.setVisibility(View.GONE);
		}
		// else play as video
		else {
			// Below SDK 14 the file plays in a separate activity under request code 2, and its
			// result comes back through onActivityResult. SDK 14 itself plays inline.
			if (sdkLevel < 14) {
				Intent m_IntentCallFullScreen = new Intent(context,
						PPVideoFullScreenActivity.class);
				m_IntentCallFullScreen.putExtra("URI", m_sUrl);
				m_IntentCallFullScreen.putExtra("SEEK", 0);
				m_IntentCallFullScreen.putExtra("ACTION", mediaAction);
				startActivityForResult(m_IntentCallFullScreen, 2);
			} else if (mediaName.contains(".mp4")) {
				videoPlayerView = new PPMediaView(context, this,
						videoErrorHandler);
				videoPlayerView.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				videoPlayerView.setUri(m_sUrl);
				// Loops only when auto replay is off; with autoPlay on, completionListener moves
				// on to the next file instead.
				videoPlayerView.looping = ((autoPlay) ? false : true);
				videoPlayerView.setOnCompletionListener(completionListener);
				videoPlayerView.setOnPreparedListener(preparedListener);
				videoPlayerView.setOnErrorListener(errorListener);

				videoProgressBar = new ProgressBar(context);
				final FrameLayout.LayoutParams m_ProgressBarPara = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				m_ProgressBarPara.gravity = Gravity.CENTER;
				videoProgressBar.setLayoutParams(m_ProgressBarPara);

				// attach the player to the current frame
				this.currentFrame.removeAllViews();
				videoPlayerView.setFrameContainer(this.currentFrame);

				videoPlayerView.start();

				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PPFriendSharingWithMeActivity.this.currentFrame.addView(videoPlayerView);
						PPFriendSharingWithMeActivity.this.currentFrame.addView(videoProgressBar);
					}
				});
			}
			// else a wider range of formats
			else {
				// Unlike PPMediaView here, this player is not given videoErrorHandler, so its
				// errors reach the activity only through errorListener.
				mediaPlayerView = new MediaPlayerView(context, this);
				mediaPlayerView.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				mediaPlayerView.setUri(m_sUrl);
				mediaPlayerView.looping = (autoPlay ? false : true);
				mediaPlayerView.setOnCompletionListener(completionListener);
				mediaPlayerView.setOnPreparedListener(preparedListener);
				mediaPlayerView.setOnErrorListener(errorListener);

				videoProgressBar = new ProgressBar(context);
				final FrameLayout.LayoutParams m_ProgressBarPara = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				m_ProgressBarPara.gravity = Gravity.CENTER;
				videoProgressBar.setLayoutParams(m_ProgressBarPara);

				// attach the player to the current frame
				this.currentFrame.removeAllViews();
				mediaPlayerView.setFrameContainer(this.currentFrame);

				mediaPlayerView.start();

				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PPFriendSharingWithMeActivity.this.currentFrame.addView(mediaPlayerView);
						PPFriendSharingWithMeActivity.this.currentFrame.addView(videoProgressBar);
					}
				});
			}
		}
	}

	public void playMediaInView(String m_sUrl, int mediaType, String mediaName,
			View view) {
		// The frame and play icon are looked up inside the given view. When a RecyclerView is
		// passed, the first descendant with that id is used.
		currentFrame = (FrameLayout) view.findViewById(R.id.rl_video_view);
		playIcon = (ImageView) view.findViewById(R.id.iv_video_play);

		if (playIcon != null) {
			// INVISIBLE hides the play icon but keeps its space, so the item layout does not
			// shift.
			playIcon.setVisibility(View.INVISIBLE);
		}

		if (mediaType == 2) {
			new BitmapLoadTask(m_sUrl, snapshotView).execute();
			snapshotView.setVisibility(View.VISIBLE);
			carouselRecycler.setVisibility(View.GONE);
			headerView.setVisibility(View.GONE);
			footerView.setVisibility(View.GONE);
			sharedDevicesList.setVisibility(View.GONE);
		}
		// else play as video
		else {
			if (sdkLevel < 14) {
				Intent m_IntentCallFullScreen = new Intent(context,
						PPVideoFullScreenActivity.class);
				m_IntentCallFullScreen.putExtra("URI", m_sUrl);
				m_IntentCallFullScreen.putExtra("SEEK", 0);
				m_IntentCallFullScreen.putExtra("ACTION", mediaAction);
				startActivityForResult(m_IntentCallFullScreen, 2);
			} else if (mediaName.contains(".mp4")) {
				// This constructor gets no error handler, so errors from this player reach the
				// activity only through errorListener.
				videoPlayerView = new PPMediaView(context, this);
				videoPlayerView.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				videoPlayerView.setUri(m_sUrl);
				videoPlayerView.looping = !autoPlay;
				videoPlayerView.setOnCompletionListener(completionListener);
				videoPlayerView.setOnPreparedListener(preparedListener);
				videoPlayerView.setOnErrorListener(errorListener);

				videoProgressBar = new ProgressBar(context);
				final FrameLayout.LayoutParams m_ProgressBarPara = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				m_ProgressBarPara.gravity = Gravity.CENTER;
				currentFrame.removeAllViews();
				videoPlayerView.setFrameContainer(currentFrame);
				videoProgressBar.setLayoutParams(m_ProgressBarPara);

				videoPlayerView.start();
				AppLogger.logDebug(TAG, "Play next video start");
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentFrame.addView(videoPlayerView);
						currentFrame.addView(videoProgressBar);
					}
				});
			} else {
				// else a wider range of formats
				mediaPlayerView = new MediaPlayerView(context, this);
				mediaPlayerView.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				mediaPlayerView.setUri(m_sUrl);
				mediaPlayerView.looping = (autoPlay ? false : true);
				mediaPlayerView.setOnCompletionListener(completionListener);
				mediaPlayerView.setOnPreparedListener(preparedListener);
				mediaPlayerView.setOnErrorListener(errorListener);

				videoProgressBar = new ProgressBar(context);
				final FrameLayout.LayoutParams m_ProgressBarPara = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				m_ProgressBarPara.gravity = Gravity.CENTER;
				videoProgressBar.setLayoutParams(m_ProgressBarPara);

				// attach the player to the current frame
				currentFrame.removeAllViews();
				mediaPlayerView.setFrameContainer(currentFrame);

				mediaPlayerView.start();

				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentFrame.addView(mediaPlayerView);
						currentFrame.addView(videoProgressBar);
					}
				});

			}
		}

	}

	@Override
	public int getCurrentPreset() {
		// Returns pageSize, the number of files asked for per file-list request.
		return pageSize;
	}

	@Override
	public int getSpeed() {
		// Returns pageOffset, the starting offset sent with file-list requests.
		return pageOffset;
	}

	public void refreshFileList() {
		// The adapter redraws from its own fileList, so changes made to that list show up only
		// after this call.
		fileAdapter.refreshItems();
	}

	public void removeFile(int position) {
		// remove selected value
		fileAdapter.fileList.remove(position);
		refreshFileList();
	}

	@Override
	public void setMuted(boolean bSetView) {
		// Its argument is kept as playPending, which decides which file playCurrentFile plays.
		playPending = bSetView;
	}

	@Override
	public int getZoomLevel() {
		// Returns the current carousel index.
		return selectedIndex;
	}

	@Override
	public String getStatus() {
		// Returns the system video URL, which is null until request 200 succeeds.
		return systemVideoUrl;
	}

	@Override
	public String[] getPresetNames() {
		return new String[0];
	}

	@Override
	public void setPreset(int action) {
		// setPreset writes mediaAction and setSpeed writes pendingAction; getMaxPreset reads
		// mediaAction back.
		mediaAction = action;
	}

	@Override
	public void setSpeed(int action) {
		pendingAction = action;
	}

	@Override
	public int getMaxPreset() {
		return mediaAction;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// handle initial communications
		friendService.registerHandler(serverHandler, TAG);
		// The handlers are registered again on each resume, matching the removal in onPause.
		deviceStateService.registerHandler(serverHandler, TAG);
		deviceFileService.registerHandler(serverHandler, TAG);

		// 4 marks the first file-list response after a resume, which onRequestSuccess uses to go
		// on to the friend-specific request.
		mediaAction = 4;
		deviceFileService.requestFiles(TAG, "files", "creationTime");
	}

	@Override
	protected void onPause() {
		// A progress dialog left open by a pending request is closed so it does not outlive the
		// screen.
		super.onPause();
		// CLEAN HIGHER ORDER REFERENCES
		if (CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog();

		friendService.unregisterHandler(TAG);
		deviceStateService.unregisterHandler(TAG);
		deviceFileService.unregisterHandler(TAG);
	}

	@Override
	public void onVisibilityChanged(boolean IsEnable) {
		// Carousel scrolling follows the visibility change reported by the listener's caller.
		carouselLayoutManager.setScrollEnabled(IsEnable);
	}

	/****************************
	 * SUBMIT FRIEND CHANGES
	 ***********************************************************/
	public void submitFriendChanges() {
		// Sends {"UserKey", "friendshipId", "friendObj": {"friend": {"friendDevices": [{"id",
		// "mute"}, ...]}}}, with one entry per shared device. A JSONException is only printed, and
		// whatever was built by then is still sent.
		if (hasChanges) {
			CommonDialogs.showProgressDialog(this, false);
			updateRequest = new JSONObject();
			JSONObject friendObj = new JSONObject();
			try {
				updateRequest.put("UserKey", PPApp.dataStore.getApiKey());
				updateRequest.put("friendshipId",
						friendInfo.getFriendshipID());
				updateRequest.put("friendObj", friendObj);
				JSONObject friendJSON = new JSONObject();
				JSONArray jaShared = new JSONArray();
				friendJSON.put("friendDevices", jaShared);
				friendObj.put("friend", friendJSON);
				for (PPSharedDeviceModel sharedDevice : friendInfo.m_FriendDevices) {
					JSONObject sharedJSON = new JSONObject();
					sharedJSON.put("id", sharedDevice.getDeviceID());
					sharedJSON.put("mute", sharedDevice.isMute());
					jaShared.add(sharedJSON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sendUpdateRequest();
		} else
			finish();
	}

	/**
	 * The success response for 292 closes the screen after 1.5 s; a failure only logs, and the
	 * progress dialog stays up.
	 */
	public void sendUpdateRequest() {
		if (updateRequest != null)
			friendService.updateFriendship(TAG, updateRequest);
		else {
			if (CommonDialogs.isProgressShowing())
				CommonDialogs.hideProgressDialog();
			finish();
		}
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result,
			String tag) {

		switch (reqid) {
		// CASES HANDLED BY ALL GET REQUESTS
		case 211:
		// Both file-list responses choose between the "nothing shared" text and the carousel by
		// the service's file count.
		case 226:
			if (deviceFileService.getFileCount() > 0) {
				nothingSharedView.setVisibility(View.GONE);
				carouselContainer.setVisibility(View.VISIBLE);
			} else {
				nothingSharedView.setVisibility(View.VISIBLE);
				carouselContainer.setVisibility(View.GONE);
			}

			PPDeviceFileInfoModel m_DeviceFileInfoModel = deviceFileService
					.getFileInfo();

			// first response after resume: fetch the friend's files
			if (mediaAction == 4) {
				// The first response after resume switches to 1 and requests the friend's own
				// files by user id; with no friend, nothing further is requested.
				mediaAction = 1;

				if (null != friendInfo)
					deviceFileService.requestFriendFileList(TAG, pageSize, pageOffset,
							String.valueOf(friendInfo.getUserID()), "files",
							"creationTime", "desc");
			} else {
				// Later responses build the adapter only once, and only when the list is not
				// empty; an adapter that already exists is kept.
				if ((m_DeviceFileInfoModel.fileList != null)
						&& (m_DeviceFileInfoModel.fileList.size() > 0)) {
					// hide progress bar
					if (CommonDialogs.isProgressShowing()) {
						CommonDialogs.hideProgressDialog();
					}
					if (fileAdapter == null) {
						initFileAdapter();
					}
				}
			}
			scrollAfterDelay(50);
			AppLogger.logDebug(TAG, "REQ_GET_DEVICE_FILE_LIST RES_SUCCESS");
			break;
		// Successful friendship update: the screen closes after 1500 ms, posted on serverHandler.
		case 292:
			// close this screen
			serverHandler.postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, 1500);
			break;
		// A successful block (296) or delete (293) closes the screen immediately.
		case 296:
			finish();
			break;
		case 293:
			finish();
			break;
		case 200:
			CommonDialogs.hideProgressDialog();
			// A null result, or one without "mp4" anywhere in it such as "intro.webm", is replaced
			// by the built-in address; then an adapter without files is attached.
			systemVideoUrl = (String) result;
			if (systemVideoUrl == null || !systemVideoUrl.contains("mp4")) {
				systemVideoUrl = "http://media.example/androidfirstuse.mp4";
			}
			initBasicAdapter();
			AppLogger.logDebug(TAG, "REQ_GET_SYSTEM_PROPERTY RES_SUCCESS",
					systemVideoUrl);
			break;
		case 216: {
			CommonDialogs.hideProgressDialog();
			// Successful deletion removes the file at selectedIndex from the adapter's list,
			// assuming the index has not moved since the delete was sent.
			removeFile(selectedIndex);
			AppLogger.logDebug(TAG, "REQ_DELETE_DEVICE_FILE RES_SUCCESS");
			break;
		}
		// need to update the list
		case 215:
			// Successful attribute update: pendingAction 5 applies the favourite toggle locally,
			// and anything else plays a file through playCurrentFile. Scrolling is enabled again
			// in both cases.
			CommonDialogs.hideProgressDialog();
			if (pendingAction == 5) {
				applyPendingAction();
			} else {
				playCurrentFile();
			}
			setEnabledState(true);
			AppLogger.logDebug(TAG, "REQ_PUT_UPDATE_FILE_ATTRIBUTES SUCCESS");
			break;
		default:
			AppLogger
					.logError(TAG,
							"Unknown message in FRIENDS SHARING WITH ME server communications handler.");
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		// The message carries the request id as what and the server result as obj for the error
		// dialog; it is recycled at the end of every branch.
		Message msg = serverHandler.obtainMessage(reqid, arg1, arg2, result);
		switch (reqid) {

		case 292:
			AppLogger.logError(TAG, "REQ_PUT_UPDATE_FRIEND ERROR");
			break;
		case 296:
			AppLogger.logError(TAG, "REQ_BLOCK_FRIEND ERROR");
			break;
		case 293:
			AppLogger.logError(TAG, "REQ_DELETE_FRIEND ERROR");
			break;
		// A failed file list still updates the empty view. A null result shows error dialog 4,
		// "Wrong API key" opens the sign-in screen, and any other result is shown as the message
		// text.
		case 211:
			if (deviceFileService.getFileCount() > 0) {
				nothingSharedView.setVisibility(View.GONE);
				carouselContainer.setVisibility(View.VISIBLE);
			} else {
				nothingSharedView.setVisibility(View.VISIBLE);
				carouselContainer.setVisibility(View.GONE);
			}
			if (result == null) {
				CommonDialogs.showErrorDialog(context, 4);
			} else if (result.equals("Wrong API key")) {
				Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
				startActivity(i);
			} else {
				CommonDialogs.showErrorMessage(context, msg);
				if (arg2 == -5) {
					AppLogger.logError(TAG, "REQ_GET_DEVICE ERROR");
				}
			}
			break;
		// Here the shown text is replaced with the generic video error string, whatever the server
		// returned.
		case 215:
			CommonDialogs.hideProgressDialog();
			if (result == null) {
				CommonDialogs.showErrorDialog(context, 4);
			} else if (result.equals("Wrong API key")) {
				Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
				startActivity(i);
			} else {
				msg.obj = getString(R.string.video_error);
				CommonDialogs.showErrorMessage(context, msg);
				if (arg2 == -5) {
					AppLogger
							.logError(TAG,
									"REQ_PUT_DEVICE_FILE_UPDATE_ATTRIBUTE ERROR");
				}
			}
			setEnabledState(true);
			break;
		// arg2 6 shows the "video does not exist" text; other codes show the server result.
		case 216: {
			CommonDialogs.hideProgressDialog();
			if (result == null) {
				CommonDialogs.showErrorDialog(context, 4);
			} else if (result.equals("Wrong API key")) {
				Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
				startActivity(i);
			} else if (arg2 == 6) {
				msg.obj = getString(R.string.video_not_exist);
				CommonDialogs.showErrorMessage(context, msg);
			} else {
				CommonDialogs.showErrorMessage(context, msg);
				if (arg2 == -5) {
					AppLogger.logError(TAG, "REQ_DELETE_DEVICE_FILE ERROR");
				}
			}
			break;
		}
		// A failed system-property request shows its error, and the screen gets no adapter from
		// this path.
		case 200:
			CommonDialogs.hideProgressDialog();
			if (result == null) {
				CommonDialogs.showErrorDialog(context, 4);
			} else if (result.equals("Wrong API key")) {
				Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
				startActivity(i);
			} else {
				CommonDialogs.showErrorMessage(context, msg);
				if (arg2 == -5) {
					AppLogger.logError(TAG, "REQ_DELETE_DEVICE_FILE ERROR");
				}
			}
			break;
		default:
			AppLogger
					.logError(TAG,
							"Unknown message in FRIENDS SHARING WITH ME server communications handler.");

		}
		msg.recycle();
	}

	// ---------------------------------------------------------------------------------------------------------------
	// HELPER METHODS
	// ---------------------------------------------------------------------------------------------------------------
	private void applyPendingAction() {
		// 5 toggles the favourite and 6 toggles the viewed flag of the file at selectedIndex; any
		// other value does nothing.
		if (pendingAction == 5) {
			toggleFavourite(selectedIndex);
		} else if (pendingAction == 6) {
			toggleViewed(selectedIndex);
		}
	}

	private void playCurrentFile() {
		final String m_sUrl;
		// Example: selectedIndex 2 with playPending false scrolls to 1 and plays fileList[1]; at
		// index 0 nothing plays. With playPending true, the file at selectedIndex itself is played
		// in the adapter's current frame.
		if (playPending == false) {
			if (selectedIndex > 0) {
				carouselRecycler.getLayoutManager().scrollToPosition(selectedIndex - 1);
				final PPDeviceFileDetailsModel m_DeviceFileDetailsList = fileAdapter.fileList
						.get(selectedIndex - 1);
				mediaType = (m_DeviceFileDetailsList.sType != null) ? Integer
						.parseInt(m_DeviceFileDetailsList.sType) : 1;
				// The temp key in the URL comes from the adapter, not from the service's file
				// info.
				m_sUrl = PPApp.getServerUrl()
						+ "/espapi/cloud/json/files/"
						+ fileAdapter.tempKey + "/"
						+ m_DeviceFileDetailsList.sId;
				playMediaInView(m_sUrl, mediaType,
						m_DeviceFileDetailsList.sName, scrollingRecycler);
			}
		} else {
			final PPDeviceFileDetailsModel m_DeviceFileDetailsList = fileAdapter.fileList
					.get(selectedIndex);
			mediaType = (m_DeviceFileDetailsList.sType != null) ? Integer
					.parseInt(m_DeviceFileDetailsList.sType) : 1;
			m_sUrl = PPApp.getServerUrl()
					+ "/espapi/cloud/json/files/"
					+ fileAdapter.tempKey + "/"
					+ m_DeviceFileDetailsList.sId;
			showPreview(m_sUrl, mediaType, m_DeviceFileDetailsList.sName,
					fileAdapter.getCurrentFrame());
			playPending = false;

		}
	}

	// when the system property retrieval finished
	private void initBasicAdapter() {
		// This adapter is built without a file list, after the system property response arrives.
		fileAdapter = new FriendFileAdapter(context, this);
		carouselRecycler.setAdapter(fileAdapter);
	}

	// when file retrieval by the device finished
	private void initFileAdapter() {
		PPDeviceFileInfoModel m_DeviceFileInfoModel = deviceFileService
				.getFileInfo();
		// pendingAction and mediaAction are ints passed by value, so the adapter gets their values
		// at this moment and does not see later changes through these arguments.
		fileAdapter = new FriendFileAdapter(context,
				m_DeviceFileInfoModel.fileList,
				m_DeviceFileInfoModel.sTempKey, pendingAction, mediaAction,
				this, deviceFileService, friendInfo.getFullName(), TAG);
		carouselRecycler.setAdapter(fileAdapter);
	}

	/**************************
	 * RETRIEVE THE SNAPSHOT THROUGH HTTP
	 **********************************************/
	public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Downloads an image on a background thread and puts it in the target view on the UI
		 * thread.
		 */
		private String imageUrl;
		private ImageView targetImageView;

		public BitmapLoadTask(String imageUrl, ImageView targetImageView) {
			this.imageUrl = imageUrl;
			this.targetImageView = targetImageView;
		}

		/**
		 * Any exception gives null. The stream and the connection are closed in finally whether
		 * decoding succeeds or fails, and BitmapFactory also returns null for data it cannot
		 * decode.
		 */
		protected Bitmap loadBitmap(Void... params) {
			Bitmap bitmap = null;
			HttpURLConnection connection = null;
			InputStream input = null;
			try {
				URL url = new URL(imageUrl);
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				input = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(input);
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null bitmap clears the target view instead of keeping the old image.
			targetImageView.setImageBitmap(result);
		}

		@Override
		protected Bitmap doInBackground(Void[] params) {
			// Runs off the UI thread; all of the network work is in loadBitmap.
			return loadBitmap(params);
		}

	}

	private RelativeLayout carouselContainer = null;

	/**
	 * Set through setSpeed and reset to 0 when a player is stopped. 5 makes the 215 response
	 * toggle the favourite, 6 is the viewed toggle in applyPendingAction, and 12 stops an idle
	 * scroll from stopping playback.
	 */
	private int pendingAction = 0;

	/**
	 * 4 right after resume until the first file-list response switches it to 1. 2 makes
	 * onActivityResult replay the system video. The value is also sent as the "ACTION" extra to
	 * the full-screen player.
	 */
	private int mediaAction = 0;

	/**
	 * pageSize and pageOffset are sent with every file-list request made here, and PtzView callers
	 * read them through getCurrentPreset and getSpeed.
	 */
	public int pageSize = 50;

	public int pageOffset = 0;

}
