package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.adapter.ContactsAdapter;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.AddContactsState;
import com.ixrovik.virtuoso.device.FriendsManager;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.models.PPContactModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists device contacts for friend invitations. Checked contacts with an email are invited through
 * the server, and those with only a phone number are invited by SMS through the messaging app.
 */
public class PPFriendsAddContactsActivity extends Activity implements ResponseListener {
	private static final String TAG = PPFriendsAddContactsActivity.class.getSimpleName();

	private final FriendsManager virtuosoService = FriendsManager.getInstance();
	private final AddContactsState inviteManager = AddContactsState.getInstance();
	private final ResponseHandler requestListener = new ResponseHandler(this);

	private EditText searchField = null;
	private TextView emptyMessageView = null;
	private ListView contactList = null;
	private View manualAddHeader = null;
	public Button doneButton = null;
	public Button doneFooterButton = null;
	public Button backButton = null;
	public Button manualAddButton = null;
	private RelativeLayout cancelLayout = null;

	private ContactsAdapter contactAdapter = null;
	/**
	 * Set once the add-friends request (290) succeeds, so a later submitInvites skips the email
	 * step and only sends SMS.
	 */
	private boolean requestSucceeded = false;
	private Context context;

	private ArrayList<PPContactModel> selectedContacts;

	// SMS
	private StringBuilder smsBody = null;
	/**
	 * Never reset here, so only the first matching broadcast per activity instance shows a toast.
	 */
	private boolean smsSent = false;
	private static String smsSendAction = "SMS_SEND_ACTIOIN";
	private SMSReceiver smsReceiver;
	public class SMSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(smsSendAction) && !smsSent){
                smsSent = true;
                try {
                    switch(getResultCode()){
                        case Activity.RESULT_OK :
                            Toast.makeText(getApplicationContext(), getString(R.string.friends_send_sms_success), Toast.LENGTH_LONG).show();
                            break;
                        default :
                            Toast.makeText(getApplicationContext(), getString(R.string.friends_send_sms_failed), Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    private boolean allAdded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.friends_add_contacts);

		context = this;

		// Kept in check order; the selection listener adds or removes each contact as its bChecked
		// flag changes.
		selectedContacts = new ArrayList<PPContactModel>();

		initViews();

		// Friends see the inviter's name, so one is asked for first when missing.
		PPUserInfoModel user = UserSession.getInstance().getUserInfo();
		if (TextUtils.isEmpty(user.sUserFirstName) || TextUtils.isEmpty(user.sUserLastName)) {
			startActivityForResult(new Intent(this, PPFriendsFirstTimeActivity.class), 258);
		}
	}

	/**
	 * Initializes view components, performs view component onclick listener registration.
	 */
	public void initViews() {
		searchField = (EditText)findViewById(R.id.et_name);
		cancelLayout = (RelativeLayout)findViewById(R.id.layout_cancel);
		cancelLayout.setVisibility(View.GONE);
		emptyMessageView = (TextView)findViewById(R.id.tv_all_added_contact);
		contactList = (ListView)findViewById(R.id.lv_contacts);
		backButton = (Button)findViewById(R.id.btn_back);
		doneButton = (Button)findViewById(R.id.btn_done);
		cancelLayout = (RelativeLayout)findViewById(R.id.layout_cancel);

		// The done buttons stay hidden until at least one contact is checked.
		doneButton.setVisibility(View.GONE);

		manualAddHeader = getLayoutInflater().inflate(R.layout.friends_add_manul_header, null);
		View footer = getLayoutInflater().inflate(R.layout.friends_add_done_footer, null);

		// Header and footer are added before setAdapter; older Android versions throw if a header
		// is added after the adapter is set.
		contactList.addHeaderView(manualAddHeader);
		contactList.addFooterView(footer);

		manualAddButton = (Button)manualAddHeader.findViewById(R.id.btn_manual_add);
		manualAddHeader.findViewById(R.id.btn_search_add).setOnClickListener(clickListener);
		manualAddHeader.findViewById(R.id.btn_blocked_friends).setOnClickListener(clickListener);
		doneFooterButton = (Button)footer.findViewById(R.id.btn_done2);

		//	Add listeners for the clicks and changes to the UI elements
		backButton.setOnClickListener(clickListener);
		manualAddButton.setOnClickListener(clickListener);
		doneButton.setOnClickListener(clickListener);
		doneFooterButton.setOnClickListener(clickListener);

		cancelLayout.setOnClickListener(clickListener);

		contactAdapter = new ContactsAdapter(context, new ContactsAdapter.ContactSelectionListener() {
			@Override
			public void onContactSelected(PPContactModel contact) {
				if(contact.bChecked)
					selectedContacts.add(contact);
				else
					selectedContacts.remove(contact);

				// Both done buttons follow the selection and are visible only while the list is
				// non-empty.
				doneButton.setVisibility(selectedContacts.isEmpty() ? View.GONE : View.VISIBLE);
				doneFooterButton.setVisibility(selectedContacts.isEmpty() ? View.GONE : View.VISIBLE);
			}
		});

		contactList.setAdapter(contactAdapter);
		// contactCount is static, so its value is shared by every instance of this activity.
		contactCount = contactAdapter.getCount();
		if(contactCount > 0) {
			contactList.setVisibility(View.VISIBLE);
		} else {
			contactList.setVisibility(View.GONE);
			emptyMessageView.setVisibility(View.VISIBLE);

			if(allAdded) {
				emptyMessageView.setText(getResources().getString(R.string.contacts_all_added));
			} else {
				emptyMessageView.setText(getResources().getString(R.string.contact_empty));
			}
		}

		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text restores all items instead of filtering with an empty string.
				if(s != null && s.length() != 0) {
					cancelLayout.setVisibility(View.VISIBLE);
					// Filtering runs asynchronously, so visibility is only updated in the listener
					// once results arrive.
					contactAdapter.getFilter().filter(s.toString(), new Filter.FilterListener() {
						@Override
						public void onFilterComplete(int count) {
							if(contactAdapter.hasFilterResults()) {
								contactList.setVisibility(View.VISIBLE);
								emptyMessageView.setVisibility(View.GONE);
							} else {
								contactList.setVisibility(View.GONE);
								emptyMessageView.setVisibility(View.VISIBLE);
								emptyMessageView.setText(getResources().getString(R.string.cannot_find_contact));
							}
						}
					});
				} else {
					cancelLayout.setVisibility(View.GONE);
					emptyMessageView.setVisibility(View.GONE);
					contactList.setVisibility(View.VISIBLE);
					contactAdapter.showAllItems();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * Click listener for the button and layout clicks
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		/**
		 * Determines which view was clicked using the View object passed in, performs
		 * an action based on that
		 *
		 * @param v - The view being clicked
		 */
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btn_back:
					finish();
					break;

				case R.id.btn_done2:
				case R.id.btn_done:
					// Disabled while the invite request is pending; onError for request 290 makes
					// it clickable again.
					doneButton.setClickable(false);
					doneFooterButton.setClickable(false);
					submitInvites();
					break;

				case R.id.btn_manual_add:
					Intent intent = new Intent(PPFriendsAddContactsActivity.this, PPFriendsAddEmailActivity.class);
					// Request code 257 must match the check in onActivityResult.
					startActivityForResult(intent, 257);
					break;

				case R.id.btn_search_add:
					startActivity(new Intent(PPFriendsAddContactsActivity.this, PPFriendsAddSearchActivity.class));
					break;

				case R.id.btn_blocked_friends:
					startActivity(new Intent(PPFriendsAddContactsActivity.this, PPFriendsBlockedActivity.class));
					break;

				case R.id.layout_cancel:
					// Clearing the text also fires onTextChanged, which hides cancelLayout and
					// restores all items.
					searchField.setText("");
					emptyMessageView.setVisibility(View.GONE);
					contactList.setVisibility(View.VISIBLE);
					contactAdapter.showAllItems();
					break;

				default:
					break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	static private int contactCount = 0;

	@Override
	protected void onResume() {
		super.onResume();

		// Register this class to receive the expected REST API callbacks
		virtuosoService.registerHandler(requestListener, TAG);

		// Refreshed on every resume because a manually added contact can change the count.
		contactCount = contactAdapter.getCount();

		IntentFilter smsfilter = new IntentFilter(smsSendAction);
        // One receiver per instance is reused across resumes, so registerReceiver here stays
        // paired with unregisterReceiver in onPause.
        if(smsReceiver == null) {
            smsReceiver = new SMSReceiver();
        }
        registerReceiver(smsReceiver, smsfilter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister the REST API callback handler
		virtuosoService.unregisterHandler(TAG);

        unregisterReceiver(smsReceiver);
	}

	/**
	 * Sends email invites to the selected contacts that have an email address.
	 * If none of them has one, only SMS invites are sent.
	 */
	private void sendEmailInvites() {
		List<String> emailInvites = new ArrayList<String>();

		for(PPContactModel model : selectedContacts) {
			// sEmail must be non-null; an empty string means the contact has no email.
			if(!model.sEmail.isEmpty())
				emailInvites.add(model.sEmail);
		}

		// If there seems to be email invites, send them
		if(emailInvites.size() > 0) {
			virtuosoService.inviteFriends(TAG, emailInvites);

		} else { // else only SMS invites
			sendSmsInvites();
		}
	}

	/**
	 * Sends a SMS message to the given phone number with a link to this app
	 * @param phoneNumber - The phone number the text message is being sent to
	 */
	private void sendSms(String phoneNumber) {
		// Build the SMS string
		if(smsBody == null) {
			smsBody = new StringBuilder();
			smsBody.append(getString(R.string.friends_SMS_body_prefix));
			smsBody.append(UserSession.getInstance().getUserInfo().sUserEmail);
		}

		// ACTION_SENDTO with an "smsto:" URI opens a messaging app with the number and sms_body
		// filled in; the user sends it from there.
		Uri smsToUri = Uri.parse("smsto:" + phoneNumber);

		// Create the intent for the SMS send
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", smsBody.toString());

		// One activity is started per recipient.
		startActivity(intent);
	}

	/**
	 * Sends text messages to the checked contacts that have a phone number but no email address.
	 */
	private void sendSmsInvites() {
		// Contacts with an email are skipped here because they were invited by email.
		for(PPContactModel model : selectedContacts) {
			// Only checked contacts with a phone number and without an email address
			if(!(model.bChecked && model.sEmail.isEmpty() && !model.sPhone.isEmpty()))
				continue;

			// Send a SMS message to each phone number
			sendSms(model.sPhone);
		}

		// The shared invite state is reset and the screen closes after all SMS intents have
		// started.
		inviteManager.reset();

		finish();
	}

	/**
	 * Submits both email invitations and SMS messages
	 */
	private void submitInvites() {
		allAdded = true;

		// The first call sends the emails. After onResponse sets requestSucceeded, the second call
		// only sends SMS.
		if(!requestSucceeded) {
			sendEmailInvites();
		} else { // else only SMS invites
			sendSmsInvites();
		}
	}

	/**
	 * Receives the email entered in the manual add activity and adds it to the contact list.
	 *
	 * @param requestCode - The request code of the started activity
	 * @param resultCode - The result code returned by the activity
	 * @param data - The data containing the email entered
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// data is read only for RESULT_OK, which PPFriendsAddEmailActivity sets together with the
		// email extra.
		if(Activity.RESULT_OK == resultCode && 257 == requestCode) {
			String email = data.getStringExtra("PPC_RESULT_FRIEND_ADD_MANUALLY");

			// Add the manually entered email to the list of invitation emails
			contactAdapter.addManualContact(email);
		}

		// Leaving the name screen without a name leaves the invitations too.
		PPUserInfoModel user = UserSession.getInstance().getUserInfo();
		if(258 == requestCode && Activity.RESULT_OK != resultCode
				&& (TextUtils.isEmpty(user.sUserFirstName) || TextUtils.isEmpty(user.sUserLastName))) {
			finish();
		}
	}

	/**
	 * Called when a server request completes successfully.
	 *
	 * @param reqid - Request id for the type of operation that is complete
	 */
	@Override
	public void onRequestSuccess(int reqid, int arg1, int arg2, Object result, String tag) {
		switch(reqid) {
			case 290: // REQ_POST_ADD_FRIENDS
				requestSucceeded = true;
				// With requestSucceeded now true, this call only sends SMS to contacts without an
				// email.
				submitInvites();
				finish();
				AppLogger.logDebug(TAG, "REQ_POST_ADD_FRIENDS SUCCESS");
				break;

			default:
				AppLogger.logError(TAG, "Unknown message in FRIENDS ADD CONTACT server communications handler.");
				break;
		}
	}

	/**
	 * Called when a server request fails.
	 *
	 * @param reqid - Request id for the type of operation that failed
	 */
	@Override
	public void onRequestFailure(int reqid, int arg1, int arg2, Object result, String tag) {
		switch(reqid) {
			case 290: // REQ_POST_ADD_FRIENDS
				// Lets the user retry after a failed add-friends request.
				doneButton.setClickable(true);
				doneFooterButton.setClickable(true);
				AppLogger.logError(TAG, "REQ_POST_ADD_FRIENDS ERROR");
				break;

			default:
				AppLogger.logError(TAG, "Unknown message in FRIENDS ADD CONTACT server communications handler.");
				break;
		}
	}
};
