/*
 * Shows the place's current security mode as a background and a selected icon, and lets the user
 * pick another mode through a keypad dialog, switch geofencing, and flip a sound flag handed to
 * that keypad. onResume registers one ResponseHandler with the MonitorService, UserSession and
 * AppManager singletons, requests software subscriptions behind a progress dialog, and starts a
 * poll that requests user info. Results return through onRequestSuccess and onRequestFailure keyed
 * by request id; each user-info reply reapplies the cached mode and schedules the next poll 2000
 * ms later. onPause drops the pending poll and unregisters. Geofencing state is stored per user id
 * in PPApp.dataStore and drives PPGeofencingService, with changes optionally reported through
 * PPBotGeofencingService.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.dialogs.PPKeypadDialogFragment;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.views.geofencing.PPBotGeofencingService;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingActivity;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingService;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.AppManager;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.device.MonitorService;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSceneChangeModel;
import com.ixrovik.virtuoso.models.PPSceneChangeResultModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class PPPlaceModesActivity extends Activity implements ResponseListener{
    /**
     * Serves both as the log tag and as the key under which the handler is registered and
     * unregistered with the three managers and passed with each request.
     */
    private static final String logTag = PPPlaceModesActivity.class.getSimpleName();
    private View contentLayout;
    /**
     * applyMode marks the one icon matching the mode as selected, or none when the state matches
     * no known mode.
     */
    private ImageView homeModeIcon,awayModeIcon,stayModeIcon,testModeIcon;
    private Button backButton;
    private RelativeLayout geofencingLayout;
    private ToggleButton geofencingToggle;
    private TextView geofencingLabel;
    private TextView modeTitle;
    private TextView modeDescription;
    private TextView soundToggle;
    private Context context;
    /**
     * Set only by showErrorDialog so that onDestroy can dismiss it.
     */
    private AlertDialog alertDialog = null;

    /**
     * Refreshed from subscriptionManager when the subscriptions request (id 238) succeeds.
     */
    private int subscriptionCount = 0;
    private final UserSession sceneManager = UserSession.getInstance();
    private final MonitorService subscriptionManager = MonitorService.getInstance();
    private AppManager deviceManager = AppManager.getInstance();
    /**
     * The managers deliver callbacks to this handler, and it also schedules refreshRunnable, so
     * removeCallbacks on it is what stops the poll.
     */
    private final ResponseHandler handler = new ResponseHandler(this);
    /**
     * When true, clearSharedFriends empties FriendsManager's cached friends before finishing.
     */
    private boolean clearFriendCache = false;
    /**
     * Flipped by toggleSound and passed to the keypad dialog through setSilent.
     */
    private boolean soundEnabled = false;

    /**
     * Last mode accepted by applyMode; starts as HOME and is left unchanged for an unknown or null
     * state, so tapping the matching icon closes the screen instead of opening the keypad.
     */
    private String currentMode = "HOME";
    /**
     * Created only by showHelpOverlay; the overlay ids handled in clickListener exist only inside
     * this dialog, so it is set whenever those clicks arrive.
     */
    private Dialog helpDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modes_place_activity);
        context = this;
        // initViews looks views up in the layout, so it must follow setContentView.
        initViews();
    }

    public void initViews() {
        contentLayout = findViewById(R.id.ll_main);
        backButton = (Button) findViewById(R.id.btn_back);
        soundToggle = (TextView) findViewById(R.id.tv_sound_toggle);

        homeModeIcon = (ImageView) findViewById(R.id.rl_home);
        awayModeIcon = (ImageView) findViewById(R.id.rl_away);
        stayModeIcon = (ImageView) findViewById(R.id.rl_stay);
        testModeIcon = (ImageView) findViewById(R.id.rl_test);

        geofencingLayout = (RelativeLayout) findViewById(R.id.rl_geofencing);
        geofencingToggle = (ToggleButton) findViewById(R.id.tb_geofencing_toggle_on_off);
        geofencingLabel = (TextView) findViewById(R.id.tv_geofencing_label);
        modeTitle = (TextView) findViewById(R.id.tv_mode_title);
        modeDescription = (TextView) findViewById(R.id.tv_mode_description);


        soundToggle.setTypeface(PPApp.iconTypeface);
        soundToggle.setText("\uea85");

        // The first mode shown is the session's cached value, before any network reply; the poll
        // started in onResume refreshes it afterwards.
        String state = sceneManager.getCurrentMode();
        applyMode(state);

        //Set Listeners
        homeModeIcon.setOnClickListener(clickListener);
        awayModeIcon.setOnClickListener(clickListener);
        stayModeIcon.setOnClickListener(clickListener);
        testModeIcon.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        geofencingLayout.setOnClickListener(clickListener);
        geofencingToggle.setOnClickListener(clickListener);
        soundToggle.setOnClickListener(clickListener);

        TextView tv = (TextView) findViewById(R.id.tv_icon);
        tv.setTypeface(PPApp.iconTypeface);
        tv.setText("\uea2e");
        // The overlay keeps appearing on each visit until it is dismissed, because dismissal
        // clears this stored flag.
        if (PPApp.dataStore.shouldShowModesHelpOverlay()) showHelpOverlay();
    }

    /**
     * One listener serves every clickable view, including those in the help overlay, and
     * dispatches on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.rl_home:
                    // Tapping the active mode just closes the screen; another mode opens the
                    // keypad with code 0 for HOME, 1 for AWAY, 4 for STAY and 5 for TEST. The
                    // screen itself changes only when a later poll reports the new mode.
                    if (!currentMode.equals("HOME")) showKeypadDialog(0);
                    else finish();
                    break;
                case R.id.rl_away:
                    if (!currentMode.equals("AWAY")) showKeypadDialog(1);
                    else finish();
                    break;
                case R.id.rl_stay:
                    if (!currentMode.equals("STAY")) showKeypadDialog(4);
                    else finish();
                    break;
                case R.id.rl_test:
                    if (!currentMode.equals("TEST")) showKeypadDialog(5);
                    else finish();
                    break;
                case R.id.rl_geofencing:
                    // Tapping the row asks for location consent first if the user has not accepted
                    // it; otherwise geofencing is enabled locally without notifying the server.
                    if (!PPApp.dataStore.isPermissionAccepted(PPApp.dataStore.getUserId(), "Location")) showGeofencingPrompt();
                    else enableGeofencing(false);
                    break;
                case R.id.tb_geofencing_toggle_on_off:
                    // The toggle acts on its new checked state and does notify the server on a
                    // change.
                    setGeofencingEnabled(true);
                    break;
                case R.id.tv_sound_toggle:
                    toggleSound();
                    break;
                case R.id.rl_modes_overlayLayout:
                case R.id.btn_okay:
                    // Persisting false keeps the overlay from showing again on later visits.
                    helpDialog.dismiss();
                    PPApp.dataStore.setShowModesHelpOverlay(false);
                    break;
            }
        }
    };

    /**
     * The glyph set when the flag is false matches the one initViews sets, so icon and flag stay
     * in step across taps.
     */
    private void toggleSound() {
        if (soundEnabled) {
            soundEnabled = false;
            soundToggle.setText("\uea85");
        } else {
            soundEnabled = true;
            soundToggle.setText("\uea84");
        }
    }

    /**
     * Full-screen translucent dialog; taps on its backdrop or okay button go through
     * clickListener, which dismisses it.
     */
    private void showHelpOverlay()
    {
        helpDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        helpDialog.setContentView(R.layout.help_overlay_modes);

        RelativeLayout layout = (RelativeLayout) helpDialog.findViewById(R.id.rl_modes_overlayLayout);
        TextView tvHelpOverLay = (TextView) helpDialog.findViewById(R.id.tv_modes_help_text);
        tvHelpOverLay.setText(context.getString(R.string.mode_helpoverlay));
        Button btnOkay = (Button) helpDialog.findViewById(R.id.btn_okay);

        layout.setOnClickListener(clickListener);
        btnOkay.setOnClickListener(clickListener);
        helpDialog.show();
    }

    /**
     * "HOME".equals(state) style checks accept null. For an unknown or null state, the background
     * and currentMode keep their old values, but all four icons are deselected.
     */
    private void applyMode(String state)
    {
        //choose background
        if ("HOME".equals(state))
        {
            currentMode = "HOME";
            contentLayout.setBackgroundResource(R.drawable.bg_home_gradient);
        }
        else if ("AWAY".equals(state))
        {
            currentMode = "AWAY";
            contentLayout.setBackgroundResource(R.drawable.bg_away_gradient);
        }
        else if ("STAY".equals(state))
        {
            currentMode = "STAY";
            contentLayout.setBackgroundResource(R.drawable.bg_stay_gradient);
        }
        else if ("TEST".equals(state))
        {
            currentMode = "TEST";
            contentLayout.setBackgroundResource(R.drawable.bg_test_gradient);
        }

        //update mode selector state
        homeModeIcon.setSelected(("HOME".equals(state)));
        awayModeIcon.setSelected(("AWAY".equals(state)));
        stayModeIcon.setSelected(("STAY".equals(state)));
        testModeIcon.setSelected(("TEST".equals(state)));
    }

    /**
     * Checked and not yet enabled for this user: enable, after the consent prompt if needed.
     * Checked and already enabled: nothing happens. Unchecked: disableGeofencing always runs,
     * which stops the service even if it was already off.
     */
    private void setGeofencingEnabled(boolean needNotifyServer)
    {
        if (geofencingToggle.isChecked())
        {
            if (!PPApp.dataStore.isGeofencingEnabled(PPApp.dataStore.getUserId()))
            {
                if (!PPApp.dataStore.isPermissionAccepted(PPApp.dataStore.getUserId(),
                        "Location"))
                    showGeofencingPrompt();
                else
                    enableGeofencing(needNotifyServer);
            }
        }
        else
        {
            disableGeofencing(needNotifyServer);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registering here and unregistering in onPause means callbacks arrive only while the
        // screen is in the foreground.
        subscriptionManager.registerHandler(handler, logTag);
        sceneManager.registerHandler(handler, logTag);
        deviceManager.registerHandler(handler, logTag);
        // Sync geofencing UI elements
        boolean isGeofencingEnabled = PPApp.dataStore.isGeofencingEnabled(PPApp
                .dataStore.getUserId());
        // Toggle and label are set from stored state before setGeofencingEnabled(false) reads the
        // toggle back. Stored enabled leads to no action; stored disabled re-stops the service and
        // re-stores false without notifying the server.
        if (isGeofencingEnabled)
        {
            geofencingToggle.setChecked(true);
            geofencingLabel.setText(String.format(context
                    .getString(R.string.label_geofencing_enabled)));
            setGeofencingEnabled(false);

        }
        else
        {
            geofencingToggle.setChecked(false);
            geofencingLabel.setText(String.format(context
                    .getString(R.string.label_geofencing_disabled)));
            setGeofencingEnabled(false);
        }
        // Any progress dialog left from an earlier request is hidden before a new one is shown.
        // The new one is hidden when the subscriptions request succeeds or when any request fails.
        if(CommonDialogs.isProgressShowing())
            CommonDialogs.hideProgressDialog();
        CommonDialogs.showProgressDialog(this, false);
        subscriptionManager.requestSoftwareSubscriptions(logTag);

        // Runs the first poll at once; later polls are scheduled only from the user-info
        // callbacks.
        handler.post(refreshRunnable);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Removing the pending poll here ends the loop while the screen is not visible; onResume
        // starts it again.
        handler.removeCallbacks(refreshRunnable);
        subscriptionManager.unregisterHandler(logTag);
        sceneManager.unregisterHandler(logTag);
        deviceManager.unregisterHandler(logTag);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismissing here keeps a dialog from outliving its activity window.
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Relies on the user-info request having updated the session's cached mode.
     */
    private void refreshMode()
    {
        String state = sceneManager.getCurrentMode();
        applyMode(state);
    }

    /**
     * Makes one poll request and does not reschedule itself; the next run is posted only from the
     * user-info success or failure callback.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            sceneManager.requestUserInfo(logTag, null, null);
        }
    };

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        // Request ids are matched to the labels logged in each case.
        switch (reqid) {
            case 121: {
                refreshMode();
                // Removing before posting keeps at most one poll pending, for example when
                // onResume posted one while a reply was in flight.
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 2000);
                AppLogger.logDebug(logTag, "REQ_USER_INFO SUCCESS");
            }
            break;

            case 127: {
                // clearSharedFriends ends by finishing the activity, so a successful scene change
                // closes this screen.
                clearSharedFriends();
                AppLogger.logDebug(logTag, "REQ_POST_CHANGE_SCENE_AT_LOCATION SUCCESS");
            }
            break;

            case 238: {
                if(CommonDialogs.isProgressShowing())
                    CommonDialogs.hideProgressDialog();
                // The only call to updateModeText, so the title and description reflect the mode
                // at the time subscriptions loaded. Later polls update only the background and
                // icons.
                subscriptionCount = subscriptionManager.getSubscriptionCount();
                String state = sceneManager.getCurrentMode();

                updateModeText(state);
                applyMode(state);

                AppLogger
                        .logDebug(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
            }
            break;

        }
    }
    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // Every failure hides the progress dialog before handling the specific request.
        if(CommonDialogs.isProgressShowing())
            CommonDialogs.hideProgressDialog();
        Message msg = handler.obtainMessage(reqid, arg1, arg2, result);
        switch (reqid) {
            // Rescheduling on failure keeps polling after a failed user-info request.
            case 121: {
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 2000);
                AppLogger.logDebug(logTag, "REQ_USER_INFO FAILURE");

            }break;
            case 127:
                // showErrorDialog's dismiss button finishes the activity.
                showErrorDialog(context.getString(R.string.modes_unable_to_update_try_again));
                AppLogger.logError(logTag, "REQ_POST_CHANGE_SCENE_AT_LOCATION FAILURE");
            break;
            case 238:
                AppLogger
                        .logError(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
                break;

            default:
            break;
        }
        msg.recycle();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // With RESULT_OK this stores the enabled flag, checks the toggle, starts the
            // geofencing service and updates the label. Unlike enableGeofencing, it opens no
            // geofencing screen and sends no server notification.
            case 257:
                if (Activity.RESULT_OK == resultCode)
                {
                    PPApp.dataStore
                            .setGeofencingEnabled(PPApp.dataStore.getUserId(), true);
                    geofencingToggle.setChecked(true);
                    startService(new Intent(this,
                            PPGeofencingService.class));
                    geofencingLabel.setText(String.format(context
                            .getString(R.string.label_geofencing_enabled)));
                  }
                break;
        }
    }

    /**
     * Gathers the friends of shared devices and of stop-sharing devices into two lists and removes
     * repeated user IDs from each. It then clears the friend cache if clearFriendCache is set and
     * closes the screen.
     */
    private void clearSharedFriends()
    {
        PPSceneChangeResultModel scr = com.ixrovik.virtuoso.device.UserSession.getInstance()
                .getSceneChangeResult();
        List<PPFriendsInfoModel> shareFriends = new ArrayList<PPFriendsInfoModel>();
        List<PPSceneChangeModel> shareDevices = scr.getSharedDevices();
        for (PPSceneChangeModel model : shareDevices)
        {
            shareFriends.addAll(model.getFriends());
        }
        for (int i = 0; i < shareFriends.size(); i++)
        {
            // j moves down from the end, so removing index j never shifts entries still to be
            // compared, and the first occurrence is kept. For example, user IDs [5,7,5,5]: i=0
            // removes j=3, then j=2, giving [5,7]; i=1 removes nothing.
            for (int j = shareFriends.size() - 1; j > i; j--)
            {
                if (shareFriends.get(i).getUserID() == shareFriends.get(j)
                        .getUserID())
                {
                    shareFriends.remove(j);
                }
            }
        }
        List<PPFriendsInfoModel> stopFriends = new ArrayList<PPFriendsInfoModel>();
        List<PPSceneChangeModel> stopDevices = scr
                .getStopSharingDevices();
        for (PPSceneChangeModel model : stopDevices)
        {
            stopFriends.addAll(model.getFriends());
        }
        for (int i = 0; i < stopFriends.size(); i++)
        {
            // Same downward scan as above, applied to the stop-sharing list.
            for (int j = stopFriends.size() - 1; j > i; j--)
            {
                if (stopFriends.get(i).getUserID() == stopFriends.get(j)
                        .getUserID())
                {
                    stopFriends.remove(j);
                }
            }
        }
        if (clearFriendCache)
        {
            FriendsManager.getInstance().getCachedFriends().clear();
        }
        finish();

    }

    /**
     * Leaves the title and description unchanged when the state matches none of the four modes.
     */
    private void updateModeText(String state){
        if ("HOME".equals(state)) {
            modeTitle.setText(getString(R.string.place_home_arm));
            modeDescription.setText(getString(R.string.place_home_arm_desc));
        }else  if ("AWAY".equals(state)) {
            modeTitle.setText(getString(R.string.place_away_arm));
            modeDescription.setText(getString(R.string.place_away_arm_desc));
        }else  if ("STAY".equals(state)) {
            modeTitle.setText(getString(R.string.place_stay_arm));
            modeDescription.setText(getString(R.string.place_stay_arm_desc));
        }else if ("TEST".equals(state)) {
            modeTitle.setText(getString(R.string.place_test_arm));
            modeDescription.setText(getString(R.string.place_test_arm_desc));
        }
    }

    /**
     * The dialog is kept in alertDialog so onDestroy can dismiss it; its dismiss button closes the
     * activity.
     */
    private void showErrorDialog(String msg) {
        alertDialog = DialogHelper.createTextDialog(this, R.string.dismiss,msg,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                });

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(msg);
        alt_bld.setCancelable(false);
        alt_bld.setPositiveButton(getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                    }
                });
    }

    /**
     * setRetainInstance keeps the fragment across configuration changes, and the tag identifies it
     * in the FragmentManager. mode carries the code chosen in clickListener.
     */
    private void showKeypadDialog(int mode) {
        PPKeypadDialogFragment dialogFragment = new PPKeypadDialogFragment();
        dialogFragment.setRetainInstance(true);
        dialogFragment.setMode(mode);
        dialogFragment.setConfirmOnOpen(true);
        dialogFragment.setSilent(soundEnabled);
        dialogFragment.show(getFragmentManager(), "PPKeypadDialogFragment");
    }

    /**
     * Title and message are formatted with the app name. Yes stores location consent for the user
     * and enables geofencing with a server notification; No disables it locally without notifying.
     */
    private void showGeofencingPrompt() {
        DialogHelper.showYesNoDialog(
                context,
                String.format(context.getString(R.string.prompt_geofencing_title),
                        context.getString(R.string.app_name)),
                String.format(context.getString(R.string.prompt_geofencing_message),
                        context.getString(R.string.app_name)),
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PPApp.dataStore.setPermissionAccepted(
                                PPApp.dataStore.getUserId(),
                                "Location", true);
                        enableGeofencing(true);
                    }
                }, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        disableGeofencing(false);
                    }
                });
    }

    /**
     * Stores the flag and updates the label first. Notification sends extra value 4099 to
     * PPBotGeofencingService, whereas disabling sends 4100. It then starts the geofencing service
     * and opens PPGeofencingActivity. The toggle is not changed here.
     */
    private void enableGeofencing(boolean needNotifyServer)
    {
        PPApp.dataStore
                .setGeofencingEnabled(PPApp.dataStore.getUserId(), true);

        geofencingLabel.setText(String
                .format(getString(R.string.label_geofencing_enabled)));

        // Notify server that the app has just enabled the geofencing.
        if (needNotifyServer)
        {
            Intent botGeofencingIntent = new Intent(
                    this, PPBotGeofencingService.class);
            botGeofencingIntent.putExtra(
                    "EXTRA_BOT_GEOFENCING_STATE_NOTIFY",
                    4099);
            startService(botGeofencingIntent);
        }

        startService(new Intent(this,
                PPGeofencingService.class));
        startActivity(new Intent(this,
                PPGeofencingActivity.class));
    }

    /**
     * Notifies first, then stores false, stops the service and unchecks the toggle, so the row
     * matches the stored state even when called from the prompt's No button.
     */
    private void disableGeofencing(boolean needNotifyServer)
    {
        // Notify server that the app has just disabled the
        // geofencing.
        if (needNotifyServer)
        {
            Intent botGeofencingIntent = new Intent(
                    this, PPBotGeofencingService.class);
            botGeofencingIntent.putExtra(
                    "EXTRA_BOT_GEOFENCING_STATE_NOTIFY",
                    4100);
            startService(botGeofencingIntent);
        }

        PPApp.dataStore.setGeofencingEnabled(
                PPApp.dataStore.getUserId(), false);
        stopService(new Intent(this,
                PPGeofencingService.class));

        geofencingLabel.setText(String.format(getString(R.string.label_geofencing_disabled)));
        geofencingToggle.setChecked(false);
    }

}
