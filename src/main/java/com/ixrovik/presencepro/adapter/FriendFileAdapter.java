/*
 * Feeds a horizontal list of a friend's shared files or, when built without a list, one
 * getting-started row. Each file row shows the friend's name, the first device's description, the
 * date, a new-file mark and a thumbnail. The thumbnail is fetched from the server by the temporary
 * key and the file id. A tap hands playback to the screen's PtzView: the view is reset and
 * started, the tapped row's frame becomes the current frame, and the media is previewed into it.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.interfaces.PtzView;
import com.ixrovik.presencepro.widget.media.PPMediaView;
import com.ixrovik.virtuoso.device.DataUploader;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;

import java.util.List;

/**
 * Carousel of the videos and pictures a friend shares with the user, played through the screen's
 * PtzView like the videos tab's list; the friend's files can't be marked or deleted here. Without
 * files it shows one getting-started row that plays the screen's system video.
 */
public class FriendFileAdapter extends RecyclerView.Adapter<FriendFileAdapter.FileViewHolder> {
	private final Context context;
	private final LayoutInflater inflater;
	private final PtzView listOperation;
	/**
	 * Null selects the getting-started mode, in which the count is always 1.
	 */
	public List<PPDeviceFileDetailsModel> fileList = null;
	/**
	 * Goes into every file and thumbnail URL.
	 */
	public String tempKey = null;
	private String friendName = null;
	/**
	 * Starts as the userAction given to the full constructor and becomes 6 on a file tap.
	 */
	private int operationState = 0;
	private FrameLayout currentFrame = null;
	/**
	 * The holder bound last; because rows are recycled, it need not be the row on screen or the
	 * one tapped.
	 */
	private FileViewHolder currentHolder = null;

	/** One row of horizontal_item_view. */
	public class FileViewHolder extends RecyclerView.ViewHolder {
		public TextView ownerText;
		public CheckBox favCheckBox;
		public ImageView newBadge;
		public TextView nameText;
		public FrameLayout videoContainer;
		public ImageView thumbnail;
		public ImageView playIcon;
		public TextView dateText;
		public TextView tagText;
		public Button optionButton;
		public View screenContainer;

		public FileViewHolder(View itemView) {
			super(itemView);
			ownerText = (TextView) itemView.findViewById(R.id.text);
			favCheckBox = (CheckBox) itemView.findViewById(R.id.cb_video_fav);
			newBadge = (ImageView) itemView.findViewById(R.id.iv_video_new);
			nameText = (TextView) itemView.findViewById(R.id.tv_video_name);
			videoContainer = (FrameLayout) itemView.findViewById(R.id.rl_video_view);
			thumbnail = (ImageView) itemView.findViewById(R.id.iv_video);
			playIcon = (ImageView) itemView.findViewById(R.id.iv_video_play);
			dateText = (TextView) itemView.findViewById(R.id.tv_video_date);
			tagText = (TextView) itemView.findViewById(R.id.tv_video_pic_tag);
			optionButton = (Button) itemView.findViewById(R.id.btn_video_option);
			screenContainer = itemView.findViewById(R.id.rl_video_screen);
		}
	}

	/** The getting-started row only. */
	public FriendFileAdapter(Context context, PtzView listOperation) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.listOperation = listOperation;
	}

	public FriendFileAdapter(Context context, List<PPDeviceFileDetailsModel> fileList, String tempKey, int userAction,
			int systemAction, PtzView listOperation, DataUploader fileManager, String friendName, String managerTag) {
		this(context, listOperation);
		this.fileList = fileList;
		this.tempKey = tempKey;
		this.operationState = userAction;
		this.friendName = friendName;
	}

	/** Shows or hides the new-file mark of the row bound last. */
	public void setViewedState(boolean visible) {
		// Does nothing before the first bind.
		if (currentHolder != null)
			currentHolder.newBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void refreshItems() {
		notifyDataSetChanged();
	}

	/** The frame of the row tapped last, where its media plays. */
	public FrameLayout getCurrentFrame() {
		return currentFrame;
	}

	private String fileUrl(PPDeviceFileDetailsModel file) {
		// Example: tempKey "k" and file id "42" give the server URL followed by
		// /espapi/cloud/json/files/k/42.
		return PPApp.getServerUrl() + "/espapi/cloud/json/files/" + tempKey + "/" + file.sId;
	}

	@Override
	public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new FileViewHolder(inflater.inflate(R.layout.horizontal_item_view, parent, false));
	}

	@Override
	public void onBindViewHolder(FileViewHolder holder, final int position) {
		currentHolder = holder;
		// Hidden on every bind, since a friend's files can't be marked or deleted here.
		holder.favCheckBox.setVisibility(View.GONE);
		holder.optionButton.setVisibility(View.GONE);

		if (fileList == null) {
			holder.nameText.setText(R.string.getting_started_video);
			holder.newBadge.setVisibility(View.GONE);
			holder.screenContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The screen's status string is played as the URL, as a video (type 1) named
					// ".mp4".
					play(v, listOperation.getStatus(), 1, ".mp4");
				}
			});
			// Returns before the file fields, since this row has no file.
			return;
		}

		final PPDeviceFileDetailsModel file = fileList.get(position);
		holder.ownerText.setText(friendName);
		// Set to empty rather than left alone, since a recycled row may still show another file's
		// name.
		if (file.deviceInfoList != null && !file.deviceInfoList.isEmpty())
			holder.nameText.setText(file.deviceInfoList.get(0).sDescription);
		else
			holder.nameText.setText("");
		holder.dateText.setText(file.sCreationDate);
		holder.newBadge.setVisibility(file.isViewed ? View.GONE : View.VISIBLE);
		// "2" is a picture: it has no play mark and carries the picture tag.
		boolean isPicture = "2".equals(file.sType);
		holder.playIcon.setVisibility(isPicture ? View.INVISIBLE : View.VISIBLE);
		holder.tagText.setVisibility(isPicture ? View.VISIBLE : View.INVISIBLE);
		// Set on every row but shown only for pictures.
		holder.tagText.setText(R.string.picture);
		// The thumbnail URL adds a thumbnail query that carries the file's isThumbnail value.
		ImageLoader.getInstance().displayImage(fileUrl(file) + "?thumbnail=" + file.isThumbnail, holder.thumbnail);

		holder.screenContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing starts while a player is preparing or playing.
				if (PPMediaView.currentState >= 1 && PPMediaView.currentState <= 4)
					return;
				// 6: playing, as the screen's setSpeed hears it
				operationState = 6;
				listOperation.setSpeed(operationState);
				// A null type plays as a video (1); "2" plays as a picture.
				play(v, fileUrl(file), file.sType != null ? Integer.parseInt(file.sType) : 1, file.sName);
			}
		});
	}

	private void play(View row, String url, int mediaType, String name) {
		// Input is switched off while the PtzView resets, starts and loads the preview, then
		// switched on again.
		listOperation.setEnabledState(false);
		listOperation.reset();
		listOperation.start();
		// The tapped view is the row's screen container, so the video frame and the play mark must
		// sit inside it for these lookups to find them. getCurrentFrame returns this frame
		// afterwards.
		currentFrame = (FrameLayout) row.findViewById(R.id.rl_video_view);
		ImageView playIcon = (ImageView) row.findViewById(R.id.iv_video_play);
		playIcon.setVisibility(View.INVISIBLE);
		listOperation.showPreview(url, mediaType, name, currentFrame);
		listOperation.setEnabledState(true);
	}

	@Override
	public int getItemCount() {
		return fileList == null ? 1 : fileList.size();
	}
}
