/*
 * Shows the values of the phrase's first category-15 parameter as a list. Tapping one stores its
 * id in that parameter, writes its name into the phrase description and returns the phrase. Cancel
 * returns RESULT_CANCELED without a phrase.
 */
package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseValuesModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/** Picker of a phrase's choice (category 15) value; returns RESULT_OK with the phrase as "RULE_INFO". */
public class PPRuleSelectEnumActivity extends Activity {

    private PPRulePhraseModel phrase = null;
    private PPRulePhraseParameterModel parameter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rules_select_enum);

        Bundle bundle = getIntent().getBundleExtra("RULE_BUNDLE");
        phrase = (PPRulePhraseModel) bundle.getSerializable("RULE_INFO");
        // Only the first parameter of category 15 is used, and the rest of onCreate reads it, so
        // the phrase is expected to have one.
        for (PPRulePhraseParameterModel each : phrase.getParameters()) {
            if (each.getCategory() == 15) {
                parameter = each;
                break;
            }
        }

        // A parameter with no values list shows an empty list instead of failing.
        final List<PPRulePhraseValuesModel> values = parameter.getValues() == null ? new ArrayList<PPRulePhraseValuesModel>() : parameter.getValues();
        List<String> names = new ArrayList<String>();
        for (PPRulePhraseValuesModel value : values) {
            names.add(value.getName());
        }

        ((TextView) findViewById(R.id.rule_instruction)).setText(parameter.getDesc());
        ListView valueListView = (ListView) findViewById(R.id.lv_rule_values);
        valueListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        valueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions match values because names was built from values in the same
                // order.
                PPRulePhraseValuesModel value = values.get(position);
                parameter.setValue(value.getId());
                // Fills the first "____" gap in the description, e.g. "Set mode to ____" becomes
                // "Set mode to Away"; quoteReplacement keeps a "$" or "\" in a name from being
                // read as a group reference.
                phrase.setDesc(phrase.getDesc().replaceFirst("____", Matcher.quoteReplacement(value.getName())));
                Intent intent = new Intent();
                intent.putExtra("RULE_INFO", phrase);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.btn_rule_left1);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
