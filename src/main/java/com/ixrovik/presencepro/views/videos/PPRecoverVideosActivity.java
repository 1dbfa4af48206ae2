/*
 * Each time the screen resumes, it registers for replies, shows a progress dialog and asks
 * DataUploader for files ordered by creationTime. Reply 226 rebuilds recoverList from
 * getOldestFileInfo, skipping starred files, and refreshes the adapter. A tap reported by the
 * adapter through onItemChanged sends the star request. Nothing here removes the starred file from
 * the list, so it stays listed until the files are requested and listed again.
 */
package com.ixrovik.presencepro.views.videos;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.adapter.PresetList;
import com.ixrovik.presencepro.adapter.RecoverVideoListAdapter;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.interfaces.SelectionListener;
import com.ixrovik.virtuoso.device.DataUploader;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;

/**
 * Lists the oldest unstarred files (226) and recovers the one the user taps: it is starred (215),
 * so deleting the unstarred videos keeps it.
 */
public class PPRecoverVideosActivity extends Activity implements ResponseListener, SelectionListener {
	private static final String logTag = PPRecoverVideosActivity.class.getSimpleName();

	private final DataUploader fileService = DataUploader.getInstance();
	private final ResponseHandler uiHandler = new ResponseHandler(this);
	/**
	 * The same list object is handed to the adapter, so it is cleared and refilled in place before
	 * notifyDataSetChanged; assigning a new list would leave the adapter on the old one.
	 */
	private final ArrayList<PresetList.Preset> recoverList = new ArrayList<PresetList.Preset>();
	private RecoverVideoListAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recover_videos);

		Button backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.lv_recover_videos);
		// Shown instead of the list whenever recoverList has no rows, including before the first
		// reply.
		listView.setEmptyView(findViewById(R.id.tv_recover_videos_empty));
		adapter = new RecoverVideoListAdapter(this, recoverList, this);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		fileService.registerHandler(uiHandler, logTag);
		// Both reply callbacks hide this dialog when it is showing.
		CommonDialogs.showProgressDialog(this, false);
		// Runs on every resume, so coming back from another screen reloads the list.
		fileService.requestFiles(logTag, "files", "creationTime");
	}

	@Override
	protected void onPause() {
		super.onPause();
		fileService.unregisterHandler(logTag);
	}

	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		if (CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog();

		if (reqid == 226) {
			PPDeviceFileInfoModel oldFiles = fileService.getOldestFileInfo();
			recoverList.clear();
			// starred files are recovered already
			for (int i = 0; oldFiles.fileList != null && i < oldFiles.fileList.size(); i++) {
				if (!oldFiles.fileList.get(i).isFavourite)
					recoverList.add(new PresetList.Preset(i, oldFiles.fileList.get(i)));
			}
			adapter.notifyDataSetChanged();
			AppLogger.logDebug(logTag, "REQ_GET_OLD_FILES SUCCESS");
		}
	}

	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		if (CommonDialogs.isProgressShowing())
			CommonDialogs.hideProgressDialog();
		AppLogger.logError(logTag, "REQUEST " + reqid + " FAILURE");
	}

	@Override
	public void onItemChanged(int position, PresetList.Preset preset) {
		// Stars the file by its sId. The list itself is not changed here.
		fileService.setFavourite(logTag, true, preset.info.sId, 5);
	}

	@Override
	public void onItemsLoaded(ArrayList<PresetList.Preset> presets) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemSelected(ArrayList<PresetList.Preset> presets, PresetList.Preset preset) {
	}
}
