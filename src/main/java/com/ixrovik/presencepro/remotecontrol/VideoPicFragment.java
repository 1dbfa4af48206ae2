/*
 * Shows the signed-in user's cloud-stored recordings in a horizontal carousel, with a day-by-day
 * timeline strip below it, and plays the centred item inline. initViews subscribes callbackHandler
 * to three singleton managers and requests an aggregated summary. Replies come back through
 * onRequestSuccess and onRequestFailure, keyed by request id, and chain like this: aggregated
 * summary, then a file page request, then displayFiles, which builds the VideoListAdapter for the
 * carousel and a TimelineAdapter for the strip. When the server has no files, a getting-started
 * video URL is requested instead and the user is offered a local-camera prompt. Each selection
 * creates a fresh player view, which releasePlayers or the completion listener tears down; the
 * subscribed flag keeps the handlers from being registered twice across onStart, onResume and
 * onPause.
 */
package com.ixrovik.presencepro.remotecontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.adapter.VideoListAdapter;
import com.ixrovik.presencepro.interfaces.PtzView;
import com.ixrovik.presencepro.interfaces.VisibilityListener;
import com.ixrovik.presencepro.requests.VideoFileRequest;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.helpers.SizeUtils;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.presencepro.views.camera.PPLocalCameraActivity;
import com.ixrovik.presencepro.views.videos.PPVideoFullScreenActivity;
import com.ixrovik.presencepro.views.videos.PPVideoProgressBar;
import com.ixrovik.presencepro.views.videos.PPVideoSettingsActivity;
import com.ixrovik.presencepro.widget.carousel.PPLinearLayoutManager;
import com.ixrovik.presencepro.widget.timline.PPHorizontalListView;
import com.ixrovik.presencepro.widget.timline.PPVideoGroupBarView;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.request.ResponseHandler;
import com.ixrovik.virtuoso.models.PPAggregatedFileSummaryModel;
import com.ixrovik.virtuoso.models.PPAggregatedListFileModel;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPicFragment extends Fragment
        implements VisibilityListener, PtzView, ResponseListener {

    /**
     * Passed to each manager's registerHandler under the tag "PPVideoPicFragment" so replies reach
     * this fragment's ResponseListener methods; it also posts delayedCheck and supplies the
     * Message objects used inside both callbacks.
     */
    private final ResponseHandler callbackHandler = new ResponseHandler(this);
    /**
     * Page size for requestFileList and the step by which TimelineAdapter.getView advances
     * pageOffset; getCurrentPreset reports it.
     */
    public int pageSize = 500;
    public int pageOffset = 0;
    /**
     * Static, so another screen can set it before this fragment starts; while true, initViews
     * reads a "mediaID" extra from the host intent, and the next displayFiles scrolls to that file
     * and then clears the flag.
     */
    public static boolean openFromRemote = false;
    private com.ixrovik.presencepro.widget.carousel.CarouselEffect carouselEffect = null;
    private RecyclerView mainList;
    private RecyclerView activeList;
    private LinearLayoutManager centerLayoutManager;
    private TextView centerIndicator = null;
    private int imageHeight = 0;
    private PPLinearLayoutManager carouselLayoutManager;
    /**
     * Source of every file model read here; getFileInfo, getAggregatedFileInfo, getLastNFileInfo
     * and getOldestFileInfo are re-read on each use rather than cached.
     */
    private com.ixrovik.virtuoso.device.DataUploader deviceFileManager =
            com.ixrovik.virtuoso.device.DataUploader.getInstance();
    private com.ixrovik.virtuoso.device.UserSession m_UserManager =
            com.ixrovik.virtuoso.device.UserSession.getInstance();
    private SettingsManager m_PopertyManager = SettingsManager.getInstance();
    private VideoListAdapter fileAdapter = null;
    private Context context = null;
    private Button editButton = null;
    /**
     * Shared action code. setSpeed writes it, and so do the timeline listeners (12 for a bar tap,
     * 13 for a strip scroll) and releasePlayers (0). Code 12 stops the carousel's idle handler
     * from re-syncing the timeline; 5 makes an attribute-update reply toggle the favourite flag.
     */
    private int actionType = 0;
    /**
     * 1 while a real file list is shown, 2 while the getting-started content is shown; it is
     * handed to VideoListAdapter and to the full-screen intent as "ACTION", and read back through
     * getMaxPreset.
     */
    private int listMode = 0;
    private int sdkVersion;
    /**
     * Filled by splitting a comma-separated property value in handlePropertyResult and exposed
     * through getPresetNames; stays null until such a value arrives.
     */
    private String[] fileUrls;
    /**
     * Read from the data store on each onStart; when false, new players loop, and when true, the
     * completion listener moves on to the next carousel item.
     */
    private boolean autoPlay = false;
    private boolean portrait = true;
    /**
     * Written as 1 on landscape and 0 on portrait in onConfigurationChanged.
     */
    private int lastOrientation = -1;
    /**
     * Created once by scheduleDelayedCheck and reposted by itself every 20000 ms until onPause
     * removes it from callbackHandler.
     */
    private Runnable delayedCheck = null;
    /**
     * Spinner created with each player view and nulled with it, so it is non-null exactly while a
     * player exists.
     */
    private ProgressBar loadingBar = null;
    private PPHorizontalListView timelineList = null;
    private TimelineAdapter timelineAdapter = null;
    private com.ixrovik.presencepro.widget.timline.TimeLineManager timelineManager = null;
    private RelativeLayout backgroundLayout = null;
    private RelativeLayout topView = null;
    private GestureDetector gestureDetector = null;
    /**
     * Set by the gesture listener when the finger moves left (first touch x greater than current
     * x); a drag that then starts with position 0 as the last visible item refetches the first
     * page and clears it.
     */
    private boolean scrolledRight = false;
    private boolean initialLoadDone = false;
    private FrameLayout videoContainer = null;
    private ImageView playIcon = null;
    /**
     * Set through setMuted; when true, the next successful attribute update plays the item at
     * currentPosition in the adapter's video frame.
     */
    private boolean viewPending = false;
    private RelativeLayout previewLayout = null;
    private ImageView previewImage = null;
    private PPVideoProgressBar usageBar = null;
    private TextView spaceUsedText = null;
    private com.ixrovik.presencepro.widget.media.PPMediaView videoPlayer = null;
    private com.ixrovik.presencepro.widget.media.MediaPlayerView picturePlayer =  null;
    /**
     * Raised in initViews so the first file-list reply (ids 211 or 229) goes through
     * checkFileExistence; later replies go straight to displayFiles.
     */
    private boolean firstLoad = false;
    private ImageView snapshotView = null;
    private ProgressDialog progressDialog = null;
    /**
     * While true, the carousel settling does not release the players, so a player started by the
     * completion listener survives the scroll it causes; showPreview, onPlaybackError and short
     * drags clear it.
     */
    private boolean suppressAutoPlay = false;
    /**
     * The host activity, set in onStart.
     */
    private Context hostActivity = null;
    /**
     * Stops the idle handler from issuing another page request; only the 2000 ms timer started in
     * loadMoreFiles clears it.
     */
    private boolean loadingMore = false;
    private TimerTask hideTask;
    private Timer hideTimer;
    private com.ixrovik.presencepro.widget.timline.TimelineDay currentDay;
    /**
     * Once true, TimelineAdapter.getView stops asking the timeline manager whether more files are
     * needed.
     */
    private boolean timelineBound = false;
    /**
     * Guards registerHandler so initViews and onResume do not subscribe twice; onPause clears it
     * after unregistering.
     */
    private boolean subscribed = false;


    /**
     * Adapter index of the last visible carousel item, recomputed on every scroll-state change; it
     * is -1 when nothing is visible, and many handlers index fileAdapter.items with it.
     */
    private int currentPosition = 0;
    /**
     * File id taken from the "mediaID" extra when opened from the remote page; displayFiles
     * searches the adapter for it.
     */
    private String requestedMediaId = "";
    /**
     * File total from the previous totals reply; 0 means none has been seen yet, so the first
     * reply only records the value.
     */
    private int lastFileTotal = 0;
    /**
     * The aggregated summary is requested twice: the first reply only records its start date and
     * re-requests from it, and this flag marks that the second reply is due.
     */
    private boolean aggregateStarted = false;

    /**
     * Parsed from the file's sType, defaulting to 1; the value 2 routes to the still-image path,
     * which hides the carousel and the timeline.
     */
    private int mediaType = 0;
    private PPDeviceFileDetailsModel selectedFile;
    private int savedCount = 0;
    private View rootView = null;

    /**
     * Only inflates the layout; view lookups wait for onStart, where getView() already returns
     * this root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_pic_list, container, false);
    }

    /**
     * Orientation and the auto-replay preference are re-read on every start. The badge stored
     * under the key "3" is cleared, and notifications are requested only when it was non-zero.
     * initViews runs whenever neither player exists, so after a release a restart rebuilds the
     * views and asks again for the aggregated summary; otherwise only the shared edit button is
     * shown again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.setHasOptionsMenu(true);
        rootView = getView();
        hostActivity = getActivity();
        portrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
        autoPlay = !PPApp.dataStore.isAutoReplayDisabled();
        String number = Integer.toString(3);
        savedCount = PPApp.dataStore.getBadgeCount(number, PPApp.dataStore.getUserId());
        if (savedCount != 0) {
            m_UserManager.requestNotifications("PPVideoPicFragment", number);
            PPApp.dataStore.setBadgeCount(number, 0, PPApp.dataStore.getUserId());
        }
        if (videoPlayer == null && picturePlayer == null) {
            initViews();
        } else {
            editButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Subscribes before issuing the first request so its reply reaches callbackHandler. It then
     * binds the views, the action-bar edit button, the reversed horizontal carousel with its
     * snapping scroll listener, and the gesture-fed touch listener. The action bar's custom view
     * must contain btnedit.
     */
    private void initViews() {
        if (!subscribed) {
            deviceFileManager.registerHandler(callbackHandler, "PPVideoPicFragment");
            m_UserManager.registerHandler(callbackHandler, "PPVideoPicFragment");
            m_PopertyManager.registerHandler(callbackHandler, "PPVideoPicFragment");
            subscribed = true;
        }
        // setting initial values
        context = hostActivity;
        sdkVersion = Build.VERSION.SDK_INT;
        currentPosition = 0;
        View abView = ((android.app.Activity)hostActivity).getActionBar().getCustomView();
        // Must exist before any player is built, since PPMediaView receives it to report errors.
        videoHandler = new VideoHandler();
        editButton = (Button) abView.findViewById(R.id.btnedit);
        editButton.setText(R.string.setting);
        editButton.setVisibility(View.VISIBLE);
        usageBar = (PPVideoProgressBar) rootView.findViewById(R.id.pb_video_usage);
        timelineList = (PPHorizontalListView) rootView.findViewById(R.id.timelineView);
        spaceUsedText = (TextView) rootView.findViewById(R.id.tv_video_space_used);
        backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.rl_background);
        topView = (RelativeLayout) rootView.findViewById(R.id.topview);
        snapshotView = (ImageView) rootView.findViewById(R.id.iv_snapshot);
        // Tapping the still image returns to the carousel; the usage text, bar and timeline come
        // back only in portrait.
        snapshotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snapshotView.setVisibility(View.GONE);
                mainList.setVisibility(View.VISIBLE);
                if (!portrait) {
                    spaceUsedText.setVisibility(View.GONE);
                    usageBar.setVisibility(View.GONE);
                    timelineList.setVisibility(View.GONE);
                } else {
                    spaceUsedText.setVisibility(View.VISIBLE);
                    usageBar.setVisibility(View.VISIBLE);
                    timelineList.setVisibility(View.VISIBLE);
                    mainList.setVisibility(View.VISIBLE);
                }
            }
        });
        if (PPApp.dataStore.isDeveloperMode()) {
            backgroundLayout.setBackgroundResource(R.color.developer_mode);
        }
        // request the aggregated file list
        deviceFileManager.requestAggregatedFiles("PPVideoPicFragment", "2",
                "false", "0", null, null);
        firstLoad = true;
        CommonDialogs.showProgressDialog(context, true);
        // gestureListener is an instance field initialised before onStart, so it is ready here.
        gestureDetector = new GestureDetector(context, gestureListener);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens settings with request code 1 and pauses any running player; a result code
                // of 1 from settings makes onActivityResult drop the adapter.
                Intent m_CallVideoSettingsActivity = new Intent(context,
                        PPVideoSettingsActivity.class);
                startActivityForResult(m_CallVideoSettingsActivity, 1);
                if(videoPlayer != null && videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                }
                if(picturePlayer != null && picturePlayer.isPlaying()) {
                    picturePlayer.pause();
                }
            }
        });
        // setting image list
        mainList = (RecyclerView) rootView.findViewById(R.id.list);
        // Horizontal (orientation 0) and reversed, so adapter index 0 sits at the right end and
        // higher indices extend to the left.
        carouselLayoutManager = new PPLinearLayoutManager(hostActivity);
        // horizontal orientation
        carouselLayoutManager.setOrientation(0);
        carouselLayoutManager.setReverseLayout(true);
        mainList.setLayoutManager(carouselLayoutManager);
        // Must follow setLayoutManager because the CarouselEffect it installs holds
        // carouselLayoutManager.
        setupCarousel();
        centerIndicator = (TextView) rootView.findViewById(R.id.centerIndicator);

        mainList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentPosition = carouselLayoutManager.findLastVisibleItemPosition();
                // state 0: idle, state 1: dragging
                if(newState == 0 && mediaType != 2) {
                    // Idle handling is skipped while actionType is 12, so a jump from a timeline
                    // bar tap is not answered by scrolling the timeline back to the carousel's
                    // item.
                    if(fileAdapter != null && fileAdapter.items != null &&
                            actionType != 12 && fileAdapter.items.size() > 0) {
                        if (currentPosition >= 0) {
                            String sID = fileAdapter.items.get(currentPosition).sId;
                            timelineManager.scrollToFile(sID);
                        }
                        // Settling after a swipe stops and removes any inline player, unless the
                        // completion listener has just started one.
                        if(!suppressAutoPlay){
                            releasePlayers();
                        }
                        AppLogger.logDebug("PPVideoPicFragment", "Current position = " + currentPosition);
                        AppLogger.logDebug("PPVideoPicFragment", "Current List size  = " + fileAdapter.items.size());
                        AppLogger.logDebug("PPVideoPicFragment", "Total counts  = " + totalFileCount);
                        // Pages in more files when the last loaded item is the one in view. For
                        // example, with 100 items loaded, position 99 visible and totalFileCount
                        // 250, the next page is requested, and loadingMore blocks repeats for 2
                        // seconds.
                        if (currentPosition == fileAdapter.items.size() -1 && !loadingMore) {
                            if (fileAdapter.items.size() < totalFileCount) {
                                loadMoreFiles(fileAdapter.items.get(currentPosition).sCreationDate);
                                loadingMore = true;
                            }
                        }
                    }
                }else if(newState == 1 && currentPosition == 0 && scrolledRight) {
                    deviceFileManager.requestFileList("PPVideoPicFragment", pageSize, 0, "files", "creationTime", "desc");
                    CommonDialogs.showProgressDialog(context, false);
                    AppLogger.logDebug("PPVideoPicFragment", "Update in the right end");
                    scrolledRight = false;
                }
                // Snaps the nearest item to the centre indicator. With a pivot of 540 px and a
                // centred view spanning 400 to 700, the view's centre is 550, so the list scrolls
                // 10 px.
                centerLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int mCenterPivot = (centerIndicator.getLeft() + centerIndicator.getRight()) / 2;
                // Get the item that is centred.
                View view = findCenteredView(centerLayoutManager, mCenterPivot);
                if (view != null) {
                    int scrollNeeded;
                    if (centerLayoutManager.getOrientation() == 0) {
                        // Find the centre of that item
                        int currentViewCenter = (view.getLeft() + view.getRight()) / 2;
                        // Identify the required scroll to centre that item
                        scrollNeeded = currentViewCenter - mCenterPivot;
                    } else {
                        // Find the centre of that item
                        int currentViewCenter = (view.getTop() + view.getBottom()) / 2;
                        // Identify the required scroll to centre that item
                        scrollNeeded = currentViewCenter - mCenterPivot;
                    }
                    // Scroll the difference.
                    recyclerView.smoothScrollBy(scrollNeeded, 0);

                }
                // Remembered so the completion listener and playCurrentFile can find the item view
                // to play the next file in.
                activeList = recyclerView;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

    // if open from remote page starts playing the current list
        if (openFromRemote) {
            // Position is reset so a missing or unmatched mediaID leaves the carousel at index 0.
            currentPosition = 0;
            Bundle bunPresence = ((android.app.Activity)hostActivity).getIntent().getExtras();
            if (bunPresence != null && bunPresence.containsKey("mediaID")) {
                requestedMediaId = bunPresence.getString("mediaID");
            }
        }
        //  setting portrait and landscape view
        if (!portrait) {
            spaceUsedText.setVisibility(View.GONE);
            usageBar.setVisibility(View.GONE);
            timelineList.setVisibility(View.GONE);
        } else {
            spaceUsedText.setVisibility(View.VISIBLE);
            usageBar.setVisibility(View.VISIBLE);
            timelineList.setVisibility(View.VISIBLE);
        }

        // Returns false so the RecyclerView still receives every event; the detector only watches
        // the motion.
        mainList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }


    /**
     * Re-subscribes after onPause. A result parked in PresenceActivity's static fields under
     * request code 2, the code used to launch full-screen playback, is replayed through
     * onActivityResult and then cleared so it is not replayed on a later resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!subscribed) {
            deviceFileManager.registerHandler(callbackHandler, "PPVideoPicFragment");
            m_UserManager.registerHandler(callbackHandler, "PPVideoPicFragment");
            m_PopertyManager.registerHandler(callbackHandler, "PPVideoPicFragment");
            subscribed = true;
        }

        if (PresenceActivity.requestCode == 2) {
            onActivityResult(PresenceActivity.requestCode, PresenceActivity.resultCode ,
                    PresenceActivity.resultData);
            PresenceActivity.clearPendingResult();
        }
    }

    /**
     * Carousel scrolling is disabled while the result is handled and re-enabled at the end. On
     * RESULT_OK in list mode, the file at currentPosition is rebuilt as server URL plus
     * "/espapi/cloud/json/files/" plus temp key, "/" and file id, then shown again from the "SEEK"
     * offset. In mode 2 the sample video is replayed. A result code of 1 releases players and
     * drops the adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        setEnabledState(false);
        if (resultCode == Activity.RESULT_OK) {
            if (sdkVersion > 14) {
                PPDeviceFileInfoModel m_DeviceFileInfoModel = deviceFileManager.getFileInfo();
                // handles view mode
                if (listMode != 2) {
                    // The data intent must be non-null in this branch, because the seek offset is
                    // read from it.
                    if (m_DeviceFileInfoModel.fileList != null && !m_DeviceFileInfoModel.fileList.isEmpty()) {
                        PPDeviceFileDetailsModel m_DeviceFileDetailsList = m_DeviceFileInfoModel.fileList.get(currentPosition);
                        String m_sUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + m_DeviceFileInfoModel.sTempKey + "/" + m_DeviceFileDetailsList.sId;
                        mediaType = 1;
                        if (m_DeviceFileDetailsList.sType != null) {
                            mediaType = Integer.parseInt(m_DeviceFileDetailsList.sType);
                        }
                        // Update video position to videos in list view
                        seekPosition = data.getIntExtra("SEEK", 0);
                        showPreview(m_sUrl, mediaType, m_DeviceFileDetailsList.sName ,videoContainer);
                    }
                } else {
                    // handles default video mode
                    listMode = 2;
                    showPreview(sampleVideoUrl, 1, ".mp4", videoContainer);
                }
            }
        }
        else if (resultCode == 1) {
            // refresh the video list
            if (sdkVersion > 14) {
                releasePlayers();
                fileAdapter = null;
            }
        }
        setEnabledState(true);
    }

    /**
     * Phones hide the usage text, bar and timeline in landscape, while tablets keep them and
     * re-sync the timeline. Portrait on phones restores them unless a still image is showing. Each
     * branch then nudges the carousel by a negative dp amount after 500 ms so the snapping
     * listener re-centres an item in the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!VirtuosoUtils.isTablet(context)) {
                spaceUsedText.setVisibility(View.GONE);
                usageBar.setVisibility(View.GONE);
                timelineList.setVisibility(View.GONE);
            } else {
                updateTimelineSelection();
            }
            portrait = false;
            lastOrientation = 1;
            // scroll position when in landscape.
            scrollListBy(VirtuosoUtils.dpToPx(hostActivity, -10.0), 500);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!VirtuosoUtils.isTablet(context)) {
                if (mediaType == 2) {
                    spaceUsedText.setVisibility(View.GONE);
                    usageBar.setVisibility(View.GONE);
                    timelineList.setVisibility(View.GONE);
                } else {
                    spaceUsedText.setVisibility(View.VISIBLE);
                    usageBar.setVisibility(View.VISIBLE);
                    timelineList.setVisibility(View.VISIBLE);
                }
            }
            portrait = true;
            lastOrientation = 0;
            // scroll position when in portrait.
            scrollListBy(VirtuosoUtils.dpToPx(hostActivity, -30.0), 500);
        }
    }

    /**
     * Cancels pending scroll nudges and the polling runnable before unregistering, so none fires
     * while paused. A still image being shown is dismissed so the carousel is visible on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        delayHandler.removeCallbacksAndMessages(null);
        callbackHandler.removeCallbacks(delayedCheck);
        deviceFileManager.unregisterHandler("PPVideoPicFragment");
        m_UserManager.unregisterHandler("PPVideoPicFragment");
        m_PopertyManager.unregisterHandler("PPVideoPicFragment");
        subscribed = false;
        if(videoPlayer != null) {
            videoPlayer.pause();
        }
        if (mediaType == 2) {
            snapshotView.setVisibility(View.GONE);
            mainList.setVisibility(View.VISIBLE);
            spaceUsedText.setVisibility(View.VISIBLE);
            usageBar.setVisibility(View.VISIBLE);
            timelineList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The edit button lives in the shared action bar, so it is hidden whenever this fragment
        // is not visible.
        editButton.setVisibility(View.GONE);
    }

    /**
     * First URL from the getting-started property that contains "mp4"; replayed in list mode 2 and
     * exposed through getStatus.
     */
    private String sampleVideoUrl = null;

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object results, String sTag) {
        // Built only so the result object can be read and passed on as msg.obj; it is recycled
        // after the switch.
        Message msg = callbackHandler.obtainMessage(reqid, arg1, arg2, results);
        switch (reqid) {
            // File page reply (logged as REQ_GET_FILES); the first one after initViews checks
            // whether any file exists, later ones refresh the display.
            case 211: {
                if (firstLoad) {
                    checkFileExistence();
                    firstLoad = false;
                    AppLogger.logDebug("PPVideoPicFragment", "REQ_GET_FILES EXIST CHECK");
                } else {
                    displayFiles(null);
                    AppLogger.logDebug("PPVideoPicFragment", "REQ_GET_FILES");
                }
                AppLogger.logDebug("PPVideoPicFragment", "REQ_GET_FILES SUCCESS");
                break;
            }
            case 217: {
                loadAggregatedFiles();
                AppLogger.logDebug("PPVideoPicFragment", "REQ_GET_AGGREGATED_FILE_LIST SUCCESS");
                break;
            }
            case 229: {
                if (firstLoad) {
                    checkFileExistence();
                    firstLoad = false;
                    AppLogger.logDebug("PPVideoPicFragment", "REQ_GET_LAST_N_FILES EXIST CHECK");
                } else {
                    // The last-N list is appended in place to the manager's main file list, so
                    // that same object holds the combined list when displayFiles receives it.
                    if (deviceFileManager.getLastNFileInfo().fileList != null && deviceFileManager.getLastNFileInfo().fileList.size() > 0) {
                        PPDeviceFileInfoModel deviceFileInfoModel =
                                deviceFileManager.getFileInfo();
                        deviceFileInfoModel.fileList.addAll(deviceFileManager.getLastNFileInfo().fileList);
                        displayFiles(deviceFileInfoModel);
                    }

                    AppLogger.logDebug("PPVideoPicFragment", "REQ_GET_LAST_N_FILES");
                }
                AppLogger.logDebug("PPVideoPicFragment", "REQ_GET_LAST_N_FILES SUCCESS");
                break;
            }
            case 133: {
                AppLogger.logDebug("PPVideoPicFragment", "REQ_PUT_RESET_BADGES SUCCESS");
                break;
            }
            case 226: {
                loadOldFiles();
                AppLogger.logDebug("PPVideoPicFragment", "REQ_GET_OLD_FILES SUCCESS");
                break;
            }
            // Property reply, handled in two phases. A value containing "mp4" is kept as the
            // sample URL and triggers a second request for the video array. A value without it is
            // split into fileUrls; the carousel then switches to getting-started mode with an
            // adapter that has no file list, and the camera prompt is shown.
            case 200: {
                String sUrl = (String) msg.obj;
                if (sUrl != null) {
                    if (sUrl.contains("mp4")) {
                        sampleVideoUrl = (String) msg.obj;
                        String defUrl = "http://media.example/email/SetupShort.mp4";
                        sampleVideoUrl = sampleVideoUrl == null ? defUrl : (sampleVideoUrl.contains("mp4") ? sampleVideoUrl : defUrl);
                        m_PopertyManager.requestSystemProperty("PPVideoPicFragment", "getting-started-video-array");
                    } else {
                        handlePropertyResult(msg.obj);
                        listMode = 2;
                        fileAdapter = new VideoListAdapter(context, this);
                        mainList.setAdapter(fileAdapter);
                        scrollListBy(50, 0);
                        if (CommonDialogs.isProgressShowing()) CommonDialogs.hideProgressDialog();
                        AppLogger.logDebug("PPVideoPicFragment", "REQ_GET_SYSTEM_OR_USER_PROPERTY " +
                                "getting-started-video-array SUCCESS");
						showNoVideosDialog();
                    }
                }
                break;
            }
            // Attribute update reply. Action 5 applies the pending favourite toggle; otherwise the
            // current or previous file is played. Scrolling is re-enabled either way.
            case 215: {
                if (actionType == 5) {
                    applyPendingFavouriteChange();
                } else {
                    playCurrentFile();
                }
                setEnabledState(true);
                AppLogger.logDebug("PPVideoPicFragment", "REQ_PUT_UPDATE_FILE_ATTRIBUTES SUCCESS");
                break;
            }
            // Delete reply: the item at currentPosition leaves both lists and storage usage drops
            // by its size; the 50 px nudge lets the snapping listener centre a neighbour.
            case 216: {
                scrollListBy(50, 0);
                if (CommonDialogs.isProgressShowing()) CommonDialogs.hideProgressDialog();
                removeFile(currentPosition);
                AppLogger.logDebug("PPVideoPicFragment", "REQ_DELETE_FILE SUCCESS");
                break;
            }
            // Polled totals. A change in file count while no video plays sends what 2 to the host
            // activity's handler. For example, 40 then 41 with nothing playing posts it, while the
            // first reply (lastFileTotal 0) only records 40.
            case 246: {

                int iFileTotal = m_UserManager.getUserTotals().getFilesTotal();
                if (lastFileTotal > 0 && iFileTotal != lastFileTotal &&
                    (videoPlayer == null || !videoPlayer.isPlaying())) {
                    Message activityMsg = ((PresenceActivity) hostActivity).getMessageHandler().obtainMessage();
                    activityMsg.what = 2;
                    activityMsg.sendToTarget();
                }
                lastFileTotal = iFileTotal;
                AppLogger.logDebug("PPVideoPicFragment", "REQ_GET_USER_TOTALS SUCCESS");
                break;
            }
            default:
                break;
        }
        msg.recycle();
    }

    /**
     * Every failure hides the progress dialog first. For ids 216, 200 and 215, an arg2 of 2 sends
     * the user to PPRegisterOrSigninActivity and finishes the host; other attribute-update
     * failures show the video_error text.
     */
    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object results, String sTag) {
        Message msg = callbackHandler.obtainMessage(reqid, arg1, arg2, results);
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
        switch (reqid) {
            case 211: {
                AppLogger.logError("PPVideoPicFragment", "REQ_GET_FILES FAILURE");
                break;
            }
            case 133: {
                AppLogger.logError("PPVideoPicFragment", "REQ_PUT_RESET_BADGES FAILURE");
                break;
            }
            case 216: {
                if (arg2 == 2) {
                    Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                    getActivity().startActivity(i);
                    getActivity().finish();
                }
                AppLogger.logError("PPVideoPicFragment", "REQ_DELETE_FILE FAILURE");
                break;
            }
            case 217: {
                AppLogger.logError("PPVideoPicFragment", "REQ_GET_AGGREGATED_FILE_LIST FAILURE");
                break;
            }
            case 246: {
                AppLogger.logError("PPVideoPicFragment", "REQ_GET_USER_TOTALS FAILURE");
                break;
            }
            case 226: {
                AppLogger.logError("PPVideoPicFragment", "REQ_GET_OLD_FILES SUCCESS");
                break;
            }
            case 229: {
                AppLogger.logError("PPVideoPicFragment", "REQ_GET_FILES FAILURE");
                break;
            }
            case 200: {
                if (arg2 == 2) {
                    Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                    getActivity().startActivity(i);
                    getActivity().finish();
                }
                AppLogger.logError("PPVideoPicFragment", "REQ_GET_SYSTEM_OR_USER_PROPERTY FAILURE");
                break;
            }
            case 215: {
                if (arg2 == 2) {
                    Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
                    getActivity().startActivity(i);
                    getActivity().finish();
                } else {
                    // The reused message carries the error text to showErrorMessage.
                    msg.obj = getString(R.string.video_error);
                    CommonDialogs.showErrorMessage(context, msg);
                }
                setEnabledState(true);
                AppLogger.logError("PPVideoPicFragment", "REQ_PUT_UPDATE_FILE_ATTRIBUTES FAILURE");
                break;
            }
            default:
                break;
        }
        msg.recycle();
    }

    /**
     * Null or empty results leave fileUrls as it was; "a,b,c" becomes three entries, with no
     * trimming.
     */
    private void handlePropertyResult(Object result) {
        if (result != null) {
            String sUrl = result.toString();
            if (!sUrl.equals("")) {
                fileUrls = sUrl.split(",");
            }
        }
    }

    // checks if any files exists on the server,
    // if not show the first time experience
    private void checkFileExistence() {
        // A null list, not an empty one, selects the getting-started path. It shows zero usage,
        // builds a timeline with no anchor file and requests the getting-started video URL, whose
        // reply is case 200. Any non-null list goes to refreshFileList.
        PPDeviceFileInfoModel m_DeviceFileInfoModel = deviceFileManager.getFileInfo();
        if (m_DeviceFileInfoModel.fileList == null) {
            listMode = 2;
            updateStorageUsage(0);
            timelineManager = new com.ixrovik.presencepro.widget.timline.TimeLineManager(context, timelineList, null);
            timelineAdapter = new TimelineAdapter(context, timelineManager.getDayModels());
            timelineList.setAdapter(timelineAdapter);
            if (portrait) {
                timelineList.setVisibility(View.VISIBLE);
            }
            // The last row is labelled tomorrow by the adapter, so count minus 2 selects the day
            // before it.
            timelineList.setSelection(timelineAdapter.getCount() - 2);
            m_PopertyManager.requestSystemProperty("PPVideoPicFragment",
                    "android-getting-started-video-url");
            if(!CommonDialogs.isProgressShowing()){
                CommonDialogs.showProgressDialog(context, false);
            }
            AppLogger.logDebug("PPVideoPicFragment", "First time video");
        } else {
            refreshFileList();
        }
    }

    private String endDate = null;
    private String startDate = null;
    private int totalFileCount = 0;

    /**
     * totalFileCount is refreshed from every reply. The first reply re-requests the summary from
     * its own start date. On the second, a null summary list falls back to checkFileExistence;
     * otherwise one request for 100 files is made from endDate. For example, with start 2000 ms
     * and last entry 1500 ms, endDate is the entry's date; with a last entry of 2500 ms, it is the
     * start date.
     */
    private void loadAggregatedFiles() {
        totalFileCount = deviceFileManager.getAggregatedFileInfo().getFileCount();
        if (!aggregateStarted) {
            aggregateStarted = true;
            startDate = deviceFileManager.getAggregatedFileInfo().getStartDate();
            deviceFileManager.requestAggregatedFiles("PPVideoPicFragment",
                    "2", "false", "0", startDate, null);
        }
        else {
            if (deviceFileManager.getAggregatedFileInfo().getSummaryModelList() == null) {
                checkFileExistence();
            }
            else {

                // Only the final summary entry is acted on; earlier iterations do nothing.
                for (int i = 0; i < deviceFileManager.getAggregatedFileInfo().
                        getSummaryModelList().size(); i++) {
                    if (i == deviceFileManager.getAggregatedFileInfo().
                            getSummaryModelList().size() - 1) {
                        if (deviceFileManager.getAggregatedFileInfo().getStartDateMs() >
                                ((PPAggregatedFileSummaryModel) deviceFileManager.getAggregatedFileInfo().
                                        getSummaryModelList().get(i)).getDateMs()) {
                            endDate = ((PPAggregatedFileSummaryModel) deviceFileManager.getAggregatedFileInfo().
                                    getSummaryModelList().get(i)).getDate();
                            deviceFileManager.requestFiles("PPVideoPicFragment",
                                    "100", endDate, null, null, null, null, true);
                        } else {
                            endDate =  deviceFileManager.getAggregatedFileInfo().getStartDate();
                            deviceFileManager.requestFiles("PPVideoPicFragment",
                                    "100", endDate, null, null, null, null, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The argument is overwritten by the creation date of the last file in the manager's list, so
     * the caller's value does not decide the cursor. The next 100 files from endDate are
     * requested, and the 2 s timer later reopens paging.
     */
    private void loadMoreFiles(String creationTime) {
        PPDeviceFileInfoModel deviceFileInfoModel = deviceFileManager.getFileInfo();
        int index = deviceFileInfoModel.fileList.size();
        creationTime = deviceFileInfoModel.fileList.get(index - 1).sCreationDate;
        deviceFileManager.requestFiles("PPVideoPicFragment",
                "100", endDate, creationTime, null, null, null, false);
        startHideTimer();
    }

    /**
     * The oldest known file anchors a new timeline, then the page at pageOffset is requested,
     * newest first.
     */
    private void loadOldFiles() {
        PPDeviceFileInfoModel m_OldestDeviceFileInfoModel =
                deviceFileManager.getOldestFileInfo();
        listMode = 1;
        if (m_OldestDeviceFileInfoModel.fileList != null && m_OldestDeviceFileInfoModel.fileList.size() > 0) {
            timelineManager = new com.ixrovik.presencepro.widget.timline.TimeLineManager(context, timelineList, m_OldestDeviceFileInfoModel.fileList.get(0));
        }
        deviceFileManager.requestFileList("PPVideoPicFragment", pageSize, pageOffset,
                "files", "creationTime", "desc");
    }

    /**
     * The last file in the list anchors the timeline before displayFiles builds both adapters from
     * the same list.
     */
    private void refreshFileList() {
        PPDeviceFileInfoModel deviceFileInfoModel =
                deviceFileManager.getFileInfo();
        listMode = 1;
        if (deviceFileInfoModel.fileList != null && deviceFileInfoModel.fileList.size() > 0) {
            int index = deviceFileInfoModel.fileList.size() - 1;
            timelineManager = new com.ixrovik.presencepro.widget.timline.TimeLineManager(context, timelineList, deviceFileInfoModel.fileList.get(index));
        }
        displayFiles(null);
    }

    // sending the file list model to the list view
    private void displayFiles(PPDeviceFileInfoModel deviceFileInfoModel) {
        // A null argument reads the manager's current file list; callers pass a model only for the
        // merged last-N list.
        PPDeviceFileInfoModel m_DeviceFileInfoModel;
        if (deviceFileInfoModel == null) {
            m_DeviceFileInfoModel =
                    deviceFileManager.getFileInfo();
        } else {
            m_DeviceFileInfoModel = deviceFileInfoModel;
        }
        if (m_DeviceFileInfoModel.fileList != null) {
            if (m_DeviceFileInfoModel.fileList.size() > 0) {
                // The first build expects timelineManager to exist already, since refreshFileList
                // or loadOldFiles create it. Rebuilds create a new timeline anchored at the last
                // file and reuse the carousel adapter, only notifying it.
                if (fileAdapter == null) {
                    timelineManager.addFiles(m_DeviceFileInfoModel.fileList);
                    timelineAdapter = new TimelineAdapter(context,
                            timelineManager.getDayModels());
                    timelineList.setAdapter(timelineAdapter);
                    timelineList.setVisibility(View.VISIBLE);
                    timelineList.setOnScrollListener(scrollListener);
                    timelineList.setSelection(timelineAdapter.getCount() - 2);
                    updateStorageUsage(0);
                    fileAdapter = new VideoListAdapter(context, m_DeviceFileInfoModel.fileList,
                            m_DeviceFileInfoModel.sTempKey, actionType, listMode, this, deviceFileManager,
                            "PPVideoPicFragment");
                    mainList.setAdapter(fileAdapter);
                    fileAdapter.notifyDataSetChanged();
                } else {
                    int index = m_DeviceFileInfoModel.fileList.size() - 1;
                    timelineManager = new com.ixrovik.presencepro.widget.timline.TimeLineManager(context, timelineList, m_DeviceFileInfoModel.fileList.get(index));
                    timelineManager.addFiles(m_DeviceFileInfoModel.fileList);
                    timelineAdapter = new TimelineAdapter(context, timelineManager.getDayModels());
                    timelineList.setAdapter(timelineAdapter);
                    timelineList.setVisibility(View.VISIBLE);
                    timelineList.setOnScrollListener(scrollListener);
                    updateStorageUsage(0);
                    notifyFileChanged();
                }

                // if opened through remote page plays the video
                if (openFromRemote) {
                    // Linear search by id over the adapter's items; with no match currentPosition
                    // keeps its earlier value.
                    int iPos = 0;
                    for (PPDeviceFileDetailsModel dfdm : fileAdapter.items) {
                        if (dfdm.sId.equals(requestedMediaId)) {
                            currentPosition = iPos;
                            AppLogger.logDebug("PPVideoPicFragment",
                                    "Go to video selected from remote page  "
                                            + currentPosition);
                            break;
                        }
                        iPos++;
                    }

                    mainList.getLayoutManager().scrollToPosition(currentPosition);
                    scrollListBy(50, 0);
                    if (CommonDialogs.isProgressShowing())
                        CommonDialogs.hideProgressDialog();
                }

                // Auto-replay is forced on only for a remote open that landed past index 0; the
                // flag is then cleared, so only the first display honours the remote request.
                if (currentPosition != 0) {
                    if (fileAdapter.getItemCount() >= currentPosition) {
                        if (openFromRemote)
                            autoPlay = true;
                    }
                }
                openFromRemote = false;

                // Polling starts only before any totals reply and on the first page; each run
                // schedules the next.
                if (lastFileTotal == 0 && pageOffset == 0) {
                    scheduleDelayedCheck(20000);
                }

            } else {
                // no files found on the server, Show first time videos
                listMode = 2;
                updateStorageUsage(0);
                timelineManager = new com.ixrovik.presencepro.widget.timline.TimeLineManager(context, timelineList, null);
                timelineAdapter = new TimelineAdapter(context, timelineManager.getDayModels());
                timelineList.setAdapter(timelineAdapter);
                timelineList.setVisibility(View.VISIBLE);
                timelineList.setSelection(timelineAdapter.getCount() - 2);
                m_PopertyManager.requestSystemProperty("PPVideoPicFragment",
                        "android-getting-started-video-url");
                scrollListBy(50, 500);
                AppLogger.logDebug("PPVideoPicFragment", "VIEW DEFAULT VIDEO");
            }
        }

        // Visibility is re-applied for the current orientation because the branches above may have
        // shown the timeline in landscape.
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            if (!VirtuosoUtils.isTablet(context)) {
                spaceUsedText.setVisibility(View.GONE);
                usageBar.setVisibility(View.GONE);
                timelineList.setVisibility(View.GONE);
            } else {
                spaceUsedText.setVisibility(View.VISIBLE);
                usageBar.setVisibility(View.VISIBLE);
                timelineList.setVisibility(View.VISIBLE);
            }
        }
        if (!initialLoadDone) {
            // Nudges the carousel 50 px after 500 ms so the snapping listener centres the first
            // item, then closes any progress dialog.
            scrollListBy(50, 500);
            if (CommonDialogs.isProgressShowing())
                CommonDialogs.hideProgressDialog();
        }
    }

    /**
     * Dispatches on actionType: 5 flips the favourite flag and 6 flips the viewed flag of the item
     * at currentPosition.
     */
    private void applyPendingFavouriteChange() {
        if (actionType == 5) {
            toggleFavourite(currentPosition);
        } else if (actionType == 6) {
            toggleViewed(currentPosition);
        }
    }

    /**
     * When a view was requested via setMuted, plays the item at currentPosition in the adapter's
     * video frame, marks it viewed and refreshes that day's summary on the timeline. Otherwise,
     * past index 0, it scrolls to and plays the item one index lower in activeList. A non-numeric
     * sType makes parseInt throw NumberFormatException.
     */
    private void playCurrentFile() {
        if (viewPending) {
            PPDeviceFileDetailsModel m_DeviceFileDetailsList =
                    (PPDeviceFileDetailsModel) fileAdapter.items.get(currentPosition);
            mediaType = (m_DeviceFileDetailsList.sType != null) ? Integer.parseInt(m_DeviceFileDetailsList.sType) : 1;
            String m_sUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" +
                    fileAdapter.tempKey + "/" + m_DeviceFileDetailsList.sId;
            playMediaInView(m_sUrl, mediaType,m_DeviceFileDetailsList.sName,
                    fileAdapter.getVideoFrame());
            viewPending = false;
            m_DeviceFileDetailsList.isViewed = true;
            if (timelineManager != null) {
                // updateFile returns the timeline row of the file's day, so only that visible
                // row's summary text is rewritten.
                int position = timelineManager.updateFile(m_DeviceFileDetailsList);
                timelineAdapter.refreshSummaryAt(timelineList,position);
            }
        } else if (currentPosition > 0) {
            // plays the previous item in the list
            mainList.getLayoutManager().scrollToPosition(currentPosition -1);
            PPDeviceFileDetailsModel m_DeviceFileDetailsList =
                    fileAdapter.items.get(currentPosition -1);
            mediaType = (m_DeviceFileDetailsList.sType != null) ? Integer.parseInt(m_DeviceFileDetailsList.sType) : 1;
            String m_sUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" +
                    fileAdapter.tempKey + "/" + m_DeviceFileDetailsList.sId;
            playMediaInView(m_sUrl, mediaType, m_DeviceFileDetailsList.sName,
                    activeList);
        }
    }

    /**
     * The runnable is built once and reused; each run asks for hub data only when currentPosition
     * is 1 (so currentPos is 0), then reposts itself 20000 ms later. onPause's removeCallbacks
     * clears every pending copy.
     */
    public void scheduleDelayedCheck(int delay) {
        if (delayedCheck == null) {
            delayedCheck = new Runnable() {
                @Override
                public void run() {
                    int currentPos = currentPosition -1;
                    if (currentPos == 0) {
                        m_UserManager.requestHubData("PPVideoPicFragment");
                    }
                    scheduleDelayedCheck(20000);
                }
            };
        }
        callbackHandler.postDelayed(delayedCheck, delay);
    }

    /**
     * With a timeline, the strip is scrolled to the current carousel file 200 ms later, posted on
     * the strip; without one, the strip is hidden.
     */
    private void updateTimelineSelection() {

        if (timelineManager != null) {
            timelineList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fileAdapter != null && fileAdapter.items != null &&
                            fileAdapter.items.size() > 0){
                        String sID = fileAdapter.items.get(currentPosition).sId;
                        timelineManager.scrollToFile(sID);
                    }
                }
            }, 200);
        } else {
            timelineList.setVisibility(View.GONE);
        }
    }

    // helper method to find the currently centered view
    private View findCenteredView(LinearLayoutManager lm, int pivot) {
        int minDistance = 0;
        View returnView = null;
        boolean notFound = true;
        for (int i = lm.findFirstVisibleItemPosition(); i <= lm.findLastVisibleItemPosition() && notFound; i++) {
            View view = lm.findViewByPosition(i);
            if (view != null) {
                int center;
                if (lm.getOrientation() == 0) {
                    center = (view.getLeft() + view.getRight()) / 2;
                } else {
                    center = (view.getTop() + view.getBottom()) / 2;
                }
                int leastDifference = Math.abs(pivot - center);
                // The first visible position is always accepted, which seeds minDistance, since it
                // starts at 0.
                if (leastDifference <= minDistance || i == lm.findFirstVisibleItemPosition()) {
                    minDistance = leastDifference;
                    returnView = view;
                } else {
                    notFound = false;
                }
            }
        }
        return returnView;
    }

    // stops and releases the media players
    private void releasePlayers() {
        if (videoPlayer != null) {
            videoPlayer.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            actionType = 0;
            videoPlayer.detachController();
            videoPlayer.release();
            videoPlayer = null;
            loadingBar = null;
        }
        if (picturePlayer != null) {
            picturePlayer.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            actionType = 0;
            picturePlayer.detachController();
            picturePlayer.release();
            picturePlayer = null;
            loadingBar = null;
        }
    }

    /**
     * Reached from the player's error listener and from VideoHandler message 6; it clears the
     * spinner, tears down a video player, re-allows release on scroll and shows the video_error
     * text.
     */
    public void onPlaybackError() {
        if (loadingBar != null) loadingBar.setVisibility(View.GONE);
        if (videoPlayer != null) releasePlayers();
        suppressAutoPlay = false;
        Message m_ErrorMsg = Message.obtain();
        m_ErrorMsg.obj = getString(R.string.video_error);
        CommonDialogs.showErrorMessage(context, m_ErrorMsg);
    }

    /**
     * Posted through delayHandler so onPause's removeCallbacksAndMessages cancels pending nudges;
     * the resulting scroll lets the snapping listener centre the nearest item.
     */
    private void scrollListBy(final int dis, long delay) {
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainList.smoothScrollBy(dis, 0);
            }
        }, delay);
    }

    /**
     * The positive answer opens PPLocalCameraActivity with STATE 1 and sends what 0 to the host
     * activity's handler; the negative listener is null.
     */
    private void showNoVideosDialog() {
		DialogHelper.showYesNoDialog(getActivity(), getString(R.string.no_videos), getString(R.string.use_device_as_camera), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent localCameraActivity = new Intent(getActivity(), PPLocalCameraActivity.class);
				Bundle dataBundle = new Bundle();
				dataBundle.putInt("STATE", 1);
				localCameraActivity.putExtras(dataBundle);
				startActivity(localCameraActivity);
				Message msg = ((PresenceActivity) getActivity()).getMessageHandler().obtainMessage();
				msg.what = 0;
				msg.sendToTarget();
			}
		}, null);
	}

    /**
     * On every layout of the centre indicator, the side padding is set to its centre minus half
     * the image height, so end items can reach the centre; for example, centre 540 and height 300
     * give 390 px. The previous CarouselEffect is removed first so only one stays attached.
     */
    private void setupCarousel() {
        centerIndicator = (TextView) rootView.findViewById(R.id.centerIndicator);
        imageHeight = (int) getResources().getDimension(R.dimen.flexible_space_image_height);
        centerIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int center = (centerIndicator.getLeft() + centerIndicator.getRight()) / 2;
                int padding = center - (imageHeight / 2);
                if (carouselEffect != null) {
                    mainList.removeOnScrollListener(carouselEffect);
                }
                carouselEffect = new com.ixrovik.presencepro.widget.carousel.CarouselEffect(hostActivity, center, carouselLayoutManager, mainList);
                mainList.setPadding(padding, 0, padding, 0);
                mainList.addOnScrollListener(carouselEffect);
            }
        });
    }

    /**
     * Re-applies the carousel's layout manager to the list.
     */
    @Override
    public void reset() {
        mainList.setLayoutManager(carouselLayoutManager);
    }

    /**
     * The PtzView accessors below map onto list state: getSpeed returns pageOffset,
     * getCurrentPreset pageSize, getZoomLevel currentPosition, getStatus the sample URL,
     * getPresetNames fileUrls and getMaxPreset listMode.
     */
    @Override
    public int getSpeed() {
        return pageOffset;
    }

    public void notifyFileChanged() {
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * The timeline is updated before the item leaves the adapter because it needs the model at
     * that index. Usage drops by the removed file's size, and an emptied list re-requests the
     * summary; since aggregateStarted is already true, that reply takes the second phase.
     */
    public void removeFile(int position) {
        timelineManager.removeFile(fileAdapter.items.get(position));
        PPDeviceFileDetailsModel m_DeviceFileDetailsModel =
                fileAdapter.items.remove(position);
        notifyFileChanged();
        updateStorageUsage(m_DeviceFileDetailsModel.size);
        if (fileAdapter.getItemCount() == 0) {
            deviceFileManager.requestAggregatedFiles("PPVideoPicFragment", "2",
                    "false", "0", null, null);
        }
    }

    /**
     * Searches the manager's file list rather than the adapter's items and returns -1 for a null
     * list or an unknown id; callers scroll the carousel only on a hit.
     */
    private synchronized int findFilePosition(String sID) {
        PPDeviceFileInfoModel m_DeviceFileInfoModel = deviceFileManager.getFileInfo();
        if (m_DeviceFileInfoModel.fileList != null) {
            for (int i = 0; i < m_DeviceFileInfoModel.fileList.size(); i++) {
                if (m_DeviceFileInfoModel.fileList.get(i).sId.equals(sID)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The value is subtracted from the used bytes, so a removal shows the freed space. Used above
     * total pins the bar at 100 and labels the total. Otherwise progress is used times 100 over
     * total: 512 MiB of 2 GiB gives 25 with the GB label, chosen at 1024^3 bytes or more. With
     * total and used both 0, the division yields NaN, which the int cast turns into 0.
     */
    private void updateStorageUsage(int value) {
        PPAggregatedListFileModel aggregatedFileInfoModel =
                deviceFileManager.getAggregatedFileInfo();
        double totalSpace = aggregatedFileInfoModel.getTotalFileSpace();
        long usedSpace = aggregatedFileInfoModel.getUsedFileSpace() - value;
        if (usedSpace > totalSpace) {
            usageBar.setProgress(100);
            if (totalSpace >= 1024 * 1024 * 1024) {
                spaceUsedText.setText(
                        String.format(getString(R.string.label_storage_usage_gb),
						 (int) SizeUtils.getPrimaryUnits(totalSpace),
						 (int) SizeUtils.getSecondaryUnits(totalSpace)));
            } else {
                spaceUsedText.setText(
                        String.format(getString(R.string.label_storage_usage_mb),
						 (int) SizeUtils.getPrimaryUnits(totalSpace),
                         (int) SizeUtils.getSecondaryUnits(totalSpace)));
            }
        } else {
            int progress = (int) ((usedSpace * 100) / totalSpace);
            usageBar.setProgress(progress);
            if (totalSpace >= 1024 * 1024 * 1024) {
                spaceUsedText.setText(
                        String.format(getString(R.string.label_storage_usage_gb),
						 (int) SizeUtils.getPrimaryUnits(usedSpace),
                         (int) SizeUtils.getSecondaryUnits(totalSpace)));
            } else {
                spaceUsedText.setText(
                        String.format(getString(R.string.label_storage_usage_mb),
						 (int) SizeUtils.getPrimaryUnits(usedSpace),
                         (int) SizeUtils.getSecondaryUnits(totalSpace)));
            }
        }
    }

    /**
     * The touch listener ignores these return values, so the detector only records direction and
     * clears suppressAutoPlay.
     */
    GestureDetector.OnGestureListener gestureListener = new
            GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            float distanceX;
            if (e1 != null && e2 != null) {
                distanceX = e1.getX() - e2.getX();
                // Flings with more than 100 px of horizontal travel return true.
                if (Math.abs(distanceX) > 100) {
                    result = true;
                }
            }
            return result;
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float scrolldistanceX;
            if (e1 != null && e2 != null) {
                scrolldistanceX = e1.getX() - e2.getX();
                // A positive difference means the finger moved left.
                if (scrolldistanceX > 0) {
                    scrolledRight = true;
                } else {
                    scrolledRight = false;
                }
                // Drags longer than 120 px return early and keep suppressAutoPlay; shorter ones
                // clear it, so the next settle releases players again.
                if (Math.abs(scrolldistanceX) > 120) {
                    return true;
                }
            }
            suppressAutoPlay = false;
            return false;
        }
    };

    /**
     * Shared by both player types; the picture player is started directly when created, so only
     * the video player is started here.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // seekPosition is used once and then reset to 0. Only videoPlayer is started here.
            if(seekPosition >0) {
                mediaPlayer.seekTo(seekPosition);
                seekPosition = 0;
            }
            if(videoPlayer != null) {
                videoPlayer.start();
            }
        }
    };

    /**
     * Returns false, not claiming the error, after the fragment has torn down playback and shown
     * its message.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            onPlaybackError();
            return false;
        }
    };

    /**
     * Plays the item one index lower, taken from the manager's file list rather than the adapter,
     * in activeList; a false flag or a position of 0 or less does nothing. For example,
     * currentPosition 3 plays index 2.
     */
    public void playNextVideo(boolean isAutoPlay){
        if (!isAutoPlay || currentPosition <= 0) {
            return;
        } else {
            PPDeviceFileInfoModel m_DeviceFileInfoModel = deviceFileManager.getFileInfo();
            PPDeviceFileDetailsModel m_DeviceFileDetailsList = m_DeviceFileInfoModel.fileList.get(currentPosition -1);
            String m_sUrl = PPApp.getServerUrl() + "/espapi/cloud/json/files/" + m_DeviceFileInfoModel.sTempKey + "/" + m_DeviceFileDetailsList.sId;
            mediaType = 1;
            if (m_DeviceFileDetailsList.sType != null) {
                mediaType = Integer.parseInt(m_DeviceFileDetailsList.sType);
            }
            playMediaInView(m_sUrl, mediaType, m_DeviceFileDetailsList.sName, activeList);
            AppLogger.logDebug("PPVideoPicFragment", "Play next video " );
        }
    }

    /**
     * Locks or unlocks carousel scrolling, which onActivityResult and the attribute-update replies
     * toggle around their work.
     */
    @Override
    public void setEnabledState(boolean bEnable) {
        carouselLayoutManager.setScrollEnabled(bEnable);
    }

    /**
     * Starting through the PtzView interface only releases any player; stop does nothing and is
     * called from TimelineAdapter.getView.
     */
    @Override
    public void start() {
        releasePlayers();
    }

    @Override
    public void stop() { }

    /**
     * Flips the favourite flag; un-favouriting an unviewed file also marks it viewed, and an
     * unviewed file hides the adapter's new indicator. isLocalFavourite is cleared, and the
     * timeline and carousel are refreshed.
     */
    public void toggleFavourite(int position) {
        selectedFile = fileAdapter.items.get(position);
        boolean isFavourite = selectedFile.isFavourite;

        if(!selectedFile.isViewed) {
            fileAdapter.hideNewIndicator(false);
        }
        if(isFavourite) {
            selectedFile.isFavourite = false;
            if(!selectedFile.isViewed) {
                selectedFile.isViewed = true;
            }
        } else {
            selectedFile.isFavourite = true;
        }
        selectedFile.isLocalFavourite = false;
        timelineManager.updateFile(selectedFile);
        notifyFileChanged();
    }

    /**
     * Flips the viewed flag and updates the timeline only; the carousel is not notified here.
     */
    public void toggleViewed(int position) {
        selectedFile = fileAdapter.items.get(position);
        if(selectedFile.isViewed) {
            selectedFile.isViewed = false;
        } else {
            selectedFile.isViewed = true;
        }
        timelineManager.updateFile(selectedFile);
    }


    /**
     * After a video ends, its player is released. With auto-replay on, an unviewed current file
     * gets a VideoFileRequest; a viewed one past index 0 moves to and plays the next lower index,
     * with suppressAutoPlay stopping the settle from releasing it; at index 0 auto-replay is
     * turned off. After a picture ends, the carousel only scrolls one index lower.
     */
    MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
        @SuppressLint("NewApi")
        @Override
        public void onCompletion(MediaPlayer mp) {
            AppLogger.logDebug("PPVideoPicFragment", ">>onCompletion(MediaPlayer mp)!!!!!");
            if (videoPlayer != null) {
                if (videoPlayer != null) {
                    videoPlayer.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    actionType = 0;
                    videoPlayer.detachController();
                    videoPlayer.release();
                    videoPlayer = null;
                    loadingBar = null;
                    if(currentPosition >=0 && autoPlay) {
                        if(!fileAdapter.items.get(currentPosition).isViewed) {
                            new VideoFileRequest("PPVideoPicFragment", currentPosition, fileAdapter.items.get(currentPosition));
                        }else if (currentPosition > 0) {
                            mainList.getLayoutManager().scrollToPosition(currentPosition -1);
                            playNextVideo(autoPlay);
                            suppressAutoPlay = true;

                        }else {
                            autoPlay = false;
                        }
                    }else if (currentPosition == 0){
                        autoPlay = false;
                        // Called with a false flag, so playNextVideo returns at once and nothing
                        // more plays.
                        playNextVideo(autoPlay);
                    }
                }

            } else if (picturePlayer != null) {
                picturePlayer.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                actionType = 0;
                picturePlayer.detachController();
                picturePlayer.release();
                picturePlayer = null;
                loadingBar = null;
                if(currentPosition >0 ) {
                    mainList.getLayoutManager().scrollToPosition(currentPosition -1);
                } else if (currentPosition == 0){
                    autoPlay = false;
                    playNextVideo(autoPlay);
                    suppressAutoPlay = true;
                }
            }
        AppLogger.logDebug("PPVideoPicFragment", "<<onCompletion(MediaPlayer mp)!!!!");
        }

    };

    /**
     * Stores the frame as the current container. Type 2 downloads the still image into
     * snapshotView and hides the carousel and the timeline. Video below API 14 opens full-screen
     * playback with request code 2 and extras URI, SEEK 0 and ACTION listMode. Otherwise names
     * containing ".mp4" get a PPMediaView and other names a MediaPlayerView, both looping when
     * auto-replay is off.
     */
    @Override
    public void showPreview(String m_sUrl, int type, String fileName, FrameLayout currentFrame) {

        videoContainer = currentFrame;
        mediaType = type;
        suppressAutoPlay = false;
        if (type == 2) {
            // handles image files
            new ThumbnailLoader(m_sUrl, snapshotView).execute(new Void[0]);
            snapshotView.setVisibility(View.VISIBLE);
            spaceUsedText.setVisibility(View.GONE);
            usageBar.setVisibility(View.GONE);
            timelineList.setVisibility(View.GONE);
            mainList.setVisibility(View.GONE);
        } else {
            // handles video files
            if (sdkVersion < 14) {
                // calls full screen activity on devices < api 14
                Intent m_IntentCallFullScreen = new Intent(context,
                        PPVideoFullScreenActivity.class);
                m_IntentCallFullScreen.putExtra("URI", m_sUrl);
                m_IntentCallFullScreen.putExtra("SEEK", 0);
                m_IntentCallFullScreen.putExtra("ACTION", listMode);
                startActivityForResult(m_IntentCallFullScreen, 2);
            } else {
                if (fileName.contains(".mp4")) {
                    videoPlayer = new com.ixrovik.presencepro.widget.media.PPMediaView(context, this, videoHandler);
                    videoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    videoPlayer.setUri(m_sUrl);
                    videoPlayer.looping = !autoPlay?true:false;
                    videoPlayer.setOnCompletionListener(completionListener);
                    videoPlayer.setOnPreparedListener(preparedListener);
                    videoPlayer.setOnErrorListener(errorListener);
                    loadingBar = new ProgressBar(context);
                    FrameLayout.LayoutParams m_ProgressBarPara =
                            new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    m_ProgressBarPara.gravity = Gravity.CENTER;
                    loadingBar.setLayoutParams(m_ProgressBarPara);
                    // Clears the frame first so a previous player or thumbnail does not stay under
                    // the new one.
                    videoContainer.removeAllViews();
                    videoPlayer.setFrameContainer(videoContainer);
                    videoPlayer.setPortrait(portrait);
                    ((android.app.Activity) hostActivity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoContainer.addView(videoPlayer);
                            videoContainer.addView(loadingBar);

                        }
                    });
                } else {
                    picturePlayer = new com.ixrovik.presencepro.widget.media.MediaPlayerView(context, this);
                    picturePlayer.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    picturePlayer.setUri(m_sUrl);
                    picturePlayer.looping = !autoPlay?true:false;
                    picturePlayer.setOnCompletionListener(completionListener);
                    picturePlayer.setOnPreparedListener(preparedListener);
                    picturePlayer.setOnErrorListener(errorListener);
                    loadingBar = new ProgressBar(context);
                    FrameLayout.LayoutParams m_ProgressBarPara =
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                    m_ProgressBarPara.gravity = Gravity.CENTER;
                    loadingBar.setLayoutParams(m_ProgressBarPara);
                    videoContainer.removeAllViews();
                    picturePlayer.setFrameContainer(videoContainer);
                    // Started before it is attached to the frame, unlike the video player, which
                    // waits for preparation.
                    picturePlayer.start();
                    ((android.app.Activity) hostActivity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoContainer.addView(picturePlayer);
                            videoContainer.addView(loadingBar);

                        }
                    });
                }
            }
        }
    }

    /**
     * Same routing as showPreview, but the frame and play icon are looked up inside the given item
     * view and the icon is hidden. Unlike showPreview, it does not clear suppressAutoPlay and does
     * not pass the orientation to the video player. The view must contain rl_video_view, or the
     * cast container is null.
     */
    public void playMediaInView(String m_sUrl, int type, String fileName, View v) {

        videoContainer = (FrameLayout) v.findViewById(R.id.rl_video_view);
        playIcon = (ImageView) v.findViewById(R.id.iv_video_play);
        mediaType = type;
        if (playIcon != null){
            playIcon.setVisibility(View.INVISIBLE);
        }
        if (type == 2) {
            new ThumbnailLoader(m_sUrl, snapshotView).execute(new Void[0]);
            snapshotView.setVisibility(View.VISIBLE);
            spaceUsedText.setVisibility(View.GONE);
            usageBar.setVisibility(View.GONE);
            timelineList.setVisibility(View.GONE);
            mainList.setVisibility(View.GONE);
        } else {
            if (sdkVersion < 14) {
                Intent m_IntentCallFullScreen = new Intent(context,
                        PPVideoFullScreenActivity.class);
                m_IntentCallFullScreen.putExtra("URI", m_sUrl);
                m_IntentCallFullScreen.putExtra("SEEK", 0);
                m_IntentCallFullScreen.putExtra("ACTION", listMode);
                startActivityForResult(m_IntentCallFullScreen, 2);
            } else if (fileName.contains(".mp4")) {
                videoPlayer = new com.ixrovik.presencepro.widget.media.PPMediaView(context, this, videoHandler);
                videoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                videoPlayer.setUri(m_sUrl);
                videoPlayer.looping = !autoPlay;
                videoPlayer.setOnCompletionListener(completionListener);
                videoPlayer.setOnPreparedListener(preparedListener);
                videoPlayer.setOnErrorListener(errorListener);
                loadingBar = new ProgressBar(context);
                FrameLayout.LayoutParams m_ProgressBarPara =
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                m_ProgressBarPara.gravity = Gravity.CENTER;
                videoContainer.removeAllViews();
                videoPlayer.setFrameContainer(videoContainer);
                loadingBar.setLayoutParams(m_ProgressBarPara);
                AppLogger.logDebug("PPVideoPicFragment", "Play next video start");
                ((android.app.Activity) hostActivity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoContainer.addView(videoPlayer);
                        videoContainer.addView(loadingBar);

                    }
                });
            } else {
                picturePlayer = new com.ixrovik.presencepro.widget.media.MediaPlayerView(context, this);
                picturePlayer.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                picturePlayer.setUri(m_sUrl);
                picturePlayer.looping = !autoPlay?true:false;
                picturePlayer.setOnCompletionListener(completionListener);
                picturePlayer.setOnPreparedListener(preparedListener);
                picturePlayer.setOnErrorListener(errorListener);
                loadingBar = new ProgressBar(context);
                FrameLayout.LayoutParams m_ProgressBarPara =
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                m_ProgressBarPara.gravity = Gravity.CENTER;
                loadingBar.setLayoutParams(m_ProgressBarPara);
                videoContainer.removeAllViews();
                picturePlayer.setFrameContainer(videoContainer);
                picturePlayer.start();
                ((android.app.Activity) hostActivity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoContainer.addView(picturePlayer);
                        videoContainer.addView(loadingBar);

                    }
                });
            }

        }
    }

    @Override
    public int getCurrentPreset() {
        return pageSize;
    }

    @Override
    public int getZoomLevel() {
        return currentPosition;
    }

    @Override
    public void setMuted(boolean bSetView) {
        // The flag read by playCurrentFile after a successful attribute update.
        viewPending = bSetView;
    }

    @Override
    public String getStatus() {
        return sampleVideoUrl;
    }

    @Override
    public String[] getPresetNames() {
        return fileUrls;
    }

    @Override
    public void setPreset(int actionType) {
        // Despite the parameter name, this sets listMode; setSpeed below sets actionType.
        listMode = actionType;
    }

    @Override
    public void setSpeed(int actionType) {
        this.actionType = actionType;
    }

    @Override
    public int getMaxPreset() {
        return listMode;
    }

    @Override
    public void onVisibilityChanged(boolean IsEnable) {
        carouselLayoutManager.setScrollEnabled(IsEnable);
    }

    /**
     * One row per TimelineDay in the manager's list; getItem returns null and getItemId 0, so
     * callers use positions only.
     */
    private class TimelineAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        ArrayList<com.ixrovik.presencepro.widget.timline.TimelineDay> dayList;

        public TimelineAdapter(Context m_Context,
                               ArrayList<com.ixrovik.presencepro.widget.timline.TimelineDay> m_dayList) {

            inflater = LayoutInflater.from(m_Context);
            dayList = m_dayList;
        }

        @Override
        public int getCount() {
            return dayList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View m_View = convertView;
            TimelineViewHolder m_ViewHolder;
            if (m_View == null) {
                m_ViewHolder = new TimelineViewHolder();
                m_View = inflater.inflate(R.layout.layout_list_timeline, null);
                m_ViewHolder.dateText = (TextView) m_View.findViewById(R.id.tv_Date);
                m_ViewHolder.summaryText = (TextView) m_View.findViewById(R.id.tv_videoSummary);
                m_ViewHolder.timeSlotContainer = (LinearLayout) m_View.findViewById(R.id.timeslotContainer);
                m_View.setTag(m_ViewHolder);
            } else {
                m_ViewHolder = (TimelineViewHolder) m_View.getTag();
            }
            // Building a row can also advance paging. Until timelineBound is set, shouldLoadMore
            // is asked with the first and last files and this day; on true, pageOffset grows by
            // pageSize (0 to 500) and stop is called, once.
            currentDay= dayList.get(position);
            PPDeviceFileInfoModel m_DeviceFileInfoModel = deviceFileManager.getFileInfo();
            if (m_DeviceFileInfoModel != null
                && m_DeviceFileInfoModel.fileList != null &&
                    m_DeviceFileInfoModel.fileList.size() > 0 && !timelineBound) {
                PPDeviceFileDetailsModel mPPDeviceFileDetailsModel =
                        m_DeviceFileInfoModel.fileList.get(m_DeviceFileInfoModel.fileList.size() - 1);
                if (!m_DeviceFileInfoModel.fileList.isEmpty() &&
                    (timelineManager.shouldLoadMore(m_DeviceFileInfoModel.fileList.get(0),
                    mPPDeviceFileDetailsModel, dayList.get(position)))) {
                    timelineBound = true;
                    pageOffset = pageOffset + pageSize;
                    stop();
                }

            }
            // the last day of the timeline is shown as tomorrow
            if (position == (dayList.size() - 1)) {
                m_ViewHolder.dateText.setText(getString(R.string.time_tomorrow));
            } else {
                m_ViewHolder.dateText.setText(dayList.get(position).dayLabel);
            }

            // Days with no recordings use the total-only format; others show total and new counts.
            if (dayList.get(position).videoCount == 0) {
                m_ViewHolder.summaryText.setText(String.format(
                        getString(R.string.label_video_tocal),
                        dayList.get(position).videoCount));
            } else {
                m_ViewHolder.summaryText.setText(String.format(
                        getString(R.string.label_video_number),
                        dayList.get(position).videoCount,
                        dayList.get(position).newVideoCount));
            }

            // Recycled rows still hold the previous day's bars, so they are cleared before this
            // day's slots are added.
            m_ViewHolder.timeSlotContainer.removeAllViews();
            ArrayList<com.ixrovik.presencepro.widget.timline.TimeSlot> m_timeSlotList = dayList.get(position).timeSlots;
            for (int i = 0; i < m_timeSlotList.size(); i++) {
                PPVideoGroupBarView m_VideoBar = new PPVideoGroupBarView(hostActivity);

                m_VideoBar.setVideoGroupModel(m_timeSlotList.get(i));
                m_VideoBar.setPosition(i);
                // Each bar carries its slot index and its day's row so barClickListener can map a
                // tap back to a file.
                m_VideoBar.setParentPosition(position);
                m_VideoBar.setVideoBarClickListener(barClickListener);

                m_ViewHolder.timeSlotContainer.addView(m_VideoBar);
            }
            return m_View;
        }

        private class TimelineViewHolder {
            public LinearLayout timeSlotContainer = null;
            public TextView dateText = null;
            public TextView summaryText = null;
        }

        /**
         * Only a visible row is rewritten; the child index is the position minus the first visible
         * one. For example, first visible 4 and position 6 give child 2. Rows off screen pick up
         * new counts from getView later.
         */
        public void refreshSummaryAt(PPHorizontalListView listView, int position) {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
                TextView tv_VideoSummary = (TextView) listView.getChildAt(position - firstVisiblePosition).findViewById(R.id.tv_videoSummary);
                if (dayList.get(position).videoCount == 0) {
                    tv_VideoSummary.setText(String.format(
                            getString(R.string.label_video_tocal),
                            dayList.get(position).videoCount));
                } else {
                    tv_VideoSummary.setText(String.format(
                            getString(R.string.label_video_number),
                            dayList.get(position).videoCount,
                            dayList.get(position).newVideoCount));
                }
            }

        }
    }

    /**
     * Sets actionType 12 so the carousel's idle handler does not pull the timeline back, then
     * scrolls the strip to the bar and the carousel to that file. The 50 px nudge lets the
     * snapping listener centre it.
     */
    com.ixrovik.presencepro.widget.timline.VideoBarClickListener barClickListener =
            new com.ixrovik.presencepro.widget.timline.VideoBarClickListener() {
        @Override
        public void onVideoBarClick(int cords, String sID) {
            actionType = 12;
            timelineList.scrollToCoordinate(cords);
            int pos = findFilePosition(sID);
            if (pos != -1) {
                mainList.getLayoutManager().scrollToPosition(pos);
                scrollListBy(50, 0);
            }
        }
    };

    /**
     * Keeps the carousel following a user-scrolled timeline through the nearest file in the last
     * reported direction. The state-change path posts the lookup to run after the current frame;
     * onScrollFinished runs it at once.
     */
    PPHorizontalListView.OnScrollListener scrollListener =
            new PPHorizontalListView.OnScrollListener() {
        private int direction = -1;

        @Override
        public void onScrollStateChanged(final AdapterView<?> view, int scrollState) {
            if (((PPHorizontalListView) view).isUserScroll()) {
                actionType = 13;
                timelineList.post(new Runnable() {
                    @Override
                    public void run() {
                        String winFileID = timelineManager.findNearestFileId(view, direction);
                        int carouselPosition = findFilePosition(winFileID);
                        if(carouselPosition != -1){
                            mainList.getLayoutManager().scrollToPosition(carouselPosition);
                        }
                    }
                });
            }
        }

        @Override
        public void onScroll(AdapterView<?> view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollDirectionChanged(int mDirection) {
            direction = mDirection;
        }

        @Override
        public void onScrollFinished(AdapterView<?> view) {
            actionType = 13;
            String winFileID = timelineManager.findNearestFileId(view, direction);
            int carouselPosition = findFilePosition(winFileID);
            if (carouselPosition != -1) {
                mainList.getLayoutManager().scrollToPosition(carouselPosition);
            }
        }
    };

    /**
     * Downloads a still image off the UI thread and puts it into the target view; network or
     * decode errors give a null bitmap, which clears the view. Started with an empty Void array,
     * so the params are unused.
     */
    public class ThumbnailLoader extends AsyncTask {
        private String imageUrl;
        private ImageView targetView;
        @Override
        protected Object doInBackground(Object[] arrayOfParams) {
            return loadBitmap((Void[]) arrayOfParams);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }

        public ThumbnailLoader(String url, ImageView imageView) {
            this.imageUrl = url;
            this.targetView = imageView;
        }

        protected Bitmap loadBitmap(Void... params) {
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                URL urlConnection = new URL(imageUrl);
                connection = (HttpURLConnection) urlConnection
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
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
        }

        protected void showBitmap(Bitmap result) {
            super.onPostExecute(result);
            targetView.setImageBitmap(result);
        }

    }
    /**
     * Seek offset from a full-screen result; preparedListener applies it once and resets it to 0.
     */
    private int seekPosition = 0;
    private VideoHandler videoHandler = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; carries scroll nudges and
     * timeline syncs that onPause cancels as one group.
     */
    private Handler delayHandler = new Handler();
    /**
     * Given to each PPMediaView; message 6 is handled as a playback error, and all others are
     * ignored.
     */
    private class VideoHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // playback error reported by the player view
                case 6: {
                    onPlaybackError();
                    AppLogger.logDebug("PPVideoPicFragment", "VIDEO_PLAY VIDEO_PLAY_ERROR");
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Each call makes a new Timer whose single task, 2000 ms later, clears loadingMore on the
     * timer's thread and cancels itself. Paging is allowed again after that delay whether or not
     * the page reply has arrived.
     */
    private void startHideTimer() {
        hideTimer = new Timer();
        hideTask = new TimerTask() {
            @Override
            public void run() {
                loadingMore = false;
                cancelHideTimer();
            }
        };
        hideTimer.schedule(hideTask, 2000);
    }

    /**
     * Cancels and forgets both timer and task, so a later startHideTimer starts clean.
     */
    private void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (hideTask != null) {
            hideTask.cancel();
            hideTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing so it does not outlive its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
