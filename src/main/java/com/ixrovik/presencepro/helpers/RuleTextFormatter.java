/*
 * Turns a rule's numeric display type into the localized phrase that starts the rule's text, read
 * from the application context's resources. Device types append the device name in single quotes,
 * and an unlisted type returns null.
 */
package com.ixrovik.presencepro.helpers;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;

public class RuleTextFormatter {

    public static String buildRuleText(int displayType, String m_sDeviceName) {
        // Each code is tested in turn and returns at once, so the order of the checks doesn't
        // change the result.
        if (displayType == 11) {
            return PPApp.appContext.getResources().getString(R.string.rule_str_time_is);
        }

        if (displayType == 12) {

            return PPApp.appContext.getResources().getString(R.string.rule_str_i);
        }

        if (displayType == 21) {
            return PPApp.appContext.getResources().getString(R.string.rule_str_time_between);
        }

        // For types 13, 14 and 23, a null name picks the unnamed-device string; otherwise the name
        // Lamp, for example, gives the rule_str_my text followed by " 'Lamp'".
        if (displayType == 13 || displayType == 14) {
            if (m_sDeviceName == null) {
                return PPApp.appContext.getResources().getString(R.string.rule_str_my_unnamed_device);
            } else {
                return PPApp.appContext.getResources().getString(R.string.rule_str_my) + " '" + m_sDeviceName + "'";
            }
        }

        if (displayType == 33 || displayType == 34) {
            return PPApp.appContext.getResources().getString(R.string.rule_str_make_my) + " '" + m_sDeviceName + "'";
        }

        if (displayType == 23) {
            if (m_sDeviceName == null) {
                return PPApp.appContext.getResources().getString(R.string.rule_str_my_unnamed_device);
            } else {
                return PPApp.appContext.getResources().getString(R.string.rule_str_my) + " '" + m_sDeviceName + "'";
            }
        }

        if (displayType == 22) {

            // Type 22 returns the same string as type 12.
            return PPApp.appContext.getResources().getString(R.string.rule_str_i);

        }

        if (displayType == 32) {
            return PPApp.appContext.getResources().getString(R.string.rule_str_notify_by_email);
        }
        if (displayType == 31) {
            return PPApp.appContext.getResources().getString(R.string.rule_str_notify_by_phone);
        }


        // Any code not listed above reaches this point, so callers must handle null.
        return null;
    }
}
