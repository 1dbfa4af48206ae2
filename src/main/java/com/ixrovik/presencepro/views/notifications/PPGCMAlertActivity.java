/*
 * Shows a push-message alert dialog in an empty, title-less activity, using the text, a type code
 * and an id from the launching intent. Every live instance is tracked in a static list, and the
 * most recently built dialog is kept in a static field that other code can query through
 * isAlertShowing. When more than one instance is alive, the dialog offers one button that closes
 * the shared dialog, clears the pending-alert flag and finishes every tracked instance. Otherwise
 * its buttons close only this instance. onDestroy undoes both registrations, so the static state
 * refers only to live instances.
 */
package com.ixrovik.presencepro.views.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Window;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.PresenceActivity;
import com.ixrovik.presencepro.remotecontrol.VideoPicFragment;

import java.util.ArrayList;

public class PPGCMAlertActivity extends Activity {
    private String message;
    private Context context;

    /**
     * Static so that any instance, and isAlertShowing, sees the dialog created last; each
     * showAlert call overwrites it.
     */
    public static AlertDialog dialog = null;
    /**
     * Copy of the dialog this instance built, kept because the static field may be replaced by a
     * later instance before this one is destroyed.
     */
    private AlertDialog ownDialog;

    private String fieldId;
    /**
     * Intent "Type" value; 7 adds a second button that opens the media given by fieldId, and any
     * other value shows only the okay button.
     */
    private int type = 0;
    private static ArrayList<Activity> activities = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ppgcmalert);
        message = getIntent().getStringExtra("Message");
        type = getIntent().getIntExtra("Type",0);
        fieldId = getIntent().getStringExtra("FieldID");
        // The list is created on demand the first time an instance is created.
        if (activities == null) {
            activities = new ArrayList<Activity>();
        }
        // Must happen before showAlert, which counts this instance: the first instance sees a size
        // of 1 and gets the okay button, while a second one sees 2 and gets the dismiss-all
        // button.
        activities.add(this);
        showAlert(message);
        // Reads the static field right after showAlert assigned it, so this captures the dialog
        // just built here.
        ownDialog = dialog;
        context = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ownDialog != null) {
            ownDialog.dismiss();
        }
        // Clears the shared reference only when it still points at this instance's dialog, so
        // destroying an older instance leaves a newer alert reachable through isAlertShowing.
        if (dialog == ownDialog) {
            dialog = null;
        }
        if (activities != null) {
            activities.remove(this);
        }
    }

    private void showAlert(String m_sNotificationMessage) {
        String m_sGcmMessage = m_sNotificationMessage;
        String btnSetup = getString(R.string.alert_common_okay);
        String btnDismiss = getString(R.string.alert_common_okay);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        builder.setIcon(R.drawable.ic_rules_big);
        builder.setTitle(PPApp.appContext.getString(R.string.presence_alert));
        builder.setMessage(m_sGcmMessage);
        if (activities.size() > 1) {
            btnDismiss = getString(R.string.dismiss_all);
            builder.setCancelable(false).setNegativeButton(btnDismiss,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Dismisses the shared, latest dialog rather than the clicked one;
                            // each tracked activity then dismisses its own dialog in onDestroy as
                            // it finishes.
                            if (null != PPGCMAlertActivity.dialog) {
                                PPGCMAlertActivity.dialog.dismiss();
                            }
                            PPGCMAlertActivity.dialog = null;
                            PPApp.dataStore.setAlertPending(false);

                            if (activities != null) {
                                for (Activity activity : activities) {
                                    activity.finish();
                                }
                            }
                        }
                    });
            dialog = builder.create();
            dialog.show();
        } else {
            if (type == 7) {
                builder.setCancelable(false).setPositiveButton(btnSetup,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // The parameter dialog shadows the static field, hence the
                                // qualified name; the static reference is dropped only if it is
                                // this very dialog.
                                if (PPGCMAlertActivity.dialog == dialog) {
                                    PPGCMAlertActivity.dialog = null;
                                }
                                dialog.dismiss();
                                PPApp.dataStore.setAlertPending(false);
                                finish();

                            }
                        }).setNegativeButton(R.string.view_text,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // With an empty or missing FieldID the click starts nothing and
                                // the activity is not finished.
                                if (!TextUtils.isEmpty(fieldId)) {
                                    // The flag is set before PresenceActivity is started at
                                    // position 2 with the media id, and then this alert activity
                                    // closes.
                                    VideoPicFragment.openFromRemote = true;

                                    Intent i = new Intent(PPGCMAlertActivity.this, PresenceActivity.class);
                                    i.putExtra("position", 2);
                                    i.putExtra("mediaID", fieldId);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        });
            } else {
                builder.setCancelable(false).setPositiveButton(btnSetup,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (PPGCMAlertActivity.dialog == dialog) {
                                    PPGCMAlertActivity.dialog = null;
                                }
                                dialog.dismiss();
                                PPApp.dataStore.setAlertPending(false);
                                finish();
                            }
                        });
            }
            dialog = builder.create();
            dialog.show();
        }

    }

    public static boolean isAlertShowing() {
        // False both when no dialog has been created and when the latest one was dismissed without
        // the field being cleared.
        return dialog != null && dialog.isShowing();
    }
}
