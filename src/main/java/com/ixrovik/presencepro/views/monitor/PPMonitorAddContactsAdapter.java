/*
 * Backs a list for picking one contact: the constructor copies the contacts from AddContactsState
 * into a displayed list, and getView renders each entry as either a separator title row or a
 * contact row with a radio button. A row click moves the checked flag to that contact and notifies
 * the ContactSelectListener. ContactFilter narrows the full list by a search string, regroups the
 * matches under newly built separator entries and swaps the result in as the displayed list, while
 * resetList restores the full list. Both paths rewrite the bIsLast flag on the shared contact
 * models, which getView uses to pick the bottom row background.
 */
package com.ixrovik.presencepro.views.monitor;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.device.AddContactsState;
import com.ixrovik.virtuoso.models.PPContactModel;

import java.util.ArrayList;
import java.util.List;

public class PPMonitorAddContactsAdapter extends BaseAdapter implements Filterable {
    private static final String className = PPMonitorAddContactsAdapter.class.getSimpleName();

    private Context context;
    /**
     * The list the ListView reads; it starts as a copy of allContacts and after a non-empty filter
     * is replaced by the filter's own result list.
     */
    private List<PPContactModel> displayedContacts = null;
    /**
     * Source list for filtering and resets; the reference is never replaced after construction,
     * though the flags of its models are changed.
     */
    private List<PPContactModel> allContacts = null;
    private Filter contactFilter = null;
    /**
     * Written by performFiltering and read through hasFilterResults; true when the last filter
     * matched at least one contact.
     */
    private Boolean filterHasResults = false;
    /**
     * 8dp converted to pixels once, then used as top and bottom padding of the email line for a
     * contact with no name.
     */
    private int padding = 0;
    private ContactSelectListener listener;
    /**
     * Contact whose row was clicked last; its bChecked is cleared when another row is clicked, so
     * only one radio button ends up checked.
     */
    private PPContactModel selectedContact;

    public PPMonitorAddContactsAdapter(Context context, ContactSelectListener listener) {
        this.context = context;
        this.listener = listener;

        allContacts = AddContactsState.getInstance().getContacts(false);

        // Add all contacts to the displayed list so we can show them
        displayedContacts = new ArrayList<PPContactModel>();
        displayedContacts.addAll(allContacts);

        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        // Example: on a screen with density 2.0, 8dp gives 16 pixels.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, dm);
    }

    public boolean hasFilterResults() {
        return filterHasResults;
    }

    public PPContactModel getSelectedContact() {
        return selectedContact;
    }

    @Override
    public int getCount() {
        return displayedContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return displayedContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Separators and contacts get different types, so the ListView only recycles separator rows
     * into separator rows and contact rows into contact rows, which keeps the holder fields filled
     * in getView valid on reuse; type 0 is returned only when the displayed list is empty.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;

        if (displayedContacts != null && !displayedContacts.isEmpty()) {
            PPContactModel model = displayedContacts.get(position);
            type = model.bIsSeperator ? 1 : 2;
        }

        return type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PPContactModel contact = (PPContactModel) getItem(position);
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ContactViewHolder holder;
        // A new view is inflated from the layout matching this entry, and only the holder fields
        // for that kind of row are filled.
        if (convertView == null) {
            convertView = li.inflate(getRowLayout(contact.bIsSeperator), parent, false);

            holder = new ContactViewHolder();
            if (contact.bIsSeperator) {
                holder.separatorView = (TextView) convertView.findViewById(R.id.tv_separator_title);
            } else {
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_contact_name);
                holder.emailView = (TextView) convertView.findViewById(R.id.tv_contact_email);
                holder.phoneView = (TextView) convertView.findViewById(R.id.tv_contact_phone);
                holder.inviteCheck = (RadioButton) convertView.findViewById(R.id.cb_invite);
                // don't change checked status by click on checkbox
                holder.inviteCheck.setClickable(false);
            }

            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        if (contact.bIsSeperator) {
            holder.separatorView.setText(contact.sName);
        } else {
            // Only the final entry of a filter result has bIsLast set, so it alone gets the bottom
            // background; the background is set on every bind because a recycled view keeps the
            // previous one.
            if (contact.bIsLast) {
                convertView.setBackgroundResource(R.drawable.list_bg_bottom);
            } else {
                convertView.setBackgroundResource(R.drawable.list_bg);
            }

            holder.nameView.setText(contact.sName);
            holder.emailView.setText(contact.sEmail);
            holder.phoneView.setText(contact.sPhone);
            holder.inviteCheck.setChecked(contact.bChecked);

            // A contact with an empty name hides the name line; the else branch restores padding
            // and visibility because the same view may later be reused for a named contact.
            if (TextUtils.isEmpty(contact.sName)) {
                holder.nameView.setVisibility(View.GONE);
                // align item vertically
                holder.emailView.setPadding(0, padding, 0, padding);
            } else {
                holder.emailView.setPadding(0, 0, 0, 0);
                holder.nameView.setVisibility(View.VISIBLE);
            }

            // A new listener is set on every bind so the click refers to this position's contact.
            // Clicking clears the previous selection's flag and checks this one, and clicking the
            // already selected row leaves it checked. onContactSelected runs before
            // selectedContact is updated, so during that callback getSelectedContact still returns
            // the earlier choice; notifyDataSetChanged then redraws the radio buttons from the
            // flags.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedContact != null) {
                        selectedContact.bChecked = false;
                    }
                    contact.bChecked = true;
                    listener.onContactSelected();
                    selectedContact = contact;
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }

    public int getRowLayout(boolean bIsSeperator) {
        return bIsSeperator ? R.layout.common_list_seperator : R.layout.monitor_add_contacts_row;
    }

    /**
     * Puts every contact from allContacts back into view; getCount and getView read only
     * displayedContacts, so this must run after the search is cleared.
     */
    public void resetList() {
        // After a filter, displayedContacts is the filter's result list. Clearing it here leaves
        // the allContacts list untouched; only the last flags from the filter are cleared.
        displayedContacts.clear();
        for (PPContactModel model : allContacts) {
            model.bIsLast = false;
        }
        displayedContacts.addAll(allContacts);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused, so repeated filter calls share one Filter instance.
        if (contactFilter == null) {
            contactFilter = new ContactFilter();
        }

        return contactFilter;
    }

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Filter runs this method off the UI thread, so filterHasResults can change before
            // publishResults swaps the displayed list.
            FilterResults results = new FilterResults();

            ArrayList<PPContactModel> filterList = filterContacts(allContacts, constraint.toString());

            results.values = filterList;
            results.count = filterList.size();

            if (results.count > 0) {
                filterHasResults = true;
            } else {
                filterHasResults = false;
            }

            return results;

        } // END protected FilterResults performFiltering

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // An empty result clears the list currently displayed and invalidates the data set;
            // otherwise the filter's list becomes the displayed list.
            if (results.count == 0) {
                displayedContacts.clear();
                notifyDataSetInvalidated();
            } else {
                displayedContacts = (List<PPContactModel>) results.values;
                notifyDataSetChanged();
            }

        } // END public void publishResults

        /**
         * Matching is a case-insensitive substring test on name, phone and email; an empty
         * constraint matches every non-separator entry because every string contains the empty
         * string. Existing separators are skipped and new ones built.
         */
        private ArrayList<PPContactModel> filterContacts(List<PPContactModel> originList, String constraint) {
            final ArrayList<PPContactModel> filterList = new ArrayList<PPContactModel>();

            ArrayList<PPContactModel> filterRecommendList = new ArrayList<PPContactModel>();
            ArrayList<PPContactModel> filterNormalList = new ArrayList<PPContactModel>();

            for (PPContactModel model : originList) {
                // Flags on every model are cleared first, so only the last entry of this result
                // ends up marked.
                model.bIsLast = false;
                if (!model.bIsSeperator) {
                    if (model.sName.toUpperCase().contains(constraint.toUpperCase())
                            || model.sPhone.toUpperCase().contains(constraint.toUpperCase())
                            || model.sEmail.toUpperCase().contains(constraint.toUpperCase())) {
                        filterList.add(model);
                    }
                }
            }

            // Matches are split into recommended and other contacts, each group headed by a
            // separator created for its first member, keeping the original order inside each
            // group. Example: matches Ann (recommended) and Dan give Recommended Contacts, Ann,
            // Select Contact, Dan, and Dan gets bIsLast.
            if (!filterList.isEmpty()) {
                for (PPContactModel model : filterList) {
                    if (AddContactsState.isRecommended(model.sName)) {
                        if (filterRecommendList.isEmpty()) {
                            PPContactModel seperator = new PPContactModel();
                            seperator.sName = "Recommended Contacts";
                            seperator.bIsSeperator = true;
                            filterRecommendList.add(seperator);
                        }

                        filterRecommendList.add(model);
                    } else {
                        if (filterNormalList.isEmpty()) {
                            PPContactModel seperator = new PPContactModel();
                            seperator.sName = "Select Contact";
                            seperator.bIsSeperator = true;
                            filterNormalList.add(seperator);
                        }

                        filterNormalList.add(model);
                    }
                }

                filterList.clear();
                if (!filterRecommendList.isEmpty()) {
                    // recommended contacts come first, under their own separator
                    filterList.addAll(filterRecommendList);
                }
                if (!filterNormalList.isEmpty()) {
                    // then the other contacts, under their own separator
                    filterList.addAll(filterNormalList);
                }
                // filterList is non-empty here, since at least one group with its separator and a
                // contact was added, so the last index exists.
                filterList.get(filterList.size() - 1).bIsLast = true;
            }

            return filterList;
        }

    } // END private class ContactFilter

    /**
     * Cached child views for one row, stored as the row's tag; separator rows set only
     * separatorView, and contact rows set only the other four.
     */
    private class ContactViewHolder {
        TextView nameView;
        TextView emailView;
        TextView phoneView;
        RadioButton inviteCheck;

        TextView separatorView;
    }

    public interface ContactSelectListener {
        void onContactSelected();
    }
}
