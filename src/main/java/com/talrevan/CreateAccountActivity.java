/*
 * Collects a username, password, repeated password and email, checks them locally, and passes them
 * to TalrevanClient.CreateAccount. While the request runs, the form is disabled and a progress
 * dialog is shown. The outcome arrives through OnAccountCreateResult, reachable via the static
 * instance(). On success it returns the trimmed username and password to the caller as result
 * extras. On failure it re-enables the form and shows a message chosen by the error code, and
 * leaving with any field filled first asks for confirmation.
 */
package com.talrevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class CreateAccountActivity extends Activity implements View.OnClickListener 
{
	private Toast toast;
	private EditText username;
	private EditText password;
	private EditText repassword;
	private EditText email;
	
	private Button signup;
	
	private ProgressDialog progress;
	
	/**
	 * Set at the end of onCreate. onDestroy clears it only if it still points to this activity, so
	 * a newer instance is left in place.
	 */
	private static CreateAccountActivity instance = null;
	public static CreateAccountActivity instance() { return instance; }
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Custom title bar
		boolean has_custom_title = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.createaccount_activity);
		
		if (has_custom_title)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.talrevan_titlebar);
		
		// set orientation
		UtilHelper.setOrientation(this);
		
		Button back_button = (Button)findViewById(R.id.back);
		back_button.setVisibility(View.VISIBLE);
		back_button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Sends a Back key down and then up, the same pair the activity receives
						// from a hardware Back press.
						KeyEvent backEvent1 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
						dispatchKeyEvent(backEvent1);
						KeyEvent backEvent2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
						dispatchKeyEvent(backEvent2);
					}
				});
		
		
		TextView title_text = (TextView)findViewById(R.id.title);
		title_text.setText("Create Account");
		
		username = (EditText)findViewById(R.id.username);
		password = (EditText)findViewById(R.id.password);
		repassword = (EditText)findViewById(R.id.repassword);
		email = (EditText)findViewById(R.id.email);
		
		signup = (Button)findViewById(R.id.sign_up);
		signup.setOnClickListener(this);
		instance = this;
	}
	
	@Override
	public void onClick(View v) 
	{

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus can be null when no view has focus, so the keyboard is hidden only when
		// both it and the manager exist.
		if(imm != null && getCurrentFocus() != null)
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		
		String new_username = username.getText().toString();
		String new_password = password.getText().toString();
		String new_password_again = repassword.getText().toString();
		String new_email = email.getText().toString();
		
		// All checks and the request use trimmed values. OnAccountCreateResult trims again the
		// same way, so the returned credentials match what was sent.
		new_username = new_username.trim();
		new_password = new_password.trim();
		new_password_again = new_password_again.trim();
		new_email = new_email.trim();
		
		// The length check runs first, which also guarantees that charAt(0) below has a character
		// to read.
		if(new_username.length() < 5 || new_username.length() > 64)
		{
			showToast("Please enter valid username.");
			username.requestFocus();
			return;
		}
		if(!((new_username.charAt(0) >= 'a' && new_username.charAt(0) <= 'z') || 
		        (new_username.charAt(0) >= 'A' && new_username.charAt(0) <= 'Z')))
		{
			showToast("Username must start with an alphabetic character.");
			username.requestFocus();
			return;
		}
		// After the first letter, digits, '-', '_' and '.' are also allowed. For example "ann.b_2"
		// passes, while "ann b" fails at index 3.
		for(int i = 1; i < new_username.length(); i++)
		{
			if(!((new_username.charAt(i) >= 'a' && new_username.charAt(i) <= 'z') || 
			        (new_username.charAt(i) >= 'A' && new_username.charAt(i) <= 'Z') ||
			        (new_username.charAt(i) >= '0' && new_username.charAt(i) <= '9') ||
			        (new_username.charAt(i) == '-') ||
			        (new_username.charAt(i) == '_') ||
			        (new_username.charAt(i) == '.')))
			{
				showToast("Username must contain only a-z, A-Z and 0-9.");
				username.requestFocus();
				return;
			}
		}
		
		// The password needs at least 6 characters after trimming and must equal the repeated
		// entry. Both failures share one message.
		if(new_password.length() < 6 || 
		        !new_password.equals(new_password_again))
		{
			showToast("Please enter valid password.");
			password.requestFocus();
			return;
		}
		// Only requires an '@' and a '.' somewhere in the string, in any order.
		if(new_email.length() == 0 || 
				new_email.indexOf('@') == -1 || 
				new_email.indexOf('.') == -1)
		{
			showToast("Please enter valid email.");
			email.requestFocus();
			return;
		}
		// The result comes back later through OnAccountCreateResult, which dismisses the dialog
		// created here and, on failure, re-enables the fields disabled below.
		TalrevanClient.instance().CreateAccount(new_username, new_email, new_password);
		
		
		progress = ProgressDialog.show(CreateAccountActivity.this, "",
				"Creating account...");
		username.setEnabled(false);
		password.setEnabled(false);
		repassword.setEnabled(false);
		email.setEnabled(false);
		signup.setEnabled(false);
	}
	
	@Override
	protected void onDestroy() 
	{
		if(instance == this) 
			instance = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() 
	{
	  super.onStop();
	}
	
	@Override
	public void onBackPressed() 
	{
		String new_username = username.getText().toString();
		String new_password = password.getText().toString();
		String new_password_again = repassword.getText().toString();
		String new_email = email.getText().toString();
		
		// Compares untrimmed text, so a field holding only spaces still triggers the warning.
		if (new_username.length() == 0 &&
			new_password.length() == 0 &&
			new_password_again.length() == 0 &&
			new_email.length() == 0)
		{
			this.finish();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Warning");
			alert.setMessage("Your Talrevan account has not been created, are you sure to leave this page?");
			
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	CreateAccountActivity.this.finish();
		        }
		    });

			// The No button does nothing beyond closing the dialog.
			alert.setNeutralButton("No", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    });

			alert.show();
		}
	}
	
	public void OnAccountCreateResult(boolean isSuccess, String errorCode)
	{
		// Touches progress and the views, so it must run on the UI thread, after onClick has shown
		// the dialog.
		progress.dismiss();
		
		if(isSuccess)
		{
	    	// The fields were disabled during the request, so they still hold the submitted
	    	// values, which are trimmed again as in onClick.
	    	String new_username = username.getText().toString();
			String new_password = password.getText().toString();
			String new_password_again = repassword.getText().toString();
			String new_email = email.getText().toString();
			
			new_username = new_username.trim();
			new_password = new_password.trim();
			new_password_again = new_password_again.trim();
			new_email = new_email.trim();
			
			Intent data = new Intent();
			// Extras are keyed by the preference key strings, and the email is not returned.
			data.putExtra(getString(R.string.pref_username_key), new_username);
			data.putExtra(getString(R.string.pref_passwd_key), new_password);
			
			setResult(RESULT_OK, data);
			finish();
		}
		else
		{
			username.setEnabled(true);
			password.setEnabled(true);
			repassword.setEnabled(true);
			email.setEnabled(true);
			signup.setEnabled(true);
			
			// An empty code, "1000" and any unrecognised code all show the network message. Only
			// "1001" to "1003" get their own text.
			if (errorCode.length() == 0)
			{
				showToast("Network error! Registration failed. Please try again.");
			}
			else if (errorCode.equals("1000"))
			{
				showToast("Network error! Registration failed. Please try again.");
			}
			else if (errorCode.equals("1001"))
			{
				showToast("System error! Registration failed. Please try again.");
			}
			else if (errorCode.equals("1002"))
			{
				showToast("Username has already been registered. Please use another username.");
			}
			else if (errorCode.equals("1003"))
			{
				showToast("The email address has already been registered. Please choose another email address.");
			}
		    else
		    {
		    	showToast("Network error! Registration failed. Please try again.");
		    }
		}
	}
	
	private void showToast(String text) 
	{
		// Cancels the previous toast so the new message replaces it instead of waiting behind it.
		if (toast != null) toast.cancel();
		toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
	}
}
