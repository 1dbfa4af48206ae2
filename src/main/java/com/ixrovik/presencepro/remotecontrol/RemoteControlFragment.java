/*
 * Shows a place dashboard: the current mode, device, video and rule counts, up to two (portrait)
 * or three (landscape) recent file thumbnails, and a list of server-defined screen items. onStart
 * binds the views and calls refresh, which draws from cached manager data and starts a
 * self-rescheduling runnable that sends requests to the singleton managers about every 10 seconds.
 * Results come back through onRequestSuccess and onRequestFailure on uiHandler, and these post
 * runnables that redraw counts, the item list or thumbnails. Thumbnails follow a chain: a totals
 * result requests the file list, a file-list result requests a system property, and that property
 * result reposts the thumbnail runnable. onPause cancels every pending runnable and unregisters
 * from the managers; onResume registers again and restarts the refresh loop at once.
 */
package com.ixrovik.presencepro.remotecontrol;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.icons.IconHelper;
import com.ixrovik.presencepro.views.PPModesActivity;
import com.ixrovik.presencepro.views.PPPlaceModesActivity;
import com.ixrovik.presencepro.views.devices.PPDeviceWebViewActivity;
import com.ixrovik.presencepro.views.devices.kit.PPDeviceStartKitActivity;
import com.ixrovik.presencepro.widget.image.ImageLoader;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.DataUploader;
import com.ixrovik.virtuoso.device.DeviceManager;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.device.SettingsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;
import com.ixrovik.virtuoso.models.PPRemoteControlDeviceViewModel;
import com.ixrovik.virtuoso.models.PPUIScreenItemModel;
import com.ixrovik.virtuoso.models.PPUIScreenModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.models.userinformations.PPUserInformationBadgeModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Receives manager responses as ResponseListener callbacks, routed through uiHandler, and tells
 * them apart by the integer request id.
 */
public class RemoteControlFragment extends Fragment implements ResponseListener {
    /**
     * Registers and unregisters this fragment with every manager under this key, and tags each
     * outgoing request with it, so the same string must be used for all of them.
     */
    private static final String logTag = RemoteControlFragment.class.getSimpleName();

    private SwipeRefreshLayout swipeRefresh = null;
    private LinearLayout screensContainer = null;

    /**
     * Assigned only while portrait; the shown code never reads them after that.
     */
    private RelativeLayout rightPortLayout = null;
    private RelativeLayout leftPortLayout = null;

    private View modeRow = null;
    private View devicesRow = null;
    private View videosSection = null;
    private View videosRow = null;
    private View rulesRow = null;
    private View starterKitRow = null;
    /**
     * Holds whichever thumbnail strip (portrait or landscape) is showing now; updateVideoLayout
     * hides the old one before it binds the new one.
     */
    private View videosContainer = null;

    /**
     * Thumbnail views for images that are wider than tall or square; ThumbnailLoadTask picks these
     * or the placeholders below.
     */
    private ImageView leftThumb = null;
    private ImageView middleThumb = null;
    private ImageView rightThumb = null;
    private ImageView leftPlayIcon = null;
    private ImageView middlePlayIcon = null;
    private ImageView rightPlayIcon = null;

    /**
     * Alternate slot views used when the downloaded image is taller than wide; they also act as
     * click targets.
     */
    private ImageView leftPlaceholder = null;
    private ImageView middlePlaceholder = null;
    private ImageView rightPlaceholder = null;

    /**
     * Ids of the files shown in each slot; the click handler checks the file count before it opens
     * one, so an empty id is never opened.
     */
    private String leftMediaId = "";
    private String middleMediaId = "";
    private String rightMediaId = "";

    private TextView camerasCount = null;
    private TextView videosCount = null;
    private TextView rulesCount = null;

    /**
     * The middle label views are bound only in landscape, so they stay null until the first
     * landscape layout.
     */
    private TextView leftTypeText = null;
    private TextView middleTypeText = null;
    private TextView rightTypeText = null;

    private TextView leftTimestamp = null;
    private TextView middleTimestamp = null;
    private TextView rightTimestamp = null;

    private List<PPRemoteControlDeviceViewModel> remoteDevices = null;

    private TextView modeIcon = null;
    private TextView modeTitle = null;
    private TextView modeSubtitle = null;

    private View rootView = null;
    private Context context = null;

    /**
     * The host activity's handler; this fragment posts messages with what set to 1, 2 or 3 to it
     * to switch sections.
     */
    private Handler handler = null;

    /**
     * Read each time a runnable or thumbnail task runs, not when it is created, so the current
     * orientation decides which views get updated.
     */
    private boolean isPortrait = true;
    /**
     * Each runnable is created once and then reused, so uiHandler.removeCallbacks can find it and
     * onPause can cancel it.
     */
    private Runnable silentRefreshTask = null;
    private Runnable deviceCountTask = null;
    private Runnable thumbnailTask = null;
    private Runnable screensTask = null;
    private Runnable countsTask = null;

    /**
     * Serves as both the callback channel registered with each manager and the queue for the
     * posted UI runnables; removeCallbacksAndMessages(null) in onPause clears both.
     */
    private final ResponseHandler uiHandler = new ResponseHandler(this);

    /**
     * Process-wide singletons; each one gets uiHandler in registerListeners and the requests made
     * here report back through it.
     */
    private final FriendsManager sessionManager = FriendsManager.getInstance();
    private final UserSession placeDataManager = UserSession.getInstance();
    private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();
    private final DataUploader fileListManager = DataUploader.getInstance();
    private final SettingsManager propertyStore = SettingsManager.getInstance();
    private final DeviceManager friendManager = DeviceManager.getInstance();

    /**
     * The Universal Image Loader singleton that shows file thumbnails; onPause stops it.
     */
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    /**
     * Separate loader for the screen item icons in buildDeviceList; initViews makes a new one on
     * each start.
     */
    private ImageLoader thumbnailLoader;
    private ThumbnailLoadTask loadingTask = null;
    /**
     * Built fresh on every thumbnail pass before any ThumbnailLoadTask is started, so
     * loadThumbnail, which runs only when a task finishes, always finds it set.
     */
    private DisplayImageOptions thumbnailOptions = null;
    private PPDeviceFileInfoModel fileInfo = null;

    private IconHelper iconFontHelper;
    private boolean mediaLoaded = false;
    private boolean mediaRefreshing = false;
    /**
     * Unread count for badge type "2", read in onStart to decide whether notifications need to be
     * requested.
     */
    private int badgeCount = 0;
    /**
     * Last file total that triggered a file-list request; compared with filesTotal so that an
     * unchanged total does not refetch the list.
     */
    private int lastFileCount = 0;
    private int filesTotal = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; the views are looked up later in onStart through getView, so they are
        // bound again on every start.
        return inflater.inflate(R.layout.remote_control_fragment, container, false); // Inflate the layout
    }

    @Override
    public void onStart() {
        // Order matters: context must be set before IconHelper and the handler; listeners must be
        // registered before refresh sends requests; initViews must run before refresh, which may
        // write modeTitle.
        super.onStart();

        setHasOptionsMenu(false);

        rootView = getView();
        context = getActivity();
        iconFontHelper = new IconHelper(context);

        // Casting to PresenceActivity means this fragment can only be hosted by that activity; any
        // other host throws ClassCastException here.
        handler = ((PresenceActivity) context).getMessageHandler();

        // Any orientation other than portrait, including undefined, is treated as landscape here,
        // while onConfigurationChanged treats anything other than landscape as portrait.
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        registerListeners();
        initViews();
        refresh();

        // CLEAR NOTIFICATION WHEN USER OPENS THIS PAGE
        String type = Integer.toString(2);
        badgeCount = PPApp.dataStore.getBadgeCount(type, PPApp.dataStore.getUserId());

        // ONLY NEEDED WHEN BADGE COUNT IS NON-ZERO
        if (badgeCount != 0 ){
            // Requests notifications for this type, then clears the locally stored badge for the
            // current user, so a later start with zero skips the request.
            placeDataManager.requestNotifications(logTag, type);
            PPApp.dataStore.setBadgeCount(type, 0, PPApp.dataStore.getUserId());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            isPortrait = false;
        else
            isPortrait = true;

        updateVideoLayout();

        scheduleThumbnails();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        // One listener shared by the rows, the thumbnail slots and the help overlay; it branches
        // on the clicked view id.
        public void onClick(View v) {
            Intent intent;

            switch (v.getId()) {
                case R.id.rl_remote_mode:
                    // Places with either the FPL or MyPlace service get the place modes screen;
                    // all others get the plain modes screen.
                    intent = new Intent(context, (placeDataManager.hasFplService() || placeDataManager.hasMyPlaceService()) ? PPPlaceModesActivity.class : PPModesActivity.class);
                    startActivityForResult(intent, 1001);
                    break;
                case R.id.rl_starter_kit:
                    // Redirect them to the getting started section
                    intent = new Intent(getActivity(), PPDeviceStartKitActivity.class);
                    // Started from the activity rather than the fragment, so result code 257 goes
                    // to the activity.
                    getActivity().startActivityForResult(intent, 257);
                    break;
                case R.id.btn_okay:
                case R.id.rl_remote_control_overlayLayout:
                    // This records the overlay as dismissed; initViews only shows it while
                    // shouldShowDashboardOverlay() is true.
                    helpdialog.dismiss();
                    PPApp.dataStore.setShowDashboardOverlay(false);
                    break;
                case R.id.iv_video_left_port:
                case R.id.iv_video_left_land:
                case R.id.iv_video_left_port_space:
                case R.id.iv_video_left_land_space:
                    // Check if thumbnail is clicked
                    if (fileListManager.getFileCount() > 0) {
                        openMedia(leftMediaId);
                    }
                    break;
                case R.id.iv_video_right_port:
                case R.id.iv_video_right_land:
                case R.id.iv_video_right_port_space:
                case R.id.iv_video_right_land_space:
                    // The right slot holds the second file in portrait and the third in landscape;
                    // for example, with two files in landscape, 2 > 2 is false, the slot shows the
                    // no-play image, and a tap does nothing.
                    if (fileListManager.getFileCount() > (isPortrait ? 1 : 2)) {
                        openMedia(rightMediaId);
                    }
                    break;
                case R.id.iv_video_middle_land:
                case R.id.iv_video_middle_land_space:
                    // The middle slot exists only in landscape and holds the second file.
                    if (fileListManager.getFileCount() > 1) {
                        openMedia(middleMediaId);
                    }
                    break;
                case R.id.rl_remote_videos:
                    // Asks the host activity to switch section; the videos row sends what = 2, the
                    // same value openMedia sends.
                    Message msg3 = handler.obtainMessage();
                    msg3.what = 2;
                    msg3.sendToTarget();
                    break;
                case R.id.rl_remote_rules:
                    Message msg4 = handler.obtainMessage();
                    msg4.what = 3;
                    msg4.sendToTarget();
                    break;
                case R.id.rl_remote_devices:
                    Message msg5 = handler.obtainMessage();
                    msg5.what = 1;
                    msg5.sendToTarget();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a new translucent dialog on every call and keeps it in helpdialog so the click
     * listener can dismiss it and onPause can cancel it.
     */
    private void showHelpOverlay() {
        helpdialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        helpdialog.setContentView(R.layout.help_overlay_remote_control);

        RelativeLayout layout = (RelativeLayout) helpdialog.findViewById(R.id.rl_remote_control_overlayLayout);
        TextView tvHelpOverLay = (TextView) helpdialog.findViewById(R.id.tv_help_text);
        Button btnOkay = (Button) helpdialog.findViewById(R.id.btn_okay);
        tvHelpOverLay.setText(R.string.remote_control_helpoverlay);

        layout.setOnClickListener(clickListener);
        btnOkay.setOnClickListener(clickListener);

        helpdialog.show();
    }

    /**
     * Draws whatever is already cached right away; anything missing is filled in later by the
     * request callbacks. User info is requested only when it has not arrived yet.
     */
    public void refresh() {
        if (!placeDataManager.isUserInfoReceived()) {
            placeDataManager.requestUserInfo(logTag, null, null);
        } else {
            updateModeTitle();
        }
        if (placeDataManager.isHubDataLoaded()) {
            scheduleCounts();
        }

        if (placeDataManager.getUIScreens().size() > 0) {
            scheduleDeviceList();
        }

        // The first silent refresh comes sooner when no files are known yet: with 0 files it runs
        // after 1000 ms, with any files after 10000 ms.
        int delay = (fileListManager.getFileCount() > 0) ? 10000 : 1000;

        if (placeDataManager.getUserTotals().getDevicesTotal() > 0)
            scheduleDeviceCount();

        scheduleSilentRefresh(delay);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels the pending silent refresh and any queued count, list or thumbnail runnables,
        // which ends the refresh loop until onResume restarts it.
        uiHandler.removeCallbacksAndMessages(null);
        // After this, manager responses no longer reach this fragment, so results for requests
        // already sent are dropped.
        unregisterListeners();
        imageLoader.stop();

        if (CommonDialogs.isProgressShowing())
            CommonDialogs.hideProgressDialog();

        // The dialog is cancelled and not dismissed, so the overlay flag is not cleared and the
        // overlay shows again on the next start.
        if (helpdialog != null && helpdialog.isShowing()) {
            helpdialog.cancel();
        }
    }

    // REGISTER ALL LISTENER IN THIS SUB ACTIVITY
    @Override
    public void onResume() {
        super.onResume();
        registerListeners();
        // Restarts the refresh loop at once; on first display this posts the same runnable that
        // refresh already scheduled, and the removeCallbacks call inside the runnable merges the
        // two.
        scheduleSilentRefresh(0);
    }


    private void registerListeners() {
        // Every manager gets the same handler and key; unregisterListeners must cover the same
        // set, or a manager would keep calling back after pause.
        sessionManager.registerHandler(uiHandler, logTag);
        placeDataManager.registerHandler(uiHandler, logTag);
        fileListManager.registerHandler(uiHandler, logTag);
        deviceManager.registerHandler(uiHandler, logTag);
        propertyStore.registerHandler(uiHandler, logTag);
        friendManager.registerHandler(uiHandler, logTag);
    }

    private void unregisterListeners() {
        fileListManager.unregisterHandler(logTag);
        sessionManager.unregisterHandler(logTag);
        placeDataManager.unregisterHandler(logTag);
        deviceManager.unregisterHandler(logTag);
        propertyStore.unregisterHandler(logTag);
        friendManager.unregisterHandler(logTag);
    }

    public void initViews() {

        // Runs on every onStart, so listeners, backgrounds and icons are set up again each time
        // the fragment becomes visible.
        thumbnailLoader = new ImageLoader(context);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.sr_remote_layout);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull runs the silent refresh after 500 ms; the spinner stops only when the
                // device request (151) succeeds or fails.
                scheduleSilentRefresh(500);
            }
        });

        modeRow = rootView.findViewById(R.id.rl_remote_mode);
        modeRow.setBackgroundResource(R.drawable.list_bg_top_bottom);

        devicesRow = rootView.findViewById(R.id.rl_remote_devices);
        devicesRow.setBackgroundResource(R.drawable.list_bg_top_bottom);

        videosSection = rootView.findViewById(R.id.rl_section_videos);
        videosRow = rootView.findViewById(R.id.rl_remote_videos);
        videosRow.setBackgroundResource(R.drawable.list_bg_top);

        rulesRow = rootView.findViewById(R.id.rl_remote_rules);
        rulesRow.setBackgroundResource(R.drawable.list_bg_top_bottom);

        modeIcon = (TextView) rootView.findViewById(R.id.iv_mode_icon);
        modeIcon.setTypeface(iconFontHelper.getIconTypeface("map-marker", -1));
        modeIcon.setText(iconFontHelper.getIconUnicode("map-marker", -1));
        modeIcon.setTextColor(getResources().getColor(R.color.place_modes_list_text_color));

        TextView iconDevices = (TextView) rootView.findViewById(R.id.iv_cameras_icon);
        // The devices icon loads its font straight from the assets, while the other icons get
        // their typeface from IconHelper.
        Typeface typeFaces = Typeface.createFromAsset(context.getAssets(), "font/fa_regular_400.ttf");
        iconDevices.setTypeface(typeFaces);
        iconDevices.setText(iconFontHelper.getIconUnicodeWithSize("video", -1, 20));

        TextView iconVideo = (TextView) rootView.findViewById(R.id.iv_videos_icon);
        iconVideo.setTypeface(iconFontHelper.getIconTypeface("film", -1));
        iconVideo.setText(iconFontHelper.getIconUnicode("film", -1));

        TextView iconRules = (TextView) rootView.findViewById(R.id.iv_rules_icon);
        iconRules.setTypeface(iconFontHelper.getIconTypeface("rules", -1));
        iconRules.setText(iconFontHelper.getIconUnicode("rules", -1));

        starterKitRow = rootView.findViewById(R.id.rl_starter_kit);

        // Must run before any thumbnail pass, because it binds the slot views that the pass and
        // ThumbnailLoadTask write to.
        updateVideoLayout();

        camerasCount = (TextView) rootView.findViewById(R.id.tv_cameras_count);
        videosCount = (TextView) rootView.findViewById(R.id.tv_videos_count);
        rulesCount = (TextView) rootView.findViewById(R.id.tv_rules_count);

        starterKitRow.setBackgroundResource(R.drawable.list_bg_bottom);

        modeTitle = (TextView) modeRow.findViewById(R.id.tv_mode_title);
        modeSubtitle = (TextView) modeRow.findViewById(R.id.tv_mode_subtitle);

        // Shown until user info arrives; if user info is already cached, the refresh called right
        // after replaces it at once.
        modeTitle.setText(PPApp.appContext.getString(R.string.loading));

        modeRow.setOnClickListener(clickListener);
        devicesRow.setOnClickListener(clickListener);
        starterKitRow.setOnClickListener(clickListener);
        videosRow.setOnClickListener(clickListener);
        rulesRow.setOnClickListener(clickListener);

        screensContainer = (LinearLayout) rootView.findViewById(R.id.ll_remote_screens);

        // Hides any open progress dialog first so only one is showing; the new one stays up until
        // a device, property or failure result hides it.
        if (CommonDialogs.isProgressShowing())
            CommonDialogs.hideProgressDialog();

        CommonDialogs.showProgressDialog(context, false);

        // The overlay shows on each start until the user taps it or its button, which clears the
        // stored flag.
        if (PPApp.dataStore.shouldShowDashboardOverlay())
            showHelpOverlay();
    }

    /**
     * Rebinds every slot field to the views of the current orientation. In portrait the middle
     * fields keep their old values, and the portrait paths never read them.
     */
    private void updateVideoLayout() {
        // Null on the first call from initViews, so there is no earlier strip to hide.
        if (videosContainer != null) {
            videosContainer.setVisibility(View.GONE);
        }

        if (isPortrait) {
            videosContainer = rootView.findViewById(R.id.rl_current_videos_port);

            rightPortLayout = (RelativeLayout) rootView.findViewById(R.id.rl_right_port);
            leftPortLayout = (RelativeLayout) rootView.findViewById(R.id.rl_left_port);

            leftThumb = (ImageView) rootView.findViewById(R.id.iv_video_left_port);
            rightThumb = (ImageView) rootView.findViewById(R.id.iv_video_right_port);
            leftPlaceholder = (ImageView) rootView.findViewById(R.id.iv_video_left_port_space);
            rightPlaceholder = (ImageView) rootView.findViewById(R.id.iv_video_right_port_space);

            leftTypeText = (TextView) rootView.findViewById(R.id.tv_type_port_left);
            rightTypeText = (TextView) rootView.findViewById(R.id.tv_type_port_right);

            leftTimestamp = (TextView) rootView.findViewById(R.id.tv_timestamp_port_left);
            rightTimestamp = (TextView) rootView.findViewById(R.id.tv_timestamp_port_right);

            leftPlayIcon = (ImageView) rootView.findViewById(R.id.iv_video_play_left);
            rightPlayIcon = (ImageView) rootView.findViewById(R.id.iv_video_play_right);
        } else {
            videosContainer = rootView.findViewById(R.id.rl_current_videos_land);

            leftThumb = (ImageView) rootView.findViewById(R.id.iv_video_left_land);
            middleThumb = (ImageView) rootView.findViewById(R.id.iv_video_middle_land);
            rightThumb = (ImageView) rootView.findViewById(R.id.iv_video_right_land);
            leftPlaceholder = (ImageView) rootView.findViewById(R.id.iv_video_left_land_space);
            middlePlaceholder = (ImageView) rootView.findViewById(R.id.iv_video_middle_land_space);
            rightPlaceholder = (ImageView) rootView.findViewById(R.id.iv_video_right_land_space);

            leftTypeText = (TextView) rootView.findViewById(R.id.tv_type_land_left);
            middleTypeText = (TextView) rootView.findViewById(R.id.tv_type_land_middle);
            rightTypeText = (TextView) rootView.findViewById(R.id.tv_type_land_right);

            leftTimestamp = (TextView) rootView.findViewById(R.id.tv_timestamp_land_left);
            middleTimestamp = (TextView) rootView.findViewById(R.id.tv_timestamp_land_middle);
            rightTimestamp = (TextView) rootView.findViewById(R.id.tv_timestamp_land_right);

            leftPlayIcon = (ImageView) rootView.findViewById(R.id.iv_video_play_left_land);
            middlePlayIcon = (ImageView) rootView.findViewById(R.id.iv_video_play_middle_land);
            rightPlayIcon = (ImageView) rootView.findViewById(R.id.iv_video_play_right_land);

            // Middle click targets are wired only in landscape, because portrait has no middle
            // slot.
            middleThumb.setOnClickListener(clickListener);
            middlePlaceholder.setOnClickListener(clickListener);

        }

        // These are wired for both strips, since the left and right slots exist in both.
        leftThumb.setOnClickListener(clickListener);
        rightThumb.setOnClickListener(clickListener);
        leftPlaceholder.setOnClickListener(clickListener);
        rightPlaceholder.setOnClickListener(clickListener);

        videosContainer.setVisibility(View.VISIBLE);
    }

    public void buildDeviceList() {
        // Clears the container and rebuilds it in full, so posting this again never duplicates
        // rows.
        screensContainer.removeAllViews();
        if (placeDataManager.getUIScreens().size() > 0) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // For each section it adds a titled separator, then a row per item with a 1-pixel
            // divider after each row; a section with no items adds only its separator.
            for (final PPUIScreenModel sectionModel : placeDataManager.getUIScreens()) {
                View v = li.inflate(R.layout.common_list_seperator, null);

                TextView tvListTitle = (TextView) v.findViewById(R.id.tv_separator_title);
                tvListTitle.setText(sectionModel.sSectionName);
                screensContainer.addView(v);

                AppLogger.logDebug("UIScreenParsing", "separator = " + sectionModel.sSectionName);
                if (sectionModel.getUIScreenItemModel().size() > 0) {
                    int i = 0;

                    for (final PPUIScreenItemModel itemModel : sectionModel.getUIScreenItemModel()) {
                        v = li.inflate(R.layout.device_list_row, null);

                        View layout = v.findViewById(R.id.rl_row_layout);
                        TextView tvTitle = (TextView) v.findViewById(R.id.tv_location);
                        TextView tvStatus = (TextView) v.findViewById(R.id.tv_status);
                        TextView ivImage = (TextView) v.findViewById(R.id.iv_cam_thumbnail);
                        ivImage.setVisibility(View.GONE);
                        ImageView ivImageLoader = (ImageView) v.findViewById(R.id.iv_image_loader);
                        ivImageLoader.setVisibility(View.VISIBLE);

                        tvTitle.setText(itemModel.getItemName());
                        tvStatus.setText(itemModel.getItemDetails());

                        // The icon URL is the server URL, then "/img/enterprise/", then the item's
                        // icon value, loaded asynchronously into the row's image view.
                        StringBuilder sbURL = new StringBuilder();
                        sbURL.append(PPApp.dataStore.getServerUrl()).
                                append("/img/enterprise/").
                                append(itemModel.getItemIcons());

                        thumbnailLoader.displayImage(sbURL.toString(), ivImageLoader);
                        AppLogger.logDebug(logTag, "ThumbNailUrl = " + sbURL.toString());

                        // Opens the web view screen for this item with the server URL, the current
                        // location, the item's product and name, the section's organization id,
                        // and fixed deviceType and deviceId strings.
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(context,
                                        PPDeviceWebViewActivity.class);
                                Bundle urlBundleInfoLocal = new Bundle();
                                urlBundleInfoLocal.putString("baseUrl", PPApp.dataStore.getServerUrl());
                                urlBundleInfoLocal.putString("deviceType",
                                        Integer.toString(99999));
                                urlBundleInfoLocal.putString("locationId", PPApp.dataStore.getLocationId());
                                urlBundleInfoLocal.putString("deviceId", "0");
                                urlBundleInfoLocal.putString("product", itemModel.getItemProduct());
                                urlBundleInfoLocal.putString("deviceTitle", itemModel.getItemName());
                                urlBundleInfoLocal.putString("orgId", sectionModel.sOrganizationId);

                                intent.putExtras(urlBundleInfoLocal);
                                startActivity(intent);
                            }
                        });

                        // Only the last row of a section gets the bottom background; with 3 items,
                        // rows 0 and 1 get list_bg and row 2 gets list_bg_bottom.
                        if (i == (sectionModel.getUIScreenItemModel().size() - 1))
                            layout.setBackgroundResource(R.drawable.list_bg_bottom);
                        else
                            layout.setBackgroundResource(R.drawable.list_bg);

                        i++;
                        screensContainer.addView(v);
                        View divider = new View(context);
                        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        divider.setLayoutParams(vlp);
                        divider.setBackgroundColor(getResources().getColor(R.color.place_bg_color));
                        screensContainer.addView(divider);
                    }
                }
            }
        }
    }

    private void openMedia(String mediaId) {
        // Sets the static flag and puts the id on the host activity's intent under "mediaID"
        // before the message is sent, so both are in place when the activity handles what = 2.
        VideoPicFragment.openFromRemote = true;
        ((PresenceActivity) context).getIntent().putExtra("mediaID", mediaId);
        Message msg = handler.obtainMessage();
        msg.what = 2;
        msg.sendToTarget();
    }

    /**
     * The subtitle shows only for places with the FPL or MyPlace service. Each known mode label
     * sets its own text colours, subtitle and background; an unknown label only hides the subtitle
     * and leaves the earlier colours and background unchanged.
     */
    private void updateModeStyle(String location) {

        if (!placeDataManager.hasFplService() && !placeDataManager.hasMyPlaceService()) {
            modeSubtitle.setVisibility(View.GONE);
        } else {
            modeSubtitle.setVisibility(View.VISIBLE);

            if (location.equals(UserSession.homeModeLabel)) {
                modeTitle.setTextColor(getResources().getColor(R.color.black));
                modeSubtitle.setTextColor(getResources().getColor(R.color.color_ababab));
                modeSubtitle.setText(R.string.mode_status_disarmed);
                modeIcon.setTextColor(getResources().getColor(R.color.place_modes_list_text_color));
                // Only the home mode puts back the plain row background, so changing from another
                // mode to home undoes the coloured background.
                modeRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
            } else if (location.equals(UserSession.awayModeLabel)) {
                modeIcon.setTextColor(getResources().getColor(R.color.black));
                modeTitle.setTextColor(getResources().getColor(R.color.black));
                modeSubtitle.setTextColor(getResources().getColor(R.color.black));
                modeSubtitle.setText(R.string.place_mode_status_armed);
                modeRow.setBackgroundResource(R.drawable.bg_round_away_rect);
            } else if (location.equals(UserSession.stayModeLabel)) {
                modeIcon.setTextColor(getResources().getColor(R.color.white));
                modeTitle.setTextColor(getResources().getColor(R.color.white));
                modeSubtitle.setTextColor(getResources().getColor(R.color.white));
                modeSubtitle.setText(R.string.place_mode_status_perimeter_armed);
                modeRow.setBackgroundResource(R.drawable.bg_round_stay_rect);
            } else if (location.equals(UserSession.testModeLabel)) {
                modeIcon.setTextColor(getResources().getColor(R.color.white));
                modeTitle.setTextColor(getResources().getColor(R.color.white));
                modeSubtitle.setTextColor(getResources().getColor(R.color.white));
                modeSubtitle.setText(R.string.place_mode_status_system_test);
                modeRow.setBackgroundResource(R.drawable.bg_round_test_rect);
            } else {
                modeSubtitle.setVisibility(View.GONE);
            }
        }
    }

    public void updateModeTitle() {
        // The title is the mode label, a space and the label_model string; the same label then
        // picks the style in updateModeStyle.
        String location = placeDataManager.getModeLabel();
        String string = PPApp.appContext.getString(R.string.label_model);

        modeTitle.setText(location + " " + string);

        updateModeStyle(location);
    }

    public void scheduleDeviceList() {
        // Posting instead of calling directly defers the rebuild until the current handler message
        // is done.
        if (screensTask == null) {
            screensTask = new Runnable() {
                public void run() {
            buildDeviceList();
                }
            };
        }

        uiHandler.post(screensTask);
    }

    public void scheduleSilentRefresh(int delay) {

        // Created once; every run sends the refresh requests and then queues itself again 10000 ms
        // later, so the loop continues until onPause clears uiHandler.
        if (silentRefreshTask == null) {
            silentRefreshTask = new Runnable() {
                public void run() {
                    try {
                        // Sends the user info, hub data, UI screen, friend list and device
                        // requests; their results come back later in onRequestSuccess or
                        // onRequestFailure.
                        placeDataManager.requestUserInfo(logTag, null, null);
                        placeDataManager.requestHubData(logTag);
                        placeDataManager.requestUIScreens(logTag, "presence-web", null);
                        sessionManager.requestFriendList(logTag, "true");
                        deviceManager.requestDevices(logTag);
                        // Removes any other queued copy of this runnable before scheduling the
                        // next run, so overlapping calls (onResume, a swipe, the initial refresh)
                        // merge into one loop and do not start parallel ones.
                        uiHandler.removeCallbacks(this);
                        scheduleSilentRefresh(10000);
                    }catch (Exception e){
                        AppLogger.logError("PPRemoteControl", "UNABLE TO RUN SILENT REFRESH...");
                    }
                }
            };
        }
        uiHandler.postDelayed(silentRefreshTask, delay);
    }

    public void scheduleCounts() {

        if (countsTask == null) {
            // Created once and posted whenever totals, screens, devices or the file list change;
            // it reads all counts at run time.
            countsTask = new Runnable() {
                public void run() {
                    int iDevices = deviceManager.countDevices();
                    int deviceCount =placeDataManager.getUserTotals().getDevicesTotal();
                    // The row shows the user-totals device count, but only when the device manager
                    // actually holds devices; with no devices, places with the FPL or MyPlace
                    // service see the starter kit row instead.
                    if (iDevices > 0) {
                        camerasCount.setText(Integer.toString(deviceCount));
                        camerasCount.setVisibility(View.VISIBLE);
                        devicesRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
                        starterKitRow.setVisibility(View.GONE);
                    }else if (placeDataManager.hasMyPlaceService() || placeDataManager.hasFplService()) {
                        devicesRow.setBackgroundResource(R.drawable.list_bg_top);
                        starterKitRow.setVisibility(View.VISIBLE);
                        starterKitRow.setBackgroundResource(R.drawable.list_bg_bottom);
                        camerasCount.setVisibility(View.GONE);
                    }

                    int iVideos = placeDataManager.getUserTotals().getFilesTotal();
                    // The whole videos section, thumbnails included, is hidden while the files
                    // total is zero.
                    if (iVideos > 0) {
                        videosSection.setVisibility(View.VISIBLE);
                        videosCount.setText(Integer.toString(iVideos));
                        videosCount.setVisibility(View.VISIBLE);
                    }else {
                        videosSection.setVisibility(View.GONE);
                        videosCount.setVisibility(View.GONE);
                    }

                    int iRules = placeDataManager.getUserTotals().getRulesTotal();
                    if (iRules > 0) {
                        rulesCount.setText(Integer.toString(iRules));
                        rulesCount.setVisibility(View.VISIBLE);
                    }else
                        rulesCount.setVisibility(View.GONE);
                }
            };
        }

        uiHandler.post(countsTask);
    }

    public void scheduleDeviceCount() {
        if (deviceCountTask == null) {
            deviceCountTask = new Runnable() {
                public void run() {
            placeDataManager.getUserTotals().getDevicesTotal();
                }
            };
        }
        uiHandler.post(deviceCountTask);
    }

    public void scheduleThumbnails() {
        // Created once and reposted after property results and rotations; it reads isPortrait when
        // it runs. For each of the first two (portrait) or three (landscape) files it starts a
        // ThumbnailLoadTask for its slot, sets the type label and timestamp, and stores the media
        // id; slots with no file get the no-play image.
        if (thumbnailTask == null) {
            thumbnailTask = new Runnable() {
                public void run() {
        // Resets the view before each load, scales exactly, shows video_thumb if loading fails,
        // and caches in memory and on disk, so the second download of the same URL can come from
        // cache.
        thumbnailOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .showImageOnFail(R.drawable.video_thumb).cacheInMemory(true).cacheOnDisk(true).build();

        if (isPortrait) {
            // With zero files nothing is changed, so the slots keep whatever they showed before.
            if (fileListManager.getFileCount() > 0) {
                if (fileListManager.getFileCount() == 1) {
                    // ONLY ONE THUMBNAIL IS PRESENT
                    PPDeviceFileInfoModel fim = fileListManager.getFileInfo();

                    // The count and the list come from separate getters, so the list is checked
                    // for null and size before it is read.
                    if (fim.fileList != null && fim.fileList.size() > 0) {
                        PPDeviceFileDetailsModel fdm = fim.fileList.get(0);

                        // The thumbnail URL is the server URL, then "/espapi/cloud/json/files/",
                        // the temp key, "/", the file id, and "?thumbnail=" with the file's
                        // thumbnail flag.
                        String m_sUrl =
                                PPApp.dataStore.getServerUrl() + "/espapi/cloud/json/files/" +
                                        fim.sTempKey + "/" + fdm.sId + "?thumbnail=" + fdm.isThumbnail;
                        ThumbnailLoadTask loader =
                                new ThumbnailLoadTask(m_sUrl, 0);
                        // Each slot gets its own task; the index passed (0 here) tells
                        // onPostExecute which slot to fill.
                        loader.execute();

                        // Type "1" is labelled as video and shows the play icon; "2" is labelled
                        // as picture and makes the icon invisible, which keeps its space. Any
                        // other value leaves the earlier label.
                        if (fim.fileList.get(0).sType != null) {
                            if (fim.fileList.get(0).sType.equals("1")) {
                                leftTypeText.setText(context.getResources()
                                        .getString(R.string.video));
                                leftPlayIcon.setVisibility(View.VISIBLE);
                            } else if (fim.fileList.get(0).sType.equals("2")) {
                                leftTypeText.setText(context.getResources()
                                        .getString(R.string.picture));
                                leftPlayIcon.setVisibility(View.INVISIBLE);
                            }
                        }

                        // A missing creation date leaves the previous timestamp text in place; a
                        // date that cannot be parsed becomes an empty string.
                        if (fim.fileList.get(0).sCreationDate != null) {
                            String date = formatDate(fim.fileList.get(0).sCreationDate);
                            leftTimestamp.setText(date);
                        }

                        leftMediaId = fdm.sId;
                    }

                    // With one file in portrait, only the right slot is left empty, so it gets the
                    // no-play image.
                    showNoPlayThumb(rightThumb);
                    // All labels are made visible, including those of the empty slot, which keep
                    // their earlier text.
                    setVideoVisibility(0);
                } else {
                    // Two or more files in portrait; only the first two entries are used.
                    setVideoVisibility(0);

                    PPDeviceFileInfoModel fim = fileListManager.getFileInfo();

                    if (fim.fileList != null && fim.fileList.size() > 0) {
                        PPDeviceFileDetailsModel fdm = fim.fileList.get(0);

                        String m_sUrl =
                                PPApp.dataStore.getServerUrl() + "/espapi/cloud/json/files/" +
                                        fim.sTempKey + "/" + fdm.sId + "?thumbnail=" + fdm.isThumbnail;
                        ThumbnailLoadTask loader =
                                new ThumbnailLoadTask(m_sUrl, 0);
                        loader.execute();

                        if (fim.fileList.get(0).sType != null) {
                            if (fim.fileList.get(0).sType.equals("1")) {
                                leftTypeText.setText(context.getResources()
                                        .getString(R.string.video));
                                leftPlayIcon.setVisibility(View.VISIBLE);
                            } else if (fim.fileList.get(0).sType.equals("2")) {
                                leftTypeText.setText(context.getResources()
                                        .getString(R.string.picture));
                                leftPlayIcon.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (fim.fileList.get(0).sCreationDate != null) {
                            String date = formatDate(fim.fileList.get(0).sCreationDate);
                            leftTimestamp.setText(date);
                        }

                        leftMediaId = fdm.sId;
                    }

                    // Portrait has no middle slot, so the second file goes to the right slot with
                    // index 1, matching the right-slot click check of count > 1.
                    if (fim.fileList != null && fim.fileList.size() > 1) {
                        PPDeviceFileDetailsModel fdm = fim.fileList.get(1);

                        String m_sUrl =
                                PPApp.dataStore.getServerUrl() + "/espapi/cloud/json/files/" +
                                        fim.sTempKey + "/" + fdm.sId + "?thumbnail=" + fdm.isThumbnail;
                        ThumbnailLoadTask loader =
                                new ThumbnailLoadTask(m_sUrl, 1);
                        loader.execute();

                        if (fim.fileList.get(1).sType != null) {
                            if (fim.fileList.get(1).sType.equals("1")) {
                                rightTypeText.setText(context.getResources()
                                        .getString(R.string.video));
                                rightPlayIcon.setVisibility(View.VISIBLE);
                            } else if (fim.fileList.get(1).sType.equals("2")) {
                                rightTypeText.setText(context.getResources()
                                        .getString(R.string.picture));
                                rightPlayIcon.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (fim.fileList.get(1).sCreationDate != null) {
                            String date = formatDate(fim.fileList.get(1).sCreationDate);
                            rightTimestamp.setText(date);
                        }

                        rightMediaId = fdm.sId;
                    }
                }
            }
        } else {
            // Landscape uses the same steps across three slots: the left slot gets the first file,
            // the middle slot the second, and the right slot the third.
            if (fileListManager.getFileCount() > 0) {
                if (fileListManager.getFileCount() == 1) {
                    // ONLY ONE THUMBNAIL IS PRESENT
                    PPDeviceFileInfoModel fim = fileListManager.getFileInfo();

                    if (fim.fileList != null && fim.fileList.size() > 0) {
                        PPDeviceFileDetailsModel fdm = fim.fileList.get(0);

                        String m_sUrl =
                                PPApp.dataStore.getServerUrl() + "/espapi/cloud/json/files/" +
                                        fim.sTempKey + "/" + fdm.sId + "?thumbnail=" + fdm.isThumbnail;
                        ThumbnailLoadTask loader =
                                new ThumbnailLoadTask(m_sUrl, 0);
                        loader.execute();

                        if (fim.fileList.get(0).sType != null) {
                            if (fim.fileList.get(0).sType.equals("1")) {
                                leftTypeText.setText(context.getResources()
                                        .getString(R.string.video));
                                leftPlayIcon.setVisibility(View.VISIBLE);
                            } else if (fim.fileList.get(0).sType.equals("2")) {
                                leftTypeText.setText(context.getResources()
                                        .getString(R.string.picture));
                                leftPlayIcon.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (fim.fileList.get(0).sCreationDate != null) {
                            String date = formatDate(fim.fileList.get(0).sCreationDate);
                            leftTimestamp.setText(date);
                        }

                        leftMediaId = fdm.sId;
                    }

                    // With one file in landscape, both the middle and right slots get the no-play
                    // image.
                    showNoPlayThumb(middleThumb);
                    showNoPlayThumb(rightThumb);
                    setVideoVisibility(0);

                } else if (fileListManager.getFileCount() == 2) {
                    // TWO THUMBNAILS ARE PRESENT
                    PPDeviceFileInfoModel fim = fileListManager.getFileInfo();

                    if (fim.fileList != null && fim.fileList.size() > 0) {
                        PPDeviceFileDetailsModel fdm = fim.fileList.get(0);

                        String m_sUrl =
                                PPApp.dataStore.getServerUrl() + "/espapi/cloud/json/files/" +
                                        fim.sTempKey + "/" + fdm.sId + "?thumbnail=" + fdm.isThumbnail;
                        ThumbnailLoadTask loader = new ThumbnailLoadTask(m_sUrl, 0);
                        loader.execute();

                        if (fim.fileList.get(0).sType != null) {
                            if (fim.fileList.get(0).sType.equals("1")) {
                                leftTypeText.setText(context.getResources()
                                        .getString(R.string.video));
                                leftPlayIcon.setVisibility(View.VISIBLE);
                            } else if (fim.fileList.get(0).sType.equals("2")) {
                                leftTypeText.setText(context.getResources()
                                        .getString(R.string.picture));
                                leftPlayIcon.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (fim.fileList.get(0).sCreationDate != null) {
                            String date = formatDate(fim.fileList.get(0).sCreationDate);
                            leftTimestamp.setText(date);
                        }

                        leftMediaId = fdm.sId;
                    }

                    // With two files in landscape, the second file goes to the middle slot and the
                    // right slot stays empty.
                    if (fim.fileList != null && fim.fileList.size() > 1) {
                        PPDeviceFileDetailsModel fdm = fim.fileList.get(1);

                        String m_sUrl =
                                PPApp.dataStore.getServerUrl() + "/espapi/cloud/json/files/" +
                                        fim.sTempKey + "/" + fdm.sId + "?thumbnail=" + fdm.isThumbnail;
                        ThumbnailLoadTask loader =
                                new ThumbnailLoadTask(m_sUrl, 1);
                        loader.execute();

                        if (fim.fileList.get(1).sType != null) {
                            if (fim.fileList.get(1).sType.equals("1")) {
                                middleTypeText.setText(context.getResources()
                                        .getString(R.string.video));
                                middlePlayIcon.setVisibility(View.VISIBLE);
                            } else if (fim.fileList.get(1).sType.equals("2")) {
                                middleTypeText.setText(context.getResources()
                                        .getString(R.string.picture));
                                middlePlayIcon.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (fim.fileList.get(1).sCreationDate != null) {
                            String date = formatDate(fim.fileList.get(1).sCreationDate);
                            middleTimestamp.setText(date);
                        }

                        middleMediaId = fdm.sId;
                    }

                    showNoPlayThumb(rightThumb);
                    setVideoVisibility(0);
                } else {
                    // ALL THREE THUMBNAILS ARE PRESENT
                    setVideoVisibility(0);

                    PPDeviceFileInfoModel fim = fileListManager.getFileInfo();

                    if (fim.fileList != null && fim.fileList.size() > 0) {
                        PPDeviceFileDetailsModel fdm = fim.fileList.get(0);

                        String m_sUrl =
                                PPApp.dataStore.getServerUrl() + "/espapi/cloud/json/files/" +
                                        fim.sTempKey + "/" + fdm.sId + "?thumbnail=" + fdm.isThumbnail;
                        ThumbnailLoadTask loader =
                                new ThumbnailLoadTask(m_sUrl, 0);
                        loader.execute();

                        if (fim.fileList.get(0).sType != null) {
                            if (fim.fileList.get(0).sType.equals("1")) {
                                leftTypeText.setText(context.getResources()
                                        .getString(R.string.video));
                                leftPlayIcon.setVisibility(View.VISIBLE);
                            } else if (fim.fileList.get(0).sType.equals("2")) {
                                leftTypeText.setText(context.getResources()
                                        .getString(R.string.picture));
                                leftPlayIcon.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (fim.fileList.get(0).sCreationDate != null) {
                            String date = formatDate(fim.fileList.get(0).sCreationDate);
                            leftTimestamp.setText(date);
                        }

                        leftMediaId = fdm.sId;
                    }

                    if (fim.fileList != null && fim.fileList.size() > 1) {
                        PPDeviceFileDetailsModel fdm = fim.fileList.get(1);

                        String m_sUrl =
                                PPApp.dataStore.getServerUrl() + "/espapi/cloud/json/files/" +
                                        fim.sTempKey + "/" + fdm.sId + "?thumbnail=" + fdm.isThumbnail;
                        ThumbnailLoadTask loader =
                                new ThumbnailLoadTask(m_sUrl, 1);
                        loader.execute();

                        if (fim.fileList.get(1).sType != null) {
                            if (fim.fileList.get(1).sType.equals("1")) {
                                middleTypeText.setText(
                                        context.getResources().getString(R.string.video));
                                middlePlayIcon.setVisibility(View.VISIBLE);
                            } else if (fim.fileList.get(1).sType.equals("2")) {
                                middleTypeText.setText(
                                        context.getResources().getString(R.string.picture));
                                middlePlayIcon.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (fim.fileList.get(1).sCreationDate != null) {
                            String date = formatDate(fim.fileList.get(1).sCreationDate);
                            middleTimestamp.setText(date);
                        }

                        middleMediaId = fdm.sId;
                    }

                    // The third file is the only one that uses index 2, which onPostExecute
                    // handles only in landscape.
                    if (fim.fileList != null && fim.fileList.size() > 2) {
                        PPDeviceFileDetailsModel fdm = fim.fileList.get(2);

                        String m_sUrl =
                                PPApp.dataStore.getServerUrl() + "/espapi/cloud/json/files/" +
                                        fim.sTempKey + "/" + fdm.sId + "?thumbnail=" + fdm.isThumbnail;
                        ThumbnailLoadTask loader =
                                new ThumbnailLoadTask(m_sUrl, 2);
                        loader.execute();

                        if (fim.fileList.get(2).sType != null) {
                            if (fim.fileList.get(2).sType.equals("1")) {
                                rightTypeText.setText(
                                        context.getResources().getString(R.string.video));
                                rightPlayIcon.setVisibility(View.VISIBLE);
                            } else if (fim.fileList.get(2).sType.equals("2")) {
                                rightTypeText.setText(
                                        context.getResources().getString(R.string.picture));
                                rightPlayIcon.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (fim.fileList.get(2).sCreationDate != null) {
                            String date = formatDate(fim.fileList.get(2).sCreationDate);
                            rightTimestamp.setText(date);
                        }

                        rightMediaId = fdm.sId;
                    }
                }
            }
        }
                }
            };
        }
        // Queues the pass on uiHandler, so it runs after the current message; onPause cancels it
        // if it is still pending.
        uiHandler.post(thumbnailTask);
    }

    /**
     * Makes two separate requests to the library: loadImage only logs its progress, and
     * displayImage actually fills the view using thumbnailOptions.
     */
    private void loadThumbnail(String url, ImageView ivVideothumb) {
        imageLoader.loadImage(url, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                AppLogger.logDebug(logTag, "onLoadingStarted");
            }

            @Override
            public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                AppLogger.logDebug(logTag, "onLoadingFailed");
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                AppLogger.logDebug(logTag, "onLoadingComplete");
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                AppLogger.logDebug(logTag, "onLoadingCancelled");
            }
        });
        imageLoader.displayImage(url, ivVideothumb, thumbnailOptions);
    }

    /**
     * Downloads the full image only to measure it, then passes the same URL to the image library,
     * which loads it again into the view chosen for its shape. Being an inner class, it reads the
     * fragment's current slot fields and orientation when it finishes.
     */
    public class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private int bitmapWidth;
        private int bitmapHeight;
        private int thumbIndex;
        private String imageUrl;

        /**
         * The index is the slot: 0 left, 1 right in portrait or middle in landscape, 2 right in
         * landscape only.
         */
        public ThumbnailLoadTask(String url, int index) {
            imageUrl = url;
            thumbIndex = index;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            Bitmap bitmap;
            HttpURLConnection connection = null;

            try {
                URL urlConnection = new URL(imageUrl);
                connection =
                        (HttpURLConnection) urlConnection.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            // A failed download changes no view, so the slot keeps its earlier image and
            // visibility.
            if (result == null) { //INVALID IMAGE
            } else {
                bitmapWidth = result.getWidth();
                bitmapHeight = result.getHeight();

                AppLogger.logDebug(logTag, "mBitMapWidth = " + bitmapWidth + " mBitMapHeight = " + bitmapHeight);

                // Only images strictly taller than wide go to the placeholder view; for example
                // 480x640 goes to the placeholder, while 640x480 and 500x500 go to the thumbnail
                // view.
                if (bitmapHeight > bitmapWidth) {
                    // Orientation is checked when the task finishes; if the device turned portrait
                    // while a task for index 2 was running, no branch matches and nothing is
                    // shown.
                    if (isPortrait) {
                        if (thumbIndex == 0) {
                            leftPlaceholder.setVisibility(View.VISIBLE);
                            leftThumb.setVisibility(View.GONE);
                            loadThumbnail(imageUrl, leftPlaceholder);
                        } else if (thumbIndex == 1) {
                            rightPlaceholder.setVisibility(View.VISIBLE);
                            rightThumb.setVisibility(View.GONE);
                            loadThumbnail(imageUrl, rightPlaceholder);
                        }
                    } else {
                        if (thumbIndex == 0) {
                            leftPlaceholder.setVisibility(View.VISIBLE);
                            leftThumb.setVisibility(View.GONE);
                            loadThumbnail(imageUrl, leftPlaceholder);
                        } else if (thumbIndex == 1) {
                            middlePlaceholder.setVisibility(View.VISIBLE);
                            middleThumb.setVisibility(View.GONE);
                            loadThumbnail(imageUrl, middlePlaceholder);
                        } else if (thumbIndex == 2) {
                            rightPlaceholder.setVisibility(View.VISIBLE);
                            rightThumb.setVisibility(View.GONE);
                            loadThumbnail(imageUrl, rightPlaceholder);
                        }
                    }
                } else {
                    // Wide and square images show the thumbnail view and hide the placeholder, the
                    // reverse of the branch above.
                    if (isPortrait) {
                        if (thumbIndex == 0) {
                            leftPlaceholder.setVisibility(View.GONE);
                            leftThumb.setVisibility(View.VISIBLE);
                            loadThumbnail(imageUrl, leftThumb);
                        } else if (thumbIndex == 1) {
                            rightPlaceholder.setVisibility(View.GONE);
                            rightThumb.setVisibility(View.VISIBLE);
                            loadThumbnail(imageUrl, rightThumb);
                        }
                    } else {
                        if (thumbIndex == 0) {
                            leftThumb.setVisibility(View.VISIBLE);
                            leftPlaceholder.setVisibility(View.GONE);
                            loadThumbnail(imageUrl, leftThumb);
                        } else if (thumbIndex == 1) {
                            middleThumb.setVisibility(View.VISIBLE);
                            middlePlaceholder.setVisibility(View.GONE);
                            loadThumbnail(imageUrl, middleThumb);
                        } else if (thumbIndex == 2) {
                            rightThumb.setVisibility(View.VISIBLE);
                            rightPlaceholder.setVisibility(View.GONE);
                            loadThumbnail(imageUrl, rightThumb);
                        }
                    }
                }
            }
        }
    }

    /**
     * The index is how many leading slots have their label and timestamp hidden: in portrait 0
     * shows both and 2 hides both; in landscape 0 shows all three and 3 hides all. INVISIBLE keeps
     * the layout space. The shown callers pass only 0.
     */
    private void setVideoVisibility(int index) {
        if (isPortrait) {
            if (index == 0) {
                leftTimestamp.setVisibility(View.VISIBLE);
                rightTimestamp.setVisibility(View.VISIBLE);

                leftTypeText.setVisibility(View.VISIBLE);
                rightTypeText.setVisibility(View.VISIBLE);
            } else if (index == 1) {
                leftTimestamp.setVisibility(View.INVISIBLE);
                leftTypeText.setVisibility(View.INVISIBLE);

                rightTimestamp.setVisibility(View.VISIBLE);
                rightTypeText.setVisibility(View.VISIBLE);
            } else if (index == 2) {
                leftTimestamp.setVisibility(View.INVISIBLE);
                leftTypeText.setVisibility(View.INVISIBLE);

                rightTimestamp.setVisibility(View.INVISIBLE);
                rightTypeText.setVisibility(View.INVISIBLE);
            }
        } else {
            if (index == 0) {
                leftTimestamp.setVisibility(View.VISIBLE);
                middleTimestamp.setVisibility(View.VISIBLE);
                rightTimestamp.setVisibility(View.VISIBLE);

                leftTypeText.setVisibility(View.VISIBLE);
                middleTypeText.setVisibility(View.VISIBLE);
                rightTypeText.setVisibility(View.VISIBLE);
            } else if (index == 1) {
                leftTimestamp.setVisibility(View.INVISIBLE);
                leftTypeText.setVisibility(View.INVISIBLE);

                middleTimestamp.setVisibility(View.VISIBLE);
                middleTypeText.setVisibility(View.VISIBLE);
                rightTimestamp.setVisibility(View.VISIBLE);
                rightTypeText.setVisibility(View.VISIBLE);
            } else if (index == 2) {
                leftTimestamp.setVisibility(View.INVISIBLE);
                leftTypeText.setVisibility(View.INVISIBLE);
                middleTimestamp.setVisibility(View.INVISIBLE);
                middleTypeText.setVisibility(View.INVISIBLE);

                rightTimestamp.setVisibility(View.VISIBLE);
                rightTypeText.setVisibility(View.VISIBLE);
            } else if (index == 3) {
                leftTimestamp.setVisibility(View.INVISIBLE);
                leftTypeText.setVisibility(View.INVISIBLE);
                middleTimestamp.setVisibility(View.INVISIBLE);
                middleTypeText.setVisibility(View.INVISIBLE);

                rightTimestamp.setVisibility(View.INVISIBLE);
                rightTypeText.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Reads a date with a 'T' between date and time and returns it in the device's default time
     * zone, as "HH:mm:ss yyyy-MM-dd" or as "h:mm:ss a yyyy-MM-dd". It returns an empty string if
     * parsing fails, and callers must pass a non-null value.
     */
    private String formatDate(String Date) {
        SimpleDateFormat DateFormat;
        SimpleDateFormat DateOutputFormat;
        String formatime = "";
        Date date;
        String pattern;

        try {
            // The 'Z' pattern matches the letter literally, so such times are parsed as UTC.
            // Other strings must end in a zone SimpleDateFormat can
            // read with z.
            if (Date.contains("Z")) {
                pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            } else {
                pattern = "yyyy-MM-dd'T'HH:mm:ssz";
            }

            // Only a stored format that is present and not "12" gives 24-hour output; a null
            // setting falls through to the 12-hour branch.
            if (PPApp.dataStore.getTimeFormat(PPApp.dataStore.getUserId())  != null
                    && !PPApp.dataStore.getTimeFormat(PPApp.dataStore.getUserId()) .equals("12")) {
                DateFormat = new SimpleDateFormat(pattern);
                if (Date.contains("Z"))
                    DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // No time zone is set on the output format, so the UTC instant parsed above is
                // shown in the device's default zone.
                DateOutputFormat = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd");
                date = DateFormat.parse(Date);
                formatime = DateOutputFormat.format(date);
            } else {
                DateFormat = new SimpleDateFormat(pattern);
                if (Date.contains("Z"))
                    DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                DateOutputFormat = new SimpleDateFormat("h:mm:ss a yyyy-MM-dd");
                date = DateFormat.parse(Date);
                formatime = DateOutputFormat.format(date);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatime;
    }

    /**
     * Null until the overlay is first shown; onPause checks it before cancelling.
     */
    private Dialog helpdialog = null;
    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result,
                                 String tag) {
        try {
            switch (reqid) {
                case 291:
                    AppLogger.logDebug(logTag, "REQ_GET_FRIENDS_REMOTE SUCCESS");
                    break;
                // Requests a new file list only when the files total has changed or is zero; for
                // example totals of 5, 5, 6 request, skip, then request. A total of 0 requests
                // every time.
                case 246:
                    scheduleCounts();
                    filesTotal = placeDataManager.getUserTotals().getFilesTotal();
                    if(filesTotal != lastFileCount || filesTotal == 0) {
                        lastFileCount = filesTotal;
                        fileListManager.requestFileList(logTag, 3, 0,
                                "files",
                                "creationTime",
                                "desc");

                    }
                    AppLogger.logDebug(logTag, "REQ_GET_USER_TOTALS SUCCESS");
                    break;

                // New screen definitions rebuild the item list and also redraw the counts.
                case 245:
                    AppLogger.logDebug(logTag, "REQ_GET_UISCREEN SUCCESS");
                    scheduleDeviceList();
                    scheduleCounts();
                    break;
                // The device result ends the first-load progress dialog from initViews and stops
                // any pull-to-refresh spinner.
                case 151:

                    if (CommonDialogs.isProgressShowing())
                        CommonDialogs.hideProgressDialog();

                    AppLogger.logDebug(logTag, "REQ_GET_DEVICE SUCCESS");

                    scheduleDeviceCount();

                    if (swipeRefresh.isRefreshing())
                        swipeRefresh.setRefreshing(false);

                    scheduleCounts();

                    break;
                // Reaching this point asks for the "getting-started-video-array" system property.
                // Thumbnails are not redrawn here; they are redrawn after a property result or a
                // rotation.
                case 211:
                    propertyStore.requestSystemProperty(logTag, "getting-started-video-array");
                    AppLogger.logDebug(logTag, "REQ_GET_DEVICE_FILE_LIST SUCCESS");

                    // Redraws the counts from the current user totals only; no thumbnail pass is
                    // posted here.
                    scheduleCounts();
                    break;
                // Once user info has arrived, the mode title and style are updated and the
                // server's badge counts are copied to local storage.
                case 121:
                    ((PresenceActivity) context).hideProgress();
                    updateModeTitle();
                    // APPLY BADGE
                    applyUserBadges();
                    AppLogger.logDebug(logTag, "REQ_USER_INFO SUCCESS");
                    break;
                case 200:
                    if (CommonDialogs.isProgressShowing())
                        CommonDialogs.hideProgressDialog();

                    // This is the last step of the thumbnail chain: each property result reposts
                    // the thumbnail pass for the file list loaded now.
                    handlePropertyResult(result);
                    scheduleThumbnails();

                    AppLogger.logDebug(logTag, "REQ_GET_SYSTEM_OR_USER_PROPERTY SUCCESS");
                    break;
                case 203:
                    AppLogger.logDebug(logTag, "REQ_PUT_UPDATE_USER_PROPERTY SUCCESS");
                    break;
                case 133:
                    AppLogger.logDebug(logTag, "REQ_PUT_RESET_BADGES SUCCESS");
                    break;
                default:
                    AppLogger.logError(logTag, "Unknown message in REMOTE server communications handler. #" + reqid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(logTag, "ERROR ON RESULT SUCCESS HANDLING!");
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result,
                                 String tag) {
        try {

            if (CommonDialogs.isProgressShowing())
                CommonDialogs.hideProgressDialog();

            switch (reqid) {
                case 291:
                    AppLogger.logError(logTag, "REQ_GET_FRIENDS_REMOTE ERROR");
                    break;
                case 246:
                    AppLogger.logError(logTag, "REQ_GET_USER_TOTALS ERROR");
                    break;
                case 245:
                    AppLogger.logError(logTag, "REQ_GET_UISCREEN ERROR");
                    break;
                case 151:
                    AppLogger.logError(logTag, "REQ_GET_DEVICE ERROR");

                    if (swipeRefresh.isRefreshing())
                        swipeRefresh.setRefreshing(false);

                    break;
                case 211:
                    AppLogger.logError(logTag, "REQ_GET_DEVICE_FILE_LIST ERROR");
                    break;
                case 121:
                    AppLogger.logError(logTag, "REQ_USER_INFO ERROR");
                    break;
                case 200:
                    AppLogger.logError(logTag, "REQ_GET_SYSTEM_OR_USER_PROPERTY ERROR");
                    break;
                case 203:
                    AppLogger.logError(logTag, "REQ_PUT_UPDATE_USER_PROPERTY ERROR");
                    break;
                case 133:
                    AppLogger.logError(logTag, "REQ_PUT_RESET_BADGES ERROR");
                    break;
                default:
                    AppLogger.logError(logTag, "Unknown message in REMOTE server communications handler. #" + reqid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(logTag, "ERROR ON RESULT FAILURE HANDLING!");
        }
    }

    private void handlePropertyResult(Object result) {
    }

    /**
     * Changes only the wide thumbnail view; if a tall image made the placeholder visible before,
     * that placeholder stays shown.
     */
    private void showNoPlayThumb(ImageView imageView) {
        imageView.setImageResource(R.drawable.video_thumb_noplay);
    }

    /**
     * Stores each badge count under its type and the current user id, so a later badge of the same
     * type overwrites an earlier one; a null or empty list stores nothing.
     */
    private void applyUserBadges() {
        PPUserInfoModel userInfo = placeDataManager.getUserInfo();
        ArrayList<PPUserInformationBadgeModel> badgeList = userInfo.userInfoBadgeList;
        if (badgeList != null && !badgeList.isEmpty()) {
            for (PPUserInformationBadgeModel curBadge : badgeList) {
                int type = curBadge.getType();
                int count = curBadge.getCount();
                String sType = Integer.toString(type);

                PPApp.dataStore.setBadgeCount(sType, count, PPApp.dataStore.getUserId());

                AppLogger.logDebug(logTag, "BADGE type = " + type);
                AppLogger.logDebug(logTag, "BADGE count = " + count);
            }
        }
    }
}
