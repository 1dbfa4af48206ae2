/*
 * Opened from a notification, this screen shows the "displayText" extra in a bare TextView and
 * cancels the notification whose id came in the "id" extra. Fixed fallback text is shown when the
 * key is missing or its value is empty.
 */
package com.ixrovik.presencepro.views.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.ixrovik.presencepro.helpers.AppLogger;

public class PPNotificationConfirmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle GcmBundle = getIntent().getExtras();
        // getInt returns 0 when the "id" key is absent, and that 0 is then passed to cancel.
        int nId = GcmBundle.getInt("id");
        String sGcmMessage;
        if (GcmBundle.containsKey("displayText")) {
            sGcmMessage = GcmBundle.getString("displayText");
            if (TextUtils.isEmpty(sGcmMessage))
                sGcmMessage = "An Empty Message";
        } else {
            sGcmMessage = "Don't contain Key";
        }
        TextView tv = new TextView(this);
        tv.setText(sGcmMessage);
        setContentView(tv);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(nId);
        AppLogger.logDebug("PPNotificationConfirmActivity", "notifiacation id== " + nId);
    }


}
