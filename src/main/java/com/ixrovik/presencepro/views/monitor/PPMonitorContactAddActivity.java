/*
 * Lets the user pick one contact from a filterable list and hands it back to the calling screen as
 * a result. onCreate wires up the views. A footer Done button and a top confirm button share one
 * click listener, and the adapter's selection callback makes both of them visible. Typing in the
 * name field runs the adapter's filter and switches between the list and the empty-state text;
 * clearing the field resets the list. Tapping either button returns the selected contact under
 * PPMONITOR_ADD_CONTACT_KEY with RESULT_OK and closes the screen.
 */
package com.ixrovik.presencepro.views.monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.virtuoso.models.PPContactModel;

public class PPMonitorContactAddActivity extends Activity {

    private EditText nameEditText = null;
    private TextView noContactTextView = null;
    private ListView contactsListView = null;
    private RelativeLayout cancelLayout = null;
    private Button doneButton;
    private Button confirmButton;
    private PPMonitorAddContactsAdapter contactsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_monitor_add_contact);

        nameEditText = (EditText) findViewById(R.id.et_name);

        contactsListView = (ListView) findViewById(R.id.lv_contacts);

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The footer is inflated with the list as parent but not attached, so it gets list layout
        // params. It is added as a footer before setAdapter is called below.
        View footerView = inflater.inflate(R.layout.friends_add_done_footer, contactsListView, false);
        doneButton = (Button) footerView.findViewById(R.id.btn_done2);
        confirmButton.setOnClickListener(this.doneClickListener);
        doneButton.setOnClickListener(doneClickListener);
        contactsListView.addFooterView(footerView);

        noContactTextView = (TextView) findViewById(R.id.tv_no_contact);
        cancelLayout = (RelativeLayout) findViewById(R.id.layout_cancel);
        // The cancel row starts hidden and is hidden again when the query is cleared; nothing in
        // this class shows it.
        cancelLayout.setVisibility(View.GONE);

        // The selection callback only makes the two buttons visible; this class never hides them
        // again.
        contactsAdapter = new PPMonitorAddContactsAdapter(this, new PPMonitorAddContactsAdapter.ContactSelectListener() {
            @Override
            public void onContactSelected() {
                doneButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
            }
        });

        contactsListView.setAdapter(this.contactsAdapter);

        // Filter contacts by the typed name; an empty query restores the full list
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((s != null) && (s.length() != 0))
                    contactsAdapter.getFilter().filter(s.toString(), new Filter.FilterListener() {
                        // Runs once filtering finishes. The adapter's hasFilterResults, not the
                        // count argument, decides whether the list or the empty text is shown.
                        public void onFilterComplete(int count) {
                            if (contactsAdapter.hasFilterResults()) {
                                contactsListView.setVisibility(View.VISIBLE);
                                noContactTextView.setVisibility(View.GONE);
                            } else {
                                contactsListView.setVisibility(View.GONE);
                                noContactTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                else {
                    cancelLayout.setVisibility(View.GONE);
                    noContactTextView.setVisibility(View.GONE);
                    contactsListView.setVisibility(View.VISIBLE);
                    contactsAdapter.resetList();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * This is a field initializer, so it already exists when onCreate passes it to both buttons
     * during creation.
     */
    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        public void onClick(View paramAnonymousView) {
            PPContactModel choosedContact = contactsAdapter.getSelectedContact();
            // Clears the picked contact's check flag before it goes into the result Intent, so the
            // caller receives it unchecked.
            choosedContact.bChecked = false;
            Intent intent = new Intent();
            intent.putExtra("PPMONITOR_ADD_CONTACT_KEY", choosedContact);
            PPMonitorContactAddActivity.this.setResult(Activity.RESULT_OK, intent);
            PPMonitorContactAddActivity.this.finish();
        }
    };

    /**
     * Finishes without calling setResult, so the caller gets the default canceled result and no
     * contact.
     */
    public void onMonitorContactBackClicked(View view) {
        this.finish();
    }
}
