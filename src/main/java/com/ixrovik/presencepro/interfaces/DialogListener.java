/*
 * Dialog callback: onSubmit passes an error string, and onConfirm takes nothing.
 */
package com.ixrovik.presencepro.interfaces;

public interface DialogListener {
    void onSubmit(String error);

    void onConfirm();
}
