/*
 * Shows the app's alert dialogs, a single progress spinner and system-tray notifications through
 * static helpers. Each public show method prepares an AlertDialog.Builder with the app theme and a
 * fixed set of buttons, then passes it to a private builder that maps an integer code to title and
 * message strings, creates and shows the dialog, and stores it in a static field. Unknown codes
 * make that builder return false so nothing appears. The static dialog fields hold only the most
 * recently shown dialog of each kind. showPushNotification records each message in the local
 * notification history and posts it with a back stack chosen from the payload type.
 */
package com.ixrovik.presencepro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.LocalDatabase;
import com.ixrovik.virtuoso.util.StringUtils;
import com.ixrovik.presencepro.views.notifications.PPGCMUpgradeActivity;
import com.ixrovik.presencepro.views.notifications.PPNotificationConfirmListActivity;
import com.ixrovik.virtuoso.VirtuosoUtils;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonDialogs 
{
	/**
	 * Most recent error dialog; a new one replaces the reference without dismissing the old one.
	 */
	public static AlertDialog errorDialog = null;
	public static  AlertDialog actionDialog = null;
	public static AlertDialog gcmDialog = null;
	/**
	 * Single shared spinner: showProgressDialog reuses it while it is showing and
	 * hideProgressDialog clears it.
	 */
	public static WheelProgressDialog progressDialog = null;
	private static NotificationManager notificationManager = null;
	private static NotificationCompat.Builder notificationBuilder = null;
	private static LocalDatabase notificationHistory = null;
	private static TaskStackBuilder stackBuilder = null;
	private static Intent notificationTargetIntent = null;
	private static PendingIntent notificationIntent = null;
	/**
	 * Incremented before each notification so each PendingIntent gets its own request code.
	 */
	public static int requestCode = 0;
	

    /**
     * Repeated calls while a spinner is up do nothing. createProgressDialog returns null if
     * building fails, which leaves the field null.
     */
    public static void showProgressDialog(Context context, boolean cancel)
    {
        // Only Show one Progress Bar
        if ((progressDialog == null) || (!progressDialog.isShowing()))
        {
            progressDialog = WheelProgressDialog.createProgressDialog(context, null, null, true, cancel, null);
        }
    }

    /**
     * Returns true only when buildErrorDialog knows nAlertCode and shows the dialog; unknown codes
     * and exceptions while building return false.
     */
    public static boolean showErrorDialog(Context context, int nAlertCode)
    {
        boolean rv = false;
        
        try
        {
            AlertDialog.Builder dlg = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
           
            // Not cancelable, so the back key and outside taps leave it open; only the dismiss
            // button closes it.
            dlg.setCancelable(false);
            dlg.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            rv = buildErrorDialog(dlg, nAlertCode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return rv;
    }
    
    /**
     * Uses msg.arg2 as the code and msg.obj as fallback text; when obj is null nothing is shown
     * and false is returned.
     */
    public static boolean showErrorMessage(Context context, Message msg)
    {
        boolean rv = false;
        
        try
        {
            AlertDialog.Builder dlg = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            dlg.setCancelable(false);
            dlg.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            
            if (msg.obj != null)
            {
            	rv = buildMessageErrorDialog(dlg, msg, context);
            }     
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return rv;
    }
    
    private static boolean buildErrorDialog(AlertDialog.Builder dlg, int nAlertCode)
    {
        // The title is set before the code is checked, so when this returns false the caller's
        // builder still carries the error title; buildMessageErrorDialog relies on that for its
        // fallback dialog.
        dlg.setTitle(R.string.title_error);

        switch (nAlertCode) 
        {
        // Codes 2 and 3 show the error title with no message body.
        case 2:
        case 3:
        	break;
        	
        case 4:
        	dlg.setMessage(R.string.communication_error);
        	break;
        	
        case 5:
            dlg.setMessage(R.string.qrcode_corrupt);
        	break;
        	
        case 6:
            dlg.setMessage(R.string.err_msg_create_camera);
        	break;
        	
        case 8:
            dlg.setMessage(R.string.wrong_email_id);
        	break;
        	
        case 20:
            dlg.setMessage(R.string.err_msg_duplicate_user);
        	break;
        	
        // Unknown codes return before create, so errorDialog keeps its previous value.
        default:
        	return false;
        }
        
        errorDialog = dlg.create();
    	errorDialog.show();
    	
    	return true;
    }
    
    private static boolean buildMessageErrorDialog(AlertDialog.Builder dlg, Message msg, Context context)
    {
    	// Known codes are created and shown inside buildErrorDialog; only unknown ones reach the
    	// switch. For example, arg2 4 shows communication_error there, arg2 -5 shows the same
    	// string here, and arg2 99 shows msg.obj.toString().
    	if (!buildErrorDialog(dlg, msg.arg2))
        {
            switch (msg.arg2) 
            {
            case -5:
            	dlg.setMessage(R.string.communication_error);
            	break;
            default:
        		final String sMsg = msg.obj.toString();
        		dlg.setMessage(sMsg);
        		break;
            }
            
            errorDialog = dlg.show();
        }

    	// Every arg2 ends with a shown dialog, so this always returns true.
    	return true;
    }


    /**
     * m_DialogButton must hold at least two labels, positive first then negative; a shorter array
     * throws, is caught, and false is returned. Both buttons share clickOKListener, which tells
     * them apart by its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    public static boolean showCustomButtonDialog(Context context, int nAlertCode, final DialogInterface.OnClickListener clickOKListener, final String[] m_DialogButton)
    {
        boolean rv = false;

        try
        {
            AlertDialog.Builder dlg = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

            dlg.setCancelable(false);
            dlg.setPositiveButton(m_DialogButton[0], clickOKListener);

            dlg.setNegativeButton(m_DialogButton[1], clickOKListener);

            rv = buildConfirmDialog(dlg, nAlertCode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rv;
    }

    /**
     * Same button rules as showCustomButtonDialog; message is used only by codes 42 and 43.
     */
    public static boolean showMessageDialog(Context context, int nAlertCode, final String message, final DialogInterface.OnClickListener clickOKListener, final String[] m_DialogButton)
    {
        boolean rv = false;
        
        try
        {
            AlertDialog.Builder dlg = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
           
            dlg.setCancelable(false);
            dlg.setPositiveButton(m_DialogButton[0], clickOKListener);

            dlg.setNegativeButton(m_DialogButton[1],clickOKListener);

            rv = buildActionDialog(dlg, nAlertCode, message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return rv;
    }
    
    private static boolean buildActionDialog(AlertDialog.Builder dlg, int alertCode, String message)
    {
        switch (alertCode) 
        {
            // Places message between two resource strings with single spaces: the delete-gateway
            // text, the given name, then the paired-sensor text. Resources come from
            // PPApp.appContext, so the Application's onCreate must already have run.
            case 42:
                String sMsg = PPApp.appContext.getResources().getString(R.string.delete_gateway_message) + " " + message +
                        " " + PPApp.appContext.getResources().getString(R.string.paired_sensor_delete);
                dlg.setMessage(sMsg);
                break;

            case 43:
                dlg.setMessage(message);
                break;
            default:
                return false;
        } 
        
        actionDialog = dlg.create();
        actionDialog.show();
                
        return true;
    }
    
    
    /**
     * Codes 30, 31 and 32 set a title and a message, 40 and 41 only a message; any other code
     * returns false and shows nothing.
     */
    private static boolean buildConfirmDialog(AlertDialog.Builder dlg, int alertCode)
    {
        switch (alertCode) 
        {
            case 30:
                dlg.setTitle(R.string.add_device);
                dlg.setMessage(R.string.add_device_msg);
                break;
            case 40:
                dlg.setMessage(R.string.delete_device);
                break;
            case 31:
                dlg.setTitle(R.string.rules_confirm_dialog_title);
                dlg.setMessage(R.string.rules_confirm_dialog_msg);
                break;
            case 32:
                dlg.setTitle(R.string.rules_edit_dialog_title);
                dlg.setMessage(R.string.rules_edit_dialog_msg);
                break;
            case 41:
                dlg.setMessage(R.string.delete_edit_rule);
                break;
            default:
                return false;
        } 
        
        actionDialog = dlg.create();
        actionDialog.show();
        
        return true;
    }
    
    public static boolean isProgressShowing()
    {
    	return (progressDialog != null && progressDialog.isShowing());
    }

    /**
     * The field is cleared even when dismiss throws, so the next showProgressDialog always builds
     * a fresh spinner.
     */
    public static void hideProgressDialog()
    {
        try
        {
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        progressDialog = null;
        
    }

    /**
     * Each call shows a new dialog and points gcmDialog at it; a dialog still on screen from an
     * earlier call stays up.
     */
    public static void showGcmDialog(Context m_Context, String m_sNotificationMessage)
    {
        final String m_sGcmMessage = m_sNotificationMessage;

        AlertDialog.Builder builder = new AlertDialog.Builder(m_Context,R.style.AlertDialogTheme);

        final View m_DialogView = LayoutInflater.from(m_Context).inflate(R.layout.gcm_dialog, null);
        final TextView tv_GcmMessage = (TextView)m_DialogView.findViewById(R.id.tv_message);
        tv_GcmMessage.setText(m_sGcmMessage);

        builder.setView(m_DialogView);
        builder.setIcon(R.drawable.ic_rules_big);
        builder.setTitle("Notification Alert");
        builder.setCancelable(false).setPositiveButton(m_Context.getString(R.string.alert_common_okay),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The handler dismisses the dialog that was clicked, and clears the static
                        // gcmDialog only when it still refers to that dialog.
                        dialog.dismiss();
                        if (gcmDialog == dialog) gcmDialog = null;
                    }
                });

        gcmDialog = builder.create();
        gcmDialog.show();
    }

    /**
     * Same as showGcmDialog but without icon or title.
     */
    public static void showSimpleGcmDialog(Context m_Context, String m_sNotificationMessage)
    {
        final String m_sGcmMessage = m_sNotificationMessage;

        AlertDialog.Builder builder = new AlertDialog.Builder(m_Context, R.style.AlertDialogTheme);

        final View m_DialogView = LayoutInflater.from(m_Context).inflate(R.layout.gcm_dialog, null);
        final TextView tv_GcmMessage = (TextView)m_DialogView.findViewById(R.id.tv_message);
        tv_GcmMessage.setText(m_sGcmMessage);

        builder.setView(m_DialogView);
        builder.setCancelable(false).setPositiveButton(m_Context.getString(R.string.alert_common_okay),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                        if (gcmDialog == dialog) gcmDialog = null;
                    }
                });

        gcmDialog = builder.create();
        gcmDialog.show();
    }
    /**
     * Without a payload, or for any type other than 16, tapping the notification opens the
     * confirmation list. Type 16 with JSON info opens the upgrade screen instead: type "16" with
     * info {"deviceId":"d1"} targets the upgrade activity with deviceId d1 and isPush true.
     */
    public static void showPushNotification(Context m_Context, String m_sNotificationMessage, boolean isPowerOn, Bundle data)
    {
        requestCode++;
        String sGcmMessage = m_sNotificationMessage;

        // One timestamp feeds both formatted strings and the notification's when, so the history
        // row and the notification carry the same moment.
        long when = java.util.Calendar.getInstance().getTimeInMillis();
        SimpleDateFormat formatter1 = new SimpleDateFormat("EEE MMM dd, yyyy");
        String dateString = formatter1.format(new java.util.Date(when));
        AppLogger.logDebug("PPCommonDlg", "Date Notification = " + dateString);

        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeString = formatter2.format(new java.util.Date(when));
        AppLogger.logDebug("PPCommonDlg", "Time Notification = " + timeString);

        // The history row is written before the notification is built, so it is kept even if
        // posting fails later.
        notificationHistory = VirtuosoUtils.getLocalDatabase(m_Context);
        notificationHistory.addNotification(sGcmMessage, dateString, timeString);

        notificationBuilder = new NotificationCompat.Builder(m_Context);

        notificationBuilder.setWhen(when);
        notificationBuilder.setContentTitle(m_Context.getResources().getString(R.string.app_name));
        notificationBuilder.setContentText(sGcmMessage);
        notificationBuilder.setTicker(m_sNotificationMessage);
        notificationBuilder.setSmallIcon(R.drawable.ic_myplace);
        // Uses the system default lights, vibration and sound.
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

        stackBuilder = TaskStackBuilder.create(m_Context);

        if(data != null){
            String info = data.getString("info");
            String type = data.getString("type");

            // A missing or empty type counts as 0, which takes the confirmation-list path.
            int iType = 0;
            if (!StringUtils.isEmpty(type)) {
                iType = Integer.parseInt(type);
            }

            if(iType == 16 && !StringUtils.isEmpty(info)) {
                try {

                    JSONObject jInfo = new JSONObject(info);
                    // optString yields an empty string when deviceId is absent, so the upgrade
                    // screen can receive an empty extra.
                    String deviceId = jInfo.optString("deviceId");

                    // addParentStack adds the manifest-declared parents of the target, so Back
                    // from the opened screen goes to its parent instead of leaving the app.
                    stackBuilder.addParentStack(PPGCMUpgradeActivity.class);
                    notificationTargetIntent = new Intent(m_Context, PPGCMUpgradeActivity.class);
                    notificationTargetIntent.putExtra("deviceId", deviceId);
                    notificationTargetIntent.putExtra("isPush", true);
                }catch (JSONException e){
                    // Malformed info falls back to the confirmation list, the same target used for
                    // other types.
                    AppLogger.logError("PPCommonDlg", "Json formar error");
                    stackBuilder.addParentStack(PPNotificationConfirmListActivity.class);
                    notificationTargetIntent = new Intent(m_Context, PPNotificationConfirmListActivity.class);
                }
            }else {
                stackBuilder.addParentStack(PPNotificationConfirmListActivity.class);
                notificationTargetIntent = new Intent(m_Context, PPNotificationConfirmListActivity.class);
            }
        }else{
            stackBuilder.addParentStack(PPNotificationConfirmListActivity.class);
            notificationTargetIntent = new Intent(m_Context, PPNotificationConfirmListActivity.class);
        }

        stackBuilder.addNextIntent(notificationTargetIntent);

        // A fresh request code per call keeps each PendingIntent distinct; FLAG_UPDATE_CURRENT
        // would otherwise overwrite the extras of a matching earlier one.
        notificationIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(notificationIntent);

        notificationManager = (NotificationManager) m_Context.getSystemService(m_Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the one already in the tray instead
        // of stacking; the history keeps every message.
        int id = 0;
        notificationManager.notify(id, notificationBuilder.build());
    }
}
