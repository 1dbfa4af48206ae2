/*
 * Lists a rule's conditions or actions as text rows. Only the last row carries the plus mark. Its
 * tap sends the rule screen to pick a device for a new condition or action, chosen by the type
 * given at construction.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.views.rules.PPRuleCreateActivity;
import com.ixrovik.virtuoso.models.rules.PPRulePropertyModel;

import java.util.List;

/** Condition (type 1) or action (type 2) rows of the rule screen; the last row's "+" adds one unless hidden. */
public class RulePropertyAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context = null;
    private List<PPRulePropertyModel> rules = null;
    private int type = 0;
    /**
     * Set through setPlusHidden; while it is true, no row shows the plus mark.
     */
    private boolean plusHidden = false;

    /**
     * The list is kept by reference, so the screen's changes to it show after notifyDataSetChanged.
     */
    public RulePropertyAdapter(Context context, List<PPRulePropertyModel> rules, int type) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.rules = rules;
        this.type = type;
    }

    public void setPlusHidden(boolean hidden) {
        // The redraw applies the new state to rows already on screen.
        plusHidden = hidden;
        notifyDataSetChanged();
    }

    public PPRulePropertyModel getRule(int position) {
        return rules.get(position);
    }

    @Override
    public int getCount() {
        return rules.size();
    }

    @Override
    public Object getItem(int position) {
        return rules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rule_item_row, parent, false);
        }
        convertView.findViewById(R.id.tv_rule_item_icon).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.tv_rule_item_text)).setText(rules.get(position).getRuleText());

        TextView plusView = (TextView) convertView.findViewById(R.id.tv_rule_item_plus);
        // Example: with three rules only position 2 shows the plus mark. With an empty list there
        // are no rows, so there is no plus mark to tap.
        plusView.setVisibility(position == getCount() - 1 && !plusHidden ? View.VISIBLE : View.GONE);
        plusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a PPRuleCreateActivity, or the cast throws. Any type other
                // than 1 is taken as an action.
                if (type == 1) {
                    ((PPRuleCreateActivity) context).showConditionDevices();
                } else {
                    ((PPRuleCreateActivity) context).showActionDevices();
                }
            }
        });
        return convertView;
    }
}
