/*
 * Fills a keypad dialog fragment's view fields by looking up each id in a root view, and sets
 * every one of them back to null in unbind. The constructor does all lookups at once, so every id
 * it names must be present in the layout. A missing view, or one of the wrong type, makes the
 * lookup throw and leaves the binding unfinished. Each instance binds one target and can be
 * unbound only once.
 */
package com.ixrovik.presencepro.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jupiter.myplace.R;

public class PPKeypadDialogFragment_ViewBinding implements Unbinder {
  private PPKeypadDialogFragment target;

  /**
   * The source view must already hold the inflated keypad layout, since each lookup searches it by
   * id.
   */
  public PPKeypadDialogFragment_ViewBinding(PPKeypadDialogFragment target, View source) {
    this.target = target;

    // Layout, logo and mode-row containers come first, then one image per mode: home, stay, away
    // and test.
    target.m_KeypadLayout = Utils.findRequiredViewAsType(source, R.id.layout_keypad, "field 'm_KeypadLayout'", RelativeLayout.class);
    target.m_ivLogo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'm_ivLogo'", ImageView.class);
    target.m_LayoutModes = Utils.findRequiredViewAsType(source, R.id.ll_modes, "field 'm_LayoutModes'", LinearLayout.class);
    target.m_ivHome = Utils.findRequiredViewAsType(source, R.id.iv_mode_home, "field 'm_ivHome'", ImageView.class);
    target.m_ivStay = Utils.findRequiredViewAsType(source, R.id.iv_mode_stay, "field 'm_ivStay'", ImageView.class);
    target.m_ivAway = Utils.findRequiredViewAsType(source, R.id.iv_mode_away, "field 'm_ivAway'", ImageView.class);
    target.m_ivTest = Utils.findRequiredViewAsType(source, R.id.iv_mode_test, "field 'm_ivTest'", ImageView.class);
    // Back action, keypad and sound toggles, and the two text lines for mode status and detail.
    target.m_tvBack = Utils.findRequiredViewAsType(source, R.id.tv_back, "field 'm_tvBack'", TextView.class);
    target.m_tvKeypadToggle = Utils.findRequiredViewAsType(source, R.id.tv_keypad_toggle, "field 'm_tvKeypadToggle'", TextView.class);
    target.m_tvSoundToggle = Utils.findRequiredViewAsType(source, R.id.tv_sound_toggle, "field 'm_tvSoundToggle'", TextView.class);
    target.m_tvModeStatus = Utils.findRequiredViewAsType(source, R.id.tv_modes_status, "field 'm_tvModeStatus'", TextView.class);
    target.m_tvModeDetail = Utils.findRequiredViewAsType(source, R.id.tv_modes_detail, "field 'm_tvModeDetail'", TextView.class);
    // These two panels, like the keypad keys below, use findRequiredView, which checks only that
    // the id exists and returns a plain View with no type check.
    target.m_KeypadLayoutCode = Utils.findRequiredView(source, R.id.layout_code, "field 'm_KeypadLayoutCode'");
    target.m_KeypadLayoutPassword = Utils.findRequiredView(source, R.id.layout_password, "field 'm_KeypadLayoutPassword'");
    target.m_tvEmail = Utils.findRequiredViewAsType(source, R.id.tv_email, "field 'm_tvEmail'", TextView.class);
    // The password field is bound through the TextView type, so any view of that type or a
    // subclass passes the check.
    target.m_etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'm_etPassword'", TextView.class);
    target.m_tvOkay = Utils.findRequiredViewAsType(source, R.id.tv_okay, "field 'm_tvOkay'", TextView.class);
    // Four indicator views, bound in order from 1 to 4, separate from the keypad keys.
    target.m_tvCircle1 = Utils.findRequiredViewAsType(source, R.id.circle_1, "field 'm_tvCircle1'", TextView.class);
    target.m_tvCircle2 = Utils.findRequiredViewAsType(source, R.id.circle_2, "field 'm_tvCircle2'", TextView.class);
    target.m_tvCircle3 = Utils.findRequiredViewAsType(source, R.id.circle_3, "field 'm_tvCircle3'", TextView.class);
    target.m_tvCircle4 = Utils.findRequiredViewAsType(source, R.id.circle_4, "field 'm_tvCircle4'", TextView.class);
    // Twelve keypad keys (digits 1 to 9, clear, 0 and back), bound by id alone.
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
    // Clear and back each also have a separate TextView, bound from a different id than the key
    // itself.
    target.m_KeypadClearIcon = Utils.findRequiredViewAsType(source, R.id.tv_keypad_clear, "field 'm_KeypadClearIcon'", TextView.class);
    target.m_KeypadBackIcon = Utils.findRequiredViewAsType(source, R.id.tv_keypad_back, "field 'm_KeypadBackIcon'", TextView.class);
  }

  @Override
  public void unbind() {
    PPKeypadDialogFragment target = this.target;
    // The target is cleared before the fields, so a second call fails here instead of nulling the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor goes back to null, releasing the views from the fragment.
    target.m_KeypadLayout = null;
    target.m_ivLogo = null;
    target.m_LayoutModes = null;
    target.m_ivHome = null;
    target.m_ivStay = null;
    target.m_ivAway = null;
    target.m_ivTest = null;
    target.m_tvBack = null;
    target.m_tvKeypadToggle = null;
    target.m_tvSoundToggle = null;
    target.m_tvModeStatus = null;
    target.m_tvModeDetail = null;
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
