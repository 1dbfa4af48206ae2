/*
 * Fills the fragment's view fields from a source view by resource id, and clears them when
 * unbound. The constructor looks up every field once; the label passed with each lookup names the
 * field in the error raised when the view is absent or, for typed lookups, of the wrong class. The
 * fragment's field names and types must match these assignments. Click listeners, typefaces and
 * text are set by the fragment itself after binding, not here.
 */
package com.ixrovik.presencepro.dialogs;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class PPMonitorKeypadDialogFragment_ViewBinding implements Unbinder {
    /**
     * Holds the bound fragment until unbind; a null value marks bindings as already released.
     */
    private PPMonitorKeypadDialogFragment target;

    public PPMonitorKeypadDialogFragment_ViewBinding(PPMonitorKeypadDialogFragment target, View source) {
        this.target = target;

        // TextView and RelativeLayout fields use typed lookups that check the class; fields
        // declared as plain View use untyped lookups.
        target.m_KeypadLayout = Utils.findRequiredViewAsType(source, R.id.layout_keypad, "field 'm_KeypadLayout'", RelativeLayout.class);
        target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'm_tvTitle'", TextView.class);
        target.m_tvBack = Utils.findRequiredViewAsType(source, R.id.tv_back, "field 'm_tvBack'", TextView.class);
        target.m_tvKeypadToggle = Utils.findRequiredViewAsType(source, R.id.tv_keypad_toggle, "field 'm_tvKeypadToggle'", TextView.class);
        target.m_tvSoundToggle = Utils.findRequiredViewAsType(source, R.id.tv_sound_toggle, "field 'm_tvSoundToggle'", TextView.class);
        // The code and password containers are bound as plain views, so any view type in the
        // layout fits them.
        target.m_KeypadLayoutCode = Utils.findRequiredView(source, R.id.layout_code, "field 'm_KeypadLayoutCode'");
        target.m_KeypadLayoutPassword = Utils.findRequiredView(source, R.id.layout_password, "field 'm_KeypadLayoutPassword'");
        target.m_tvEmail = Utils.findRequiredViewAsType(source, R.id.tv_email, "field 'm_tvEmail'", TextView.class);
        target.m_etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'm_etPassword'", TextView.class);
        target.m_tvOkay = Utils.findRequiredViewAsType(source, R.id.tv_okay, "field 'm_tvOkay'", TextView.class);
        target.m_tvCircle1 = Utils.findRequiredViewAsType(source, R.id.circle_1, "field 'm_tvCircle1'", TextView.class);
        target.m_tvCircle2 = Utils.findRequiredViewAsType(source, R.id.circle_2, "field 'm_tvCircle2'", TextView.class);
        target.m_tvCircle3 = Utils.findRequiredViewAsType(source, R.id.circle_3, "field 'm_tvCircle3'", TextView.class);
        target.m_tvCircle4 = Utils.findRequiredViewAsType(source, R.id.circle_4, "field 'm_tvCircle4'", TextView.class);
        target.m_tvKeypad1 = Utils.findRequiredView(source, R.id.keypad_1, "field 'm_tvKeypad1'");
        target.m_tvKeypad2 = Utils.findRequiredView(source, R.id.keypad_2, "field 'm_tvKeypad2'");
        target.m_tvKeypad3 = Utils.findRequiredView(source, R.id.keypad_3, "field 'm_tvKeypad3'");
        target.m_tvKeypad4 = Utils.findRequiredView(source, R.id.keypad_4, "field 'm_tvKeypad4'");
        target.m_tvKeypad5 = Utils.findRequiredView(source, R.id.keypad_5, "field 'm_tvKeypad5'");
        target.m_tvKeypad6 = Utils.findRequiredView(source, R.id.keypad_6, "field 'm_tvKeypad6'");
        target.m_tvKeypad7 = Utils.findRequiredView(source, R.id.keypad_7, "field 'm_tvKeypad7'");
        target.m_tvKeypad8 = Utils.findRequiredView(source, R.id.keypad_8, "field 'm_tvKeypad8'");
        target.m_tvKeypad9 = Utils.findRequiredView(source, R.id.keypad_9, "field 'm_tvKeypad9'");
        target.m_tvKeypadClear = Utils.findRequiredView(source, R.id.keypad_clear, "field 'm_tvKeypadClear'");
        target.m_tvKeypad0 = Utils.findRequiredView(source, R.id.keypad_0, "field 'm_tvKeypad0'");
        target.m_tvKeypadBack = Utils.findRequiredView(source, R.id.keypad_back, "field 'm_tvKeypadBack'");
        target.m_KeypadClearIcon = Utils.findRequiredViewAsType(source, R.id.tv_keypad_clear, "field 'm_KeypadClearIcon'", TextView.class);
        target.m_KeypadBackIcon = Utils.findRequiredViewAsType(source, R.id.tv_keypad_back, "field 'm_KeypadBackIcon'", TextView.class);
    }

    /**
     * Works only once: the target is cleared before the fields are nulled, so a second call throws
     * instead of touching a fragment that was released.
     */
    @Override
    public void unbind() {
        PPMonitorKeypadDialogFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Each field set in the constructor is nulled here, so the fragment stops holding views
        // after its dialog is gone.
        target.m_KeypadLayout = null;
        target.m_tvTitle = null;
        target.m_tvBack = null;
        target.m_tvKeypadToggle = null;
        target.m_tvSoundToggle = null;
        target.m_KeypadLayoutCode = null;
        target.m_KeypadLayoutPassword = null;
        target.m_tvEmail = null;
        target.m_etPassword = null;
        target.m_tvOkay = null;
        target.m_tvCircle1 = null;
        target.m_tvCircle2 = null;
        target.m_tvCircle3 = null;
        target.m_tvCircle4 = null;
        target.m_tvKeypad1 = null;
        target.m_tvKeypad2 = null;
        target.m_tvKeypad3 = null;
        target.m_tvKeypad4 = null;
        target.m_tvKeypad5 = null;
        target.m_tvKeypad6 = null;
        target.m_tvKeypad7 = null;
        target.m_tvKeypad8 = null;
        target.m_tvKeypad9 = null;
        target.m_tvKeypadClear = null;
        target.m_tvKeypad0 = null;
        target.m_tvKeypadBack = null;
        target.m_KeypadClearIcon = null;
        target.m_KeypadBackIcon = null;
    }

}
