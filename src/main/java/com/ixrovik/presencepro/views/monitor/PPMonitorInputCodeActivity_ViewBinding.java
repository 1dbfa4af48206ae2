/*
 * Fills the keypad activity's annotated view fields by looking up ids under a root view, and
 * clears them again on unbind. The constructor runs when ButterKnife.bind is called on the
 * activity. Each id goes through ButterKnife's required-view helpers, which fail instead of
 * leaving a field null when a view is missing, and the TextView lookups also cast the result.
 * unbind drops the activity reference first and then nulls every field, so a second unbind hits
 * the null-target check.
 */
package com.ixrovik.presencepro.views.monitor;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class PPMonitorInputCodeActivity_ViewBinding implements Unbinder {
    /**
     * Set from construction until unbind; when it is null, the bindings count as already cleared.
     */
    private PPMonitorInputCodeActivity target;

    /**
     * The quoted field names only label the error message when a lookup fails. The digit keys and
     * the back and clear containers are typed as plain View, while the circles, icon labels, title
     * and tip are TextView.
     */
    public PPMonitorInputCodeActivity_ViewBinding(PPMonitorInputCodeActivity target, View source) {
        this.target = target;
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
        target.m_tvKeypadClear = Utils.findRequiredViewAsType(source, R.id.tv_keypad_clear, "field 'm_tvKeypadClear'", TextView.class);
        target.m_tvKeypad0 = Utils.findRequiredView(source, R.id.keypad_0, "field 'm_tvKeypad0'");
        target.m_tvKeypadBack = Utils.findRequiredViewAsType(source, R.id.tv_keypad_back, "field 'm_tvKeypadBack'", TextView.class);
        target.m_keypadBack = Utils.findRequiredView(source, R.id.keypad_back, "field 'm_keypadBack'");
        target.m_keypadClear = Utils.findRequiredView(source, R.id.keypad_clear, "field 'm_keypadClear'");
        target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_input_code_title, "field 'm_tvTitle'", TextView.class);
        target.m_tvTip = Utils.findRequiredViewAsType(source, R.id.tv_input_code_tip, "field 'm_tvTip'", TextView.class);
    }

    @Override
    public void unbind() {
        // Copies the reference into a local so the field can be cleared before the view fields are
        // nulled.
        PPMonitorInputCodeActivity target = this.target;
        if (target == null) {
            // Calling unbind a second time is an error, not a no-op.
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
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
            target.m_keypadBack = null;
            target.m_keypadClear = null;
            target.m_tvTitle = null;
            target.m_tvTip = null;
        }
    }
}
