/*
 * Builds one list row per cloud, showing the cloud's name and its servers' hosts as tappable
 * sub-rows. A tap turns the host into an https URL and passes it to the hosting activity's
 * applyServerUrl, so the adapter works only when its context is that activity. The last host
 * sub-row gets a bottom-edge background.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.views.PPDynamicUrlSettingActivity;
import com.ixrovik.virtuoso.models.PPConnectionSettingsModel;
import com.ixrovik.virtuoso.models.PPServerInformationModel;

import java.util.List;

/**
 * CloudListAdapter
 * <P>
 * 서버 클라우드 목록 어댑터 클래스
 *
 */
public class CloudListAdapter extends ArrayAdapter<PPConnectionSettingsModel> {
	private static final String TAG = CloudListAdapter.class.getSimpleName();
	
	private Context context;

	public CloudListAdapter(Context context, int textViewResourceId, List<PPConnectionSettingsModel> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PPConnectionSettingsModel item = getItem(position);
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused, so the sub-rows added
		// below never pile up on a recycled view.
		View v = vi.inflate(R.layout.dynamic_url_row, null);
        LinearLayout llClouds = (LinearLayout)v.findViewById(R.id.ll_clouds);

        TextView tvCloudName = (TextView)v.findViewById(R.id.tv_cloud_title);
        tvCloudName.setText(item.getName());

        View vwServerRow = null;
        String lastHost = "";

        for(PPServerInformationModel server : item.getServerInformation()){
            final String sHost = server.getHost();

            // A host is skipped only when it equals the one just before it; hosts a, a, b, a give
            // three sub-rows.
            if(!lastHost.equals(sHost)) {
                lastHost = sHost;
                vwServerRow = vi.inflate(R.layout.dynamic_url_row_server, null);
                TextView tvServerURL = (TextView) vwServerRow.findViewById(R.id.tv_server);
                tvServerURL.setText(sHost);

                vwServerRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "https://" + sHost;
                        PPDynamicUrlSettingActivity parent = (PPDynamicUrlSettingActivity) context;
                        parent.applyServerUrl(url);
                    }
                });
                llClouds.addView(vwServerRow);
            }
        }
		
		// Stays null when the cloud has no servers, and then no background is set.
		if(vwServerRow != null){
			vwServerRow.setBackgroundResource(R.drawable.selector_bottom);
		}

        return v;
	}

}
