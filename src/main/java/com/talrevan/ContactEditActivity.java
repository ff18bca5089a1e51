/*
 * Edits an existing contact record or creates a new one from nine text fields. onCreate fills the
 * fields from TalrevanClient when a ContactItemData extra is present. Every edit after that sets
 * has_change. The save button validates the input and then updates or adds the record through
 * TalrevanClient. Back, from the title bar or the device, goes through onBackPressed, which asks
 * for confirmation before discarding unsaved edits.
 */
package com.talrevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ContactEditActivity extends Activity implements OnClickListener, TextWatcher
{
	private EditText nickname;
	private EditText firstname;
	private EditText lastname;
	private EditText homenumber;
	private EditText worknumber;
	private EditText mobilenumber;
	private EditText personalemail;
	private EditText workemail;
	private EditText otheremail;
	private Button save;
	private boolean has_change;
	private Toast toast;
	private ContactItemData contactItemData;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The feature has to be requested before setContentView, but the custom title layout can
		// only be installed after it, so the result is kept and checked once the content is set.
		boolean requested = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.contactedit_activity);
		if (requested)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.talrevan_titlebar);
		
		UtilHelper.setOrientation(this);

		Button back = (Button) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		// A synthetic back key down and up is dispatched rather than calling finish, so the
		// title-bar button takes the same path as the device back key, including the
		// unsaved-changes prompt in onBackPressed.
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(keyEvent);
				keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(keyEvent);
			}
		});
		
		nickname = (EditText) findViewById(R.id.edit_nickname);
		firstname = (EditText) findViewById(R.id.edit_firstname);
		lastname = (EditText) findViewById(R.id.edit_lastname);
		homenumber = (EditText) findViewById(R.id.edit_homenumber);
		worknumber = (EditText) findViewById(R.id.edit_worknumber);
		mobilenumber = (EditText) findViewById(R.id.edit_mobilenumber);
		personalemail = (EditText) findViewById(R.id.edit_personalemail);
		workemail = (EditText) findViewById(R.id.edit_workemail);
		otheremail = (EditText) findViewById(R.id.edit_otheremail);
		save = (Button) findViewById(R.id.save);
		// This activity is the click listener only for the save button, so onClick always means
		// save.
		save.setOnClickListener(this);
		// One watcher on all nine fields feeds the single has_change flag, so an edit in any field
		// counts as a change.
		nickname.addTextChangedListener(this);
		firstname.addTextChangedListener(this);
		lastname.addTextChangedListener(this);
		homenumber.addTextChangedListener(this);
		worknumber.addTextChangedListener(this);
		mobilenumber.addTextChangedListener(this);
		personalemail.addTextChangedListener(this);
		workemail.addTextChangedListener(this);
		otheremail.addTextChangedListener(this);
		
		TextView title = (TextView) findViewById(R.id.title);
		Bundle bundle = this.getIntent().getExtras();
		
		if (bundle != null) {
			// Without this extra the screen creates a new contact, and contactItemData stays null
			// for the rest of the activity's life.
			contactItemData = bundle.getParcelable("com.talrevan.ContactItemData");
			title.setText(String.format("%s", contactItemData.getDisplay_name()));
			// If the client has no info for this contact_id, the fields stay blank but saving
			// still takes the update path, because contact_id is set.
			TalrevanContactInfo contactInfo = TalrevanClient.instance().GetContactInfo(contactItemData.contact_id);
			if (contactInfo != null) {
				nickname.setText(contactInfo.GetNickname());
				firstname.setText(contactInfo.GetFirstname());
				lastname.setText(contactInfo.GetLastname());
				homenumber.setText(contactInfo.GetHomeNumber());
				worknumber.setText(contactInfo.GetWorkNumber());
				mobilenumber.setText(contactInfo.GetMobileNumber());
				personalemail.setText(contactInfo.GetPersonalEmail());
				workemail.setText(contactInfo.GetWorkEmail());
				otheremail.setText(contactInfo.GetOtherEmail());
			}
		} else {
			title.setText("Add Phone Contact");
		}
		// Reset last because the setText calls above fire onTextChanged; otherwise an unedited
		// contact would still trigger the unsaved-changes prompt.
		has_change = false;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// The flag is never cleared once set, so typing and then restoring the original text still
		// counts as a change.
		has_change = true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
	}

	@Override
	public void afterTextChanged(Editable s) 
	{
	}

	@Override
	public void onClick(View v) 
	{
		// The keyboard is hidden first so the toast and the focus change below are not covered by
		// it.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

		String nickname_str = nickname.getText().toString();
		String firstname_str = firstname.getText().toString();
		String lastname_str = lastname.getText().toString();
		String homenumber_str = homenumber.getText().toString();
		String worknumber_str = worknumber.getText().toString();
		String mobilenumber_str = mobilenumber.getText().toString();
		String personalemail_str = personalemail.getText().toString();
		String workemail_str = workemail.getText().toString();
		String otheremail_str = otheremail.getText().toString();
		// Fields are trimmed before both validation and storage, so a nickname of only spaces
		// counts as empty.
		nickname_str = nickname_str.trim();
		firstname_str = firstname_str.trim();
		lastname_str = lastname_str.trim();
		homenumber_str = homenumber_str.trim();
		worknumber_str = worknumber_str.trim();
		mobilenumber_str = mobilenumber_str.trim();
		personalemail_str = personalemail_str.trim();
		workemail_str = workemail_str.trim();
		otheremail_str = otheremail_str.trim();
		
		// The nickname is the only required field. An empty one leaves the activity open, shows a
		// toast and moves focus back to that field.
		if (nickname_str.length() == 0) {
			showToast("Please enter nickname.");
			nickname.requestFocus();
			return;
		}
		
		TalrevanContactInfo info = new TalrevanContactInfo();
		// The jabber id is carried over only when the screen was opened for an existing item that
		// has one; new phone contacts get none.
		if (contactItemData != null && contactItemData.jabber_id != null)
			info.SetJabberID(contactItemData.jabber_id);
		info.SetNickname(nickname_str);
		info.SetFirstname(firstname_str);
		info.SetLastname(lastname_str);
		info.SetHomeNumber(homenumber_str);
		info.SetWorkNumber(worknumber_str);
		info.SetMobileNumber(mobilenumber_str);
		info.SetPersonalEmail(personalemail_str);
		info.SetWorkEmail(workemail_str);
		info.SetOtherEmail(otheremail_str);
		
		// A non-empty contact_id means the record already exists. For example, an item opened with
		// an empty contact_id, or no item at all, is saved as a new record under a freshly
		// generated ID.
		if (contactItemData != null && contactItemData.contact_id != null && contactItemData.contact_id.length() != 0) {
			info.SetContactInfoID(contactItemData.contact_id);
			TalrevanClient.instance().UpdateContactInfo(info);
		}
		else {
			info.SetContactInfoID(TalrevanClient.instance().GenerateNewContactInfoID());
			TalrevanClient.instance().AddContactInfo(info);
		}
		
		// RESULT_OK is set only on a successful save; leaving through back skips this, so the
		// caller can tell the two apart.
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// With unsaved edits, "Yes" finishes without saving, and the empty "No" handler just
		// closes the dialog and leaves the user on the form.
		if (has_change) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage("The contact has not been saved, are you sure to leave this page?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
		else
			finish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	/**
	 * Cancelling the previous toast makes repeated failed saves replace the message instead of
	 * queuing several long toasts.
	 */
	private void showToast(String text) 
	{
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
	}
}
