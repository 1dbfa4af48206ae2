/*
 * Singleton that sends call-center read and update requests through the inherited RequestSender
 * and relays each response to the Handler registered under the request's tag. The model and lists
 * are static fields that the constructor resets. requestCallCenter replaces the model with a new
 * empty one before handing it to the sender, so getCallCenter returns the object tied to the most
 * recent request. As with the other managers, AppConfig must already hold a Context when
 * getInstance first runs.
 */
package com.ixrovik.virtuoso.device;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.models.PPCallCenterAlertsDeviceModel;
import com.ixrovik.virtuoso.models.PPCallCenterModel;

import java.util.ArrayList;

/**
 * Call center manager
 * provides APIs for Call center methods
 */

public class CallCenterManager extends BaseRequestManager implements ResponseListener {

    //-------------------------------------------------------------------------
    // 							attributes
    //-------------------------------------------------------------------------

    private final static String TAG = CallCenterManager.class.getSimpleName();
    private static CallCenterManager instance = null;

    public final int STATE_0 = 0;
    public final int STATE_1 = 1;
    public final int STATE_2 = 2;
    public final int STATE_3 = 3;
    public final int STATE_4 = 4;
    public final int STATE_5 = 5;

    public final int MODE_0 = 0;
    public final int MODE_1 = 1;
    public final int MODE_2 = 2;
    public final int MODE_3 = 3;

    private static PPCallCenterModel callCenter = null;
    private static ArrayList<PPCallCenterModel> callCenterList = null;
    private static ArrayList<PPCallCenterAlertsDeviceModel> alertDevices = null;
    //-------------------------------------------------------------------------
    // 							constructors
    //-------------------------------------------------------------------------

    private CallCenterManager() {
        initLists();
    }

    public static CallCenterManager getInstance() {
        synchronized (CallCenterManager.class) {
            if (instance == null) {
                instance = new CallCenterManager();
            }
        }
        return instance;
    }

    //-------------------------------------------------------------------------
    // 							Response handling
    //-------------------------------------------------------------------------
    @Override
    public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
        // Both outcomes take the same route into dispatchResult, where a null tag reaches every
        // registered Handler.
        dispatchResult(reqid, arg1, arg2, result, tag);
    }

    @Override
    public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
        dispatchResult(reqid, arg1, arg2, result, tag);
    }

    //-------------------------------------------------------------------------
    // 							private methods
    //-------------------------------------------------------------------------
    private void initLists() {
        initialize(this);
        callCenter = new PPCallCenterModel();
        callCenterList = new ArrayList<PPCallCenterModel>();
        alertDevices = new ArrayList<PPCallCenterAlertsDeviceModel>();
    }

    //-------------------------------------------------------------------------
    // 							Server Calls
    //-------------------------------------------------------------------------
    public void requestCallCenter(String tag) {

        JSONObject jsonObj = new JSONObject();

        //start from a fresh call center model
        if (callCenter != null) {
            callCenter = null;
            callCenter = new PPCallCenterModel();
        }

        try {
            jsonObj.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.getRequest(136, jsonObj, callCenter);
    }

    /**
     * The caller's JSONObject is modified in place: TAG is added to it before it is sent as the
     * update body, so reusing one object across calls overwrites the earlier tag.
     */
    public void updateCallCenter(String tag, JSONObject jsonObjCallCenter) {
        try {
            jsonObjCallCenter.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatcher.putRequest(137, jsonObjCallCenter);
    }

    /**
     * Returns the model most recently passed to the sender, not a copy.
     */
    public PPCallCenterModel getCallCenter() {
        return callCenter;
    }
}
