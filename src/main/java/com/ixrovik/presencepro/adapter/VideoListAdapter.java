/*
 * Shows a device's recorded videos and pictures as cards in a RecyclerView and handles the actions
 * taken on each card. Most behaviour is steered through the PtzView callback object:
 * getMaxPreset() chooses between a single getting-started placeholder card and the normal list,
 * and its setters receive state codes as the user plays, favourites, saves or deletes files.
 * Binding builds thumbnail URLs from the DataUploader's file info and also asks for the next page
 * when the list nears its end. One click listener is shared by all cards and reads the item
 * position from the tag set during binding. The options dialog and the background DownloadTask
 * share the adapter's progressDialog field.
 */
package com.ixrovik.presencepro.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jupiter.myplace.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.interfaces.PtzView;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.presencepro.requests.VideoFileRequest;
import com.ixrovik.presencepro.widget.media.PPMediaView;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.device.DataUploader;
import com.ixrovik.virtuoso.models.PPDeviceFileDetailsModel;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder>{
	private Context context = null;
	/**
	 * Temp key put into play URLs on card clicks; the thumbnail and download URLs take their key
	 * from fileManager.getFileInfo() instead.
	 */
	public String tempKey = null;
	private PPDeviceFileDetailsModel selectedFile = null;
	private String playUrl = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DataUploader fileManager = null;
	/**
	 * State code last passed to listOperation.setSpeed; click, option and paging paths overwrite
	 * it before each report.
	 */
	private int operationState = 0;
	private int systemAction = 0;
	private int mediaType = 0;
	private int sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Paging counters filled when the next-page request fires; loadedCount ends as the current
	 * getSpeed() plus getCurrentPreset().
	 */
	private int loadedCount = 0;
	private int pageSize = 0;
	/**
	 * Own copy of the file list, made by the full constructor; stays null with the short
	 * constructor, in which case getItemCount reports a single card.
	 */
	public List<PPDeviceFileDetailsModel> items = null;
	private FrameLayout videoFrame  = null;
	private ImageView thumbView = null;
	private ImageView playIcon = null;
	private RelativeLayout screenLayout = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Options built inside the loader callbacks and then passed to displayImage; loadImage is
	 * asynchronous, so a bind uses options from an earlier callback, or null before any callback
	 * has run.
	 */
	private DisplayImageOptions displayOptions = null;
	private String managerTag = null;
	private PtzView listOperation = null;
	/**
	 * Holder of the most recent bind, which is not the same as the card the user touched;
	 * hideNewIndicator acts on it, so that method needs at least one bind first.
	 */
	private VideoViewHolder currentHolder = null;
    private DisplayMetrics displayMetrics = null;
    private AlertDialog.Builder deleteDialogBuilder = null;
    private LayoutInflater inflater = null;

	/**
	 * Caches the child views of one horizontal_item_view card so binding does not repeat
	 * findViewById lookups.
	 */
	public class VideoViewHolder extends RecyclerView.ViewHolder {
		public TextView textLabel = null;
		public CheckBox favCheckBox = null;
		public ImageView newBadge = null;
		public TextView nameText = null;
		public FrameLayout videoContainer = null;
		public ImageView thumbnail = null;
		public ImageView playIconView = null;
		public ImageView incompleteIcon = null;
		public TextView agoText = null;
		public TextView dateText = null;
		public TextView tagText = null;
		public Button  optionButton = null;
		public RelativeLayout screenContainer = null;

		public VideoViewHolder(View itemView) {
			super(itemView);
			textLabel = (TextView) itemView.findViewById(R.id.text);
			favCheckBox = (CheckBox)itemView.findViewById(R.id.cb_video_fav);
			newBadge = (ImageView)itemView.findViewById(R.id.iv_video_new);
			nameText = (TextView)itemView.findViewById(R.id.tv_video_name);
			videoContainer = (FrameLayout)itemView.findViewById(R.id.rl_video_view);
			thumbnail = (ImageView)itemView.findViewById(R.id.iv_video);
			playIconView = (ImageView) itemView.findViewById(R.id.iv_video_play);
			incompleteIcon = (ImageView)itemView.findViewById(R.id.iv_video_incomplete);
			agoText = (TextView)itemView.findViewById(R.id.tv_video_ago);
			dateText = (TextView)itemView.findViewById(R.id.tv_video_date);
			tagText = (TextView)itemView.findViewById(R.id.tv_video_pic_tag);
			optionButton = (Button)itemView.findViewById(R.id.btn_video_option);
			screenContainer = (RelativeLayout)itemView.findViewById(R.id.rl_video_screen);
		}
	}
	
	/**
	 * Leaves items, tempKey and fileManager null, so this form only suits the getting-started
	 * mode, where binding reads none of them.
	 */
	public VideoListAdapter(Context m_Context, PtzView ippVideoListOperation) {
		this.context = m_Context;
		this.inflater = LayoutInflater.from(m_Context);
		this.listOperation = ippVideoListOperation;
	}
	
	public VideoListAdapter(Context m_Context,List<PPDeviceFileDetailsModel> m_DeviceFileDetailsList,
			String tempkey, int userAction, int systemAction, PtzView ippVideoListOperation,
			DataUploader fileManager, String managertag) {
		
		this.context = m_Context;
		// Copying the list means later changes to the caller's list do not show here until a new
		// adapter is built.
		this.items = new ArrayList<PPDeviceFileDetailsModel>(m_DeviceFileDetailsList);
		this.inflater = LayoutInflater.from(m_Context);
		// new String throws on a null key, so callers must pass a non-null temp key.
		this.tempKey = new String(tempkey);
		this.operationState = userAction;
		this.systemAction = systemAction;
		this.listOperation = ippVideoListOperation;
		this.fileManager = fileManager;
		this.managerTag = managertag;
	}
	
	/**
	 * Hides the new badge on the last bound holder; the flag argument does not affect the result.
	 */
	public void hideNewIndicator(boolean setVisible){
        currentHolder.newBadge.setVisibility(View.GONE);
	}
	
	/**
	 * Inflates one card layout per holder; the view type is only logged because every card uses
	 * the same layout.
	 */
	@Override
	public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = inflater.inflate(R.layout.horizontal_item_view, parent, false);
		AppLogger.logDebug("PPVideosPicsAdapter","View type = "+viewType);
		VideoViewHolder viewHolder = new VideoViewHolder(v);
		return viewHolder;
	}

	@Override
	public void onViewRecycled(VideoViewHolder holder) {
		super.onViewRecycled(holder);
	}

	@Override
	public void onBindViewHolder(VideoViewHolder holder, int position) {
		// Every view update below goes through currentHolder, so the field always points at the
		// card bound most recently.
		currentHolder = holder;
		// The context is cast to Activity to read display metrics, so this adapter must be created
		// with an Activity context.
		displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        // Closes any shared progress dialog once cards begin binding, for example the one left
        // open while a page was loading.
        if(CommonDialogs.isProgressShowing()){
        	CommonDialogs.hideProgressDialog();
        }
        
        // A value of 2 means the getting-started mode: one placeholder card that opens a video
        // picked by listOperation, with favourite, options and new badge hidden.
        if(listOperation.getMaxPreset() == 2)
        {
        	currentHolder.videoContainer.setTag(Integer.valueOf(position));        	
        	currentHolder.videoContainer.setOnClickListener(itemClickListener);        	
        	currentHolder.nameText.setText(context.getString(R.string.getting_started_video));
	        	
	        currentHolder.newBadge.setVisibility(View.GONE);
	        currentHolder.favCheckBox.setVisibility(View.GONE);
	        currentHolder.optionButton.setVisibility(View.GONE);
			currentHolder.agoText.setText(R.string.open_camera_record_video);
			
			currentHolder.screenContainer.setBackgroundColor(Color.parseColor("#e8e8e8"));
			
			
			// Every branch of this check sets the same no-play drawable, so the content of the
			// preset names does not change what is shown.
			String []firstTimeThumbUrl = listOperation.getPresetNames();		
			
			if(firstTimeThumbUrl != null)
			{
				if(firstTimeThumbUrl[0] == null)
				{
					currentHolder.videoContainer.setBackgroundResource(R.drawable.video_thumb_noplay);
				}
				else
				{
					if(firstTimeThumbUrl[0].equals(""))
					{
						currentHolder.videoContainer.setBackgroundResource(R.drawable.video_thumb_noplay);
					}	
					else
					{
						currentHolder.videoContainer.setBackgroundResource(R.drawable.video_thumb_noplay);
					}
				}
			}
			else
			{
				currentHolder.videoContainer.setBackgroundResource(R.drawable.video_thumb_noplay);
			}
	        	
        }
        else
        {
	        // Request the next page when the list gets close to its end
	        if(getItemCount() - 20 == position && listOperation.getMaxPreset() != 3)
	        {
	        	// Fires exactly 20 cards before the end: with 50 items it fires when position 30
	        	// binds. Mode 3 turns paging off.
	        	loadedCount = listOperation.getSpeed();
				pageSize = listOperation.getCurrentPreset();
				// Example: getSpeed() of 40 plus getCurrentPreset() of 20 gives loadedCount 60.
				loadedCount = loadedCount + pageSize;			
				listOperation.stop();			
				// Stops the current list operation and reports state code 3 through setPreset so
				// the caller can fetch the next page.
				systemAction = 3;
				listOperation.setPreset(systemAction);
	        }        
	        // Uses the description of the first device info entry, so each item needs a non-empty
	        // deviceInfoList.
	        currentHolder.nameText.setText(items.get(position).deviceInfoList.get(0).sDescription);
	        boolean isIncomplete = items.get(position).isIncomplete;
	        boolean isThumbnail =  items.get(position).isThumbnail;
	        PPDeviceFileInfoModel m_DeviceFileInfoModel = fileManager.getFileInfo();
	        // The thumbnail URL is the server URL plus the files path, the file-info temp key, the
	        // item id, and a thumbnail query flag taken from the item.
	        String sThumbUrl = PPApp.getServerUrl() + "/espapi/cloud" + "/json/files/" + m_DeviceFileInfoModel.sTempKey+ "/" +items.get(position).sId
										+ "?thumbnail=" + isThumbnail;
	        
	        Date date = null;	        
	        String pattern = "";
	        
	        // Times ending in a literal Z are parsed with a quoted Z; other times are parsed with
	        // the z pattern letter, which reads a time zone name or offset.
	        if(items.get(position).sCreationDate.contains("Z"))
	        {
	        	pattern = new String("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    	}
	        else
	        {
	        	pattern = new String("yyyy-MM-dd'T'HH:mm:ssz");
	        }
	        	
	        // On a parse failure date stays null and the stack trace is printed; the null is then
	        // passed on to getTimeAgo.
	        try {
				 java.text.SimpleDateFormat DateFormat = new java.text.SimpleDateFormat(pattern);
				 DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				 date = (Date) DateFormat.parse(items.get(position).sCreationDate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
	       
	        String formatTime = null;
	        try{
        		// A stored format of "12", and a missing (null) format, both go to the 12-hour
        		// branch; any other stored value gives 24-hour output. The input is parsed again
        		// here with the same pattern and zone.
        		if(PPApp.dataStore.getTimeFormat(PPApp.dataStore.getUserId()) != null && PPApp.dataStore.getTimeFormat(PPApp.dataStore.getUserId()).equals("12") == false) {
        			java.text.SimpleDateFormat DateFormat = new java.text.SimpleDateFormat(pattern);
        			java.text.SimpleDateFormat DateOutputFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        			DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        			Date date24 = (Date) DateFormat.parse(items.get(position).sCreationDate);        			
                    formatTime = DateOutputFormat.format(date24);   
        		}
  
        		else {      
        			java.text.SimpleDateFormat DateFormat = new java.text.SimpleDateFormat(pattern);
        			java.text.SimpleDateFormat DateOutputFormat = new java.text.SimpleDateFormat("yyyy-MM-dd h:mm:ss z a");
        			DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        			Date date12 = (Date) DateFormat.parse(items.get(position).sCreationDate);        			
                    formatTime = DateOutputFormat.format(date12);
        		}
	    	} 
	        catch (ParseException e1) {
	    		e1.printStackTrace();
	    	}

	    	// Relative age text comes from VirtuosoUtils.getTimeAgo, while the date line shows the
	    	// formatted absolute time, which stays null if parsing failed.
	    	String agoText = VirtuosoUtils.getTimeAgo(date, context);
	    	currentHolder.agoText.setText(agoText);		
	    	currentHolder.dateText.setText(formatTime);		
	    	// These tags carry the adapter position that itemClickListener reads with v.getTag(),
	    	// so every clickable child of the card is tagged before the listener is set.
	    	currentHolder.optionButton.setTag(Integer.valueOf(position));
	    	currentHolder.favCheckBox.setTag(Integer.valueOf(position));
	    	currentHolder.screenContainer.setTag(Integer.valueOf(position));
	    	currentHolder.optionButton.setOnClickListener(itemClickListener);
	    	currentHolder.favCheckBox.setOnClickListener(itemClickListener);
	    	currentHolder.screenContainer.setOnClickListener(itemClickListener);
	    	currentHolder.screenContainer.setBackgroundColor(Color.parseColor("#e8e8e8"));
	    	
	    	// Type "1" is shown as a video with a play icon and an incomplete marker when flagged;
	    	// type "2" is shown as a picture with a text tag. A null or other type leaves these
	    	// views as a recycled holder last had them.
	    	if(items.get(position).sType != null)
	    	{
	    		if(items.get(position).sType.equals("1")){
	    			currentHolder.tagText.setVisibility(View.INVISIBLE);
	    			currentHolder.playIconView.setVisibility(View.VISIBLE);
	    			if(items.get(position).isIncomplete){
           		 		currentHolder.incompleteIcon.setVisibility(View.VISIBLE);
	    			}
	    			else{
	    				currentHolder.incompleteIcon.setVisibility(View.INVISIBLE);
	    			}
	    		}
	    		else if(items.get(position).sType.equals("2")){
	    			currentHolder.playIconView.setVisibility(View.INVISIBLE);
	    			currentHolder.incompleteIcon.setVisibility(View.INVISIBLE);
	    			currentHolder.tagText.setVisibility(View.VISIBLE);
	    			currentHolder.tagText.setText(context.getResources().getString(R.string.picture));
	    		}
	    	}
	    	
	    	// Shows the server favourite flag; isLocalFavourite, which the click listener sets, is
	    	// not read here.
	    	if(items.get(position).isFavourite){
	    		currentHolder.favCheckBox.setChecked(true);
	    	}else{
	    		currentHolder.favCheckBox.setChecked(false);
	    	}
	    	// A file that has not been viewed gets the new badge.
	    	if(!items.get(position).isViewed) {
	    		currentHolder.newBadge.setVisibility(View.VISIBLE);
	    	}else {
	    		currentHolder.newBadge.setVisibility(View.GONE);
	    	}
	    	
	    	// Loads the thumbnail through the shared Universal Image Loader instance; the
	    	// callbacks only log and rebuild displayOptions with exact scaling, a fallback image
	    	// on failure, and memory and disk caching.
	    	imageLoader.loadImage(sThumbUrl, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {
					AppLogger.logDebug("PPVideosPicsAdapter","onLoadingStarted");
				}
				
				@Override
				public void onLoadingFailed(String arg0, View arg1, com.nostra13.universalimageloader.core.assist.FailReason arg2) {
					AppLogger.logDebug("PPVideosPicsAdapter","onLoadingFailed");
					displayOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
					.showImageOnFail(R.drawable.video_thumb)
					.cacheInMemory(true)
					.cacheOnDisk(true)				  
					.build();

				}
				
				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					AppLogger.logDebug("PPVideosPicsAdapter","onLoadingComplete");
					displayOptions = new DisplayImageOptions.Builder()
							.resetViewBeforeLoading(true)
							.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
							.showImageOnFail(R.drawable.video_thumb)
							.cacheInMemory(true)
							.cacheOnDisk(true)				  
							.build();	

				}
				
				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
					AppLogger.logDebug("PPVideosPicsAdapter","onLoadingCancelled");
				}
			});
	        
	        // Shows the same URL in the card's thumbnail view using whatever displayOptions hold
	        // at this moment.
	        imageLoader.displayImage(sThumbUrl, currentHolder.thumbnail, displayOptions);
	        
        }
	}
	
	/**
	 * Item ids come from the numeric text of sId, so sId must parse as a long; the single
	 * placeholder card always has id 0.
	 */
	@Override
	public long getItemId(int position) {
        return listOperation.getMaxPreset() == 2 ? 0 :  Long.valueOf(items.get(position).sId);
	}
	
	/**
	 * Returns 1 when there is no list or when in getting-started mode, otherwise the size of the
	 * copied list.
	 */
	@Override
	public int getItemCount() {
        return items == null || listOperation.getMaxPreset() == 2 ? 1 : items.size();
	}
	
	/**
	 * Returns the frame of the card that last started a preview, or null before any card has been
	 * clicked.
	 */
	public FrameLayout getVideoFrame(){
		return videoFrame;
	}
	
	
	/**OnClickListener for item clicks; in the getting-started mode only the video container's click is taken**/
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		private PPDeviceFileDetailsModel selectedDetail = null;
		@Override
		public void onClick(View v) {
      		
      		// In getting-started mode any click other than the placeholder's video container is
      		// ignored, because the tags and lists used below are not set up for it.
      		if(listOperation.getMaxPreset() == 2 && v.getId() != R.id.rl_video_view)
      			return;
      		
			// The tag holds the Integer position stored in onBindViewHolder; a view without that
			// tag would fail the unboxing here.
			int pos = (Integer) v.getTag();

			// With no list, selectedDetail keeps its previous value, so the option and favourite
			// cases rely on items having been set.
			if(items!=null){
				selectedDetail = items.get(pos);
			}

			int m_id = v.getId();
			switch (m_id) {
				// Media type defaults to 1 (video) and is replaced by the numeric sType when
				// present; it decides the save label in the options dialog.
				case R.id.btn_video_option:
					mediaType = 1;
					if(selectedDetail.sType != null){
						mediaType = Integer.parseInt(selectedDetail.sType);
					}
					showOptionsDialog(mediaType, items);
					operationState = 10;
					listOperation.setSpeed(operationState);
					break;

				// The checkbox has already toggled when onClick runs, so isChecked is the new
				// state. It is stored as a local favourite and sent to the file manager with state
				// code 5.
				case R.id.cb_video_fav:
					CheckBox tb_ruleStatusToggle = (CheckBox) v;
					operationState = 5;
					listOperation.setSpeed(operationState);
					boolean isChecked = tb_ruleStatusToggle.isChecked();
					selectedDetail.isLocalFavourite = isChecked;
					fileManager.setFavourite(managerTag,isChecked, selectedDetail.sId, operationState);
					break;

				// For a screen click, v is the card's screen container, so the frame, thumbnail
				// and play icon are looked up under it.
				case R.id.iv_video:
				case R.id.rl_video_screen:
					listOperation.setEnabledState(false);
					listOperation.reset();
					listOperation.start();
			
					videoFrame  = ((FrameLayout)v.findViewById(R.id.rl_video_view));
					thumbView  = ((ImageView)v.findViewById(R.id.iv_video));
					playIcon = ((ImageView)v.findViewById(R.id.iv_video_play));
					playIcon.setVisibility(View.INVISIBLE);
					if(thumbView!=null)
						thumbView.setBackgroundColor(Color.parseColor("#e8e8e8"));

					// Below API 14 the preview starts at once, and an unviewed item is muted only
					// after starting. Newer versions start only when PPMediaView.currentState is
					// outside 1 to 4.
					if(sdkVersion<14){
						// This path always starts the preview and only then mutes unviewed files,
						// whatever the player state is.
						selectedFile = items.get(pos);
						 playUrl = PPApp.getServerUrl() + "/espapi/cloud" +"/json/files/"+
				                   tempKey +"/"+selectedFile.sId;
						
						operationState = 6;
			    		listOperation.setSpeed(operationState);
			    		mediaType = 1;
						if(selectedFile.sType != null)
						   mediaType = Integer.parseInt(selectedFile.sType);
						listOperation.showPreview(playUrl, mediaType, selectedFile.sName, videoFrame);
                        
						if(!selectedFile.isViewed)
							listOperation.setMuted(true);

					}else{
						if(!((PPMediaView.currentState==3)||(PPMediaView.currentState==4)||(PPMediaView.currentState==1)||(PPMediaView.currentState==2))){

                            if(items!=null){
                                selectedFile = items.get(pos);
                                playUrl = PPApp.getServerUrl() + "/espapi/cloud" + "/json/files/" +
                                        tempKey + "/" + selectedFile.sId;
                                AppLogger.logDebug("PPVideosPicsAdapter","play url 1 = "+playUrl);
                                operationState = 6;
                                listOperation.setSpeed(operationState);
                                mediaType = 1;
                                if (selectedFile.sType != null)
                                    mediaType = Integer.parseInt(selectedFile.sType);
                                // An unviewed file is muted and handed to VideoFileRequest with
                                // its position; a viewed file is unmuted and previewed here
                                // straight away.
                                if (!selectedFile.isViewed) {
                                    listOperation.setMuted(true);
                                    new VideoFileRequest("PPVideoPicFragment", pos, selectedFile, listOperation);

                                } else {
                                    listOperation.setMuted(false);
                                    listOperation.showPreview(playUrl, mediaType, selectedFile.sName, videoFrame);
                                }
                            }
						}
					}
					break;

				// Placeholder card click: plays the URL returned by listOperation.getStatus() as
				// media type 1 with a ".mp4" name, only in getting-started mode.
				case R.id.rl_video_view:
					listOperation.setEnabledState(false);
					listOperation.reset();
					listOperation.start();

					videoFrame  = ((FrameLayout)v.findViewById(R.id.rl_video_view));

					if(sdkVersion<14){
						if(listOperation.getMaxPreset() == 2)
							listOperation.showPreview(listOperation.getStatus(), 1, ".mp4", videoFrame);
					}else{
						if(!((PPMediaView.currentState==3)||(PPMediaView.currentState==4)||(PPMediaView.currentState==1)||(PPMediaView.currentState==2))
								&& listOperation.getMaxPreset() == 2){
							listOperation.showPreview(listOperation.getStatus(), 1, ".mp4", videoFrame);
						}
					}
					break;

				default:
					break;
			}
      		
      		// Runs after every case, including those that disabled the operation above, so the
      		// operation always ends enabled and reset.
      		listOperation.setEnabledState(true);
      		listOperation.reset();
		}
	};
	
	
	/**
	 * Builds a small list dialog with save, delete and cancel choices. A row click acts on the
	 * file at index listOperation.getZoomLevel() in the given list, not on the clicked row, then
	 * closes the dialog.
	 */
	public void showOptionsDialog(int mediaType,List<PPDeviceFileDetailsModel> m_DeviceFileDetailsList){
  		View view = LayoutInflater.from(context).inflate(R.layout.devicedialog_list, null);
  		
  		final AlertDialog alert = DialogHelper.createViewDialog(context,view);
  		alert.setCanceledOnTouchOutside(true);

  	  	final List<String> array = new ArrayList<String>();
  		// Media type 2 gets the image-save label, any other type the video-save label; the row
  		// handler makes the same choice again to find the save row.
  		if(mediaType==2){
  			array.add(context.getString(R.string.menu_image_save));
  		}else{
  			array.add(context.getString(R.string.menu_video_save));
  		}
  	  	array.add(context.getString(R.string.menu_video_delete));
  	  	array.add(context.getString(R.string.menu_video_cancel));
  	  	
  	  	ListView listView = (ListView) view.findViewById(R.id.list_view);
  		// Rows are matched to actions by comparing their text with the resource strings, so the
  		// labels added above must stay identical to those compared in the click handler.
  		ArrayAdapter adapter = new ArrayAdapter<String>(context,R.layout.devicedialog_row, array) {
  		    class OptionHolder {
  		        TextView label;
  		    }

  		    OptionHolder holder;
          public View getView(final int position, View convertView, final ViewGroup parent) {
          	LayoutInflater inflater = (LayoutInflater) PPApp.appContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);  
            final View row;
            // A recycled row keeps its holder in its tag, so only new rows are inflated and looked
            // up.
            if(convertView == null) {
              // inflate a new view
              row = inflater.inflate(R.layout.video_option_dialog_row, null);
              holder = new OptionHolder();
              holder.label = (TextView) row.findViewById(R.id.tv_device);
              row.setTag(holder);
            } else {
              // re-use an existing view
              row = convertView;
              holder = (OptionHolder)row.getTag();
            }
            holder.label.setText(array.get(position));
            holder.label.setSelected(true);

            // The index and file info are read when a row view is built, not when it is clicked.
            final int nIndex = listOperation.getZoomLevel();
        	AppLogger.logDebug("PPVideosPicsAdapter","DELETE INDET POSISTION = "+nIndex);
        	final PPDeviceFileInfoModel m_DeviceFileInfoModel = fileManager.getFileInfo();   		

	        row.setOnClickListener(new View.OnClickListener() {
	      	  public void onClick(View v) {
	      		  String sSaveText = "";
	      		  if(mediaType==2){
	      			sSaveText = context.getString(R.string.menu_image_save);
	            	}else{
	            		sSaveText = context.getString(R.string.menu_video_save);
	            	}
	      		  
	      		  // Save creates progressDialog before starting DownloadTask, because onPreExecute
	      		  // configures and shows that field.
	      		  if(array.get(position).equals(sSaveText)){	                		
	                	  progressDialog = new ProgressDialog(context);
	                	  operationState = 11;
	                	  listOperation.setSpeed(operationState);
						String[] m_VideoData = new String[1];						
						// The download URL is the server URL plus the files path, the file-info
						// temp key and the selected file's id, without a thumbnail flag.
						String m_sUrl = PPApp.getServerUrl() + "/espapi/cloud" +"/json/files/"+
								m_DeviceFileInfoModel.sTempKey +"/"+
								m_DeviceFileDetailsList.get(nIndex).sId;
						m_VideoData[0] = m_sUrl;
	                	  new DownloadTask().execute(m_VideoData);
	      		  }else if(array.get(position).equals(context.getString(R.string.menu_video_delete))){
	      			  
	      			  operationState = 8;
	      			listOperation.setSpeed(operationState);
	      			  // Delete reports state code 8, then asks for confirmation only for files
	      			  // that are favourites on the server or were starred locally.
	      			  final PPDeviceFileDetailsModel detailModel = m_DeviceFileDetailsList.get(nIndex);


		      		  // The confirmation text has a picture wording for type "2" and a video
		      		  // wording for other types; only the positive button deletes.
		      		  if(detailModel.isFavourite||detailModel.isLocalFavourite){
		      			  deleteDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);		      	          
		      			  deleteDialogBuilder.setMessage("2".equals(detailModel.sType)?R.string.video_pic_fav_delete_confirmation_box_text:R.string.video_fav_delete_confirmation_box_text);		   
		      			  deleteDialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {					
		      				  @Override
		      				  public void onClick(DialogInterface dialog, int which) {
		      					fileManager.deleteFile(managerTag, detailModel.sId);
		      				  }

		      			  });
		      			  deleteDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {	
		      				  @Override
		      				  public void onClick(DialogInterface dialog, int id) {
			      					
		      				  }
		      			  });
		      			  final AlertDialog autoDeleteUnstarredVideo = deleteDialogBuilder.create();
		      			  autoDeleteUnstarredVideo.show();
		      		  }else{
		      			 // Files that are not favourites are deleted right away through the file
		      			 // manager.
		      			 fileManager.deleteFile(managerTag,detailModel.sId);
		      		  }
	      			  
	                }else if(array.get(position).equals(context.getString(R.string.menu_video_cancel))){
	                	 operationState = 7;
		      			listOperation.setSpeed(operationState);
	                	  
	                }
	      		  // The dialog closes after any row, including the cancel row, which only reports
	      		  // state code 7.
	      		  alert.dismiss(); 
	        	  
	      	  }
	        });
            return row;
          }
  		  };
  		  
  		listView.setAdapter(adapter);  
  	  	alert.show();
  	}
	
	
	/**
	 * Downloads one file URL on a background thread into a folder on external storage, shows
	 * progress in the shared progressDialog, and reports the saved path in a toast.
	 */
	private class DownloadTask extends AsyncTask<String, String, String> {
		private File outputFile = null;
		private String fileName = null;
		
		/**
		 * Runs on the UI thread before the download; progressDialog must already exist, as the
		 * save branch of the options dialog ensures.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(context.getString(R.string.dlg_download_wait));
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			// Cancel stops the task with interruption, so AsyncTask skips onPostExecute, and
			// removes any partly written file.
			progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
        	    @Override
        	    public void onClick(DialogInterface dialog, int which) {
        	        dialog.dismiss();
        	        DownloadTask.this.cancel(true);
					if(outputFile!=null)
						outputFile.delete();
        	    }
        	});
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... nPPVideoInfoModel) {
			return downloadFile(nPPVideoInfoModel);
		}

		/**
		 * Only an HTTP 200 response writes a file; any other status falls through with outputFile
		 * still null, so no toast is shown.
		 */
		protected  String downloadFile(String... nPPVideoInfoModel) {
			  HttpURLConnection connection = null;
			  InputStream input = null;
			  FileOutputStream output = null;
			  try {
					   URL url = new URL(nPPVideoInfoModel[0]);
					   connection = (HttpURLConnection) url.openConnection();
					   connection.setDoInput(true);
					   connection.connect();
					   int fileLength = 0;
					   // getContentLength returns -1 when the length is unknown; progress is then
					   // not published.
					   if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
						   fileLength = connection.getContentLength();
						   String sHeader = connection.getHeaderField("Content-Disposition");
						   // Takes the text after the first double quote up to the last character.
						   // Example: attachment; filename="clip.mp4" gives clip.mp4. A missing
						   // header makes this throw, which the catch below handles.
						   fileName = sHeader.substring(sHeader.indexOf("\"")+1, sHeader.length()-1);
						   AppLogger.logDebug("test", "FileName = "+fileName);
						   
						   input = new java.io.BufferedInputStream(connection.getInputStream(), 8192);
						   if(fileName.contains("Presence")){
							   // Rewrites one fixed substring of the name before saving.
							   fileName = fileName.replaceAll("Presence", "MyPlace");
						   }
						   // mkdir creates only the last folder level, which is enough here
						   // because the parent is the external storage root.
						   File downloadDir = new File(Environment.getExternalStorageDirectory().toString()+"/MyPlace");
						   if(!downloadDir.exists()){
							   downloadDir.mkdir();
						   }
						   File targetFile = new File(downloadDir,fileName);
						   String downloadDirPath = downloadDir.getCanonicalPath() + File.separator;
						   // Resolves the name against the folder and refuses any result outside
						   // it: a name like ../x canonicalises to the parent folder, so this
						   // throws and the catch cleans up.
						   if(!targetFile.getCanonicalPath().startsWith(downloadDirPath)){
							   input.close();
							   throw new java.io.IOException("Invalid file name: "+fileName);
						   }
						   outputFile = targetFile;
						   output = new FileOutputStream(outputFile);
	  
						   byte data[] = new byte[1024];
						   long total = 0;
						   int count;
						   // Progress is the percentage written so far: 512000 of 2048000 bytes
						   // publishes 25.
						   while ((count = input.read(data)) != -1) {
							   total += count;
							   if(fileLength > 0)
								   publishProgress(""+(int)((total*100)/fileLength));
							   output.write(data, 0, count);
						   }
	
						   output.flush();
						   output.close();
						   input.close();
					   }
			  	} catch (Exception e) {
			  		e.printStackTrace();
			  		AppLogger.logError("Error: ", e.getMessage());
					progressDialog.dismiss();
					if(outputFile!=null){
						outputFile.delete();
						outputFile = null;
					}
			  	} finally {
			  		// Streams are closed again whatever happened; a second close of an already
			  		// closed stream is harmless, and its errors are ignored.
			  		try { if(output!=null) output.close(); } catch (java.io.IOException ignored) {}
			  		try { if(input!=null) input.close(); } catch (java.io.IOException ignored) {}
			  		if(connection!=null) connection.disconnect();
			  	}
			  	return null;
		}
		
		/**
		 * Receives the percent text published during the download and moves the horizontal bar to
		 * match.
		 */
		protected void onProgressUpdate(String... progress) {
            progressDialog.setProgress(Integer.parseInt(progress[0]));
       }
	       
         /**
          * Closes the dialog if it is still showing, and catches errors from a dialog whose window
          * is already gone.
          */
         protected void onPostExecute(String file_url) {
        	 try{
                 if (progressDialog!=null && progressDialog.isShowing()) {
                     progressDialog.dismiss();
                 }
             }
             catch (IllegalArgumentException ie) {
                 AppLogger.logError("PPVideosPicsAdapter", "Exeption"+ie);
             }
             catch (Exception e) {
                 AppLogger.logError("PPVideosPicsAdapter", "Exeption"+e);
             }
             finally
             {
            	 // Clears the shared field so the next save starts from a new dialog.
            	 progressDialog = null;
             }
        	 
				// The toast wording depends on whether the file name contains "video", ignoring
				// case; it shows the file's absolute path.
				if(outputFile!=null){
					if(fileName.toLowerCase().contains("video")){
						Toast.makeText(context,context.getString(R.string.saved_video)+" "+outputFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(context,context.getString(R.string.saved_image)+" "+outputFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
					}
				}
        }
	}	
}
