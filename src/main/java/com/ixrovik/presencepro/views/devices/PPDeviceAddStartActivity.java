/*
 * Walks the user through pairing a new device of a given type, showing type-specific instructions
 * and polling until the device shows up. onResume draws the screen and calls schedulePairPoll,
 * which sends a permitJoining=true parameter update after 1 s and stamps lastPairTime. Each
 * success or failure response for request ids 171, 150, 151, 159 and 165 goes through
 * onRequestSuccess or onRequestFailure. These either finish pairing, when the device manager
 * reports a new device, or call checkPairStatus, which schedules another device list request 5 s
 * later. After 60 s without a new device the screen switches to its failure layout and a fresh
 * permitJoining round starts; onPause cancels pending tasks and sends permitJoining=false.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.PresenceManager;
import com.ixrovik.presencepro.views.store.PPMarketWebViewActivity;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

/**
 * 디바이스 추가 Introduction
 */
public class PPDeviceAddStartActivity extends Activity implements ResponseListener {
    public static final String logTag = PPDeviceAddStartActivity.class.getSimpleName();
    /**
     * Static reference to the live instance, set in onCreate and cleared in onDestroy; it is null
     * when no instance exists.
     */
    public static Context currentContext = null;

    private TextView titleText; // 타이틀 텍스트
    private TextView deviceIconText; // 디바이스 아이콘 텍스트
    private ImageView deviceIconView; // 디바이스 아이콘 이미지
    private TextView statusText; // 상태 텍스트
    private TextView topTipText; // 팁 텍스트 1
    private TextView bottomTipText; // 팁 텍스트 2
    private TextView remindText; // 리마인드 텍스트
    private Button helpButton; // 도움말 버튼

    private String deviceName = ""; // 디바이스 이름
    private String deviceTypeName; // 디바이스 타입 이름

    // 핸들러 생성
    private final ResponseHandler handler = new ResponseHandler(this);

    /**
     * Posted by checkPairStatus 5 s ahead to request the device list; it is created once and
     * reused, so removeCallbacks on this one object cancels it.
     */
    private Runnable timeoutTask = null; // 타임아웃 처리
    /**
     * Posted by schedulePairPoll 1 s ahead to send permitJoining=true; it is created once and
     * reused so onPause can cancel it.
     */
    private Runnable pairTask = null; // 페어링 태스크
    /**
     * Start of the current 60 s pairing window in epoch milliseconds. While it is still 0, any
     * checkPairStatus call counts as a timeout.
     */
    private long lastPairTime = 0; // 마지막 페어링 시간

    private String deviceId = ""; // 디바이스 아이디
    private String deviceListIcon; // 디바이스 리스트 아이콘
    private int deviceType = 0; // 디바이스 타입

    /**
     * Chooses between the normal and failure layouts in refreshDisplay and what a tap on the
     * remind text does. onResume and the retry tap set it to false; only checkPairStatus sets it
     * to true.
     */
    private boolean pairFailed = false; // 페어링 실패 유무

    private final PPDeviceManager deviceManager = PPDeviceManager.getInstance(); // 디바이스 매니저 생성
    private final PresenceManager p_listenerRegistry = PresenceManager.getInstance();

    // 액티비티가 처음 생성되었을 때 호출
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 화면이 Off되지 않도록
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requestWindowFeature must run before setContentView, or the platform throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 액션바 타이틀 감춤
        setContentView(R.layout.activity_device_add_intro); // 컨텐트 화면 설정

        currentContext = this;

        p_listenerRegistry.registerActivity(this);

        initViews(); // 뷰 초기화
    }

    // 액티비티가 파괴될 때
    @Override
    protected void onDestroy(){
        super.onDestroy();
        p_listenerRegistry.unregister(this);
        // The field is cleared only if it still points to this instance, so destroying an older
        // instance never wipes the reference to a newer one.
        if (currentContext == this) {
            currentContext = null;
        }
    }

    /**
     * 뷰 초기화
     */
    public void initViews() {
        // 뷰 리소스 할당
        titleText = (TextView) findViewById(R.id.tv_intro_title);
        helpButton = (Button) findViewById(R.id.btn_help);
        deviceIconView = (ImageView) findViewById(R.id.iv_device_icon);
        deviceIconText = (TextView) findViewById(R.id.tv_device_icon);
        deviceIconText.setTypeface(PPApp.iconTypeface);
        statusText = (TextView) findViewById(R.id.tv_device_status);
        topTipText = (TextView) findViewById(R.id.tv_device_toptip);
        bottomTipText = (TextView) findViewById(R.id.tv_device_bottomtip);
        remindText = (TextView) findViewById(R.id.tv_device_remind);

        // 인텐트로 전달된 파라메터를 추출
        final Intent intent = getIntent();
        // Every key is optional: a missing DeviceID leaves "" for permitJoining requests, and a
        // missing DeviceType leaves 0, which takes the default branches in refreshDisplay.
        if (intent.getExtras().containsKey("DeviceID")) {
            deviceId = intent.getStringExtra("DeviceID");
        }
        if (intent.getExtras().containsKey("DeviceType")) {
            deviceType = intent.getIntExtra("DeviceType", 0);
        }
        if (intent.getExtras().containsKey("DeviceName")) {
            deviceName = intent.getStringExtra("DeviceName");
        }
        if (intent.getExtras().containsKey("DeviceListIcon")) {
            deviceListIcon = intent.getStringExtra("DeviceListIcon");
        }

        // Type 9001 gets no help button, so onDeviceAddIntroHelpClicked is reachable only for
        // other types.
        helpButton.setVisibility(deviceType == 9001 ? View.GONE : View.VISIBLE);
        // 리마인드 텍스트 클릭 리스너
        remindText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the failed state the remind text acts as retry. It restores the normal layout
                // and opens a new 60 s window through schedulePairPoll. The immediate
                // checkPairStatus then falls inside that window and queues a device list poll 5 s
                // later.
                if (pairFailed) {
                    pairFailed = false;
                    refreshDisplay();

                    schedulePairPoll();
                    checkPairStatus();
                } else {
                    // Outside the failed state, a tap on the remind text opens the store page in
                    // the market web view instead of retrying.
                    final Intent i = new Intent(PPDeviceAddStartActivity.this, PPMarketWebViewActivity.class);
                    // 상점 웹 페이지 호출
                    i.putExtra("URL", "https://shop.example/products");
                    startActivity(i);
                }
            }
        });
    }

    /**
     * 취소 버튼 (x) 클릭 리스너
     *
     * @param view 뷰 객체
     */
    public void onDeviceAddIntroCancelClicked(View view) {
        finish();
    }

    /**
     * 도움말 버튼 클릭 리스너
     *
     * @param view 뷰
     */
    public void onDeviceAddIntroHelpClicked(View view) {
        final Intent itFaq = new Intent(PPDeviceAddStartActivity.this, PPDeviceFaqActivity.class);
        // The FAQ screen reads the numeric device type as a string under the key DEVICEID and
        // later parses it back with Integer.parseInt.
        final String sDeviceType = String.valueOf(deviceType);
        itFaq.putExtra("DEVICEID", sDeviceType);
        itFaq.putExtra("PRODUCT_FAQ", true);
        startActivity(itFaq);
    }

    /**
     * 디스플레이 새로고침
     */
    private void refreshDisplay() {
        // Recomputes every text and image from deviceType and pairFailed, so it can be called
        // again after either changes. The switch chooses the icon, the name and the default status
        // string, and the if-chain below chooses the tips, the remind text and bottom tip
        // visibility.
        deviceTypeName = ""; // 디바이스 이름 설정
        deviceIconText.setVisibility(View.GONE);
        deviceIconView.setVisibility(View.VISIBLE);

        int statusResId = R.string.place_device_sensor_status; // 기본 상태 텍스트
        // Types not listed keep deviceTypeName as "", the icon view with no new image set, and the
        // generic sensor status.
        switch (deviceType) {
            case 9001: {
                deviceIconView.setImageResource(R.drawable.in_wall_switch);
                deviceTypeName = getResources().getString(R.string.device_name_inwall_switch);
                statusResId = R.string.place_device_turn_status;
                break;
            }
            case 9002:
            case 9009: {
                // Siren types 9002 and 9009 switch to a failure image and a retry status when
                // pairing has failed. The status override at the end of this method leaves them
                // out so this choice stays.
                deviceIconView.setImageResource(pairFailed ? R.drawable.siren_keep_pluggedin_failed : R.drawable.siren_generic_plain);
                deviceTypeName = getResources().getString(R.string.device_name_siren);
                statusResId = pairFailed ? R.string.place_device_plug_retry_status : R.string.place_device_siren_status;
                break;
            }
            case 9003:
            case 10034:
                deviceIconView.setImageResource(R.drawable.touch_pull_tab);
                deviceTypeName = getResources().getString(R.string.device_name_humidity_temp_sensor);
                break;
            case 10019:
                deviceIconView.setImageResource(R.drawable.touch_pull_tab);
                deviceTypeName = getResources().getString(R.string.device_name_touch_sensor);
                break;
            case 10035:
                deviceIconView.setImageResource(R.drawable.smart_plug);
                deviceTypeName = getResources().getString(R.string.device_name_smart_plug);
                statusResId = R.string.place_device_plug_status;
                break;
            case 10036:
                deviceIconView.setImageResource(R.drawable.bulb_install);
                deviceTypeName = getResources().getString(R.string.device_name_smart_led);
                statusResId = R.string.place_device_screw_status;
                break;
            case 10033:
                deviceIconView.setImageResource(R.drawable.touch_pull_tab);
                deviceTypeName = getResources().getString(R.string.device_name_temperature_sensor);
                break;
            case 10017:
                deviceIconView.setImageResource(R.drawable.water_pull_tab);
                deviceTypeName = getResources().getString(R.string.device_name_water_sensor);
                break;
            case 10016:
            case 10038:
                deviceIconView.setImageResource(pairFailed ? R.drawable.motion_pull_tab_failed : R.drawable.motion_pull_tab);
                deviceTypeName = getResources().getString(R.string.device_name_motion_sensor);
                break;
            case 10014:
                deviceIconView.setImageResource(pairFailed ? R.drawable.entry_pull_tab_failed : R.drawable.entry_pull_tab);
                deviceTypeName = getResources().getString(R.string.device_name_entry_sensor);
                break;
            default:
                break;
        }

        int tip1ResId = R.string.place_device_sensor_tip1; // 기본 팁 텍스트 1
        int tip2ResId = R.string.place_device_sensor_tip2; // 기본 팁 텍스트 2
        int remindResId; // 리마인드 텍스트

        // The default tip and remind values are replaced per type. Every branch assigns
        // remindResId, and the default is the other-sensor wording, with the bottom tip hidden on
        // failure.
        if (deviceType == 10036) {
            if (pairFailed) {
                statusResId = R.string.place_device_screw_failed_status;
                tip1ResId = R.string.place_device_screw_failed_tip1;
                remindResId = R.string.place_device_bottom_remind_screw_retry;
                bottomTipText.setVisibility(View.GONE);
            } else {
                tip1ResId = R.string.place_device_screw_tip1;
                tip2ResId =  R.string.place_device_screw_tip2;
                remindResId = R.string.place_device_bottom_remind;
                bottomTipText.setVisibility(View.VISIBLE);
            }
        } else if (deviceType == 9001) {
            if (pairFailed) {
                tip1ResId = R.string.place_device_turn_tip1;
                tip2ResId = R.string.place_device_plug_tip2;
                remindResId = R.string.place_device_bottom_remind_turn_retry;
            } else {
                tip1ResId = R.string.place_device_turn_tip1;
                tip2ResId = R.string.place_device_plug_tip2;
                remindResId = R.string.place_device_bottom_remind;
            }
        } else if (deviceType == 10035) {
            if (pairFailed) {
                tip1ResId = R.string.place_device_plug_fail_tip1;
                tip2ResId = R.string.place_device_plug_fail_tip2;
                remindResId = R.string.place_device_bottom_remind_plug_retry;
            } else {
                remindResId = R.string.place_device_bottom_remind;
                tip1ResId = R.string.place_device_plug_tip1;
                tip2ResId = R.string.place_device_plug_tip2;
            }
        } else if (deviceType == 9002 || deviceType == 9009) {
            if (pairFailed) {
                tip1ResId = R.string.place_device_siren_fail_tip1;
                tip2ResId = R.string.place_device_siren_tip1;
                remindResId = R.string.place_device_bottom_remind_plug_retry;
            } else {
                remindResId = R.string.place_device_bottom_remind;
                tip1ResId = R.string.place_device_siren_tip1;
            }

            bottomTipText.setVisibility(View.GONE);
        } else if (deviceType == 10014) {
            if (pairFailed) {
                tip1ResId = R.string.place_device_entry_sensor_fail_tip1;
                bottomTipText.setVisibility(View.GONE);
                remindResId = R.string.place_device_bottom_remind_pull_retry;
            } else {
                remindResId = R.string.place_device_bottom_remind;
                bottomTipText.setVisibility(View.VISIBLE);
            }
        } else if (deviceType == 10016 || deviceType == 10038) {
            if (pairFailed) {
                tip1ResId = R.string.place_device_motion_sensor_fail_tip1;
                bottomTipText.setVisibility(View.GONE);
                remindResId = R.string.place_device_bottom_remind_plug_retry;
            } else {
                remindResId = R.string.place_device_bottom_remind;
                bottomTipText.setVisibility(View.VISIBLE);
            }
        } else {
            if (pairFailed) {
                bottomTipText.setVisibility(View.GONE);
                tip1ResId = R.string.place_device_other_sensor_fail_tip1;
                remindResId = R.string.place_device_bottom_remind_plug_retry;
            } else {
                remindResId = R.string.place_device_bottom_remind;
                tip1ResId = R.string.place_device_other_sensor_tip1;
                bottomTipText.setVisibility(View.VISIBLE);
            }
        }

        // For most types a failure replaces the status with the generic sensor failure text. Types
        // 10036, 9002 and 9009 keep statusResId, which already holds their own failure wording
        // from the switch or the 10036 branch.
        if (deviceType != 10036 && deviceType != 9002 && deviceType != 9009)
            statusText.setText(pairFailed ? R.string.place_device_sensor_fail_status : statusResId);
        else
            statusText.setText(statusResId);

        topTipText.setText(tip1ResId);
        bottomTipText.setText(tip2ResId);
        remindText.setText(remindResId);

        if (pairFailed) {
            titleText.setText(R.string.place_device_connection_error);
        } else {
            // The article follows the first letter: a name beginning with capital "E" takes the
            // "an" title format, and any other name, including "", takes the "a" format.
            titleText.setText(String.format(getResources()
                    .getString((deviceTypeName.startsWith("E")) ? R.string.place_device_title_add_an : R.string.place_device_title_add_a),
                    deviceTypeName));
        }
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {

        // Request ids are the device manager's reply codes. 171 follows the permitJoining update,
        // and the other four lead to a new device check.
        switch (reqid) {
            case 171: // 커맨드 요청 시
                checkPairStatus();
                AppLogger.logDebug(logTag, "REQ_PUT_SEND_COMMAND");
                break;
            case 150:
            case 151:
            case 159:
            case 165:
                // Check if any new devices have been added to the inventory
                if (deviceManager.hasNewDevice()) {
                    onPairComplete(); // 디바이스가 추가 되었으면 페어링 완료
                } else {
                    checkPairStatus(); // 아니면 페어링 상태 체크
                }
                AppLogger.logDebug(logTag, "=========== SUCCESS");
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        // Failures are logged and then go back into checkPairStatus, so polling continues and the
        // 60 s failure window still applies.
        switch (reqid) {
            case 171: // 커맨드 요청 실패시
                AppLogger.logError(logTag, "REQ_PUT_SEND_COMMAND FAILURE");
                checkPairStatus();
                break;
            case 150:
            case 151:
            case 159:
            case 165:
                AppLogger.logError(logTag, "=========== FAILURE");
                checkPairStatus();
                break;
        }
    }

    /**
     * 페어링이 성공 했을 경우 플레이스 네임 변경 액티비티 호출
     */
    public void onPairComplete() {
        // Removes a pending device list poll so no request is sent after this screen hands off.
        handler.removeCallbacks(timeoutTask);
        openPlaceNameEdit();
    }

    private void openPlaceNameEdit() {
        Intent intent = new Intent(PPDeviceAddStartActivity.this, PPDevicePlaceNameEditActivity.class);
        // Prefers the device the manager reports as new. If there is none, the intent's device id,
        // the type and the display name from refreshDisplay are passed instead.
        PPDeviceInfoModel newInfo = deviceManager.getNewDevice();
        String dID = deviceId;
        if (newInfo != null) {
            dID = newInfo.sDeviceId;
            intent.putExtra("DEVICEID", dID);
            intent.putExtra("DEVICETYPE", newInfo.nDeviceType);
            intent.putExtra("TITLE", newInfo.sDescription);
            intent.putExtra("isOOBE", true);
        } else {
            intent.putExtra("DEVICEID", dID);
            intent.putExtra("DEVICETYPE", deviceType);
            intent.putExtra("TITLE", deviceTypeName);
            intent.putExtra("isOOBE", true);
        }

        startActivity(intent);
        // Finishing here removes the pairing screen from the back stack, and the onPause that
        // follows sends permitJoining=false.
        finish();
    }

    /**
     * 페어 상태를 체크하기 위해서 디바이스를 스캔한다.
     */
    private void checkPairStatus() {
        // Example: with lastPairTime at T, a reply at T+65000 gives 65000 > 60000 and marks
        // failure, while a reply at T+30000 queues another poll. On timeout schedulePairPoll
        // resets the window, so pairing keeps retrying while the failure layout is shown.
        if (System.currentTimeMillis() - lastPairTime > 60000) {
            pairFailed = true;
            refreshDisplay();

            schedulePairPoll();
        }
        else {
            if (timeoutTask == null)
                timeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        deviceManager.requestDevices(logTag);
                    }
                };

            // Its device list response comes back with one of the ids 150, 151, 159 or 165, which
            // closes the loop through onRequestSuccess or onRequestFailure.
            handler.postDelayed(timeoutTask, 5000);
        }
    }

    /**
     * Opens a pairing window: permitJoining=true goes out 1 s later, and the window is timed from
     * now, not from when the request is actually sent.
     */
    private void schedulePairPoll() {
        if (pairTask == null)
            pairTask = new Runnable() {
                @Override
                public void run() {
                    setPermitJoining(true);
                }
            };

        handler.postDelayed(pairTask, 1000);
        // checkPairStatus measures its 60 s limit from this timestamp.
        lastPairTime = System.currentTimeMillis();
    }

    /**
     * 디바이스를 페어링하기 위해서 permitJoining 값을 설정한다.
     * @param on 페어링 허용 여부
     */
    public void setPermitJoining(boolean on) {
        String paramValue = on ? "true" : "false";
        AppLogger.logDebug(logTag, "REQ_PUT_DEVICE_PARAMETER: PAIRING SENT");
        // The value is sent as the strings "true" or "false" under the parameter name
        // permitJoining for deviceId, which is "" when the intent carried no DeviceID.
        deviceManager.requestParameterUpdate(logTag, "permitJoining", paramValue, deviceId);
    }

    // 액티비티가 새로 보여지기 시작할 때 새로 갱신이 필요한 모든 UI를 새로 고친다.
    @Override
    protected void onResume() {
        super.onResume();

        // Responses are delivered to this activity only between this registration and the
        // unregistration in onPause.
        deviceManager.registerHandler(handler, logTag);

        // Each return to the foreground starts in the normal layout with a fresh 60 s window,
        // whatever failure was shown before.
        pairFailed = false;
        refreshDisplay();

        schedulePairPoll();
    }

    // 액티비티가 더 이상 화면에 보이지 않을 때
    @Override
    protected void onPause() {
        super.onPause();

        deviceManager.unregisterHandler(logTag);
        // Both delayed tasks are removed so no poll or permitJoining=true can fire while paused.
        // permitJoining=false is then sent to close pairing.
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(pairTask);
        setPermitJoining(false);
    }
}
