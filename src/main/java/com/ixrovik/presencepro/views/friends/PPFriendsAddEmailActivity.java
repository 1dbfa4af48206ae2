/*
 * Collects one email address typed by the user and hands it back to the activity that started this
 * one. The text watcher only toggles a clear control, which empties the field. On add, the trimmed
 * text must pass the shared email pattern check and differ from the stored user name; otherwise a
 * centered toast explains the rejection. An accepted address is returned under the
 * "PPC_RESULT_FRIEND_ADD_MANUALLY" extra with RESULT_OK before the activity finishes, and going
 * back finishes without setting a result.
 */
package com.ixrovik.presencepro.views.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jupiter.myplace.R;
import com.ixrovik.presencepro.PPApp;

public class PPFriendsAddEmailActivity extends Activity {
	private EditText emailField;
	private RelativeLayout cancelLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.friends_add_by_email);

		emailField = (EditText)findViewById(R.id.et_search);
		cancelLayout = (RelativeLayout)findViewById(R.id.layout_cancel);
		// The clear control starts hidden because the field starts empty; onTextChanged shows it
		// for any non-empty text.
		cancelLayout.setVisibility(View.GONE);

		emailField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s != null && s.length() != 0) {
					cancelLayout.setVisibility(View.VISIBLE);
				} else {
					cancelLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		cancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires onTextChanged again, and that hides the clear control
				// itself.
				emailField.setText("");
			}
		});

	}

	/**
	 * Email add clicked, return the entered email to this activity's launcher
	 *
	 * @param view - The clicked view
	 */
	public void onEmailAddClicked(View view) {
		String email = emailField.getText().toString().trim();
		if(PPFriendsAddSearchActivity.isValidEmail(email)) {
            // Comparing against the stored user name keeps the user from adding themself; a match
            // shows a toast and leaves the screen open.
            if(email != null && email.equals(PPApp.dataStore.getUserName())) {
                String sMsg = getString(R.string.friends_search_user_yourself);
                showToast(sMsg);
            } else {
                Intent intent = new Intent();
                intent.putExtra("PPC_RESULT_FRIEND_ADD_MANUALLY", email);
                // The contacts screen reads this extra only when the result code is RESULT_OK, so
                // both are set before finishing.
                setResult(RESULT_OK, intent);

                finish();
            }
		} else {
            String sMsg = getString(R.string.wrong_email_id);
            showToast(sMsg);
		}
	}

	/**
	 * Back button clicked on the email activity, finish() the activity
	 *
	 * @param view - The clicked view
	 */
	public void onEmailBackClicked(View view) {
		this.finish();
	}

    private void showToast(String message) {
        Toast bread = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        bread.setGravity(Gravity.CENTER, 0, 0);
        // A text toast has no view of its own from API 30 on, so its message view is made here.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.addView(new TextView(this));
        ((TextView) linearLayout.getChildAt(0)).setText(message);
        bread.setView(linearLayout);
        // The background goes on the wrapping layout, so it frames the single centered text child
        // drawn at size 25.
        linearLayout.setBackgroundResource(R.drawable.bg_round_light_rect_ns);
        TextView messageTextView = (TextView)linearLayout.getChildAt(0);
        messageTextView.setGravity(Gravity.CENTER);
        messageTextView.setTextColor(getResources().getColor(R.color.place_normal_text_color));
        messageTextView.setTextSize(25f);
        bread.show();
    }
}
