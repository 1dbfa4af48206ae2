/*
 * Shows the FAQ entries for one device type as an expandable list. initViews reads the DEVICEID
 * extra, appends "-mk2" for types 10014 and 10038, and asks the device manager for FAQs in "en",
 * or shows an error dialog when there is no network. On a success reply with id 908, populateList
 * strips the suffix, uses the type number for a header title and binds the manager's FAQ list
 * through FaqAdapter. Responses are delivered only between onResume and onPause, and tapping a row
 * toggles its answer.
 */
package com.ixrovik.presencepro.views.devices;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.views.settings.PPSettingFaqActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.device.PPDeviceManager;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.devices.PPDeviceFAQModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.List;

/**
 * 디바이스 FAQ
 */
public class PPDeviceFaqActivity extends Activity implements ResponseListener {
    private static final String logTag = PPDeviceFaqActivity.class.getSimpleName();
    private String deviceId = null;
    private ListView faqList;
    private Button backButton;
    private Button moreButton;
    private Bundle extras;

    private final ResponseHandler handler = new ResponseHandler(this);
    private final PPDeviceManager deviceManager = PPDeviceManager.getInstance();

    // 클릭 리스너
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Both buttons share this one listener and are told apart by view id.
            if (v.getId() == R.id.btn_back) {
                finish();
            }
            else if (v.getId() == R.id.btn_more) {
                // Forwards the current deviceId with PRODUCT_FAQ false. Before populateList runs
                // the id may still carry the "-mk2" suffix; after it runs the suffix has been
                // removed.
                Intent intent = new Intent(PPDeviceFaqActivity.this, PPSettingFaqActivity.class);
                intent.putExtra("DEVICEID", deviceId);
                intent.putExtra("PRODUCT_FAQ", false); // 등록된 디바이스 아이디를 전달
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means a FAQ reply that arrives
        // while paused is not delivered here.
        deviceManager.registerHandler(handler, logTag);
    }

    @Override
    protected void onPause() {
        super.onPause();
        deviceManager.unregisterHandler(logTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_faq);

        initViews();
    }

    /**
     *
     * @param newConfig 변경된 구성
     * Configuration Changed 시 호출 이벤트
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final RelativeLayout m_rlTitleBar = (RelativeLayout) findViewById(R.id.rl_setting_faq_titlebar);
        LinearLayout.LayoutParams titleCtr = (LinearLayout.LayoutParams) m_rlTitleBar.getLayoutParams();
        // Sets the title bar height to 52 dp in landscape and 54 dp in portrait; any other
        // orientation value leaves it unchanged.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            titleCtr.height =  VirtuosoUtils.dpToPx(PPDeviceFaqActivity.this, 52.0);
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleCtr.height =  VirtuosoUtils.dpToPx(PPDeviceFaqActivity.this, 54.0);
        }
    }

    /**
     * 뷰 초기화
     */
    public void initViews() {
        faqList = (ListView) findViewById(R.id.lv_faq);
        backButton = (Button) findViewById(R.id.btn_back);
        moreButton = (Button) findViewById(R.id.btn_more);

        backButton.setOnClickListener(buttonClickListener);
        moreButton.setOnClickListener(buttonClickListener);

        // DEVICEID holds a device type number as text, as sent by the device add screen.
        extras = getIntent().getExtras();
        if (extras != null) {
            deviceId = extras.getString("DEVICEID");
        }

        // Example: "10014" becomes "10014-mk2" for the FAQ request, and any other id is sent
        // unchanged.
        if (deviceId.equals(String.valueOf(10014))
                || deviceId.equals(String.valueOf(10038))) {
            deviceId = String.format("%s-mk2", deviceId);
        }

        // With no network, only the error dialog is shown and no request is made, so the list
        // stays empty.
        if (!VirtuosoUtils.isNetworkAvailable()) {
            CommonDialogs.showErrorDialog(PPDeviceFaqActivity.this, 4);
        } else {
            CommonDialogs.showProgressDialog(PPDeviceFaqActivity.this, false);
            deviceManager.requestFaqs(logTag, "en", deviceId);
        }
    }

    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        switch (reqid) {
            // A 908 success fills the list from the FAQs the manager now holds. The failure path
            // only hides the progress dialog and leaves the list empty.
            case 908: // LOGIN KEY 요청 시 성공했을 시
                populateList(); // 리스트 업데이트
                AppLogger.logDebug(logTag, "REQ_GET_LOGIN_KEY SUCCESS");
                break;
        }
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        Message msg = handler.obtainMessage(reqid, arg1, arg2, result);
        switch (reqid) {
            case 908:
                AppLogger.logError(logTag, "REQ_GET_LOGIN_KEY FAILURE");
                CommonDialogs.hideProgressDialog();
                break;
        }

        msg.recycle();
    }

    /**
     * Populate the FAQ content for the user to browse
     */
    private void populateList() {
        FaqAdapter adapter = new FaqAdapter();

        // The header is a plain TextView built in code: 15 dp padding on every side, white 15 sp
        // text and a rounded green top background.
        int padding = VirtuosoUtils.dpToPx(this, 15.0F);

        TextView tv = new TextView(this);
        tv.setBackgroundResource(R.drawable.bg_round_green_rect_top);
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        // The "-mk2" suffix is needed only for the request. It is removed here so the id parses as
        // an int, for example "10038-mk2" becomes "10038".
        if (deviceId.contains("mk2"))
            deviceId = deviceId.replace("-mk2", "");

        // Display the name of the device type as the list heading
        int dId = Integer.parseInt(deviceId);
        String deviceName = deviceManager.getAddDeviceName(dId);
        if (deviceName != null)
            tv.setText(deviceName);
        else
            tv.setText("Device");

        // The header is added before setAdapter, which older platform ListViews require.
        faqList.addHeaderView(tv);
        faqList.setAdapter(adapter);

        CommonDialogs.hideProgressDialog();
    }

    /**
     * Handle binding of FAQ content to a custom layout for display
     * in a list view
     */
    private class FaqAdapter extends BaseAdapter {
        /**
         * Holds the list returned by the device manager when the adapter is built; later changes
         * to that list appear only if the manager returns the same list object.
         */
        private List<PPDeviceFAQModel> faqItems;

        public FaqAdapter() {
            faqItems = deviceManager.getFaqs();
        }

        @Override
        public int getCount() {
            return faqItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the list is empty, and getView then leaves the row unbound.
            return faqItems.isEmpty() ? null : faqItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FaqViewHolder holder;
            // New rows are inflated once and their child views cached in a holder stored as the
            // tag. Recycled rows reuse the holder and skip findViewById.
            if (convertView == null) {
                holder = new FaqViewHolder();
                convertView = LayoutInflater.from(PPDeviceFaqActivity.this)
                        .inflate(R.layout.view_device_faq_item, parent, false);
                holder.icon = convertView.findViewById(R.id.icon_faq);
                holder.questionText = (TextView) convertView.findViewById(R.id.tv_question);
                holder.answerText = (TextView) convertView.findViewById(R.id.tv_answer);

                convertView.setTag(holder);
            } else {
                holder = (FaqViewHolder) convertView.getTag();
            }

            // Retrieve the data item for this position
            final PPDeviceFAQModel item = (PPDeviceFAQModel) getItem(position);

            if (item != null) {
                // The click flips the item's expand flag and notifyDataSetChanged rebinds every
                // visible row. The icon and answer visibility below then follow the new state.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Swap expanded flag
                        item.setExpand(!item.isExpand());
                        // Update the list view
                        notifyDataSetChanged();
                    }
                });

                // Expanded items show the minus icon and the answer, and collapsed items show the
                // plus icon and hide the answer.
                holder.icon.setBackgroundResource(item.isExpand() ? R.drawable.icon_minus : R.drawable.icon_plus);
                holder.answerText.setVisibility(item.isExpand() ? View.VISIBLE : View.GONE);

                // Populate content
                holder.questionText.setText(item.getQuestion());
                holder.answerText.setText(item.getAnswer());
            }

            return convertView;
        }

        private class FaqViewHolder {
            View icon;
            TextView questionText;
            TextView answerText;
        }
    }
}
