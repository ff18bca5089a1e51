/*
 * Sign-in screen that pre-fills the username and password saved in the default shared preferences
 * and makes sure TalrevanService is running. StartSignin saves the trimmed credentials, marks the
 * user as not signed in, locks the form behind a cancellable "Signing in..." dialog and calls
 * TalrevanClient.CheckConnectivity. The public On* methods then lock or unlock the form and either
 * finish with RESULT_OK or report an error. The progress field is the shared state: null means no
 * dialog is tracked, and each path that shows or closes a dialog checks or clears it.
 */
package com.talrevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SigninActivity extends Activity implements View.OnClickListener
{
	/**
	 * Request code that onActivityResult uses to recognise the result coming back from
	 * CreateAccountActivity.
	 */
	static final int CREATE_ACCOUNT_ACTIVITY = 101;
	
	/**
	 * Only the most recently created screen is kept here: onCreate finishes any earlier instance
	 * before replacing it.
	 */
	private static SigninActivity instance;
	private EditText username;
	private EditText password;
	private Button signin;
	private Button create_account;
	private SharedPreferences mPref;
	private ProgressDialog progress = null;
	
	/**
	 * True only between onResume and onPause; OnDisconnect shows its error toasts only while it is
	 * set.
	 */
	private boolean mActivityIsActive = false;
	
	public static SigninActivity instance()
	{
		return instance;
	}

	@Override	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView, and the custom title bar is set
		// only if the feature was granted.
		boolean isTitleDefined = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.signin_activity);
		if (isTitleDefined) 
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.talrevan_titlebar);
		UtilHelper.setOrientation(this);
		
		if (instance() != null)
			instance.finish();
		instance = this;
		mActivityIsActive = false;
		
		mPref = PreferenceManager.getDefaultSharedPreferences(this); 
		username = (EditText)findViewById(R.id.username);
		// A missing preference gives an empty field; the value is lowercased to match how
		// StartSignin stores it.
		username.setText(mPref.getString(getString(R.string.pref_username_key),"").toLowerCase());
		password = (EditText)findViewById(R.id.password);
		password.setText(mPref.getString(getString(R.string.pref_passwd_key),""));
		username.setSelection(username.length());  // put cursor at end
		
		signin = (Button)findViewById(R.id.signin);
		signin.setOnClickListener(this);
		create_account = (Button)findViewById(R.id.create_account);
		create_account.setOnClickListener(this);
		Button  forgotPassword = (Button)findViewById(R.id.forgot_password);
		forgotPassword.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) 
					{			
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("https://messenger.example/Account/ResetPassword"));
						startActivity(i);
				    }
				});
		
		// The service is started only when it has no instance yet; above N_MR1 (API 26 and later)
		// startForegroundService is used instead of startService.
		if (TalrevanService.instance() == null)
		{
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
				startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(this, TalrevanService.class));
			else
				startService(new Intent(Intent.ACTION_MAIN).setClass(this, TalrevanService.class));
		}		
	}
	
	/**
	 * Blank input after trimming, such as "  ", only shows the explanation toast and starts
	 * nothing. Otherwise it hides the keyboard, saves the credentials, locks the form, shows the
	 * dialog and starts the connectivity check.
	 */
	void StartSignin()
	{
		String realUsername = username.getText().toString().toLowerCase();
		String realPassword = password.getText().toString();
		
		realUsername = realUsername.trim();
		realPassword = realPassword.trim();	
		
		if (realUsername.length() == 0 || realPassword.length() == 0)
	 		toast(R.string.signin_explanation);
		else 
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && getCurrentFocus() != null)
        	{ 
        	  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        	} 
			
	 		writePreference(R.string.pref_username_key, realUsername);
	 		writePreference(R.string.pref_passwd_key, realPassword);
	 		// The signed-in flag is reset to "false" here, and in this activity only OnConnect
	 		// sets it to "true".
	 		writePreference(R.string.pref_signedin_key, "false");
	 		
	 		username.setEnabled(false);
			password.setEnabled(false);
			signin.setEnabled(false);
			create_account.setEnabled(false);
					 		
			// Closes any earlier dialog so that progress tracks only one dialog at a time.
			if (progress != null)
			{
				progress.dismiss();
				progress = null;
			}
								
			// Cancelling the dialog with back stops the client and unlocks the form so the user
			// can try again.
			progress = ProgressDialog.show(this, "", "Signing in...", true, true,
						new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface arg0)
									{
										TalrevanClient.instance().StopMessengerClient();
										username.setEnabled(true);
										password.setEnabled(true);
										signin.setEnabled(true);
										create_account.setEnabled(true);
									}
								});

	 		// Passes 0 and the service's NeedResetServerList flag; this needs
	 		// TalrevanService.instance() to be non-null, while onClick checks only the client.
	 		TalrevanClient.instance().CheckConnectivity(realUsername, realPassword, 0, TalrevanService.instance().NeedResetServerList());
		}
	}

	public void onClick(View v)
	{
		if (v == create_account)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && getCurrentFocus() != null)
        	{ 
        	  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        	} 
						
			startActivityForResult(new Intent().setClass(this, CreateAccountActivity.class), CREATE_ACCOUNT_ACTIVITY);
		}
		else if (v == signin)
		{												 
			// A tap on sign-in does nothing until the TalrevanClient singleton exists.
			if (TalrevanClient.instance() != null)
				StartSignin();				
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        // After a successful account creation the returned credentials are trimmed and put into
        // the fields. Sign-in then goes through onClick, so the same client check applies.
        if (requestCode == CREATE_ACCOUNT_ACTIVITY && resultCode == RESULT_OK) 
        { 
        	String realUsername = data.getStringExtra(getString(R.string.pref_username_key).toLowerCase());
        	realUsername = realUsername.trim();
        	String realPassword = data.getStringExtra(getString(R.string.pref_passwd_key));
        	realPassword = realPassword.trim();
            
        	username.setText(realUsername);
        	password.setText(realPassword);
        	onClick(signin);
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

	private void writePreference(int key, String value) 
	{
		// commit() writes synchronously, so the values are stored before the connectivity check
		// reads them.
		mPref.edit().putString(getString(key), value).commit();
	}
	 
	@Override
	protected void onPause()
	{	
		mActivityIsActive = false;
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{			
		super.onResume();
				
		mActivityIsActive = true;
		// If the client is still connecting and no dialog is tracked, the form is locked again and
		// the dialog shown, so a recreated screen still shows the sign-in in progress.
		if (TalrevanClient.instance() != null 
			&& TalrevanClient.instance().GetConnectionState() == ConnectionState.STATE_CONNECTING
			&& progress == null)
		{			
			username.setEnabled(false);
			password.setEnabled(false);
			signin.setEnabled(false);
			create_account.setEnabled(false);
			
			progress = ProgressDialog.show(this, "", "Signing in...", true, true,
					new DialogInterface.OnCancelListener()
							{
								public void onCancel(DialogInterface arg0)
								{
									TalrevanClient.instance().StopMessengerClient();
									username.setEnabled(true);
									password.setEnabled(true);
									signin.setEnabled(true);
									create_account.setEnabled(true);
								}
							});
		}	
	}
	
	@Override
	protected void onDestroy()
	{
		// Cleared only when it still points to this activity, so destroying an older screen does
		// not drop the newer one.
		if (instance == this)
			instance = null;
			
		// The dialog is dismissed before the activity goes away so that its window is not left
		// attached.
		if (progress != null)
			progress.dismiss();
		progress = null;		
			    
		super.onDestroy();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	/**
	 * Locks the form if no dialog is shown, then compares versions as integers after removing the
	 * dots. For example, current "2.1.0" becomes 210 and minimum "2.0.5" becomes 205, so sign-in
	 * may go on. There are three outcomes: must update, may update, or start the client at once.
	 */
	public void OnCheckVersionResult(final String currVersion, String minVersion, String latVersion)
	{					
		if (progress == null)
		{						
			username.setEnabled(false);
			password.setEnabled(false);
			signin.setEnabled(false);
			create_account.setEnabled(false);
								
			progress = ProgressDialog.show(this, "", "Signing in...", true, true,
						new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface arg0)
									{
										TalrevanClient.instance().StopMessengerClient();
										username.setEnabled(true);
										password.setEnabled(true);
										signin.setEnabled(true);
										create_account.setEnabled(true);
									}
								});
		}
		
		final int version = Integer.parseInt(currVersion.replace(".", ""));
		final int minVersion2Signin = Integer.parseInt(minVersion.replace(".", ""));
		int latestVersion = Integer.parseInt(latVersion.replace(".", ""));
		
		// Below the minimum, a dialog that cannot be dismissed offers the store page, and the
		// client is stopped and the form unlocked straight away.
		if (version < minVersion2Signin)
		{
			new AlertDialog.Builder(this)
				.setTitle("New Version Available")
				.setMessage("Your current version of Talrevan need to be upgraded before you can sign in. Click OK button to update.")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{
		        		public void onClick(DialogInterface dialog, int whichButton) 
		        		{
		        			Intent i = new Intent(Intent.ACTION_VIEW);
		    				i.setData(Uri.parse("market://details?id=com.talrevan"));
		    				startActivity(i);	        			
		        		}
		        	})
			.setCancelable(false)
			.show();
			
			TalrevanClient.instance().StopMessengerClient();
			username.setEnabled(true);
			password.setEnabled(true);
			signin.setEnabled(true);
			create_account.setEnabled(true);
			if (progress != null)
				progress.dismiss();
			progress = null;
		}
		else if (version < latestVersion)
		{
			new AlertDialog.Builder(this)
				.setTitle("New Version Available")
				.setMessage("A new version of Wztion has been released, do you want to update?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
				{
		        		public void onClick(DialogInterface dialog, int whichButton) 
		        		{
		        			Intent i = new Intent(Intent.ACTION_VIEW);
		    				i.setData(Uri.parse("market://details?id=com.talrevan"));
		    				startActivity(i);
					
		    				TalrevanClient.instance().StopMessengerClient();
		    				username.setEnabled(true);
		    				password.setEnabled(true);
		    				signin.setEnabled(true);
		    				create_account.setEnabled(true);
		    				if (progress != null)
		    					progress.dismiss();
		    				progress = null;
		        		}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
		        	{
		        		public void onClick(DialogInterface dialog, int whichButton) 
		        		{
		        			TalrevanClient.instance().StartMessengerClient();
		        		}
		        	})
		        .show();
		}
		else 
			TalrevanClient.instance().StartMessengerClient();		
	}
	
	public void OnConnect()
	{
		// The signed-in flag becomes "true", the dialog closes and RESULT_OK goes back to the
		// caller before the screen finishes.
		writePreference(R.string.pref_signedin_key, "true");
		if (progress != null)
			progress.dismiss();
		progress = null;		
		setResult(Activity.RESULT_OK);
		finish();
	}
		
	public void OnReConnecting()
	{		
		// Shows the dialog only when none is tracked and the activity is not finishing, so no
		// dialog is opened on a closing screen.
		if (progress == null && !isFinishing())
		{
			progress = ProgressDialog.show(this, "", "Signing in...", true, true,
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface arg0)
						{
							TalrevanClient.instance().StopMessengerClient();
							username.setEnabled(true);
							password.setEnabled(true);
							signin.setEnabled(true);
							create_account.setEnabled(true);
						}
					});
			
			username.setEnabled(false);
			password.setEnabled(false);
			signin.setEnabled(false);
			create_account.setEnabled(false);
		}
	}	
	
	/**
	 * Every disconnect unlocks the form and closes the dialog. A failed login shows the sign-in
	 * error, a user disconnect shows nothing, and any other error shows the network error, each
	 * only while the screen is active.
	 */
	public void OnDisconnect(ConnectionError err)
	{			
		username.setEnabled(true);
		password.setEnabled(true);
		signin.setEnabled(true);
		create_account.setEnabled(true);
		if (progress != null)
			progress.dismiss();
		progress = null;		
		
		if (err == ConnectionError.CONNAUTHENTICATIONFAILED)
		{
			if (mActivityIsActive)
				toast(R.string.signin_error);
		}
		else if (err == ConnectionError.CONNUSERDISCONNECTED)
		{
			// the user disconnected on purpose, nothing to report
		}
		else
		{
			if (mActivityIsActive)
				toast(R.string.network_error);
		}
	}
	
	private void toast(int stringId)
	{
		// Uses the static instance rather than this, so it depends on instance being set.
		Toast.makeText(instance, instance.getString(stringId), Toast.LENGTH_LONG).show();
	}	
}
