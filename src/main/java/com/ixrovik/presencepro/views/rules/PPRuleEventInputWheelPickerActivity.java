package com.ixrovik.presencepro.views.rules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseParameterModel;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseValuesModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Displays an instruction as well as a scrollable list of values for the user to choose from.
 */
public class PPRuleEventInputWheelPickerActivity extends Activity {

    private static final String TAG = PPRuleEventInputWheelPickerActivity.class.getSimpleName();

    private View ruleHeader = null;
    private Button cancelButton = null;
    private Button saveButton = null;
    private WheelPicker wheelPicker = null;
    private TextView instructionView = null;

    /**
     * Index into phrase.getParameters() of the parameter edited here, passed in as "requestCode".
     */
    private int currentIndex;
    private int inputCount;
    private String selectedValue;
    private String selectedId;
    private List<Integer> inputIndices = null;
    /**
     * True when the first input parameter is not at index 0. It decides whether submitValue compares
     * currentIndex with inputCount or with the last input index.
     */
    private boolean hasLeadingInput;
    private List<PPRulePhraseValuesModel> values;
    private List<String> valueNames;
    private LinearLayout backgroundLayout;

    // Rule Properties Model
    private PPRulePhraseParameterModel parameter = null;
    private PPRulePhraseModel phrase = null;

    /*
        Sets up the necessary views and data (phrase and parameter)
        determined from the intent bundle.
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rule_event_input_wheelpicker);

        // Any exception here is only printed, and setupViews still runs.
        try {
            Bundle bundle = getIntent().getBundleExtra("RULE_BUNDLE");
            phrase = (PPRulePhraseModel) bundle.getSerializable("RULE_INFO");
            currentIndex = bundle.getInt("requestCode");
            inputCount = bundle.getInt("numberOfInput");

            collectInputIndices(phrase);

            List<PPRulePhraseParameterModel> parameters = phrase.getParameters();

            // The parameter is assigned only when the phrase has at least one parameter.
            // currentIndex must be a valid index.
            if (parameters.size() > 0) {
                // Get the parameter at the current index
                parameter = parameters.get(currentIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupViews();
    }

    private void setupViews() {

        // Setup UI components for the event input activity
        ruleHeader = findViewById(R.id.rule_header);
        cancelButton = (Button) ruleHeader.findViewById(R.id.btn_rule_left1);
        saveButton = (Button) ruleHeader.findViewById(R.id.btn_rule_right);

        wheelPicker = (WheelPicker) findViewById(R.id.wp_values);

        instructionView = (TextView) findViewById(R.id.rule_instruction);

        cancelButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);

        List<PPRulePhraseValuesModel> valueList = parameter.getValues();

        cancelButton.setText(getString(R.string.button_cancel));
        saveButton.setText(getString(R.string.button_save));

        cancelButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        instructionView.setText(parameter.getDesc());

        // values is reused across calls, while valueNames is rebuilt each time.
        if (values == null) {
            values = new ArrayList<PPRulePhraseValuesModel>();
        } else {
            values.clear();
        }
        valueNames = new ArrayList<String>();

        // There are two modes: an explicit value list, or an integer range from min to max. In
        // range mode values stays empty.
        if (valueList != null && valueList.size() > 0) {
            // If valueList contains values add it to the values and valueNames arrays.
            for (PPRulePhraseValuesModel value:valueList) {
                if (value != null) {
                    values.add(value);
                    valueNames.add(value.getName());
                }
            }

            //If valueNames and values contain items pick the first item as our selected value and id.
            if (valueNames.size() > 0 && values.size() > 0) {
                selectedValue = valueNames.get(0);
                selectedId = values.get(0).getId();
            }
            // valueNames to wheelPicker for it to display the values.
            wheelPicker.setData(valueNames);

            // Keep tracks of the selected value and id whenever selections are made on the wheelPicker.
            wheelPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
                @Override
                public void onItemSelected(WheelPicker picker, Object data, int position) {
                    selectedValue = (String) wheelPicker.getData().get(position);

                    if (!values.isEmpty()) {
                        selectedId = values.get(position).getId();
                    } else {
                        selectedId = selectedValue;
                    }
                }
            });
    // If we have a max and min value we are only interested in getting the correct range.
        } else if (parameter.getMinValue() != null && parameter.getMaxValue() != null){

            int min = Integer.parseInt(parameter.getMinValue());
            int max = Integer.parseInt(parameter.getMaxValue());

            // Pick the starting position of the wheelPicker
            selectedValue = parameter.getValue();
            selectedId = selectedValue;

            // Counts range values up to the current value. For example, min 1, max 10 and value 4
            // give a count of 4, which selects position 3 ("4"). A value below min leaves the
            // selection unchanged, and a value above max selects the last item.
            int currentPosition = 0;
            // Add values from minValue to maxValue to valueNames.
            for (int i = min; i <= max; i++) {
                valueNames.add(Integer.toString(i));
                int iValue = Integer.parseInt(selectedValue);
                if ( i <= iValue) {
                    currentPosition++;
                }
            }
            wheelPicker.setData(valueNames);
            if (currentPosition > 0) {
                wheelPicker.setSelectedItemPosition(currentPosition - 1);
            }
            // Keep tracks of the selected value and id whenever selections are made on the wheelPicker.
            wheelPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
                @Override
                public void onItemSelected(WheelPicker picker, Object data, int position) {
                    selectedValue = (String) wheelPicker.getData().get(position);

                    // In range mode values is empty, so the id is the shown number itself.
                    if (!values.isEmpty()) {
                        selectedId = values.get(position).getId();
                    } else {
                        selectedId = selectedValue;
                    }
                }
            });
        }
        backgroundLayout = (LinearLayout) findViewById(R.id.ll_background);

        if (PPApp.dataStore.isDeveloperMode()) {
            backgroundLayout.setBackgroundResource(R.color.developer_mode);
        }
    }

    // Takes in the value (if picker has been scrolled) from the user and updates that value to the selected property.
    // Takes the user to the next input event or dismisses the activity.
    private void submitValue() {

        // Put the corresponding name to the desc
        String desc = phrase.getDesc();
        // The first "____" in the description gets the shown name, while the parameter stores the
        // id. Each save fills the next blank in order.
        if (selectedValue != null) {
            desc = desc.replaceFirst("____", Matcher.quoteReplacement(selectedValue));
        }
        phrase.setDesc(desc);
        parameter.setValue(selectedId);

        AppLogger.logDebug(TAG, "After m_RulePropertiesModel.getDesc() = " + phrase.getDesc());

        // 1111 means more input follows and 1112 means this was the last input. For example, with
        // no leading input and inputCount 2, index 0 gives 1111 and index 1 gives 1112. With
        // inputs at indices 1 and 2, index 1 gives 1111 (2 ≤ 2) and index 2 gives 1112.
        currentIndex++;
        Intent intent = new Intent();
        intent.putExtra("requestCode", currentIndex);
        intent.putExtra("RULE_INFO", phrase);

        if (hasLeadingInput) {
            // The first input is not the first parameter: the current index may equal the last input index.
            if (currentIndex <= inputIndices.get(inputIndices.size() - 1)) {
                setResult(1111, intent);
            } else {
                setResult(1112, intent);
            }
        } else {
            // The first parameter is an input, or there are no inputs.
            if (currentIndex < inputCount) {
                setResult(1111, intent);
            } else {
                setResult(1112, intent);
            }
        }
        finish();
    }

    // Listener to handle the clicks from the cancelButton and saveButton found in ruleHeader.
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_rule_left1:
                    // Cancel button is clicked.
                    // Finish this activity without saving
                    setResult(1126);
                    finish();
                    break;
                case R.id.btn_rule_right:
                    // Save button is clicked.
                    // Update the property value
                    submitValue();
                    break;
            }
        }
    };

    // When back is pressed instead of cancel or save
    @Override
    public void onBackPressed() {
        // Back uses its own code, separate from cancel's 1126.
        setResult(2122);
        finish();
    }

    // Finds and adds all inputs of a phrase to inputIndices
    private void collectInputIndices(PPRulePhraseModel phrase) {
        // Parameters of category 1 or 13 count as inputs. For example, categories [0, 1, 13] give
        // indices [1, 2] and set hasLeadingInput. With no inputs, hasLeadingInput stays false.
        inputIndices = new ArrayList<Integer>();
        for (int i = 0; i < phrase.getParameters().size(); i++) {
            if (phrase.getParameters().get(i).getCategory() == 1 || phrase.getParameters().get(i).getCategory() == 13) {
                inputIndices.add(i);
                AppLogger.logDebug(TAG, "Number of Input = " + i);
            }
        }

        // Checks whether or not the inputIndices has any items in it and then check which index
        // it has (if the index is 0).
        if (inputIndices.size() > 0 && inputIndices.get(0) > 0) {
            hasLeadingInput = true;
        }
    }
}
