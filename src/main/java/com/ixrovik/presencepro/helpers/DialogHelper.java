/*
 * Builds AlertDialogs from the support library, all styled with AlertDialogTheme, so a screen can
 * ask for a confirmation, a choice or an acknowledgment in one call. Most methods show the dialog
 * themselves and return nothing. createViewDialog returns a dialog that is not yet shown, while
 * createMessageDialog and createTextDialog return the dialog that Builder.show() has already
 * displayed. Clicks reach the caller either through the ConfirmCallback interface or through
 * DialogInterface listeners attached straight to the buttons.
 */
package com.ixrovik.presencepro.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.jupiter.myplace.R;

public class DialogHelper {

    /**
     * The positive button calls onConfirm and the negative button calls onCancel, each followed by
     * dismiss; closing the dialog another way, such as back or an outside tap, calls neither
     * method.
     */
    public static void showConfirmDialog(Context context, int titleResId, final ConfirmCallback listener) {

        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(titleResId)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback runs first, while the dialog is still showing.
                        listener.onConfirm();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                        dialog.dismiss();
                    }
                }).create();

        dialog.show();
    }

    /**
     * This shows an add contact dialog
     */
    public static void showAddContactDialog(Context context, boolean pro, final ConfirmCallback listener){

        // The pro flag only picks the message text; the title and the two buttons, which use the
        // rate-app strings, stay the same. Clicks reach the callback the same way as in
        // showConfirmDialog.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(R.string.place_contact_dialog_add_title)
                .setMessage(pro ? R.string.place_contact_dialog_add_pro_message : R.string.place_contact_dialog_add_message)
                .setPositiveButton(R.string.rate_app_default_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.rate_app_not_now_reject, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                        dialog.dismiss();
                    }
                }).create();

        dialog.show();
    }

    /**
     * Receives the two button outcomes of showConfirmDialog and showAddContactDialog; an
     * implementation must supply both methods even if one of them does nothing.
     */
    public interface ConfirmCallback {
        public void onConfirm();
        public void onCancel();
    }

    /**
     * The title is always the sign-out string, whatever values holds, and item 0 starts checked.
     * chooiceListener fires with the item index on every tap, while confirmListener fires only on
     * OK, so the caller must remember the last tapped index to act on it.
     */
    public static void showChoiceConfirmDialog(Context context, String[] values, DialogInterface.OnClickListener chooiceListener, DialogInterface.OnClickListener confirmListener) {

        AlertDialog.Builder ab = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        ab.setTitle(R.string.sign_out);
        ab.setSingleChoiceItems(values, 0, chooiceListener)
                .setPositiveButton(R.string.alert_common_okay, confirmListener)
                .setNegativeButton(R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
                    // The empty listener leaves closing to the button's default behavior.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        ab.show();
    }


    public static void showItemChoiceDialog(Context context, String[] values, int titleId, DialogInterface.OnClickListener chooiceListener) {

        AlertDialog.Builder ab = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        ab.setTitle(titleId);
        // -1 means no item starts checked; with no buttons, the dialog closes only when the
        // listener dismisses it or the user cancels it.
        ab.setSingleChoiceItems(values, -1, chooiceListener);

        ab.show();
    }

    public static void showSingleChoiceDialog(Context context, String[] values, int selection, int titleId, DialogInterface.OnClickListener chooiceListener) {

        AlertDialog.Builder ab = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        ab.setTitle(titleId);
        // selection is the index that starts checked, or -1 for none.
        ab.setSingleChoiceItems(values, selection, chooiceListener);

        ab.show();
    }

    /**
     * Returns a dialog that has not been shown and has no buttons; the caller must call show() and
     * later dismiss it, for example from a control inside view.
     */
    public static AlertDialog createViewDialog(Context context, View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setView(view);

        return builder.create();
    }

    public static void showViewDialog(Context context, int buttonId, View view) {

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        // setCancelable(false) blocks back and outside taps, so the positive button, which only
        // closes the dialog, is the only way out.
        alt_bld.setView(view)
                .setCancelable(false)
                .setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //close dialog
                    }
                });
        alt_bld.show();

    }

    public static void showMessageResDialog(Context context, int buttonId, int messageId) {

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        // Same non-cancelable single-button pattern as showViewDialog, with a string resource as
        // the message instead of a view.
        alt_bld.setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //close dialog
                    }
                });
        alt_bld.show();

    }

    public static void showMessageTextDialog(Context context, int buttonId, String message) {

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        // Same as showMessageResDialog, but the message is ready text.
        alt_bld.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //close dialog
                    }
                });
        alt_bld.show();

    }

    /**
     * Shows the dialog at once and returns it, so the caller can dismiss it later. listener runs
     * only for the positive button, and the null negative listener just closes the dialog; because
     * it isn't cancelable, one of the two buttons must be pressed.
     */
    public static AlertDialog createMessageDialog(Context context, int titleId, int messageId, int buttonId, int cancelButtonId, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        alt_bld.setTitle(titleId)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(buttonId, listener)
                .setNegativeButton(cancelButtonId, null);

        return alt_bld.show();
    }

    /**
     * Untitled single-button variant of createMessageDialog; if listener is null, the button
     * simply closes the dialog.
     */
    public static AlertDialog createTextDialog(Context context, int buttonId, String message, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        alt_bld.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonId, listener);

        return alt_bld.show();
    }


    /**
     * The button label is fixed to OK; clickListener runs when it is pressed.
     */
    public static void showTitledMessageDialog(Context context, int titleId, int messageId, DialogInterface.OnClickListener clickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setMessage(messageId)
                .setTitle(titleId)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_common_okay, clickListener);

        builder.show();
    }

    public static void showDismissDialog(Context context, String message, DialogInterface.OnClickListener clickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        // Same shape with a dismiss-labeled button and a text message.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dismiss, clickListener);

        builder.show();
    }

    public static void showAlertDialog(Context context, String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        // The only dialog here that takes its title as text; it is not cancelable, and OK only
        // closes it.
        builder.setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_common_okay, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Okay" button, do nothing
                    }
                });
        builder.show();
    }

    public static void showYesNoDialog(Context context, String title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {

        // Uses the platform yes/no strings and stays cancelable, so back or an outside tap closes
        // it without calling either listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yesListener)
                .setNegativeButton(android.R.string.no, noListener);
        builder.show();
    }

    public static void showPositiveTitledDialog(Context context, int buttonId, int titleId, int messageId) {

        // Titled version of showMessageResDialog: it is not cancelable, and the button only closes
        // it.
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        alt_bld.setMessage(messageId)
                .setTitle(titleId)
                .setCancelable(false)
                .setPositiveButton(buttonId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //close dialog
                    }
                });
        alt_bld.show();

    }

    public static void showTitledListenerDialog(Context context, int buttonId, int titleId, int messageId, DialogInterface.OnClickListener listener) {

        // Like showPositiveTitledDialog, except that the button runs listener.
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        alt_bld.setMessage(messageId)
                .setTitle(titleId)
                .setCancelable(false)
                .setPositiveButton(buttonId, listener);
        alt_bld.show();
    }

    public static void showIconDialog (Context context, int buttonId, int icon, int titleId, String message, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        // icon is a drawable resource id shown next to the title; the message is ready text.
        alt_bld.setMessage(message)
                .setTitle(titleId)
                .setIcon(icon)
                .setCancelable(false)
                .setPositiveButton(buttonId, listener);
        alt_bld.show();
    }


}
