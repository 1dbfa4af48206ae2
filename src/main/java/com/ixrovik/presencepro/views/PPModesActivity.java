/*
 * Lets the user pick the active mode among HOME, AWAY, STAY, SLEEP, VACATION and TEST, shows which
 * one is active, and runs the geofencing switch on the same screen. One shared click listener
 * handles every tap. A different mode is painted at once and sent through the UserSession
 * singleton behind a progress dialog, and a reason 127 success, logged as the scene change, leads
 * to processSharingChanges, which either shows a sharing summary or finishes. onResume registers
 * messageHandler with both service singletons under logTag and asks for software subscriptions,
 * whose reply sets armState and drives the title and subtitle wording; onPause unregisters them.
 * currentMode, modeChanged and armState are shared between the listener, the response callbacks
 * and the painting methods, while geofencing and consent flags live in PPApp.dataStore keyed by
 * the user id.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingActivity;
import com.ixrovik.presencepro.views.geofencing.PPGeofencingService;
import com.ixrovik.presencepro.views.rules.PPEditRulesInModeActivity;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.device.MonitorService;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPFriendsInfoModel;
import com.ixrovik.virtuoso.models.PPSceneChangeModel;
import com.ixrovik.virtuoso.models.PPSceneChangeResultModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the ResponseListener that messageHandler is built around, so request results passed
 * through that handler arrive in onRequestSuccess and onRequestFailure, where the integer reason
 * code picks the branch.
 */
public class PPModesActivity extends Activity implements ResponseListener {

    /**
     * Used both as the caller tag on outgoing requests and as the key for registerHandler and
     * unregisterHandler, so onPause removes exactly the handlers onResume added.
     */
    private static final String logTag = PPModesActivity.class.getSimpleName();

    /**
     * Assigned to this in onCreate before initViews runs, because showHelpOverlay, the dialogs and
     * the string lookups all use it; it is null until then.
     */
    private Context context;

    private TextView modeTitle;
    private TextView homeSub;
    private TextView awaySub;
    private TextView vacationSub;
    private TextView staySub;
    private TextView sleepSub;
    private TextView testSub;
    private TextView geofencingLabel;

    private RelativeLayout geofencingLayout;

    private ImageView backButton;
    private ImageView homeIcon;

    private ImageView awayIcon;
    private ImageView vacationIcon;
    private ImageView stayIcon;
    private ImageView sleepIcon;
    private ImageView testIcon;
    private ImageView moreOptionIcon;

    private LinearLayout homeLayout;
    private LinearLayout awayLayout;
    private LinearLayout sleepLayout;
    private LinearLayout vacationLayout;
    private LinearLayout stayLayout;
    private LinearLayout testLayout;
    private View otherModesLayout;
    private View moreLayout;

    private Button editRulesButton;

    private ToggleButton geofencingToggle;

    /**
     * Both dialogs are kept in fields only so onDestroy can dismiss whichever is still open when
     * the activity goes away.
     */
    private AlertDialog errorDialog = null;
    private AlertDialog sharingDialog = null;

    /**
     * Copied from securityManager.getSubscriptionState() on a reason 238 success; it stays 0 until
     * that first reply, so titles and subtitles use the plain, non-security wording until then.
     */
    private int armState = 0;

    private final UserSession modeStore = UserSession.getInstance();
    private final MonitorService securityManager = MonitorService.getInstance();
    /**
     * Built with this activity as its listener and handed to both singletons in onResume; the same
     * instance is reused on every resume.
     */
    private final ResponseHandler messageHandler = new ResponseHandler(this);

    /**
     * Becomes true when a mode row starts a change; processSharingChanges reads it to decide
     * whether the cached friends list is cleared.
     */
    private boolean modeChanged = false;
    /**
     * Starts as HOME, but updateModeIcons overwrites it during initViews whenever the stored mode
     * is one of the six known names, so the listener compares taps against the real mode.
     */
    private String currentMode = "HOME";
    /**
     * Created only when the help overlay is shown; the overlay background and its okay button both
     * dismiss it through the shared listener.
     */
    private Dialog helpDialog = null;

    /**
     * Handles every clickable view on the screen and in the help overlay, branching on the view
     * id. All six mode rows follow one pattern: tapping the mode that is already active just
     * closes the screen, while tapping another one records it, sets modeChanged, repaints the rows
     * before any reply, sends the change request and shows a progress dialog that either response
     * callback hides.
     */
    View.OnClickListener modeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            int viewId = v.getId();
            switch(viewId)
            {
                case R.id.btn_edit_rules:
                    // Opens the rule editor as a plain activity, with no result expected back
                    // here.
                    Intent it = new Intent(PPModesActivity.this, PPEditRulesInModeActivity.class);
                    startActivity(it);
                    break;
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.rl_home:
                    // Just update the mode if we're not there yet.
                    if (!currentMode.equals("HOME")) {
                        currentMode = "HOME";
                        modeChanged = true;
                        // Repainting before the request is answered gives instant feedback;
                        // updateModeIcons also writes the same value back into currentMode.
                        updateModeIcons(currentMode);

                        // The progress dialog shown next stays up until onRequestSuccess or
                        // onRequestFailure hides it; both check isProgressShowing first.
                        modeStore.requestModeChange(logTag, currentMode);
                        com.ixrovik.presencepro.CommonDialogs.showProgressDialog(context, false);

                    } else {
                        // Tapping the mode that is already active sends no request and simply
                        // leaves the screen.
                        finish();
                    }
                    break;

                case R.id.rl_away:
                    // Just update the mode if we're not there yet.
                    if (!currentMode.equals("AWAY")) {
                        currentMode = "AWAY";
                        modeChanged = true;
                        updateModeIcons(currentMode);

                        modeStore.requestModeChange(logTag, currentMode);
                        com.ixrovik.presencepro.CommonDialogs.showProgressDialog(context, false);

                    } else {
                        finish();
                    }
                    break;
                case R.id.rl_stay:
                    // Just update the mode if we're not there yet.
                    if (!currentMode.equals("STAY")) {
                        currentMode = "STAY";
                        modeChanged = true;
                        updateModeIcons(currentMode);

                        modeStore.requestModeChange(logTag, currentMode);
                        com.ixrovik.presencepro.CommonDialogs.showProgressDialog(context, false);

                    } else {
                        finish();
                    }
                    break;
                case R.id.rl_sleep:
                    // Just update the mode if we're not there yet.
                    modeChanged = true;
                    if (!currentMode.equals("SLEEP")) {
                        currentMode = "SLEEP";
                        updateModeIcons(currentMode);

                        modeStore.requestModeChange(logTag, currentMode);
                        com.ixrovik.presencepro.CommonDialogs.showProgressDialog(context, false);

                    } else {
                        finish();
                    }
                    break;
                case R.id.rl_vacation:
                    // Just update the mode if we're not there yet.
                    if (!currentMode.equals("VACATION")) {
                        currentMode = "VACATION";
                        modeChanged = true;
                        updateModeIcons(currentMode);

                        modeStore.requestModeChange(logTag, currentMode);
                        com.ixrovik.presencepro.CommonDialogs.showProgressDialog(context, false);

                    } else {
                        finish();
                    }
                    break;

                case R.id.rl_test:
                    // Just update the mode if we're not there yet.
                    if (!currentMode.equals("TEST")) {
                        currentMode = "TEST";
                        modeChanged = true;
                        updateModeIcons(currentMode);

                        modeStore.requestModeChange(logTag, currentMode);
                        com.ixrovik.presencepro.CommonDialogs.showProgressDialog(context, false);

                    } else {
                        finish();
                    }
                    break;

                // Expands or collapses the extra-modes section and flips the arrow icon to match;
                // any later updateModeIcons call resets this section again according to the mode.
                case R.id.rl_more:
                    if(otherModesLayout.getVisibility() == View.VISIBLE)
                    {
                        otherModesLayout.setVisibility(View.GONE);
                        moreOptionIcon.setImageResource(R.drawable.more_options_down);
                    }
                    else
                    {
                        otherModesLayout.setVisibility(View.VISIBLE);
                        moreOptionIcon.setImageResource(R.drawable.more_options_up);

                    }
                    break;
                // Android has already flipped the ToggleButton's checked state before this
                // listener runs, so syncGeofencingToggle sees the value the user just chose.
                case R.id.tb_geofencing_toggle_on_off:
                    syncGeofencingToggle();
                    break;
                // A tap on the row, as opposed to the toggle, always heads toward enabling
                // geofencing: it asks for Location consent first if none is stored, and otherwise
                // enables it directly. The toggle is not set checked here; onResume sets it from
                // the stored flag when this activity comes back to the front.
                case R.id.rl_geofencing:
                    if (!PPApp.dataStore.isPermissionAccepted(PPApp.dataStore.getUserId(), "Location")) {
                        new AlertDialog.Builder(context)
                        .setTitle(String.format(context.getString(R.string.prompt_geofencing_title), context.getString(R.string.app_name)))
                        .setMessage(String.format(context.getString(R.string.prompt_geofencing_message), context.getString(R.string.app_name)))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without a home location, enabling is deferred: the toggle is
                                // forced off and the geofencing screen opens with
                                // PPA_IS_INIT_HOME_LOCATION under request code 257.
                                // onActivityResult turns geofencing on only if that screen returns
                                // RESULT_OK.
                                if (PPApp.dataStore.isHomeLocationUnset(PPApp.dataStore.getUserId())) {
                                    geofencingToggle.setChecked(false);
                                    Intent in = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                                    in.putExtra("PPA_IS_INIT_HOME_LOCATION", true);
                                    startActivityForResult(in, 257);
                                } else {
                                    // With a home location already known, the order is: store the
                                    // enabled flag, start the geofencing service, open the
                                    // geofencing screen, then relabel.
                                    PPApp.dataStore.setGeofencingEnabled(PPApp.dataStore.getUserId(), true);
                                    startService(new Intent(PPModesActivity.this, PPGeofencingService.class));
                                    Intent in = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                                    startActivity(in);
                                    geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_enabled)));
                                }

                                // Runs after either branch above, so the Location consent is
                                // stored as soon as the user says yes. In the home-location
                                // branch this happens before that location exists.
                                PPApp.dataStore.setPermissionAccepted(PPApp.dataStore.getUserId(), "Location", true);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining forces the toggle off and stores nothing, so the
                                // consent prompt appears again on the next attempt.
                                geofencingToggle.setChecked(false);
                            }
                        }).show();
                    } else {
                        // Consent is already stored, so the flag is set, the label updated and the
                        // service and geofencing screen started without any prompt.
                        PPApp.dataStore.setGeofencingEnabled(PPApp.dataStore.getUserId(), true);

                        geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_enabled)));
                        startService(new Intent(PPModesActivity.this, PPGeofencingService.class));
                        Intent in = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                        startActivity(in);
                    }
                    break;
                // The overlay background and the okay button share this case; besides dismissing,
                // it stores false for the flag that initViews checks with
                // shouldShowModesHelpOverlay.
                case R.id.rl_modes_overlayLayout:
                case R.id.btn_okay:
                    helpDialog.dismiss();
                    PPApp.dataStore.setShowModesHelpOverlay(false);
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modes_activity);

        // Set before initViews because initViews may call showHelpOverlay, which builds its dialog
        // and reads strings through context.
        context = this;

        initViews();
    }


    /**
     * Must run after setContentView, because every findViewById here reads the modes_activity
     * layout. It paints the stored mode, shows the TEST row only when the session has the service
     * checked by hasFplService, wires the shared listener and finally shows the help overlay if
     * still flagged.
     */
    public void initViews()
    {
        homeIcon = (ImageView)findViewById(R.id.iv_home);
        awayIcon = (ImageView)findViewById(R.id.iv_away);
        sleepIcon = (ImageView)findViewById(R.id.iv_sleep);
        vacationIcon = (ImageView)findViewById(R.id.iv_vacation);
        stayIcon = (ImageView)findViewById(R.id.iv_stay);
        testIcon = (ImageView)findViewById(R.id.iv_test);
        moreOptionIcon = (ImageView)findViewById(R.id.iv_more_option);

        homeLayout = (LinearLayout)findViewById(R.id.rl_home);
        homeLayout = (LinearLayout)findViewById(R.id.rl_home);
        awayLayout = (LinearLayout)findViewById(R.id.rl_away);
        sleepLayout = (LinearLayout)findViewById(R.id.rl_sleep);
        vacationLayout = (LinearLayout)findViewById(R.id.rl_vacation);
        stayLayout = (LinearLayout)findViewById(R.id.rl_stay);
        testLayout = (LinearLayout)findViewById(R.id.rl_test);
        otherModesLayout = findViewById(R.id.rl_other_modes);
        moreLayout = findViewById(R.id.rl_more);

        backButton = (ImageView)findViewById(R.id.btn_back);

        editRulesButton = (Button)findViewById(R.id.btn_edit_rules);

        geofencingLayout = (RelativeLayout)findViewById(R.id.rl_geofencing);
        geofencingToggle = (ToggleButton) findViewById(R.id.tb_geofencing_toggle_on_off);
        geofencingLabel = (TextView) findViewById(R.id.tv_geofencing_label);

        modeTitle = (TextView)findViewById(R.id.tv_mode_title);
        homeSub = (TextView)findViewById(R.id.tv_home_sub);
        awaySub = (TextView)findViewById(R.id.tv_away_sub);
        vacationSub = (TextView)findViewById(R.id.tv_vacation_sub);
        staySub = (TextView)findViewById(R.id.tv_stay_sub);
        sleepSub = (TextView)findViewById(R.id.tv_sleep_sub);
        testSub = (TextView)findViewById(R.id.tv_test_sub);

        // If the stored mode is none of the six names, updateModeIcons changes nothing, so the
        // layout's default drawables remain and currentMode stays HOME.
        String state = modeStore.getCurrentMode();
        updateModeIcons(state);

        if(modeStore.hasFplService()) {
            testLayout.setVisibility(View.VISIBLE);
        } else {
            testLayout.setVisibility(View.GONE);
        }

        homeLayout.setOnClickListener(modeClickListener);
        awayLayout.setOnClickListener(modeClickListener);
        sleepLayout.setOnClickListener(modeClickListener);
        vacationLayout.setOnClickListener(modeClickListener);
        stayLayout.setOnClickListener(modeClickListener);
        testLayout.setOnClickListener(modeClickListener);
        moreLayout.setOnClickListener(modeClickListener);

        backButton.setOnClickListener(modeClickListener);

        editRulesButton.setOnClickListener(modeClickListener);

        geofencingLayout.setOnClickListener(modeClickListener);
        // The toggle and its surrounding row have distinct ids and so reach different listener
        // cases: the toggle syncs to its new state, while the row always tries to enable.
        geofencingToggle.setOnClickListener(modeClickListener);

        // This label draws a glyph from PPApp.iconTypeface rather than plain text, so the typeface
        // must be set for the character to render as intended.
        TextView tv = (TextView)findViewById(R.id.tv_icon);
        tv.setTypeface(PPApp.iconTypeface);
        tv.setText("\uea2e");

        if(PPApp.dataStore.shouldShowModesHelpOverlay()) {
            showHelpOverlay();
        }
    }

    /**
     * Uses a full-screen translucent theme so the help layout sits over the modes screen. The
     * rl_modes_overlayLayout and btn_okay ids it wires are the ones the listener's dismiss case
     * matches.
     */
    private void showHelpOverlay() {
        helpDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );
        helpDialog.setContentView(R.layout.help_overlay_modes);
        RelativeLayout layout = (RelativeLayout) helpDialog.findViewById(R.id.rl_modes_overlayLayout);

        TextView tvHelpOverLay = (TextView) helpDialog.findViewById(R.id.tv_modes_help_text);
        tvHelpOverLay.setText(String.format(context.getString(R.string.mode_helpoverlay), context.getString(R.string.app_name)));

        Button btnOkay = (Button) helpDialog.findViewById(R.id.btn_okay);
        layout.setOnClickListener(modeClickListener);
        btnOkay.setOnClickListener(modeClickListener);
        helpDialog.show();
    }

    /**
     * Paints all six rows for one mode: the chosen icon gets its _on drawable, the others their
     * _off drawables, and the chosen row gets a highlighted background while the top and bottom
     * rows keep their rounded shapes. HOME and AWAY collapse the other-modes section, show the
     * more row and reset its arrow to down; VACATION, SLEEP, STAY and TEST expand that section and
     * hide the more row. For example, SLEEP sets sleep_on, gives sleepLayout list_bg, hides
     * moreLayout and shows otherModesLayout.
     */
    private void updateModeIcons(String state){

        if("HOME".equals(state)) {
            // Writing currentMode here keeps it in step with whatever was painted, including
            // repaints driven by the reason 238 reply in onRequestSuccess.
            currentMode = "HOME";
            homeIcon.setImageResource(R.drawable.home_on);
            awayIcon.setImageResource(R.drawable.away_off);
            vacationIcon.setImageResource(R.drawable.vacation_off);
            stayIcon.setImageResource(R.drawable.stay_off);
            sleepIcon.setImageResource(R.drawable.sleep_off);
            testIcon.setImageResource(R.drawable.test_off);

            homeLayout.setBackgroundResource(R.drawable.bg_round_light_rect_top);
            awayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            vacationLayout.setBackgroundResource(R.drawable.list_modes_bg);
            stayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            sleepLayout.setBackgroundResource(R.drawable.list_modes_bg);
            testLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            moreLayout.setVisibility(View.VISIBLE);
            moreLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            moreOptionIcon.setImageResource(R.drawable.more_options_down);
            otherModesLayout.setVisibility(View.GONE);
        } else if("AWAY".equals(state)) {
            currentMode = "AWAY";
            homeIcon.setImageResource(R.drawable.home_off);
            awayIcon.setImageResource(R.drawable.away_on);
            vacationIcon.setImageResource(R.drawable.vacation_off);
            stayIcon.setImageResource(R.drawable.stay_off);
            sleepIcon.setImageResource(R.drawable.sleep_off);
            testIcon.setImageResource(R.drawable.test_off);

            homeLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            awayLayout.setBackgroundResource(R.drawable.list_bg);
            vacationLayout.setBackgroundResource(R.drawable.list_modes_bg);
            stayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            sleepLayout.setBackgroundResource(R.drawable.list_modes_bg);
            testLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            moreLayout.setVisibility(View.VISIBLE);
            moreLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            moreOptionIcon.setImageResource(R.drawable.more_options_down);
            otherModesLayout.setVisibility(View.GONE);
        } else if("VACATION".equals(state)) {
            currentMode = "VACATION";
            homeIcon.setImageResource(R.drawable.home_off);
            awayIcon.setImageResource(R.drawable.away_off);
            vacationIcon.setImageResource(R.drawable.vacation_on);
            stayIcon.setImageResource(R.drawable.stay_off);
            sleepIcon.setImageResource(R.drawable.sleep_off);
            testIcon.setImageResource(R.drawable.test_off);

            homeLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            awayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            vacationLayout.setBackgroundResource(R.drawable.list_bg);
            stayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            sleepLayout.setBackgroundResource(R.drawable.list_modes_bg);
            testLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            moreLayout.setVisibility(View.GONE);
            otherModesLayout.setVisibility(View.VISIBLE);
        } else if("SLEEP".equals(state)) {
            currentMode = "SLEEP";
            homeIcon.setImageResource(R.drawable.home_off);
            awayIcon.setImageResource(R.drawable.away_off);
            vacationIcon.setImageResource(R.drawable.vacation_off);
            stayIcon.setImageResource(R.drawable.stay_off);
            sleepIcon.setImageResource(R.drawable.sleep_on);
            testIcon.setImageResource(R.drawable.test_off);

            homeLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            awayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            vacationLayout.setBackgroundResource(R.drawable.list_modes_bg);
            stayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            sleepLayout.setBackgroundResource(R.drawable.list_bg);
            testLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            moreLayout.setVisibility(View.GONE);
            otherModesLayout.setVisibility(View.VISIBLE);
        } else if("STAY".equals(state)) {
            currentMode = "STAY";
            homeIcon.setImageResource(R.drawable.home_off);
            awayIcon.setImageResource(R.drawable.away_off);
            vacationIcon.setImageResource(R.drawable.vacation_off);
            stayIcon.setImageResource(R.drawable.stay_on);
            sleepIcon.setImageResource(R.drawable.sleep_off);
            testIcon.setImageResource(R.drawable.test_off);

            homeLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            awayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            vacationLayout.setBackgroundResource(R.drawable.list_modes_bg);
            stayLayout.setBackgroundResource(R.drawable.list_bg);
            sleepLayout.setBackgroundResource(R.drawable.list_modes_bg);
            testLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_bottom);
            moreLayout.setVisibility(View.GONE);
            otherModesLayout.setVisibility(View.VISIBLE);
        } else if("TEST".equals(state)) {
            currentMode = "TEST";
            homeIcon.setImageResource(R.drawable.home_off);
            awayIcon.setImageResource(R.drawable.away_off);
            vacationIcon.setImageResource(R.drawable.vacation_off);
            stayIcon.setImageResource(R.drawable.stay_off);
            sleepIcon.setImageResource(R.drawable.sleep_off);
            testIcon.setImageResource(R.drawable.test_on);

            homeLayout.setBackgroundResource(R.drawable.bg_round_modes_rect_top);
            awayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            vacationLayout.setBackgroundResource(R.drawable.list_modes_bg);
            stayLayout.setBackgroundResource(R.drawable.list_modes_bg);
            sleepLayout.setBackgroundResource(R.drawable.list_modes_bg);
            testLayout.setBackgroundResource(R.drawable.bg_round_light_rect_bottom);
            moreLayout.setVisibility(View.GONE);
            otherModesLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the stored geofencing flag and the service in line with the toggle. Checked while the
     * flag is already set does nothing. Checked while it is not set runs the same consent flow as
     * the row tap. Unchecked stores false, stops the service and relabels on every call. Because
     * onResume sets the toggle from the stored flag before calling this, a resume while enabled
     * does nothing, and a resume while disabled repeats the disable steps.
     */
    private void syncGeofencingToggle() {
        if (geofencingToggle.isChecked()) {
            if (!PPApp.dataStore.isGeofencingEnabled(PPApp.dataStore.getUserId())) {
                if (!PPApp.dataStore.isPermissionAccepted(PPApp.dataStore.getUserId(), "Location")) {
                    // The first listener matches the positive branch of the row-tap dialog,
                    // including storing consent after either home-location case; the second
                    // matches its negative branch and unchecks the toggle.
                    DialogHelper.showYesNoDialog(context, String.format(context.getString(R.string.prompt_geofencing_title), context.getString(R.string.app_name)), String.format(context.getString(R.string.prompt_geofencing_message), context.getString(R.string.app_name)),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (PPApp.dataStore.isHomeLocationUnset(PPApp.dataStore.getUserId())) {
                                        geofencingToggle.setChecked(false);
                                        Intent in = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                                        in.putExtra("PPA_IS_INIT_HOME_LOCATION", true);
                                        startActivityForResult(in, 257);
                                    } else {
                                        PPApp.dataStore.setGeofencingEnabled(PPApp.dataStore.getUserId(), true);
                                        startService(new Intent(PPModesActivity.this, PPGeofencingService.class));
                                        Intent in = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                                        startActivity(in);
                                        geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_enabled)));
                                    }

                                    PPApp.dataStore.setPermissionAccepted(PPApp.dataStore.getUserId(), "Location", true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    geofencingToggle.setChecked(false);
                                }
                            });
                } else {
                    // Consent is already stored, so the flag is set, the label updated and the
                    // service and geofencing screen started with no prompt.
                    PPApp.dataStore.setGeofencingEnabled(PPApp.dataStore.getUserId(), true);

                    geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_enabled)));
                    startService(new Intent(PPModesActivity.this, PPGeofencingService.class));
                    Intent in = new Intent(PPModesActivity.this, PPGeofencingActivity.class);
                    startActivity(in);
                }
            }
        } else {
            // Stopping the service with the same component intent that starts it means repeated
            // disables, such as those from onResume, reach the same service each time.
            PPApp.dataStore.setGeofencingEnabled(PPApp.dataStore.getUserId(), false);
            stopService(new Intent(this, PPGeofencingService.class));
            geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_disabled)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handlers are registered under logTag on every resume and removed in onPause, so this
        // activity receives replies only between those two calls.
        securityManager.registerHandler(messageHandler, logTag);
        modeStore.registerHandler(messageHandler, logTag);

        // The toggle is set from the stored flag first so that syncGeofencingToggle compares
        // against it: the enabled branch then finds nothing to do, and the disabled branch
        // reapplies the stopped state.
        if(PPApp.dataStore.isGeofencingEnabled(PPApp.dataStore.getUserId())) {
            geofencingToggle.setChecked(true);
            geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_enabled)));
            syncGeofencingToggle();
        } else {
            geofencingToggle.setChecked(false);
            geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_disabled)));
            syncGeofencingToggle();
        }

        // Its success case in onRequestSuccess, reason 238 logged as
        // REQ_GET_SOFTWARE_SUBSCRIPTIONS, sets armState and repaints the title, icons and
        // subtitles, so every resume refreshes that wording.
        securityManager.requestSoftwareSubscriptions(logTag);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the two registrations made in onResume, using the same logTag key.
        securityManager.unregisterHandler(logTag);
        modeStore.unregisterHandler(logTag);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up the dialog windows.
        if (sharingDialog != null) {
            sharingDialog.dismiss();
            sharingDialog = null;
        }

        // Each dialog field is set to null after dismissal, so a later pass sees nothing left to
        // close.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------
    // Web service response handler
    // ---------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onRequestSuccess(int reason, int success, int failure, Object obj, String caller)
    {
        // Only two reasons are acted on; any other reason falls through the switch with no effect.
        switch (reason) {
            case 238: {
                // armState must be read before updateTitle and updateSubTitles, because both
                // choose their wording from it. For example, with armState 2 and mode AWAY, the
                // title becomes modes_fullarmed_title and the five subtitles become visible.
                armState = securityManager.getSubscriptionState();
                String state = modeStore.getCurrentMode();

                updateTitle(state);
                updateModeIcons(state);
                updateSubTitles();
                AppLogger.logDebug(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
                break;
            }

            case 127 : {
                // This closes the progress dialog opened by a mode row tap before the sharing
                // summary or finish() takes over the screen.
                if (com.ixrovik.presencepro.CommonDialogs.isProgressShowing()) {
                    com.ixrovik.presencepro.CommonDialogs.hideProgressDialog();
                }
                // This either shows the sharing dialog, whose button finishes the activity, or
                // finishes immediately when no friends are affected.
                processSharingChanges();
                AppLogger.logDebug(logTag, "REQ_POST_CHANGE_SCENE_AT_LOCATION SUCCESS");
                break;
            }
        }
    }

    @Override
    public void onRequestFailure(int reason, int success, int failure, Object obj, String caller)
    {
        // The progress dialog is hidden for any failed reason, so a failed mode change cannot
        // leave the spinner up.
        if (CommonDialogs.isProgressShowing()) {
            CommonDialogs.hideProgressDialog();
        }
        Message msg = messageHandler.obtainMessage(reason, success, failure, obj);

        switch (reason) {
            // A failed subscription fetch is only logged; armState, the title and the subtitles
            // keep their previous values.
            case 238: {
                AppLogger.logError(logTag, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
                break;
            }

            case 127 : {
                // The error dialog cannot be cancelled, and its only button finishes the activity,
                // so the user leaves the screen after a failed change.
                showErrorDialog(context.getString(R.string.modes_unable_to_update_try_again));
                AppLogger.logError(logTag, "REQ_POST_CHANGE_SCENE_AT_LOCATION FAILURE");
                break;
            }
        }

        msg.recycle();
    }

//-------------------------------------------------------------------------------------------------------------------
// Methods
//-------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 257 with RESULT_OK enables geofencing. Any other result leaves the toggle
        // off, as it was set before launch, with the flag unset, although Location consent was
        // already stored when the user agreed.
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            if (257 == requestCode) {
                PPApp.dataStore.setGeofencingEnabled(PPApp.dataStore.getUserId(), true);
                geofencingToggle.setChecked(true);
                startService(new Intent(this, PPGeofencingService.class));
                geofencingLabel.setText(String.format(context.getString(R.string.label_geofencing_enabled)));
            }
        }
    }

    /**
     * Builds two friend lists from the scene-change result: friends now receiving device sharing
     * and friends no longer receiving it. Each list is the union of the friends of every device in
     * that category, with entries that share a user id reduced to the first one. For example,
     * devices holding friends [u1, u2] and [u2, u3] give [u1, u2, u3].
     */
    private void processSharingChanges() {

        List<PPSceneChangeModel> shareDevices = null;
        List<PPSceneChangeModel> stopDevices = null;

        PPSceneChangeResultModel scr = UserSession.getInstance().getSceneChangeResult();

        // Form a list of all shared friends.
        List<PPFriendsInfoModel> shareFriends = new ArrayList<>();
        shareDevices = scr.getSharedDevices();
        for (PPSceneChangeModel shareModel : shareDevices) {
                shareFriends.addAll(shareModel.getFriends());
        }
        // Remove duplicates.
        for (int i = 0; i < shareFriends.size(); i++) {
            // Walking j downward from the end means a removal only shifts entries already checked,
            // so no candidate is skipped; index i always keeps the earliest occurrence.
            for (int j = shareFriends.size() - 1; j > i; j--) {
                if (shareFriends.get(i).getUserID() == shareFriends.get(j).getUserID()) {
                    shareFriends.remove(j);
                }
            }
        }

        // Form a list of all stop share friends.
        List<PPFriendsInfoModel> stopFriends = new ArrayList<>();
        stopDevices = scr.getStopSharingDevices();
        for (PPSceneChangeModel stopModel : stopDevices) {
            stopFriends.addAll(stopModel.getFriends());
        }

        // Remove duplicates.
        for (int i = 0; i < stopFriends.size(); i++) {
            for (int j = stopFriends.size() - 1; j > i; j--) {
                if (stopFriends.get(i).getUserID() == stopFriends.get(j).getUserID()) {
                    stopFriends.remove(j);
                }
            }
        }

        // Clear the current settings if the mode was changed.
        if (modeChanged) {
            // Clears the cached friends list held by the FriendsManager singleton, but only when
            // this screen started a mode change.
            FriendsManager.getInstance().getCachedFriends().clear();
        }

        // Bypass dialog popup if no friends exist
        if (shareFriends.size() > 0 || stopFriends.size() > 0) {
            showSharingDialog(shareFriends, stopFriends);
        } else {
            finish();
        }
    }

    // An arm mode of 2 switches the titles and subtitles to the security wording.
    private void updateTitle(String state) {
        // VACATION shares AWAY's titles, and SLEEP and STAY share HOME's normal title while taking
        // the part-armed title when armState is 2. A state outside these five leaves the title
        // unchanged.
        if("HOME".equals(state)){
            if (armState == 2) {
                modeTitle.setText(getString(R.string.modes_disarmed_title));
            } else {
                modeTitle.setText(getString(R.string.home_mode_title));
            }
        } else if("AWAY".equals(state)) {
            if (armState == 2) {
                modeTitle.setText(getString(R.string.modes_fullarmed_title));
            } else {
                modeTitle.setText(getString(R.string.away_mode_title));
            }
        } else if("VACATION".equals(state)) {
            if (armState == 2) {
                modeTitle.setText(getString(R.string.modes_fullarmed_title));
            } else {
                modeTitle.setText(getString(R.string.away_mode_title));
            }
        } else if("SLEEP".equals(state)) {
            if (armState == 2) {
                modeTitle.setText(getString(R.string.modes_partarmed_title));
            } else {
                modeTitle.setText(getString(R.string.home_mode_title));
            }
        } else if("STAY".equals(state)) {
            if (armState == 2) {
                modeTitle.setText(getString(R.string.modes_partarmed_title));
            } else {
                modeTitle.setText(getString(R.string.home_mode_title));
            }
        }
    }

    /**
     * Shows the five subtitles only when armState is 2 and hides them otherwise; testSub is never
     * changed here.
     */
    private void updateSubTitles() {
        if (armState == 2) {
            homeSub.setVisibility(View.VISIBLE);
            awaySub.setVisibility(View.VISIBLE);
            vacationSub.setVisibility(View.VISIBLE);
            sleepSub.setVisibility(View.VISIBLE);
            staySub.setVisibility(View.VISIBLE);
        } else {
            homeSub.setVisibility(View.GONE);
            awaySub.setVisibility(View.GONE);
            vacationSub.setVisibility(View.GONE);
            sleepSub.setVisibility(View.GONE);
            staySub.setVisibility(View.GONE);
        }
    }

    /**
     * Not cancellable, so the back key cannot close it; the dismiss button is the only way out,
     * and it finishes the activity. The dialog is stored in errorDialog so onDestroy can close it.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(msg);
        alt_bld.setCancelable(false);
        alt_bld.setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        errorDialog = alt_bld.create();
        errorDialog.show();
    }

    /**
     * Composes a single message: a count of people now sharing, then either the single stopped
     * friend's full name or a count of stopped people, then the friends hint. For example, 2
     * shared and 1 stopped friend give the sharing text with 2 and label_people, then the stop
     * text, the friend's name and two line breaks, then msg_tab_into_friends.
     */
    public void showSharingDialog(List<PPFriendsInfoModel> sharedList, List<PPFriendsInfoModel> stoppedList) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        StringBuilder sb = new StringBuilder();

        if (stoppedList != null && sharedList != null) {
            // removeAll changes the caller's stop list in place and matches entries through
            // PPFriendsInfoModel.equals, not through the user-id comparison used when the lists
            // were built.
            stoppedList.removeAll(sharedList);
        }

        int shareCount = sharedList.size();
        if (shareCount > 0) {
            sb.append(getString(R.string.msg_now_sharing_device_alert))
                    .append(shareCount);
            // Exactly one chooses label_person; any larger count chooses label_people.
            if (shareCount == 1) {
                sb.append(" ").append(getString(R.string.label_person));
            } else {
                sb.append(" ").append(getString(R.string.label_people));

            }
        }

        int stopCount = stoppedList.size();
        if (stopCount > 0) {
            sb.append(getString(R.string.msg_not_sharing_device_alert));
            if (stopCount == 1) {
                PPFriendsInfoModel friend = stoppedList.get(0);
                // A null single entry adds nothing after the stop text, and the friends hint
                // follows directly.
                if (friend != null) {
                    sb.append(" ").append(friend.getFullName()).append('\n').append('\n');
                }
            } else {
                sb.append(stopCount);
                sb.append(" ").append(getString(R.string.label_people));
            }
        }

        sb.append(getString(R.string.msg_tab_into_friends));

        // Because it is cancellable, the back key closes only the dialog and the activity stays
        // open; only the dismiss button finishes it.
        builder.setMessage(sb.toString())
                .setCancelable(true)
                .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        sharingDialog = builder.create();
        sharingDialog.show();
    }
}
