/*
 * Shows a cancelable dialog with no title. Its message is built from a device count and an entity
 * name, and it offers two choices, Cancel and Arm. Before the dialog is created, a caller sets
 * those values with setDeviceInfo and a listener with setListener, because onCreateDialog reads
 * them once to build the view. Each button dismisses the dialog, drops the stored reference and
 * then reports the choice to the listener if one is set.
 */
package com.ixrovik.presencepro.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jupiter.myplace.R;

public class PPArmAnywayDialogFragment extends DialogFragment {
    public static final String logTag = PPArmAnywayDialogFragment.class.getSimpleName();

    /*
	Interface Structure
	 */
    public interface ArmAnywayListener{
        void onCancel();
        void onArm();
    }

    /*
	Activity/Context
	 */
    private Context context = null;

    /**
     * Views bound from the dialog layout
     */
    @BindView(R.id.tv_message)
    TextView m_tvMessage;

    @BindView(R.id.tv_cancel)
    TextView m_tvCancel;

    @BindView(R.id.tv_arm)
    TextView m_tvArm;

    @Override
    @TargetApi(23)
    final public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    @SuppressWarnings("deprecation")
    final public void onAttach(Activity context) {
        super.onAttach(context);
        // From M on, onAttach(Context) runs first and has already stored the context, so this
        // assignment only matters on older releases, where only this overload is called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            this.context = context;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        dialog = null;
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment the dialog outlives the view, so clearing its dismiss message
        // keeps view teardown on a configuration change from dismissing the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }


    private Dialog dialog = null;

    private int  deviceCount = 0;
    private String entityName = "";

    /**
     * Must be called before the dialog is created. A count above 1 picks the plural message: 2
     * gives the plural, and 0 or 1 the singular, each formatted with entityName.
     */
    public void setDeviceInfo(int deviceCount, String entityName){
        this.deviceCount = deviceCount;
        this.entityName = entityName;
    }

    public void setListener(ArmAnywayListener listener){
        this.listener = listener;
    }
    private ArmAnywayListener listener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_open_entry_sensor);
        dialog.setCancelable(true); //allow dismissing with the back button

        // Binding must follow setContentView, because the bound views are looked up in the
        // dialog's content.
        ButterKnife.bind(this, dialog);

        m_tvMessage.setText(getString((deviceCount > 1) ? R.string.mode_entry_sensors_open : R.string.mode_entry_sensor_open, entityName));

        m_tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the Dialog itself before notifying the listener; with a null listener
                // the tap just closes it.
                dialog.dismiss();
                dialog = null;

                if(listener != null)
                    listener.onCancel();
            }
        });

        m_tvArm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog = null;

                if(listener != null)
                    listener.onArm();
            }
        });

        return dialog;
    }
}
