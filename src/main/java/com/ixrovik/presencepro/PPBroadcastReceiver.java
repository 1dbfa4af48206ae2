/*
 * After device boot, reposts every notification message stored in preferences as a tray
 * notification through CommonDialogs.showPushNotification. Each repost also writes a history row,
 * and because every post uses the same notification id, only the last one stays visible.
 */
package com.ixrovik.presencepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class PPBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try{
            // Other actions are ignored; any exception, including one from a null action, is
            // caught and printed.
            if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
            {
                ArrayList<String> m_NotificationMsgSet = new ArrayList<String>();
                ArrayList<String> m_NotificationTimeSet = new ArrayList<String>();

                String m_sGetMessage = null;
                Toast.makeText(context, "Power on", Toast.LENGTH_SHORT).show();

                Set<String> keys = PPApp.dataStore.getAllKeys();
                for (String key: keys){

                    // else-if means a key containing both substrings is counted only as a message.
                    if(key.contains("NotificationMsg")){
                        m_NotificationMsgSet.add(key);
                    }else if(key.contains("NotificationTime")){
                        m_NotificationTimeSet.add(key);
                    }
                }

                int maxSize = m_NotificationMsgSet.size();
                // Order follows the key Set's iteration, so repost order is not defined.
                for(int j=0; j < maxSize; j++){
                    m_sGetMessage = PPApp.dataStore.getString(m_NotificationMsgSet.get(j), null);
                    CommonDialogs.showPushNotification(context, m_sGetMessage, true, null);
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
