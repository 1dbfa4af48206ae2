/*
 * Backs a contact picker list with two blocks: manually added email addresses, then device
 * contacts. Each block starts with a separator row, and its final row is flagged as last so it
 * gets the bottom background. Adding or removing a manual address rebuilds or trims visibleItems
 * and allItems together. Tapping a device contact toggles its checked state, and every change of
 * selection is reported to the listener. Each filter pass builds a new list with checked rows
 * first, and publishResults swaps it in as visibleItems; showAllItems goes back to the unfiltered
 * allItems and restores the last flags.
 */
package com.ixrovik.presencepro.adapter;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.device.AddContactsState;
import com.ixrovik.virtuoso.models.PPContactModel;

import java.util.ArrayList;
import java.util.List;

/**
 * ContactsAdapter
 * <P>
 * 친구 관리 - 연락처 목록 어댑터 클래스
 */
public class ContactsAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = ContactsAdapter.class.getSimpleName();

    private Context context;
    /**
     * allItems holds the manual block followed by the system block, each led by a separator.
     * visibleItems is what the list shows. filteredList is rebuilt by every filter pass.
     */
    private List<PPContactModel> filteredList;
    private List<PPContactModel> visibleItems;
    private List<PPContactModel> allItems;
    /**
     * Device contacts from AddContactsState. When the list is not empty, the constructor inserts a
     * type-1 separator at index 0 of this same list.
     */
    private List<PPContactModel> systemContacts;
    /**
     * Empty until the first addManualContact; from then on index 0 holds the type-0 separator,
     * which stays even after every address is removed.
     */
    private List<PPContactModel> manualContacts;
    private Filter filter = null;
    private ContactSelectionListener listener;
    /**
     * Set by each filter pass to whether it kept any rows, separators included.
     */
    private Boolean hasFilterResults = false;

    /**
     * 8dp converted to pixels in the constructor, used as top and bottom email padding on rows
     * that have no name.
     */
    private int itemPadding = 0;

    public interface ContactSelectionListener {
        void onContactSelected(PPContactModel contact);
    }

    public ContactsAdapter(Context context, ContactSelectionListener listener) {
        this.context = context;
        this.listener = listener;
        this.systemContacts = AddContactsState.getInstance().getContacts(false);

        this.visibleItems = new ArrayList<PPContactModel>();
        this.filteredList = new ArrayList<PPContactModel>();
        this.manualContacts = new ArrayList<PPContactModel>();
        this.allItems = new ArrayList<PPContactModel>();

        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        this.itemPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);

        if (!systemContacts.isEmpty()) {
            PPContactModel seperator = new PPContactModel();
            seperator.bIsSeperator = true;
            // 1: system contacts separator
            seperator.seperatorType = 1;
            // The separator goes in front so the block reads header, then contacts; the last flag
            // then goes on the final contact.
            systemContacts.add(0, seperator);

            PPContactModel lastItem = this.systemContacts.get(this.systemContacts.size() - 1);
            lastItem.bIsLast = true;
        }

        this.visibleItems.addAll(this.systemContacts);
        this.allItems.addAll(this.systemContacts);
    }

    public void addManualContact(String email) {
        // The first address also creates the block's separator. Later addresses take the last flag
        // off the previous row, which is the separator itself if every address was removed before.
        if (manualContacts.isEmpty()) {
            PPContactModel seperator = new PPContactModel();
            seperator.bIsSeperator = true;
            // 0: manual contacts separator
            seperator.seperatorType = 0;
            manualContacts.add(seperator);
        }
        else {
            PPContactModel lastContact = manualContacts.get(manualContacts.size() - 1);
            lastContact.bIsLast = false;
        }

        PPContactModel item = new PPContactModel();
        item.sEmail = email;
        item.seperatorType = 0;
        item.bChecked = true;
        item.bIsLast = true;
        manualContacts.add(item);

        // The new address starts checked, so the listener is told about it as a selection.
        listener.onContactSelected(item);

        // Both lists are rebuilt with the manual rows first, so while no filter is applied an
        // index into manualContacts is also that row's index in visibleItems and allItems.
        visibleItems.clear();
        visibleItems.addAll(manualContacts);
        if (!systemContacts.isEmpty()) {
            visibleItems.addAll(systemContacts);
        }

        allItems.clear();
        allItems.addAll(visibleItems);

        notifyDataSetChanged();
    }

    public void removeManualContact(PPContactModel contact) {
        boolean isLast = false;
        // contact must be in manualContacts, because indexOf gives -1 otherwise and the removals
        // below throw. The same index is used on visibleItems and allItems, which relies on the
        // manual block coming first in both.
        int index = manualContacts.indexOf(contact);
        if (index == manualContacts.size() - 1)
            isLast = true;

        manualContacts.remove(index);
        visibleItems.remove(index);
        allItems.remove(index);

        // Example: from [separator, a, b], removing b (index 2, the last row) flags a at index 1
        // as last. From [separator, a], removing a leaves size 1, so the separator at index 0 of
        // the shown lists is dropped, while manualContacts keeps it for the next add.
        if (manualContacts.size() == 1) {
            // Only has seperator in manual contacts.
            // We should remove it.
            visibleItems.remove(0);
            allItems.remove(0);
        }
        else if (isLast) {
            // Set the rear item as LAST
            visibleItems.get(index - 1).bIsLast = true;
            allItems.get(index - 1).bIsLast = true;
        }

        notifyDataSetChanged();
    }

    public boolean hasFilterResults() {
        return hasFilterResults;
    }

    public void showAllItems() {
        // A filter moves the last flags to its own last rows, so each group's last contact gets
        // the flag back.
        for (PPContactModel model : allItems) {
            model.bIsLast = false;
        }
        // A manual block that holds only its separator gets no flag.
        if (!manualContacts.isEmpty() && !manualContacts.get(manualContacts.size() - 1).bIsSeperator)
            manualContacts.get(manualContacts.size() - 1).bIsLast = true;
        if (!systemContacts.isEmpty())
            systemContacts.get(systemContacts.size() - 1).bIsLast = true;
        // allItems is copied into visibleItems, a separate list, so later add and remove calls
        // change the two lists one by one.
        visibleItems.clear();
        visibleItems.addAll(allItems);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PPContactModel contact = (PPContactModel)getItem(position);
        // convertView is ignored, so each row is built from a new view of the layout its type
        // needs.
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view;
        if (contact.bIsSeperator) {
            view = li.inflate(R.layout.common_list_seperator, parent, false);
            TextView tvName = (TextView)view.findViewById(R.id.tv_separator_title);
            tvName.setText(contact.seperatorType == 0 ?
                    R.string.place_add_friend_manul : R.string.friends_contacts_invite_friends);
        }
        else {
            view = li.inflate(R.layout.friends_add_contacts_row, parent, false);

            final TextView tvName = (TextView) view.findViewById(R.id.tv_contact_name);
            final TextView tvEmail = (TextView) view.findViewById(R.id.tv_contact_email);
            final TextView tvPhone = (TextView) view.findViewById(R.id.tv_contact_phone);
            final ImageView cbInvite = (ImageView) view.findViewById(R.id.cb_invite);

            if (contact.bIsLast)
                view.setBackgroundResource(R.drawable.list_bg_bottom);
            else view.setBackgroundResource(R.drawable.list_bg);

            tvName.setText(contact.sName);
            tvEmail.setText(contact.sEmail);
            tvPhone.setText(contact.sPhone);
            cbInvite.setSelected(contact.bChecked);

            // With no name, the name line is hidden and the email gets 8dp above and below to fill
            // the row; otherwise the email has no padding.
            if (TextUtils.isEmpty(contact.sName)) {
                tvName.setVisibility(View.GONE);
                tvEmail.setPadding(0, itemPadding, 0, itemPadding);
            }
            else {
                tvEmail.setPadding(0, 0, 0, 0);
                tvName.setVisibility(View.VISIBLE);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows of type 0, the manual addresses, are removed on tap rather than
                    // toggled; addManualContact already reported them to the listener as selected.
                    if (contact.seperatorType == 0) {
                        removeManualContact(contact);
                    }
                    else {
                        // The check image is toggled first and its state copied into bChecked,
                        // which keeps the model in step with what is shown.
                        cbInvite.setSelected(!cbInvite.isSelected());
                        if (cbInvite.isSelected())
                            contact.bChecked = true;
                        else contact.bChecked = false;

                        listener.onContactSelected(contact);

                        notifyDataSetChanged();
                    }
                }
            });
        }

        return view;
    }

    /*********************************************************************************************
     *
     * Contact Filter Class
     *
     *********************************************************************************************/
    private class ContactFilter extends Filter {
        /**
         * Runs on the Filter's worker thread and sets the fields filteredList and
         * hasFilterResults. A non-empty constraint matches text; an empty or null one keeps every
         * row but reorders each block so that checked rows come first.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (constraint != null && constraint.length() != 0) {
                filteredList = new ArrayList<PPContactModel>();

                if(!manualContacts.isEmpty()) {
                    ArrayList<PPContactModel> manualFilterList = filterByConstraint(manualContacts, constraint.toString());
                    if (!manualFilterList.isEmpty())
                        filteredList.addAll(manualFilterList);
                }

                if(!systemContacts.isEmpty()) {
                    ArrayList<PPContactModel> sysContactFilterList = filterByConstraint(systemContacts, constraint.toString());
                    if (!sysContactFilterList.isEmpty())
                        filteredList.addAll(sysContactFilterList);
                }

                results.values = filteredList;
                results.count = filteredList.size();

                if (results.count > 0)
                    hasFilterResults = true;
                else hasFilterResults = false;
            }
            else {
                filteredList = new ArrayList<PPContactModel>();

                if(!manualContacts.isEmpty()) {
                    ArrayList<PPContactModel> manualFilterList = filterAll(manualContacts);
                    if (!manualFilterList.isEmpty())
                        filteredList.addAll(manualFilterList);
                }

                if(!systemContacts.isEmpty()) {
                    ArrayList<PPContactModel> sysContactFilterList = filterAll(systemContacts);
                    if (!sysContactFilterList.isEmpty())
                        filteredList.addAll(sysContactFilterList);
                }

                results.values = filteredList;
                results.count = filteredList.size();

                if (results.count > 0)
                    hasFilterResults = true;
                else hasFilterResults = false;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering. With no rows the list is emptied and
            // invalidated; otherwise visibleItems becomes the filter's own list object.
            if(results.count == 0) {
                visibleItems.clear();
                notifyDataSetInvalidated();
            }
            else {
                visibleItems = (List<PPContactModel>)results.values;
                notifyDataSetChanged();
            }
        }

        /**
         * Keeps the block's separator and checked contacts in their order, then appends unchecked
         * contacts whose name, phone or email contains the constraint, ignoring case. Every
         * bIsLast in the block is cleared first, and the flag is set on the final kept row.
         */
        private ArrayList<PPContactModel> filterByConstraint(List<PPContactModel> originList, String constraint) {
            ArrayList<PPContactModel> filterList = new ArrayList<PPContactModel>();

            for (PPContactModel model: originList) {
                model.bIsLast = false;

                if (model.bIsSeperator || model.bChecked)
                    filterList.add(model);
            }

            for (PPContactModel model: originList) {
                model.bIsLast = false;
                boolean isIncluded = false;

                if (!model.bChecked) {
                    if (model.sName.toUpperCase().contains(constraint.toUpperCase()))
                        isIncluded = true;
                    else if (model.sPhone.toUpperCase().contains(constraint.toUpperCase()))
                        isIncluded = true;
                    else if (model.sEmail.toUpperCase().contains(constraint.toUpperCase()))
                        isIncluded = true;

                    if (isIncluded)
                        filterList.add(model);
                }
            }

            // The separator always passes the first loop, so a size of 1 means only the header
            // survived and the block is dropped. Example: [separator, a checked, b with email
            // holding "ki"] and constraint "KI" give [separator, a, b], with b flagged last.
            if (filterList.size() == 1)
                filterList.clear();
            else filterList.get(filterList.size() - 1).bIsLast = true;

            return filterList;
        }

        /**
         * Same ordering as filterByConstraint but with no text test: separator and checked rows,
         * then every other contact, so [separator, a, b checked] becomes [separator, b, a] with a
         * flagged last.
         */
        private ArrayList<PPContactModel> filterAll(List<PPContactModel> originList) {
            ArrayList<PPContactModel> filterList = new ArrayList<PPContactModel>();

            for (PPContactModel model: originList) {
                model.bIsLast = false;

                if (model.bIsSeperator || model.bChecked)
                    filterList.add(model);
            }

            for(PPContactModel model: originList) {
                model.bIsLast = false;

                if (!model.bChecked && !model.bIsSeperator)
                    filterList.add(model);
            }

            if (filterList.size() == 1)
                filterList.clear();
            else filterList.get(filterList.size() - 1).bIsLast = true;

            return filterList;
        }
    }

    @Override
    public Filter getFilter() {
        // One filter is created lazily and reused, so all of its passes share the adapter's
        // fields.
        if (filter == null)
            filter = new ContactFilter();

        return filter;
    }
}
