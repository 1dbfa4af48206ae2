/*
 * Lists rule phrases to pick from. Each rule_item_row shows only the phrase's description, with
 * the icon and plus mark hidden, and getPhrase returns the typed model at a tapped position. The
 * list is held by reference, so the caller's later changes show after notifyDataSetChanged.
 */
package com.ixrovik.presencepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.models.rules.PPRulePhraseModel;

import java.util.List;

/**
 * The phrase picker of the rule screen: each phrase's description, with "____" where a value goes.
 */
public class PhraseAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private List<PPRulePhraseModel> phrases = null;

    public PhraseAdapter(Context context, List<PPRulePhraseModel> phrases) {
        this.inflater = LayoutInflater.from(context);
        this.phrases = phrases;
    }

    public PPRulePhraseModel getPhrase(int position) {
        return phrases.get(position);
    }

    @Override
    public int getCount() {
        return phrases.size();
    }

    @Override
    public Object getItem(int position) {
        return phrases.get(position);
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
        // rule_item_row is shared with the device and property lists, so the parts this list
        // doesn't use are hidden on every bind, recycled rows included.
        convertView.findViewById(R.id.tv_rule_item_icon).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.tv_rule_item_text)).setText(phrases.get(position).getDesc());
        convertView.findViewById(R.id.tv_rule_item_plus).setVisibility(View.GONE);
        return convertView;
    }
}
