/*
 * Lets the user request a password-reset email. onCreate fills the email field from the "email"
 * Intent extra or the stored user name, changes the look in developer mode, and registers
 * responseHandler with the shared UserSession under this class's simple name. The request button
 * trims and checks the address and the network, then calls requestPasswordReset. UserSession
 * reports back through onRequestSuccess or onRequestFailure. For request id 131 these show a
 * success dialog that closes the screen, or an error message. The handler is removed in onPause
 * and registered again in onResume.
 */
package com.ixrovik.presencepro.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.CommonDialogs;
import com.ixrovik.presencepro.PPApp;
import com.ixrovik.presencepro.helpers.AppLogger;
import com.ixrovik.presencepro.helpers.DialogHelper;
import com.ixrovik.virtuoso.VirtuosoUtils;
import com.ixrovik.virtuoso.listener.ResponseListener;
import com.ixrovik.virtuoso.device.UserSession;
import com.ixrovik.virtuoso.request.ResponseHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPForgotPWActivity extends Activity  implements ResponseListener {
	private static final String TAG = PPForgotPWActivity.class.getSimpleName();
	// UI member
	private LinearLayout rootLayout;
	private Button welcomeButton = null;
	private Button requestButton = null;
	private Button developerButton = null;
	private EditText emailEdit = null;
	/**
	 * Holds the text last copied from the field by the listeners, the clear control or the request
	 * button.
	 */
	private String email = null;
	private String intentEmail = null;
	private RelativeLayout forgotLayout = null;
	private RelativeLayout emailClearLayout = null;

	private final UserSession requestManager = UserSession.getInstance();
	private final ResponseHandler responseHandler = new ResponseHandler(this);


	/**
	 * Activity Lifecycle Methods
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signin_forgot_pw);
		
		welcomeButton = (Button)findViewById(R.id.btnwelcome);
		welcomeButton.setOnClickListener(clickListener);
		requestButton = (Button)findViewById(R.id.btnrequest);
		requestButton.setOnClickListener(clickListener);
		developerButton = (Button)findViewById(R.id.btndeveloper);
		developerButton.setOnClickListener(clickListener);
		
		emailEdit = (EditText)findViewById(R.id.et_email);
		emailEdit.setHint(R.string.edit_email);

		emailClearLayout = (RelativeLayout)findViewById(R.id.layout_email_cancel);
		emailClearLayout.setOnClickListener(clickListener);

		// The stored user name goes in first, and the block below overrides it. With an "email"
		// extra the extra is shown. Without one but with a stored name, the name is set again.
		// With neither, the clear control is hidden.
		if(PPApp.dataStore.getUserName() != null) {
			emailEdit.setText(PPApp.dataStore.getUserName());

			// Focus is requested only when a stored user name exists.
			emailEdit.requestFocus();
			emailEdit.setSelection(emailEdit.length());

			emailClearLayout.setVisibility(View.VISIBLE);
		}
		intentEmail = getIntent().getStringExtra("email");
		if(intentEmail != null) {
			emailEdit.setText(intentEmail);
			emailClearLayout.setVisibility(View.VISIBLE);
		}
		else {
			if(PPApp.dataStore.getUserName() != null) {
				emailEdit.setText(PPApp.dataStore.getUserName());
				emailClearLayout.setVisibility(View.VISIBLE);
			}
			else
				emailClearLayout.setVisibility(View.GONE);
		}

		// Puts the cursor at the end of whichever text was chosen above.
		emailEdit.setSelection(emailEdit.length());

		forgotLayout = (RelativeLayout)findViewById(R.id.layout_forgot_pw);
		forgotLayout.setBackgroundResource(R.drawable.bg_round_rect_editor);
		
		rootLayout = (LinearLayout)findViewById(R.id.ll_background);
		
		// Developer mode changes the background and swaps the welcome button for the developer
		// button. Both buttons only close the screen.
		if(PPApp.dataStore.isDeveloperMode()) {
			rootLayout.setBackgroundResource(R.color.developer_mode);
			welcomeButton.setVisibility(View.GONE);
			developerButton.setVisibility(View.VISIBLE);
		}
		
		// Registered under TAG, the same tag passed with the reset request, and registered again
		// under that tag in onResume.
		this.requestManager.registerHandler(this.responseHandler, TAG);
		
		this.emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener( ) {         
    		public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {             
        		// Done only copies the text. Returning false keeps the keyboard's default
        		// handling.
        		if (actionId == EditorInfo.IME_ACTION_DONE ) {
        			email = emailEdit.getText().toString();
        		}
        		return false;
    		}
		});
		
		this.emailEdit.addTextChangedListener(new TextWatcher( ) {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				email = emailEdit.getText().toString();

				if(email != null) {
					// Empty text hides the clear control and resets the hint. Any other text shows
					// the clear control.
					if(email.equals("")) {
						emailClearLayout.setVisibility(View.GONE);
						emailEdit.setHint(R.string.edit_email);
					}
					else {
						emailClearLayout.setVisibility(View.VISIBLE);
					}
				}

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}		
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.requestManager.registerHandler(this.responseHandler, TAG);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.requestManager.unregisterHandler(TAG);
	}
	
	@Override
	public void onRequestSuccess(int reqid, int stat, int arg2, Object data, String whosent) {
		// Only the password recovery request id is handled. Responses for any other id are
		// ignored.
		switch(reqid) {
			case 131: // recover password request
				this.showRecoverySuccessDialog();
				AppLogger.logDebug(TAG, "REQ_GET_RECOVER_PASSWORD SUCCESS");
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onRequestFailure(int reqid, int stat, int arg2, Object data, String whosent) {
		// On failure the message is only obtained and recycled, never sent. A failed reset request
		// shows its error.
		Message msg = responseHandler.obtainMessage(reqid, stat, arg2, data);
		
		switch(reqid) {
			case 131: // recover password request
				CommonDialogs.showErrorMessage(PPForgotPWActivity.this, msg);
				AppLogger.logDebug(TAG, "REQ_GET_RECOVER_PASSWORD FAILURE");
				break;
			default:
				break;
		}
		
		msg.recycle();
	}
	
	private void showRecoverySuccessDialog() {
		// The screen closes only when the user confirms the success dialog.
		DialogHelper.showTitledListenerDialog(PPForgotPWActivity.this, R.string.alert_common_okay, R.string.email_title, R.string.email_message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
	
	private void showErrorDialog(int msgID, int titleID) {
		DialogHelper.showPositiveTitledDialog(PPForgotPWActivity.this, R.string.alert_common_okay, titleID, msgID);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            	case R.id.btnwelcome:
            		finish();
            		break;
            	case R.id.btnrequest:
            		// Trimming here means text made only of spaces counts as empty below.
            		email = emailEdit.getText().toString().trim();
            		
            		// The text is trimmed before checking. An empty string is checked before the
            		// pattern, so it gets the empty-email message.
            		if (email.isEmpty()) {
            			showErrorDialog(R.string.sign_in_empty_email, R.string.forog_pw_title);
            		}
            		else if(!isValidEmail(email)){
            			showErrorDialog(R.string.wrong_email_id, R.string.title_error);
            		}
            		else {
						if(!VirtuosoUtils.isNetworkAvailable())
							CommonDialogs.showErrorDialog(PPForgotPWActivity.this, 4); // no network
						else
							requestManager.requestPasswordReset(TAG, email);
					}

            		break;
            	case R.id.layout_email_cancel:
            		// Clearing the text fires the watcher, which already hides the control and
            		// resets the hint. The lines below repeat that state.
            		emailEdit.setText("");
            		email = emailEdit.getText().toString();
            		emailEdit.setHint(R.string.edit_email);

            		emailClearLayout.setVisibility(View.GONE);
            		break;
            	case R.id.btndeveloper:
            		finish();
            		break;
            }
        }
    };
    
    /**
     * A new Pattern is compiled on every call, and matches() tests the whole string.
     */
    private boolean isValidEmail(String email) {
		// Accepts letters, digits, underscore, hyphen, plus and dots before the @, then letters,
		// digits, dots and hyphens, and it must end in a dot followed by letters only. So a domain
		// with no dot, or one whose last part has digits, fails.
		String regex = "^[_a-zA-Z0-9-+\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(email);
		boolean isNormal = matcher.matches();
		
		return isNormal;
	}
}
