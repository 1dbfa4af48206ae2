/*
 * Singleton that builds JSON payloads for app-related server calls, sends them through the
 * RequestSender inherited from BaseRequestManager, and routes each response back to registered
 * Handlers. Construction calls initialize(this), so the ResponseHandler reports to this object,
 * whose success and failure callbacks both forward to dispatchResult. The model lists are handed
 * to the sender by reference with the list requests, and they are the same objects the getters and
 * find methods read. Because initialize reads AppConfig.getInstance(), AppConfig must be created
 * with a Context before the first getInstance call here.
 */
package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.appinfo.PPAppAccessesModel;
import com.ixrovik.virtuoso.models.appinfo.PPAppDeviceTypesModel;
import com.ixrovik.virtuoso.models.appinfo.PPAppInstanceModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppManager extends BaseRequestManager implements ResponseListener {
	//-------------------------------------------------------------------------
	// 							attributes
	//-------------------------------------------------------------------------
	private static AppManager instance = null;
	
	private ArrayList<PPAppInstanceModel> appInstances;
	private ArrayList<PPAppAccessesModel> appAccesses;
	private ArrayList<PPAppDeviceTypesModel> deviceTypes;
	
	//-------------------------------------------------------------------------
	// 							constructors
	//-------------------------------------------------------------------------
	
	private AppManager()
	{
		initLists();
	}

	public static AppManager getInstance()
	{
		synchronized (AppManager.class)
		{
			if (instance == null)
			{
				instance = new AppManager();
			}
		}
		return instance;
	}

	//-------------------------------------------------------------------------
	// 							private methods
	//-------------------------------------------------------------------------
	private void initLists()
	{
		// Registers this manager as the listener of the new ResponseHandler, so responses arrive
		// at onRequestSuccess and onRequestFailure below.
		initialize(this);
		appInstances = new ArrayList<>();
		appAccesses = new ArrayList<>();
		deviceTypes = new ArrayList<>();
	}
	
	//-------------------------------------------------------------------------
	// 							public methods
	//-------------------------------------------------------------------------
	 
	public List<PPAppInstanceModel> getAppInstances()
	{
		return appInstances;
	}
	
	public List<PPAppDeviceTypesModel> getDeviceTypes()
	{
		return deviceTypes;
	}
	
	public PPAppInstanceModel findAppInstanceByBundle(String bundle)
	{
		// Linear scan that returns the first instance whose bundle equals the argument. Entries
		// with a null bundle are skipped, and a null argument matches nothing because equals(null)
		// is false.
		if(appInstances != null && !appInstances.isEmpty())
		{
			Iterator<PPAppInstanceModel> iterator = appInstances.iterator();
			while(iterator.hasNext())
			{
				PPAppInstanceModel instance = iterator.next();
				if(instance.bundle != null && instance.bundle.equals(bundle))
				{
					return instance;
				}
			}
		}
		return null;
	}
	
	public PPAppDeviceTypesModel findDeviceTypeById(int deviceType)
	{
		if(deviceTypes != null)
		{
			Iterator<PPAppDeviceTypesModel> iterator = deviceTypes.iterator();
			while(iterator.hasNext())
			{
				PPAppDeviceTypesModel type = iterator.next();
				// Ids are compared by value. With duplicate ids the earliest entry wins, and no
				// match returns null.
				if(type.id == deviceType)
				{
					return type;
				}
			}
		}
		return null;
	}
	
	//-------------------------------------------------------------------------
	// 							Server Calls
	//-------------------------------------------------------------------------
	public void requestAppList(String tag) {
		JSONObject jsonObj = new JSONObject();
		try
		{
			// The tag goes into the payload under "TAG", the key that ResponseHandler reads back
			// from message data to pick which Handler receives the result.
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		dispatcher.getRequest(900, jsonObj, appAccesses, deviceTypes);
	}
	
	public void requestAppInstances(String tag) {
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("TAG", tag);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		dispatcher.getRequest(901, jsonObj, appInstances);
	}
	
	public void updateAppInstance(String tag, int instanceId, int status, String appAccessStr)
	{
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("TAG", tag);
			// Sentinel values leave keys out: status -1, instanceId 0 and a null appAccessStr are
			// omitted. For example, (tag, 0, 2, null) sends only TAG and status 2.
			if(status != -1)
			{
				jsonObj.put("status", Integer.valueOf(status));
			}
			if(instanceId != 0)
			{
				jsonObj.put("appInstanceId", Integer.valueOf(instanceId));
			}
			if(appAccessStr != null)
			{
				jsonObj.put("app", appAccessStr);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		dispatcher.putRequest(902, jsonObj);
	}
	
	public void requestAppDetails(String tag, String bundleId)
	{
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("TAG", tag);
			jsonObj.put("bundle", bundleId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		dispatcher.postRequest(903, jsonObj);
	}
	
	public void sendDeviceData(String tag, int dataStreamBitmask, String address, String data) {
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("TAG", tag);
			jsonObj.put("address", address);
			jsonObj.put("data", data);
			// A zero bitmask omits the key; otherwise it is sent as decimal text, so 6 becomes
			// "6".
			if(dataStreamBitmask != 0)
				jsonObj.put("organizational", String.valueOf(dataStreamBitmask));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		dispatcher.postRequest(904, jsonObj);
	}
	
	//-------------------------------------------------------------------------
	// 							Response handling
	//-------------------------------------------------------------------------	
	 
	@Override
	public  void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		// Success and failure share one path; receiving Handlers tell them apart by the arg1 and
		// arg2 values carried in the Message.
		dispatchResult(reqid, arg1, arg2, result, tag);
	}
	
	@Override
	public  void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		dispatchResult(reqid, arg1, arg2, result, tag);
	}	
}
