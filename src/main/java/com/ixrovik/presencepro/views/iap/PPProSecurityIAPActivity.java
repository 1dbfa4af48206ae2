/*
 * Shows the Presence Pro purchase screen with a Pro Video tab and a Pro Security tab, and lets the
 * user buy a pass or cancel a subscription. On resume it registers one ResponseHandler with the
 * MonitorService and UserSession singletons and asks for the software subscriptions. The reply
 * picks the subscription state and the active tab, fills the prices from the cached service plans,
 * and then starts a login-by-key request whose reply closes the progress dialog and the refresh
 * spinner. Tab taps and horizontal flings switch between the two views. A confirmed purchase opens
 * PPIAPWebViewActivity with plan ids looked up from the same plan list, and a confirmed cancel
 * sends a cancel request whose reply finishes the activity.
 */
package com.ixrovik.presencepro.views.iap;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.views.settings.PPSettingFeedbackActivity;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.MonitorService;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPServicePlanAmountModel;
import com.ixrovik.virtuoso.models.PPServicePlanModel;
import com.ixrovik.virtuoso.models.PPServicePlanPriceModel;
import com.ixrovik.virtuoso.models.PPServicePlanSubscriptionModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * PPProSecurityIAPActivity shows Pro Video view or Pro Security view
 */
public class PPProSecurityIAPActivity extends Activity implements ResponseListener {
    /**
     * Key under which the handler is registered and unregistered with both singletons, and the tag
     * passed with every request, so all of them must use the same value.
     */
    private static String TAG = PPProSecurityIAPActivity.class.getSimpleName();

    private ImageView proVideoIcon = null;
    private ImageView proSecurityIcon = null;
    private ImageView proLogo = null;;
    private ImageView proVideoBadge = null;;
    private ImageView subscriptionImage = null;;
    private TextView getVideoText = null;
    private TextView choosePlanText = null;
    private TextView benefitText = null;
    private TextView gladText = null;
    private TextView weeklyPriceText = null;
    private TextView memberSinceText = null;
    private TextView monthlyPriceText = null;
    private TextView yearlyPriceText = null;
    private TextView securityPriceText = null;
    private Button cancelSubscriptionButton = null;
    private Button howToCancelButton = null;
    private TextView iosNoticeText  = null;

    /**
     * Price-type codes compared against PPServicePlanPriceModel.getType() when prices and PayPal
     * ids are looked up.
     */
    private final int sevenDayPassType = 1;
    private final int monthlyPassType = 3;
    private final int yearlyPassType = 4;
    /**
     * Only tags the pending Pro Security purchase; the Pro Security price and PayPal id are looked
     * up with monthlyPassType (3), not with this value.
     */
    private final int securityPassType = 2;
    /**
     * Tag for the pending cancel confirmation; it is never compared with a price type.
     */
    private final int cancelSubscriptionType = 10;
    private String sevenDayPrice = null;
    private String monthlyPrice = null;
    private String yearlyPrice = null;
    private String securityPrice = null;
    /**
     * Written by clickListener just before a confirmation dialog is shown and read by the shared
     * dialogClickListener, so the most recent click decides what a positive answer does.
     */
    private int pendingPurchaseType = 0;
    /**
     * Keeps onResume from asking for subscriptions again once a reply has been handled or a
     * request was already sent from onActivityResult.
     */
    private boolean subscriptionLoaded = false;
    /**
     * Read from the subscriptions before setProState runs; a value of 1 swaps the cancel button
     * for the notice text and the how-to-cancel button, and any other value, including the default
     * 0, shows the cancel button.
     */
    private int paymentType = 0;
    private LinearLayout sevenDayLayout = null;
    private LinearLayout monthlyLayout = null;
    private LinearLayout yearlyLayout = null;
    private LinearLayout securityLayout = null;
    private LinearLayout callCenterLayout = null;
    private LinearLayout threeNumberLayout = null;
    private RelativeLayout loadingLayout = null;
    private RelativeLayout buttonGroupLayout = null;
    private RelativeLayout securityButtonLayout = null;
    private FrameLayout proVideoFrame = null;
    private FrameLayout proSecurityFrame = null;
    private Button backButton = null;
    private SwipeRefreshLayout swipeRefresh;
    private GestureDetector gestureDetector;
    private String userType = null;


    private AlertDialog.Builder dialogBuilder;

    /**
     * Given this activity as its ResponseListener; it is attached to both singletons only between
     * onResume and onPause.
     */
    private final ResponseHandler responseHandler = new ResponseHandler(this);
    private final MonitorService planRepository = MonitorService.getInstance();
    private final UserSession subscriptionRepository = UserSession.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, so this call
        // must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        gestureDetector = new GestureDetector(this, new SwipeGestureListener());
        setContentView(R.layout.activity_pro_security_iap);
        // Needs the layout inflated first, since every findViewById inside it looks up views of
        // activity_pro_security_iap.
        initViews();

        ScrollView scroll = (ScrollView) findViewById(R.id.sv_main);
        // Passes the scroll view's touches to the gesture detector so that horizontal flings
        // switch tabs; when the detector returns true the scroll view's own handling of that event
        // is skipped.
        scroll.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String message) {
        // Dispatches on the request id passed back by the singletons; ids not listed are ignored.
        switch (reqid){
            // Ends the chain started by loginByKey after each subscriptions reply, so this is
            // where the progress dialog and pull-to-refresh spinner are finally cleared.
            case 111:

                if(CommonDialogs.isProgressShowing()){
                    CommonDialogs.hideProgressDialog();
                }

                swipeRefresh.setRefreshing(false);
                AppLogger.logDebug(TAG, "REQ_GET_LOGIN_KEY SUCCESS");
                break;
            // Decides the whole screen from the subscription state: 1 means Pro Video, 2 means Pro
            // Security and anything else a free user.
            case 238:
                // Read before setProState below, which picks the cancel button or the iOS notice by it.
                paymentType = getPaymentType();
                if(planRepository.getSubscriptionState() == 1){
                    userType = "Pro Video";
                    // The visibility of proVideoIcon marks the selected tab; tab taps and flings
                    // set it, and the branches below rely on it.
                    if(proVideoIcon.getVisibility() == View.VISIBLE) {
                        setProState(true);
                        // The stored start date is a millisecond string, parsed to a long and
                        // formatted by formatDate, so the text reads the member-since label
                        // followed by a month, day and year.
                        memberSinceText.setText(getResources().getString(R.string.member_since) + " " + formatDate(Long.parseLong(getSubscriptionStartDate("Pro Video"))));
                    } else {
                        // A Pro Video subscriber on the Security tab is shown the Pro Security
                        // purchase view with its price.
                        showProSecurityView();
                        loadPlanPrices("Pro Security");
                    }

                } else if(planRepository.getSubscriptionState() == 2){
                    userType = "Pro Security";
                    // Pro Security subscribers get the pro state whichever tab is selected.
                    setProState(true);
                    memberSinceText.setText(getResources().getString(R.string.member_since) + " " + formatDate(Long.parseLong(getSubscriptionStartDate("Pro Security"))));
                } else {
                    userType = "Free User";
                    // Resets the pro-only views; the tab-specific view that follows sets the texts
                    // and purchase buttons.
                    setProState(false);

                    if(proVideoIcon.getVisibility() == View.VISIBLE) {
                        showProVideoView();
                        loadPlanPrices("Pro Video");
                    } else {
                        showProSecurityView();
                        loadPlanPrices("Pro Security");
                    }
                }
                // Set after the view is decided so that later resumes keep this state instead of
                // requesting again.
                subscriptionLoaded = true;

                // Chained here so that the login reply, handled above, hides the progress dialog
                // shown by the subscriptions request.
                subscriptionRepository.loginByKey(TAG,null,null,null);

                AppLogger.logDebug(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS");
                break;

            // A successful cancel reports result code 3202 to the caller and closes the screen
            // instead of refreshing it.
            case 242:
                if(CommonDialogs.isProgressShowing()){
                    CommonDialogs.hideProgressDialog();
                }
                Toast.makeText(this,getResources().getString(R.string.cancel_subscription_success),Toast.LENGTH_LONG).show();
                setResult(3202);
                finish();

                AppLogger.logDebug(TAG, "REQ_DELETE_CANCEL_SUBSCRIPTION SUCCESS");
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String message) {
        // The Message is only obtained here and recycled at the end.
        Message msg = responseHandler.obtainMessage(reqid, arg1, arg2, result);

        switch (reqid) {
            case 111:
                if (CommonDialogs.isProgressShowing()) {
                    CommonDialogs.hideProgressDialog();
                }
                // A failed login reply closes the screen.
                finish();
                swipeRefresh.setRefreshing(false);
                AppLogger.logDebug(TAG, "REQ_GET_LOGIN_KEY FAILURE");
                break;
            case 238:
                // Only logged; the view keeps whatever state onResume or initViews set from
                // userType.
                AppLogger.logError(TAG, "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE");
                break;

            case 242:

                // Hides the progress dialog shown when the cancel was confirmed, so the user can
                // try again.
                if(CommonDialogs.isProgressShowing()){
                    CommonDialogs.hideProgressDialog();
                }
                AppLogger.logError(TAG,"REQ_DELETE_CANCEL_SUBSCRIPTION FAILURE");
                break;
        }


        msg.recycle();
    }

    private void initViews() {
        // Looks up every view and wires its listener; it relies on setContentView having run.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.sr_pro_iap);
        proVideoIcon = (ImageView) findViewById(R.id.iv_pro_video);
        proSecurityIcon = (ImageView) findViewById(R.id.iv_pro_security);
        gladText = (TextView) findViewById(R.id.tv_glad_to_have);
        proLogo = (ImageView) findViewById(R.id.iv_presence_pro_logo);
        loadingLayout = (RelativeLayout)findViewById(R.id.rl_tv_loading);
        getVideoText = (TextView) findViewById(R.id.tv_get_video);
        choosePlanText = (TextView) findViewById(R.id.tv_choose_plan);
        benefitText = (TextView) findViewById(R.id.tv_benefit_pro);
        memberSinceText = (TextView) findViewById(R.id.tv_member_since);
        buttonGroupLayout = (RelativeLayout)findViewById(R.id.rl_btn_group);
        securityButtonLayout = (RelativeLayout)findViewById(R.id.rl_btn_security);
        proVideoFrame = (FrameLayout)findViewById(R.id.fl_pro_video);
        // The frames, layouts and buttons all share clickListener, which tells them apart by
        // reference.
        proVideoFrame.setOnClickListener(clickListener);
        proSecurityFrame = (FrameLayout)findViewById(R.id.fl_pro_security);
        proSecurityFrame.setOnClickListener(clickListener);
        proVideoBadge = (ImageView)findViewById(R.id.iv_pro_video);
        proSecurityIcon = (ImageView)findViewById(R.id.iv_pro_security);

        backButton = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        cancelSubscriptionButton = (Button)findViewById(R.id.btn_cancel_subscription);
        cancelSubscriptionButton.setOnClickListener(clickListener);
        howToCancelButton = (Button)findViewById(R.id.btn_how_to_cancel);
        howToCancelButton.setOnClickListener(clickListener);

        callCenterLayout = (LinearLayout) findViewById(R.id.ll_call_center);
        threeNumberLayout = (LinearLayout) findViewById(R.id.ll_three_number);
        sevenDayLayout = (LinearLayout)findViewById(R.id.ll_seven_day);
        monthlyLayout = (LinearLayout)findViewById(R.id.ll_monthly);
        yearlyLayout = (LinearLayout)findViewById(R.id.ll_yearly);
        securityLayout = (LinearLayout)findViewById(R.id.ll_security);
        sevenDayLayout.setOnClickListener(clickListener);
        monthlyLayout.setOnClickListener(clickListener);
        yearlyLayout.setOnClickListener(clickListener);
        securityLayout.setOnClickListener(clickListener);
        weeklyPriceText = (TextView)findViewById(R.id.tv_weekly);
        monthlyPriceText = (TextView)findViewById(R.id.tv_monthly);
        yearlyPriceText = (TextView)findViewById(R.id.tv_yearly);
        securityPriceText = (TextView)findViewById(R.id.tv_security);
        iosNoticeText = (TextView)findViewById(R.id.tv_notice_iosuser);

        // The caller passes userType so the pro or free state can be shown before the
        // subscriptions reply arrives.
        if(getIntent().getExtras() != null) {
            userType = getIntent().getStringExtra("userType");

            AppLogger.logDebug(TAG,"userType = " + userType);

            if(userType.equals("Pro Video")){
                setProState(true);
            }else if(userType.equals("Pro Security")){
                setProState(true);
            }else{
                setProState(false);
            }
        }

        // Pull-to-refresh asks for the subscriptions again; the spinner stops only after the login
        // request that the reply starts has answered.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                planRepository.requestSoftwareSubscriptions(TAG);
            }
        });
    }


    /**
     * Only swaps texts and the purchase button group for the Pro Video passes; other visibilities
     * stay as setProState left them.
     */
    private void showProVideoView(){
        callCenterLayout.setVisibility(View.GONE);
        threeNumberLayout.setVisibility(View.GONE);
        getVideoText.setText(getResources().getString(R.string.get_presence_video));
        choosePlanText.setText(getResources().getString(R.string.choose_plan_pass));
        buttonGroupLayout.setVisibility(View.VISIBLE);
        securityButtonLayout.setVisibility(View.GONE);
        benefitText.setText(getResources().getString(R.string.benefit_of_pro));
    }

    /**
     * Unlike the video view, this resets the header views itself, hiding the pro-only views and
     * showing the single Pro Security button and the call-center rows.
     */
    private void showProSecurityView() {
        gladText.setVisibility(View.GONE);
        getVideoText.setVisibility(View.VISIBLE);
        proLogo.setVisibility(View.GONE);
        choosePlanText.setVisibility(View.VISIBLE);
        buttonGroupLayout.setVisibility(View.GONE);
        securityButtonLayout.setVisibility(View.VISIBLE);
        memberSinceText.setVisibility(View.GONE);
        cancelSubscriptionButton.setVisibility(View.GONE);
        callCenterLayout.setVisibility(View.VISIBLE);
        threeNumberLayout.setVisibility(View.VISIBLE);
        getVideoText.setText(getResources().getString(R.string.get_pro_security));
        choosePlanText.setText(getResources().getString(R.string.subscription_us));
        benefitText.setText(getResources().getString(R.string.benefit_of_pro_security));

    }

    /**
     * isPro true shows the subscriber header, member-since date and cancel controls and hides
     * every purchase control; false shows the free layout with the video pass buttons.
     */
    private void setProState(boolean isPro){
        if(isPro){
            gladText.setVisibility(View.VISIBLE);
            getVideoText.setVisibility(View.GONE);
            proLogo.setVisibility(View.VISIBLE);
            buttonGroupLayout.setVisibility(View.GONE);
            securityButtonLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            choosePlanText.setVisibility(View.GONE);
            memberSinceText.setVisibility(View.VISIBLE);
            cancelSubscriptionButton.setVisibility(View.VISIBLE);

            // Example: paymentType 1 hides the cancel button and shows the notice text and the
            // how-to-cancel button, while 0 shows only the cancel button.
            if(paymentType == 1){
                cancelSubscriptionButton.setVisibility(View.GONE);
                iosNoticeText.setVisibility(View.VISIBLE);
                howToCancelButton.setVisibility(View.VISIBLE);
            }else{
                cancelSubscriptionButton.setVisibility(View.VISIBLE);
                iosNoticeText.setVisibility(View.GONE);
                howToCancelButton.setVisibility(View.GONE);
            }


        } else{
            // The free layout always shows the video button group, so callers on the Security tab
            // follow it with showProSecurityView.
            gladText.setVisibility(View.GONE);
            getVideoText.setVisibility(View.VISIBLE);
            proLogo.setVisibility(View.GONE);
            choosePlanText.setVisibility(View.VISIBLE);
            memberSinceText.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            buttonGroupLayout.setVisibility(View.VISIBLE);
            securityButtonLayout.setVisibility(View.GONE);
            cancelSubscriptionButton.setVisibility(View.GONE);


        }
    }

    /**
     * Loads plan prices.
     * @param type Plan name - Pro Video, Pro Security
     */
    private void loadPlanPrices(String type){
        // Caches the price strings in fields so the confirmation dialogs can quote them later
        // without another lookup.
        if(type.equals("Pro Video")){
            sevenDayPrice = getPriceText("Pro Video", sevenDayPassType);
            weeklyPriceText.setText(sevenDayPrice);
            monthlyPrice = getPriceText("Pro Video", monthlyPassType);
            monthlyPriceText.setText(monthlyPrice);
            yearlyPrice = getPriceText("Pro Video", yearlyPassType);
            yearlyPriceText.setText(yearlyPrice);
        }else{
            // The Pro Security price is the type-3 (monthly) entry of the Pro Security plan.
            securityPrice = getPriceText("Pro Security", monthlyPassType);
            securityPriceText.setText(securityPrice);
        }

    }

    /**
     * Gets the Paypal plan Id of a plan price that is not an Apple store one.
     * @param sTypeCategory Plan name - Pro Video, Pro Security
     * @param ntype Plan type - Pass(7days, 1 month, 1 year)
     * @return id Plan id
     */
    private String getPaypalPlanId(String sTypeCategory, int ntype) {
        // Scans the cached plans in list order and returns the PayPal id of the first matching
        // price row that has no Apple store id, or null if there is none.
        for (PPServicePlanModel currentPlanModel : planRepository.getServicePlans()) {
            if (currentPlanModel.getServiceName() != null && currentPlanModel.getServiceName().equals(sTypeCategory) && currentPlanModel.getPriceList() != null) {
                for (PPServicePlanPriceModel currentPriceModel : currentPlanModel.getPriceList()) {
                    // Example: ("Pro Video", 4) skips any yearly row that carries an Apple store
                    // id and returns the first yearly row without one.
                    if (currentPriceModel.getType() == ntype && currentPriceModel.getAppleStoreId() == null) {
                        AppLogger.logDebug(TAG, "GET Paypal ID = " + currentPriceModel.getPaypalId());
                        return currentPriceModel.getPaypalId();
                    }
                }
            }
        }

        return null;
    }


    /**
     * Gets service Id.
     * @param sType Plan name - Pro Video, Pro Security
     * @return id Service id
     */
    private int getServicePlanId(String sType) {
        // Returns the id of the first plan whose service name matches exactly.
        for (PPServicePlanModel currentPlanModel : planRepository.getServicePlans()) {
            if (currentPlanModel.getServiceName() != null && currentPlanModel.getServiceName().equals(sType)) {
                AppLogger.logDebug(TAG, "GET Service ID = " + currentPlanModel.getServicePlanId());
                return currentPlanModel.getServicePlanId();
            }
        }

        // 0 means no plan with that name; callers send it on as the string "0".
        return 0;
    }


    /**
     * Gets subscription start date.
     * @param sType Plan name - Pro Video, Pro Security
     * @return date Start date
     */
    private String getSubscriptionStartDate(String sType) {
        // Only the first subscription of the first matching plan with a non-empty list is read;
        // the loop returns on its first pass.
        for (PPServicePlanModel currentPlanModel : planRepository.getServicePlans()) {
            if (currentPlanModel.getServiceName() != null && currentPlanModel.getServiceName().equals(sType) && currentPlanModel.getSubscriptionList() != null && currentPlanModel.getSubscriptionList().size() > 0) {
                for (PPServicePlanSubscriptionModel currentSubscriptionModel : currentPlanModel.getSubscriptionList()) {
                    AppLogger.logDebug(TAG, "GET Start date MS= " + currentSubscriptionModel.getStartDateMs());
                    return currentSubscriptionModel.getStartDateMs();
                }
            }
        }


        // Null when the named plan has no subscriptions.
        return null;

    }

    /**
     * Gets price text.
     * @param sTypeCategory Plan name - Pro Video, Pro Security
     * @return price Price text
     */
    private String getPriceText(String sTypeCategory, int type) {
        // Returns the first amount of the first price row of the given type in the first matching
        // plan, ignoring any others.
        for (PPServicePlanModel currentPlanModel : planRepository.getServicePlans()) {
            if (currentPlanModel.getServiceName() != null && currentPlanModel.getServiceName().equals(sTypeCategory) && currentPlanModel.getPriceList() != null && currentPlanModel.getPriceList().size() > 0) {
                for (PPServicePlanPriceModel currentPriceModel : currentPlanModel.getPriceList()) {
                    if (currentPriceModel.getType() == type && currentPriceModel.getamountModelArrayList() != null && currentPriceModel.getamountModelArrayList().size() > 0) {
                        for (PPServicePlanAmountModel currentAmountModel : currentPriceModel.getamountModelArrayList()) {
                            AppLogger.logDebug(TAG, "GET Price = " + currentAmountModel.getCurrencySymbol() + currentAmountModel.getValue());
                            // The currency symbol is joined to the value with no space, e.g.
                            // symbol "$" and value 4.99 give "$4.99".
                            return currentAmountModel.getCurrencySymbol() + currentAmountModel.getValue();
                        }
                    }
                }
            }
        }

        // Null when no plan, price row or amount matches.
        return null;

    }

    /**
     * Formats time stamp to readable date with month name, day, and year.
     * @param ms Time stamp
     * @return readable date with month name, day, and year
     */
    private String formatDate(Long ms) {
        // Uses three SimpleDateFormat patterns with the default locale and time zone; "dd" pads to
        // two digits, so the 5th of a month becomes "05" and the result reads month name, "05",
        // comma, year.
        Date date = new Date(ms);
        String sMonth, sDate, sYear;
        sMonth = new SimpleDateFormat("MMMM").format(date);
        sDate = new SimpleDateFormat("dd").format(date);
        sYear = new SimpleDateFormat("yyyy").format(date);

        AppLogger.logDebug(TAG,"month = "+sMonth+ "sDate = "+sDate + "sYear = "+sYear);
        return sMonth + " " + sDate + ", " + sYear;
    }

    /**
     * Gets the payment type of the first Pro Video or Pro Security subscription.
     * @return type Payment type
     */
    private int getPaymentType() {
        // Walks the plans in list order and returns the payment type of the first subscription of
        // whichever of the two named plans comes first with a non-empty list.
        for (PPServicePlanModel currentPlanModel : planRepository.getServicePlans()) {
            if (currentPlanModel.getServiceName() != null && currentPlanModel.getServiceName().equals("Pro Video")) {
                if(currentPlanModel.getSubscriptionList() != null && currentPlanModel.getSubscriptionList().size()>0){
                    for (PPServicePlanSubscriptionModel currentSubscriptionModel : currentPlanModel.getSubscriptionList()) {
                        AppLogger.logDebug(TAG, "GET PRO_VIDEO Payment type = " + currentSubscriptionModel.getPaymentType());
                        return currentSubscriptionModel.getPaymentType();
                    }
                }
            } else if(currentPlanModel.getServiceName() != null && currentPlanModel.getServiceName().equals("Pro Security")){
                if(currentPlanModel.getSubscriptionList() != null && currentPlanModel.getSubscriptionList().size()>0){
                    for (PPServicePlanSubscriptionModel currentSubscriptionModel : currentPlanModel.getSubscriptionList()) {
                        AppLogger.logDebug(TAG, "GET PRO_SECURITY Payment type = " + currentSubscriptionModel.getPaymentType());
                        return currentSubscriptionModel.getPaymentType();
                    }
                }
            }
        }
        // 0 when neither plan has a subscription, which setProState treats as showing the cancel
        // button.
        return 0;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tab taps only switch the tab marker and the view texts; the prices shown are
            // whatever loadPlanPrices last stored.
            if(view == proVideoFrame){
                proVideoIcon.setVisibility(View.VISIBLE);
                proSecurityIcon.setVisibility(View.INVISIBLE);
                showProVideoView();
            }else if(view == proSecurityFrame){
                proVideoIcon.setVisibility(View.INVISIBLE);
                proSecurityIcon.setVisibility(View.VISIBLE);
                showProSecurityView();
            }else if(view == sevenDayLayout){
                // Recorded before the dialog is created because dialogClickListener reads it when
                // the user answers.
                pendingPurchaseType = sevenDayPassType;
                dialogBuilder = new AlertDialog.Builder(PPProSecurityIAPActivity.this,R.style.AlertDialogTheme);
                dialogBuilder.setTitle(getString(R.string.confirm_iap));
                // Quotes the price cached by loadPlanPrices for this pass.
                dialogBuilder.setMessage(getString(R.string.buy_pro_video)+" "+getString(R.string.seven_day_pass)+" for "+sevenDayPrice+"?");
                dialogBuilder.setPositiveButton(R.string.buy_positive,dialogClickListener);
                dialogBuilder.setNegativeButton(R.string.cancel,dialogClickListener);
                AlertDialog typeWeeklyDiag = dialogBuilder.create();
                typeWeeklyDiag.show();
            }else if(view == monthlyLayout){
                pendingPurchaseType = monthlyPassType;
                dialogBuilder = new AlertDialog.Builder(PPProSecurityIAPActivity.this,R.style.AlertDialogTheme);
                dialogBuilder.setTitle(getString(R.string.confirm_iap));
                dialogBuilder.setMessage(getString(R.string.buy_pro_video)+" "+getString(R.string.monthly_pass)+" for "+monthlyPrice+"?");
                dialogBuilder.setPositiveButton(R.string.buy_positive,dialogClickListener);
                dialogBuilder.setNegativeButton(R.string.cancel,dialogClickListener);
                AlertDialog typeMonthlyDiag = dialogBuilder.create();
                typeMonthlyDiag.show();
            }else if(view == yearlyLayout){
                pendingPurchaseType = yearlyPassType;
                dialogBuilder = new AlertDialog.Builder(PPProSecurityIAPActivity.this,R.style.AlertDialogTheme);
                dialogBuilder.setTitle(getString(R.string.confirm_iap));
                dialogBuilder.setMessage(getString(R.string.buy_pro_video)+" "+getString(R.string.yearly_pass)+" for "+yearlyPrice+"?");
                dialogBuilder.setPositiveButton(R.string.buy_positive,dialogClickListener);
                dialogBuilder.setNegativeButton(R.string.cancel,dialogClickListener);
                AlertDialog typeYearlyDiag = dialogBuilder.create();
                typeYearlyDiag.show();
            }else if(view == securityLayout){
                // The tag is securityPassType even though the price shown was looked up as the
                // monthly type.
                pendingPurchaseType = securityPassType;
                dialogBuilder = new AlertDialog.Builder(PPProSecurityIAPActivity.this,R.style.AlertDialogTheme);
                dialogBuilder.setTitle(getString(R.string.confirm_iap));
                dialogBuilder.setMessage(getString(R.string.pro_security)+" "+getString(R.string.monthly_pass)+" for "+securityPrice+"?");
                dialogBuilder.setPositiveButton(R.string.buy_positive,dialogClickListener);
                dialogBuilder.setNegativeButton(R.string.cancel,dialogClickListener);
                AlertDialog typeSecurityDiag = dialogBuilder.create();
                typeSecurityDiag.show();
            }else if(view == cancelSubscriptionButton){

                // Reuses the same dialog listener, so the cancel confirmation is told apart from
                // purchases only by this tag.
                pendingPurchaseType = cancelSubscriptionType;
                dialogBuilder = new AlertDialog.Builder(PPProSecurityIAPActivity.this, R.style.AlertDialogTheme);
                dialogBuilder.setTitle(getString(R.string.title_activity_ppcancel_subscription_acitivity));
                dialogBuilder.setMessage(getString(R.string.cancel_subscription_message));
                dialogBuilder.setPositiveButton(R.string.positive, dialogClickListener);
                dialogBuilder.setNegativeButton(R.string.negative, dialogClickListener);
                AlertDialog cancelDiag = dialogBuilder.create();
                cancelDiag.show();
            }else if(view == howToCancelButton){
                // Opens the feedback screen with action "problem" for users who cannot cancel from
                // here.
                Intent intent = new Intent(PPProSecurityIAPActivity.this, PPSettingFeedbackActivity.class);
                intent.putExtra("action", "problem");
                startActivity(intent);
            }else if(view == backButton){
                // The result code is chosen from userType: "Pro Video" gives 3119, and a value not
                // matched by the earlier tests gives 3200.
                if(userType.equals("Pro Video")){
                    setResult(3119);
                }else if(userType.equals("Pro Video")){
                    setResult(3120);
                }else{
                    setResult(3200);
                }
                finish();
            }
        }
    };

    /**
     * Only the positive button acts; the negative button just lets the dialog close.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(DialogInterface.BUTTON_POSITIVE == which){
                // Every purchase opens the same web view with the service plan id as a string and
                // the PayPal plan id for the chosen pass.
                Intent intent = new Intent(PPProSecurityIAPActivity.this, PPIAPWebViewActivity.class);

                switch (pendingPurchaseType) {
                    case sevenDayPassType:
                        // Example: a Pro Video plan id of 12 is sent as the string "12".
                        intent.putExtra("planId", Integer.toString(getServicePlanId("Pro Video")));
                        intent.putExtra("paypalPlanId", getPaypalPlanId("Pro Video", sevenDayPassType));

                        // onActivityResult tests only the result code, not this request code.
                        startActivityForResult(intent, 3116);
                        break;
                    case monthlyPassType:
                        intent.putExtra("planId", Integer.toString(getServicePlanId("Pro Video")));
                        intent.putExtra("paypalPlanId", getPaypalPlanId("Pro Video", monthlyPassType));

                        startActivityForResult(intent, 3116);
                        break;
                    case yearlyPassType:
                        intent.putExtra("planId", Integer.toString(getServicePlanId("Pro Video")));
                        intent.putExtra("paypalPlanId", getPaypalPlanId("Pro Video", yearlyPassType));

                        startActivityForResult(intent, 3116);
                        break;
                    case securityPassType:
                        intent.putExtra("planId", Integer.toString(getServicePlanId("Pro Security")));
                        // Uses the monthly type for the PayPal lookup, matching the price lookup
                        // in loadPlanPrices.
                        intent.putExtra("paypalPlanId", getPaypalPlanId("Pro Security", monthlyPassType));

                        startActivityForResult(intent, 3116);
                        break;

                    case cancelSubscriptionType:
                        if(DialogInterface.BUTTON_POSITIVE == which){

                            // The subscription to cancel follows userType: "Pro Video" cancels
                            // that one, and any other value cancels the Pro Security subscription.
                            if(userType.equals("Pro Video")){
                                planRepository.cancelSubscription(TAG, Integer.toString(planRepository.getSubscriptionId("Pro Video")));
                            } else {
                                planRepository.cancelSubscription(TAG, Integer.toString(planRepository.getSubscriptionId("Pro Security")));
                            }
                            // Blocks the screen until the cancel reply hides the dialog, on
                            // success or failure.
                            CommonDialogs.showProgressDialog(PPProSecurityIAPActivity.this, false);
                        }

                        break;
                }
            }
        }
    };

    /**
     * Turns horizontal flings on the scroll view into tab switches.
     */
    public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Flings that move more than 250 px vertically are left alone, so vertical
                // scrolling is not taken as a tab switch.
                if (Math.abs(e1.getY() - e2.getY()) > 250) {
                    return false;
                }
                // right to left swipe
                if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.pro_security), Toast.LENGTH_SHORT).show();
                    proVideoIcon.setVisibility(View.INVISIBLE);
                    proSecurityIcon.setVisibility(View.VISIBLE);
                    // Only Pro Security subscribers see the pro state on this tab; everyone else
                    // gets the purchase view with a freshly loaded price.
                    if(userType.equals("Pro Security")){
                        setProState(true);
                    } else {
                        showProSecurityView();
                        loadPlanPrices("Pro Security");
                    }

                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.title_activity_get_pro_video), Toast.LENGTH_SHORT).show();
                    proVideoIcon.setVisibility(View.VISIBLE);
                    proSecurityIcon.setVisibility(View.INVISIBLE);
                    // Either kind of subscriber sees the pro state on the Video tab; free users
                    // get the three pass prices.
                    if(userType.equals("Pro Video") || userType.equals("Pro Security")){
                        setProState(true);
                    } else {
                        showProVideoView();
                        loadPlanPrices("Pro Video");
                    }

                }
            } catch (Exception e) {
                // nothing
            }
            // Reports the fling as consumed even when a move was too small or an exception was
            // swallowed.
            return true;
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

        // Unregisters under the same TAG used in onResume, so no replies reach this handler while
        // paused.
        planRepository.unregisterHandler(TAG);
        subscriptionRepository.unregisterHandler(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers before any request is sent in this method.
        planRepository.registerHandler(responseHandler, TAG);
        subscriptionRepository.registerHandler(responseHandler, TAG);

        // Runs only until the first subscriptions reply or a request from onActivityResult has set
        // the flag, so returning to the screen does not reload it.
        if (!subscriptionLoaded) {
            planRepository.requestSoftwareSubscriptions(TAG);
            CommonDialogs.showProgressDialog(this, false);


            // A provisional state from the caller's userType, shown while the request is pending.
            if(userType.equals("Pro Video")){
                setProState(true);
            }else if(userType.equals("Pro Security")){
                setProState(true);
            }else{
                setProState(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A 3117 result from any launched activity triggers a reload of the subscriptions.
        if(resultCode == 3117){
            // Set before the request because onResume runs right after this callback and would
            // otherwise send a second request.
            subscriptionLoaded = true;

            planRepository.requestSoftwareSubscriptions(TAG);
            CommonDialogs.showProgressDialog(this, false);
        }
    }
}
