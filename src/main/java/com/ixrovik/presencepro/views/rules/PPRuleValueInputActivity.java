/*
 * Lets the user type a whole number for a rule phrase's parameter and returns the changed phrase
 * to the screen that opened this one. onCreate reads the serialized phrase from the "RULE_BUNDLE"
 * bundle and keeps the first category 1 parameter in a field. It then fills the instruction and
 * the edit box from that parameter. submitValue later checks the typed text against the same
 * parameter's bounds before it updates both the parameter and the phrase, so the two fields set in
 * onCreate are shared state for the save button.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;

/** Number input, within its bounds, for a phrase's first category 1 parameter; answers like the wheel picker (1112, cancel 1126, back 2122). */
public class PPRuleValueInputActivity extends Activity {

    private PPRulePhraseModel phrase = null;
    private PPRulePhraseParameterModel parameter = null;
    private EditText valueEdit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rules_value_input);

        Bundle bundle = getIntent().getBundleExtra("RULE_BUNDLE");
        phrase = (PPRulePhraseModel) bundle.getSerializable("RULE_INFO");
        // Only the first category 1 parameter is used; any later ones are ignored by both the
        // instruction and the check on save.
        for (PPRulePhraseParameterModel each : phrase.getParameters()) {
            if (each.getCategory() == 1) {
                parameter = each;
                break;
            }
        }

        TextView instructionView = (TextView) findViewById(R.id.rule_instruction);
        // The range form of the instruction needs both bounds; with one bound or none, only the
        // description is shown.
        if (parameter.getMinValue() != null && parameter.getMaxValue() != null) {
            instructionView.setText(getString(R.string.rule_value_range, parameter.getDesc(), parameter.getMinValue(), parameter.getMaxValue()));
        } else {
            instructionView.setText(parameter.getDesc());
        }
        valueEdit = (EditText) findViewById(R.id.et_rule_value);
        // The stored value is a string and prefills the box, so saving without editing resubmits
        // it and it goes through the same checks.
        valueEdit.setText(parameter.getValue());

        Button cancelButton = (Button) findViewById(R.id.btn_rule_left1);
        Button saveButton = (Button) findViewById(R.id.btn_rule_right);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1126);
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitValue();
            }
        });
    }

    /** A number outside the bounds, or no number, shows a message and keeps the screen open. */
    private void submitValue() {
        int value;
        try {
            // trim lets " 42 " parse; empty text, non-digits, decimals or numbers beyond the int
            // range throw and only show the message.
            value = Integer.parseInt(valueEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.rule_value_not_number, Toast.LENGTH_SHORT).show();
            return;
        }
        // Each bound is checked only when present and is parsed from its stored string; bounds are
        // inclusive, so with min "5" and max "30", both 5 and 30 pass and 31 is refused.
        if ((parameter.getMinValue() != null && value < Integer.parseInt(parameter.getMinValue()))
                || (parameter.getMaxValue() != null && value > Integer.parseInt(parameter.getMaxValue()))) {
            Toast.makeText(this, getString(R.string.rule_value_out_of_range, parameter.getMinValue(), parameter.getMaxValue()), Toast.LENGTH_SHORT).show();
            return;
        }

        // Storing String.valueOf(value) rewrites the typed text in canonical form, so "007" is
        // saved as "7".
        parameter.setValue(String.valueOf(value));
        // Only the first "____" in the phrase text is filled, so "Heat to ____ degrees" with 7
        // becomes "Heat to 7 degrees"; a phrase without the placeholder keeps its text.
        phrase.setDesc(phrase.getDesc().replaceFirst("____", String.valueOf(value)));
        Intent intent = new Intent();
        // The whole phrase goes back under "RULE_INFO", now as a direct extra rather than inside a
        // bundle.
        intent.putExtra("RULE_INFO", phrase);
        setResult(1112, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(2122);
        finish();
    }
}
