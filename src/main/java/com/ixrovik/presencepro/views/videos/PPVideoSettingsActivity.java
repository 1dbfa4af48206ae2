/*
 * Runs the video settings screen, which covers email and push notification periods, the
 * auto-delete upload policy, the local auto-replay flag, deleting all unstarred videos and opening
 * video recovery. initViews binds the views, registers uiHandler with four service singletons and
 * requests user info. The success callbacks chain user info, then notification subscriptions, then
 * software subscriptions, and the last step posts message 7 to SettingsHandler, which redraws the
 * toggles and texts from the cached data. A tap on a row sets pendingDialogType and opens a dialog
 * whose buttons go to dialogListener; a tap on a main toggle sends its update at once. Handlers
 * are registered in onCreate and onRestart and removed in onStop.
 */
package com.ixrovik.presencepro.views.videos;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.views.PPRegisterOrSigninActivity;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.DataUploader;
import com.ixrovik.virtuoso.device.DeviceManager;
import com.ixrovik.virtuoso.device.MonitorService;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPNotificationSubscriptions;
import com.ixrovik.virtuoso.models.PPServicePlanModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 동영상 설정에 대한 화면을 제어하는 클래스 
 */
public class PPVideoSettingsActivity extends Activity implements ResponseListener {	
	/**
	 * Tag used to register and unregister with every service, to tag each request and to label log
	 * output.
	 */
	private static final String logTag = PPVideoSettingsActivity.class.getSimpleName();
	
	/* 핸들러 */
	private final SettingsHandler handler 			= new SettingsHandler(this);
	/**
	 * The four services are app-wide singletons; this screen talks to them only through uiHandler
	 * under logTag.
	 */
	private final UserSession sessionService 			= UserSession.getInstance();
	private final MonitorService subscriptionService 	= MonitorService.getInstance();
	private final DeviceManager notificationService 	= DeviceManager.getInstance();
	private final DataUploader fileService			= DataUploader.getInstance();
	/**
	 * Built with this activity as its ResponseListener and handed to each service's
	 * registerHandler, so request results come back to onRequestSuccess and onRequestFailure.
	 */
	private final ResponseHandler uiHandler 			= new ResponseHandler(this);
	
	/* UI 변수 */
	private RelativeLayout emailRow = null;
	private RelativeLayout mobileRow = null;
	private RelativeLayout autoDeleteRow = null;
	private RelativeLayout autoReplayRow = null;
    private RelativeLayout recoverRow = null;
	private ToggleButton emailToggle = null;
	private ToggleButton mobileToggle = null;
	private ToggleButton autoDeleteToggle = null;
	private ToggleButton autoReplayToggle = null;
	private Button backButton = null;
	private Button deleteUnstarredButton = null;
	
	// Icon
	private TextView emailIcon = null;
	private TextView mobileIcon = null;
	private TextView autoDeleteIcon = null;
	private TextView autoReplayIcon = null;
    private TextView recoverIcon = null;
	// Text
	private TextView emailText = null;
	private TextView mobileText = null;
	private TextView autoDeleteText = null;
	private TextView autoReplayText = null;
	private TextView statusText = null;
	
	private ImageView freeUserIcon = null;
	private ImageView proUserIcon = null;
	
	/**
	 * <pre>
	 * AlertDialog.Builder에 대한 인스턴스 변수 
	 * Dialog를 보여줄 때는 이 인스턴스에  항상 참조한다. 
	 * </pre>
	 */
	AlertDialog.Builder dialogBuilder;
	
	// 대화창 관련 변수 
	private int pendingDialogType = 0;
	/**
	 * State of the toggle inside the auto-delete dialog, which Save (dialog type 3) turns into the
	 * policy "1" or "0". It is reset from the user's policy on each message-7 refresh and changed
	 * only by a tap on the dialog toggle, so saving without a tap keeps the value from the last
	 * refresh.
	 */
	private boolean autoDeleteDialogChecked;
	/**
	 * Auto-replay "disabled" value staged by the auto-replay dialog: true means disabled. It is
	 * written to the data store only when that dialog is saved.
	 */
	private boolean pendingAutoReplay;
	
	// 이벤트 처리를 위한 변수 
	private ArrayList<PPNotificationSubscriptions> subscriptions = null;
	private ArrayList<PPServicePlanModel> servicePlans = null;
	/**
	 * Null until the user-info request (121) succeeds. The auto-delete dialog and both auto-delete
	 * save paths read and write its sFileUploadPolicy.
	 */
	private PPUserInfoModel userInfo = null;
	private Context 		context		= null;
	private Resources 		resources	= null;
	/**
	 * Label of the list item last tapped in a period dialog, or null when none was tapped. Both
	 * Save and Cancel clear it so the next dialog starts clean.
	 */
	private String selectedPeriod = null;
	/**
	 * Period labels from the notification_time array, used as the items of both period dialogs and
	 * as the search space of indexOfPeriod.
	 */
	private String[] periodOptions = null;
	
	// UI 이벤트 처리를 위한 클릭 리스너 
	View.OnClickListener clickListener = new View.OnClickListener() {
		// The type-7 subscription, looked up again on every click so that edits land on the object
		// held in subscriptions.
		PPNotificationSubscriptions subscription = null;
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// findSubscription returns null until the subscription list has loaded.
			subscription = findSubscription(7);
			// A progress dialog is raised for every click. Cases that send no request (back,
			// recovery, the auto-replay toggle and Save or Cancel in dialogs) hide it themselves;
			// in the other cases the next request callback hides it.
			if ( !CommonDialogs.isProgressShowing() )
				CommonDialogs.showProgressDialog( context, true );
			switch(id) {
			case R.id.btn_back : {
				if ( CommonDialogs.isProgressShowing() )
					CommonDialogs.hideProgressDialog();
				// Result code 1 is also what onBackPressed returns, so the caller sees the same
				// result either way.
				setResult(1);
				finish();
				AppLogger.logDebug(logTag , "btn_back" );
			} break;
			case R.id.btn_delete_unstarred_video : {
				// Dialog codes read by dialogListener on Save: 1 email period, 2 push period, 3
				// auto-delete, 4 delete all, 5 auto-replay.
				pendingDialogType = 4; // 전체 삭제 확인 대화창
				dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
				dialogBuilder.setTitle(R.string.lint_alert_device_status_warning);
				dialogBuilder.setMessage(R.string.video_setting_auto_delete_confirmation_box_text);	
				dialogBuilder.setPositiveButton(R.string.video_setting_delete_all, dialogListener);	
				dialogBuilder.setNegativeButton(android.R.string.cancel, dialogListener );
				AlertDialog autoDeleteUnstarredVideo = dialogBuilder.create();
				autoDeleteUnstarredVideo.show();
				AppLogger.logDebug(logTag , "btn_delete_unstarred_video" ); 
			} break;
			case R.id.rl_email_notification_video : {
				pendingDialogType = 1; // 이메일 알림 대화창
				
				dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
				// Maps the stored seconds to a list position, for example 3600 selects the first
				// label that parses to 3600. A result of -1 leaves no item checked.
				int emailIndex = indexOfPeriod(subscription.emailPeriod);
				// Item taps go to the same dialogListener as the buttons; it tells them apart by
				// the which value.
				dialogBuilder.setSingleChoiceItems(periodOptions, emailIndex, dialogListener );
				dialogBuilder.setIcon(R.drawable.icon_pro_email);
				dialogBuilder.setTitle(R.string.video_setting_email_notification_title);
				dialogBuilder.setPositiveButton(R.string.button_save, dialogListener );
				dialogBuilder.setNegativeButton(android.R.string.cancel, dialogListener );
				AlertDialog email = dialogBuilder.create(); 
				email.show();
				AppLogger.logDebug(logTag , "rl_email_notification_video" );
			} break;			
			case R.id.rl_mobile_notification_video : {
				pendingDialogType = 2; // 모바일 알림 대화창
				
				dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
				int mobileIndex = indexOfPeriod(subscription.pushPeriod);
				dialogBuilder.setSingleChoiceItems(periodOptions, mobileIndex, dialogListener );
				dialogBuilder.setIcon(R.drawable.icon_alert_iphone);
				dialogBuilder.setTitle(R.string.video_setting_mobile_notification_title);
				dialogBuilder.setPositiveButton(R.string.button_save, dialogListener );
				dialogBuilder.setNegativeButton(android.R.string.cancel, dialogListener );				
				AlertDialog mobile = dialogBuilder.create();
				mobile.show();
				AppLogger.logDebug(logTag , "rl_mobile_notification_video" ); 
			} break;
			case R.id.rl_recover_deleted_video: {
				if ( CommonDialogs.isProgressShowing() )
					CommonDialogs.hideProgressDialog();
				Intent intent = new Intent(context, PPRecoverVideosActivity.class);
				startActivity(intent);
			} break;
			case R.id.rl_auto_delete_video : {
				pendingDialogType = 3; // 자동삭제 대화창
				dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
				LayoutInflater liDeleteVideo = LayoutInflater.from(context);
				View vwDeleteVideo = liDeleteVideo.inflate(R.layout.video_setting_auto_delete_dialog, null);
				ToggleButton tbDeleteVideo = (ToggleButton)vwDeleteVideo.findViewById(R.id.tb_user_dialog_auto_delete_on_off);
				// The dialog toggle starts from the stored policy, where "1" means auto-delete is
				// on.
				tbDeleteVideo.setChecked("1".equals(userInfo.sFileUploadPolicy));
				
				// Taps on this toggle reach the tb_user_dialog_auto_delete_on_off case, which only
				// records the state until Save.
				tbDeleteVideo.setOnClickListener(clickListener);
				dialogBuilder.setView(vwDeleteVideo);
				dialogBuilder.setIcon(R.drawable.icon_auto_delete);
				dialogBuilder.setTitle(R.string.video_setting_auto_delete_dialog_title);
				dialogBuilder.setPositiveButton(R.string.button_save, dialogListener );
				dialogBuilder.setNegativeButton(android.R.string.cancel, dialogListener );
				AlertDialog autoDelete = dialogBuilder.create();
				autoDelete.show();
				AppLogger.logDebug(logTag , "rl_auto_delete_video" );
			} break;
			case R.id.rl_auto_replay_video : {
				pendingDialogType = 5; // 자동재생 대화창
				dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
				LayoutInflater liReplay = LayoutInflater.from(context);
				View vwReplay = liReplay.inflate(R.layout.video_setting_auto_replay_dialog, null);
				ToggleButton tbReplay = (ToggleButton)vwReplay.findViewById(R.id.tb_user_dialog_auto_replay_on_off);
				// The toggle shows "enabled", the inverse of the stored disabled flag.
				// pendingAutoReplay is seeded with the stored flag so that Save without a tap
				// keeps it unchanged.
				tbReplay.setChecked(!PPApp.dataStore.isAutoReplayDisabled());
				pendingAutoReplay = PPApp.dataStore.isAutoReplayDisabled();
				tbReplay.setOnClickListener(clickListener);
				dialogBuilder.setView(vwReplay);
				dialogBuilder.setIcon(R.drawable.icon_replay);
				dialogBuilder.setTitle(R.string.video_setting_auto_replay_title);
				dialogBuilder.setPositiveButton(R.string.button_save, dialogListener);
				dialogBuilder.setNegativeButton(android.R.string.cancel, dialogListener);
				AlertDialog autoReplay = dialogBuilder.create();
				autoReplay.show();
				AppLogger.logDebug(logTag , "rl_auto_replay_video" );
			} break;
			/* 이메일 리스트뷰 토글버튼 */
			case R.id.tb_user_email_notification_on_off: {
				// Only the cached subscription is updated here. buildNotificationJson reads both
				// toggles directly, so the request carries both flags with the current periods,
				// and its success (177) redraws the screen.
				subscription.isEmail = emailToggle.isChecked();
				notificationService.updateNotificationSubscriptions(logTag, 
								  buildNotificationJson(subscription.emailPeriod, 
										  				subscription.pushPeriod));
					
				break;
			}
			
			/* 모바일 리스트뷰 토글버튼 */
			case R.id.tb_user_mobile_notification_on_off : {
				subscription.isPush = mobileToggle.isChecked();
				notificationService.updateNotificationSubscriptions(logTag, 
								  buildNotificationJson(subscription.emailPeriod, 
										  				subscription.pushPeriod));
				break;
			}
			
			/* 자동삭제 모드 설정 */
			case R.id.tb_user_auto_delete_on_off : {
				// Policy "1" turns auto-delete on and "0" turns it off. userInfo is changed before
				// the request so that the refresh after success (122) shows the new state.
				if (autoDeleteToggle.isChecked()) {
					// If checked, set Auto-delete on
					userInfo.sFileUploadPolicy = "1";
					updateFileUploadPolicy(userInfo.sFileUploadPolicy);
				}
				else {
					// Set Auto-delete off
					userInfo.sFileUploadPolicy = "0";
					updateFileUploadPolicy(userInfo.sFileUploadPolicy);
				}
			} break;
			
			case R.id.tb_user_auto_replay_on_off : {
				// Auto-replay is stored only on the device and no request is made, so the progress
				// dialog is hidden here.
				if (CommonDialogs.isProgressShowing())
					CommonDialogs.hideProgressDialog();
				if (autoReplayToggle.isChecked()) {
					PPApp.dataStore.setAutoReplayDisabled(false);
					autoReplayText.setText(R.string.video_setting_auto_replay_text_enable);
				}
				else {
					PPApp.dataStore.setAutoReplayDisabled(true);
					autoReplayText.setText(R.string.video_setting_auto_replay_text_disable);
				}
			} 
			break;
			
			case R.id.tb_user_dialog_auto_delete_on_off : {
				ToggleButton tb_dialog_Delete = (ToggleButton)v;
				// Only recorded here; case 3 in dialogListener applies it when Save is pressed.
				autoDeleteDialogChecked = tb_dialog_Delete.isChecked();
				
			} break;
			case R.id.tb_user_dialog_auto_replay_on_off: {
				ToggleButton tbDialogReplay = (ToggleButton)v;
				// Changes the row text at once as a preview. Cancel restores it from the stored
				// flag, and Save commits pendingAutoReplay.
				if (tbDialogReplay.isChecked()) {
					pendingAutoReplay = false;
					autoReplayText.setText(R.string.video_setting_auto_replay_text_enable);
				}
				else {
					pendingAutoReplay = true;
					autoReplayText.setText(R.string.video_setting_auto_replay_text_disable);
				}
			} 
			break;
			
			default :
				break;
			}
		}
	};
	
	/**
	 * Handles every dialog built in clickListener. Save acts according to pendingDialogType,
	 * Cancel discards staged values, and any other which value is a list-item tap that records the
	 * chosen label.
	 */
	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if ( DialogInterface.BUTTON_POSITIVE == which ) {
				// Looked up again here because the period fields are changed in place on the
				// cached object.
				PPNotificationSubscriptions m_NotificationSubscriptions = findSubscription(7);
				switch(pendingDialogType) {
				case 1 : {
					// 선택된 시간에 대하여 세팅 
					if (selectedPeriod != null) {
						// A tapped label becomes seconds, for example a label whose first word is
						// 15 under the minutes unit gives 900. With no tap, the current period is
						// sent again.
						m_NotificationSubscriptions.emailPeriod = parsePeriodToSeconds(selectedPeriod);	
					}
					
					notificationService.updateNotificationSubscriptions(logTag,
									  buildNotificationJson(m_NotificationSubscriptions.emailPeriod, 
											  				m_NotificationSubscriptions.pushPeriod));
				}
				break;
				case 2 : {
					if (selectedPeriod != null) {
						m_NotificationSubscriptions.pushPeriod = parsePeriodToSeconds(selectedPeriod);	
					}
					
					notificationService.updateNotificationSubscriptions(logTag,
									  buildNotificationJson(m_NotificationSubscriptions.emailPeriod, 
											  				m_NotificationSubscriptions.pushPeriod));
				}
				break;
				case 3 : {
					// Applies the state staged in the dialog, whether it came from the refresh or
					// from a toggle tap.
					userInfo.sFileUploadPolicy = autoDeleteDialogChecked ? "1":"0";
					updateFileUploadPolicy(userInfo.sFileUploadPolicy);
				}
				break;
				case 4 : {
					// The notice is shown straight away; the request result (216) is only logged.
					fileService.deleteFile(logTag, "");
					showAlert(getString(R.string.video_setting_delete_time_notice_text));
				}
				break;
				case 5 : {
					if (CommonDialogs.isProgressShowing())
						CommonDialogs.hideProgressDialog();
					// Commits the staged flag, then brings the main toggle in line with it; the
					// row text was already updated by the dialog toggle.
					PPApp.dataStore.setAutoReplayDisabled(pendingAutoReplay);
					if (!PPApp.dataStore.isAutoReplayDisabled())  {
						autoReplayToggle.setChecked(true);
					}
					else {
						autoReplayToggle.setChecked(false);
					}
					
				}
				break;
				default:
					break;
				}
				
				// Cleared after every Save so that a later dialog cannot reuse an old selection.
				selectedPeriod = null;
			} else if ( DialogInterface.BUTTON_NEGATIVE == which) {
				selectedPeriod = null;
				// Puts back the row text that the dialog toggle may have changed as a preview.
				if (pendingDialogType == 5)
					autoReplayText.setText(PPApp.dataStore.isAutoReplayDisabled() ? R.string.video_setting_auto_replay_text_disable : R.string.video_setting_auto_replay_text_enable);
				if (CommonDialogs.isProgressShowing())
					CommonDialogs.hideProgressDialog();
				
			} else { // list item selected
				// For item taps, which is the position; the label is read from the list's checked
				// position through its adapter.
				ListView m_SingleChoiceList = ((AlertDialog) dialog).getListView();
				selectedPeriod = (String)m_SingleChoiceList.getAdapter().getItem(m_SingleChoiceList.getCheckedItemPosition());
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.video_settings);
		// Kept for dialogs and intents built inside the anonymous listeners.
		context = this;
		
		initViews();
	}
	
	@Override
	public void onBackPressed() {
		setResult(1);
		finish(); 
	}
	
	/**
	 * 각 뷰 객체에 대한 초기화 작업 수행한다. 
	 */
	private void initViews()
	{
		resources = getResources();
		periodOptions = resources.getStringArray(R.array.notification_time);
		servicePlans = new ArrayList<PPServicePlanModel>();
		
		
		Intent intent = getIntent();
	    // Only the value "settings" changes anything: it sets the back button's label.
	    String sPrevious = intent.getStringExtra("previous");
	    
		emailRow 			= (RelativeLayout) findViewById(R.id.rl_email_notification_video);
		emailRow.setBackgroundResource(R.drawable.list_bg_top);
		mobileRow 			= (RelativeLayout) findViewById(R.id.rl_mobile_notification_video);
		mobileRow.setBackgroundResource(R.drawable.list_bg_bottom);
		autoDeleteRow 		= (RelativeLayout) findViewById(R.id.rl_auto_delete_video);
		autoDeleteRow.setBackgroundResource(R.drawable.list_bg_top);
		autoReplayRow 		= (RelativeLayout) findViewById(R.id.rl_auto_replay_video);
		autoReplayRow.setBackgroundResource(R.drawable.list_bg_bottom);
		// Recover deleted video
        recoverRow                     = (RelativeLayout) findViewById(R.id.rl_recover_deleted_video);
        recoverRow.setBackgroundResource(R.drawable.list_bg_top_bottom);
        recoverRow.setOnClickListener(clickListener);
		emailToggle 		= (ToggleButton) findViewById(R.id.tb_user_email_notification_on_off);
		mobileToggle 		= (ToggleButton) findViewById(R.id.tb_user_mobile_notification_on_off);
		autoDeleteToggle 	= (ToggleButton) findViewById(R.id.tb_user_auto_delete_on_off);
		autoReplayToggle 	= (ToggleButton) findViewById(R.id.tb_user_auto_replay_on_off);

		/* 각 아이콘 뷰 객체에 대한 폰트 설정 */
		emailIcon 			= (TextView) findViewById(R.id.iv_user_email_notification);
		emailIcon.setTypeface(PPApp.iconTypeface);
		emailIcon.setText("\uea3c");
		
		mobileIcon 			= (TextView) findViewById(R.id.iv_user_mobile_notification);
		mobileIcon.setTypeface(PPApp.iconTypeface);
		mobileIcon.setText("\uea46");
		
		autoDeleteIcon 		= (TextView) findViewById(R.id.iv_user_auto_delete_video);
		autoDeleteIcon.setTypeface(PPApp.iconTypeface);
		autoDeleteIcon.setText("\uea1c");
		
		autoReplayIcon 		= (TextView) findViewById(R.id.iv_user_auto_replay_video);
		autoReplayIcon.setTypeface(PPApp.iconTypeface);
		autoReplayIcon.setText("\uea53");
		
		recoverIcon 		= (TextView) findViewById(R.id.iv_recover_deleted_video);
		recoverIcon.setTypeface(PPApp.iconTypeface);
		recoverIcon.setText("\uea51");
		
		/* 각 항목 텍스트 뷰 객체 */
		emailText 			= (TextView) findViewById(R.id.tv_user_email_notification);
		mobileText 			= (TextView) findViewById(R.id.tv_user_mobile_notification);
		autoDeleteText 		= (TextView) findViewById(R.id.tv_user_auto_delete_video);
		autoReplayText 		= (TextView) findViewById(R.id.tv_user_auto_replay_video);
		// Back Button
		backButton			 = (Button) findViewById(R.id.btn_back);
		if ( (sPrevious != null) && (sPrevious.equals("settings")) )
			backButton.setText(getString(R.string.button_back));
		deleteUnstarredButton = (Button) findViewById(R.id.btn_delete_unstarred_video);
		
		/* 각 항목에 대한 클릭 리스너를 설정 */
		emailRow.setOnClickListener(clickListener);
		mobileRow.setOnClickListener(clickListener);
		autoDeleteRow.setOnClickListener(clickListener);
		autoReplayRow.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		deleteUnstarredButton.setOnClickListener(clickListener);
		
		/* 각 토글 버튼에 대한 리스너를 설정  */
		emailToggle.setOnClickListener(clickListener);
		mobileToggle.setOnClickListener(clickListener);
		autoDeleteToggle.setOnClickListener(clickListener);
		autoReplayToggle.setOnClickListener(clickListener);
		
		// The main toggle and its text are set from the stored disabled flag, inverted; the dialog's
		// Save keeps that flag unless its toggle is used.
		if (!PPApp.dataStore.isAutoReplayDisabled()) {
			pendingAutoReplay = false;
			autoReplayToggle.setChecked(true);
			autoReplayText.setText(R.string.video_setting_auto_replay_text_enable);
		}
		else {
			pendingAutoReplay = true;
			autoReplayToggle.setChecked(false);
			autoReplayText.setText(R.string.video_setting_auto_replay_text_disable);
		}
		
		/* ServicePlan */
		freeUserIcon = (ImageView)findViewById(R.id.iv_free_user);
		proUserIcon = (ImageView)findViewById(R.id.iv_pro_user);

		// 초기 정보 요청
		subscribeToServices();
		// First link of the load chain. The progress dialog stays up until the first callback
		// arrives.
		sessionService.requestUserInfo(logTag, null, null);
		CommonDialogs.showProgressDialog( context, true );
	}
	
	/**
	 * Each service keys the registration by logTag, which is also what unsubscribeFromServices
	 * passes.
	 */
	private void subscribeToServices() {
		sessionService.registerHandler( uiHandler, logTag);
		subscriptionService.registerHandler( uiHandler , logTag);
		notificationService.registerHandler( uiHandler, logTag);
		fileService.registerHandler( uiHandler, logTag);
	}
	
	private void unsubscribeFromServices() {
		// Called from onStop; onRestart registers again but does not repeat the initial requests.
		sessionService.unregisterHandler( logTag);
		subscriptionService.unregisterHandler( logTag);
		notificationService.unregisterHandler( logTag);
		fileService.unregisterHandler( logTag);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unsubscribeFromServices();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		subscribeToServices();
	}
	
	/**
	 * Every callback hides the progress dialog, the intermediate ones in the load chain included.
	 * Updates (122, 177) and the end of the chain (238) post message 7 so the screen is redrawn
	 * from the cached data.
	 */
	@Override
	public void onRequestSuccess(int reqid , int arg1, int arg2, Object result, String tag) {

		if (CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog();
		
		switch (reqid) {
		/* 사용자 정보 업데이트 성공 */
		case 122:
			AppLogger.logDebug( logTag , "REQ_PUT_UPDATE_USER_INFO SUCCESS" );
			handler.sendEmptyMessage(7);
			break;

		/* 사용자 정보 요청 성공 */
		case 121:
			AppLogger.logDebug( logTag , "REQ_GET_USER_INFO SUCCESS" );
			// userInfo is stored before subscriptions are requested, so the later message-7
			// refresh can set the auto-delete row.
			userInfo = sessionService.getUserInfo();
			notificationService.requestNotificationSubscriptions(logTag);
			updateUserTypeViews();
			break;
			
			/* 알림 요청 성공 */
		case 176:
			AppLogger.logDebug( logTag , "REQ_GET_NOTIFICATION_SUBSCRIPTIONS SUCCESS" );
			subscriptions = notificationService.getNotificationSubscriptions();
			subscriptionService.requestSoftwareSubscriptions(logTag);
			break;
		
			/* 알림 설정 업데이트 성공 */
		case 177: 
			AppLogger.logDebug( logTag , "REQ_PUT_NOTIFICATION_SUBSCRIPTIONS SUCCESS" );
			handler.sendEmptyMessage(7);
			break;

			/* 소프트웨어 구독 요청 성공 */
		case 238:
			AppLogger.logDebug( logTag , "REQ_GET_SOFTWARE_SUBSCRIPTIONS SUCCESS" );
			handler.sendEmptyMessage(7);
			// Message 9 updates no values; it only makes the rows visible.
			handler.sendEmptyMessage(9);
			break;	
			
		case 216:
			AppLogger.logDebug( logTag , "REQ_DELETE_FILE SUCCESS" );
			break;

		default :
			break;
		}
	}
	
	@Override
	public void onRequestFailure(int reqid , int arg1, int arg2, Object result, String tag ) {

		Message msg = uiHandler.obtainMessage( reqid, arg1, arg2, result );
		
		if (CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog();
		
		switch (reqid) {
			
		/* 소프트웨어 구독 요청 실패 */
		case 238:
			if ( arg2 == 2 )
				goToSignIn();
			AppLogger.logError( logTag , "REQ_GET_SOFTWARE_SUBSCRIPTIONS FAILURE" );
			break;
			
		/* 사용자 정보 업데이트 실패 */
		case 122: 	
			if ( arg2 == 2 )
				goToSignIn();
			AppLogger.logError( logTag , "REQ_PUT_UPDATE_USER_INFO FAILURE" );
			break;
			
		/* 사용자 정보 요청 실패 */
		case 121:
			if ( arg2 == 2 )
				goToSignIn();
			AppLogger.logError( logTag , "REQ_GET_USER_INFO FAILURE" );
			break;
			
		/* 알림 설정 업데이트 실패 */
		case 177: 	
			if ( arg2 == 2 )
				goToSignIn();
			AppLogger.logError( logTag , "REQ_PUT_NOTIFICATION_SUBSCRIPTIONS FAILURE" );
			break;
			
			/* 알림 요청 실패 */
		case 176: 	
			if ( arg2 == 2 )
				goToSignIn();
			AppLogger.logError( logTag , "REQ_GET_NOTIFICATION_SUBSCRIPTIONS FAILURE" );
			break;
			
		case 216:
			if ( arg2 == 2 )
				goToSignIn();
			AppLogger.logError( logTag , "REQ_DELETE_FILE FAILURE" );
			break;
				
		default :
			break;
		}
		
		msg.recycle();
	}
	
	/**
	 * Static and holding the activity through a WeakReference, so queued messages do not keep a
	 * strong reference to it.
	 */
	private static class SettingsHandler extends Handler {
		private final WeakReference<PPVideoSettingsActivity> activityRef;
		
		public SettingsHandler( PPVideoSettingsActivity activity) {
			activityRef = new WeakReference<PPVideoSettingsActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Message 7 redraws all settings and message 9 only shows the rows; any other what
			// value returns before the rows are touched.
			PPVideoSettingsActivity wkRef = activityRef.get();
			switch( msg.what ) {
			
			case 9:
				break;
			
			/* 알림 설정 화면 갱신 */
			case 7 : {
				
				// Text rules: a toggle that is off shows the disabled text; a period of 0 shows
				// the default notification text; any other period goes through formatPeriod, for
				// example 300 shows "5 " followed by the minute unit.
				PPNotificationSubscriptions m_NotificationSubscriptions = wkRef.findSubscription(7);
				wkRef.emailToggle.setChecked(m_NotificationSubscriptions.isEmail);
				wkRef.mobileToggle.setChecked(m_NotificationSubscriptions.isPush);
				
				if (!wkRef.emailToggle.isChecked()) {
					wkRef.emailText.setText(R.string.video_setting_disable_text);
				}
				else if (m_NotificationSubscriptions.emailPeriod == 0) {
					wkRef.emailText.setText(R.string.video_setting_email_notification_text);
				}
				else {
					String m_sEmailNotificationText = String.format(wkRef.resources.getString(R.string.video_setting_text), formatPeriod(m_NotificationSubscriptions.emailPeriod));
					wkRef.emailText.setText(m_sEmailNotificationText);
				}
				
				if (!wkRef.mobileToggle.isChecked()) {
					wkRef.mobileText.setText(R.string.video_setting_disable_text);
				}
				else if (m_NotificationSubscriptions.pushPeriod == 0) {
					wkRef.mobileText.setText(R.string.video_setting_email_notification_text);
				}
				else {
				    String m_sMobileNotificationText = String.format(wkRef.resources.getString(R.string.video_setting_text), formatPeriod(m_NotificationSubscriptions.pushPeriod));
					wkRef.mobileText.setText(m_sMobileNotificationText);
				}

				// The auto-delete row is redrawn only once user info has loaded.
				// autoDeleteDialogChecked is reset at the same time so the next dialog Save
				// matches the row.
				if (wkRef.userInfo != null && wkRef.userInfo.sFileUploadPolicy != null) {
					if (wkRef.userInfo.sFileUploadPolicy.equals("1")) {
						wkRef.autoDeleteDialogChecked = true;
						wkRef.autoDeleteToggle.setChecked(true);
						wkRef.autoDeleteText.setText(R.string.video_setting_auto_delete_text_enable);
					}
					else {
						wkRef.autoDeleteDialogChecked = false;
						wkRef.autoDeleteToggle.setChecked(false);
						wkRef.autoDeleteText.setText(R.string.video_setting_auto_delete_text_diable);
					} 		
				}				
				
			} break;
			default :
				return;
			} 
			// Rows become visible after message 7 or 9.
			wkRef.emailRow.setVisibility(View.VISIBLE);
			wkRef.mobileRow.setVisibility(View.VISIBLE);
			wkRef.autoDeleteRow.setVisibility(View.VISIBLE);
			wkRef.autoReplayRow.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * hasProVideoService decides both the pro or free badge and whether the email toggle is shown
	 * at all.
	 */
	private void updateUserTypeViews() {
		if(sessionService.hasProVideoService()) {
			emailToggle.setVisibility(View.VISIBLE);
			freeUserIcon.setVisibility(View.GONE);
			proUserIcon.setVisibility(View.VISIBLE);						
		}
		else {
			emailToggle.setVisibility(View.GONE);
			freeUserIcon.setVisibility(View.VISIBLE);
			proUserIcon.setVisibility(View.GONE);

		}
	}
		

	
	/**
	 * finish removes this screen so that Back from sign-in does not return to it.
	 */
	private void goToSignIn() {
		Intent i = new Intent(context, PPRegisterOrSigninActivity.class);
		startActivity(i);
		finish();
	}
	
	/**
 	 * Builds the json sent to the server when notification settings change.
 	 */
	private JSONObject buildNotificationJson(int emailPeriod, int pushPeriod) {
		
		// The monitoring type 7 is sent under both "Type" and "type", and it is the same type
		// findSubscription uses. The email and push flags come from the toggles, not from the
		// arguments.
		JSONObject notificationJsonObj = new JSONObject();

		try {
			/* 모니터링 타입 제어 */
			notificationJsonObj.put("Type", Integer.valueOf(7));
			notificationJsonObj.put("type", 
										Integer.valueOf(7));
			
			/* 이메일 보고서 빈도수  */
			notificationJsonObj.put("emailPeriod", Integer.valueOf(emailPeriod));
			
			/* 이메일 알림 설정 */
			notificationJsonObj.put("email", Boolean.valueOf(emailToggle.isChecked()));

			/* 푸시 알림 설정 */
				notificationJsonObj.put("push", Boolean.valueOf(mobileToggle.isChecked()));
			
			/* 푸시 알림 빈도 */
			notificationJsonObj.put("pushPeriod", Integer.valueOf(pushPeriod));
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notificationJsonObj;
	}
	
	/**
	 * Updates the user's file upload policy on the server.
	 */
	private void updateFileUploadPolicy(String policyId) {
		
		// Only fileUploadPolicy is sent. The success reply (122) triggers a message-7 refresh.
		JSONObject jsonObj = new JSONObject();
		
		/* 파일 업로드 정책 */
		jsonObj.put("fileUploadPolicy", policyId);
		
		/* 사용자 정보 업데이트 요청 */
		sessionService.updateUser(logTag, null, null, jsonObj);
	}
	
	@Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
		}			
	}
	
	/**
	 * Matches a label against the localized units and returns 0 when nothing matches. A label
	 * containing the seconds unit gives 0; an exact single minute gives 60; a minutes label gives
	 * its first space-separated number times 60, for example 30 gives 1800; an exact single hour
	 * gives 3600; an hours label gives its number times 3600, for example 2 gives 7200. If the
	 * first word is not a number, Integer.valueOf throws NumberFormatException.
	 */
	private static int parsePeriodToSeconds(String m_sNotificationText) {
		int i = 0;
		
		if (!m_sNotificationText.contains(PPApp.appContext.getString(R.string.time_second))) {
			if (m_sNotificationText.equals(PPApp.appContext.getString(R.string.time_minute)) == true) {
				i = 60;
			}
			else if (m_sNotificationText.contains(PPApp.appContext.getString(R.string.time_minutes))) {
				String[] m_split = m_sNotificationText.split(" ");
				i = Integer.valueOf(m_split[0]) * 60;
			}
			else if (m_sNotificationText.equals(PPApp.appContext.getString(R.string.time_hour))) {
				i = 3600;
			}
			else if (m_sNotificationText.contains(PPApp.appContext.getString(R.string.time_hours))) {
				String[] m_split = m_sNotificationText.split(" ");
				i = Integer.valueOf(m_split[0]) * 60 * 60;
			}
		}
		
		return i;
	}
	
	/**
	 * Inverse of parsePeriodToSeconds for display: 0 gives the seconds unit, 60 the single minute,
	 * 61 to 3599 whole minutes (300 gives "5 " plus the minute unit), 3600 the single hour, and
	 * any other value whole hours (7200 gives "2 " plus the hours unit).
	 */
	private static String formatPeriod(int second) {
		return (second == 0)? PPApp.appContext.getString(R.string.time_second) : (second == 60)? PPApp.appContext.getString(R.string.time_minute) : (second > 60 && second < 3600)? second/60 + " " + 
				PPApp.appContext.getString(R.string.time_min) : (second == 3600)? PPApp.appContext.getString(R.string.time_hour) : second/3600 + " " + PPApp.appContext.getString(R.string.time_hours);
	}

		
	/**
	 * Linear scan that returns the first entry of the given type, or null when the list has not
	 * loaded or holds no such entry.
	 */
	private PPNotificationSubscriptions findSubscription( int type ) {
		if(subscriptions != null) {
			for(PPNotificationSubscriptions subscriptions : subscriptions) {
				if(subscriptions.type == type)
					return subscriptions;
			}
		}
		return null;
	}
	
	private int indexOfPeriod( int second ) {
		
		// Parses each label and returns the first position whose seconds equal the argument.
		// Labels that do not parse count as 0, so a period of 0 matches the first such label.
		for(int i=0; i<periodOptions.length; i++) {
			if(parsePeriodToSeconds(periodOptions[i]) == second)
				return i;
		}
		return -1;
	}
	
	private void showAlert(String msg) {
		// Message dialog with a single OK button, used after delete-all is requested.
		DialogHelper.showMessageTextDialog(this, R.string.alert_common_okay, msg);
	}
}
