/*
 * Runs the add-contact search screen. The search button hides the keyboard, disables the input,
 * shows a cancellable progress dialog and hands the query to TalrevanClient. OnUserSearchResult
 * undoes that busy state and either reports that nothing matched or offers a dialog that sends a
 * subscription request with a message. The static instance, set in onCreate and cleared in
 * onDestroy, exposes the live activity, and the progress dialog is anchored to it.
 */
package com.talrevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactRequestActivity extends Activity 
{
	/**
	 * Holds the single visible instance. It is null before onCreate and after onDestroy, so
	 * callers of instance() must be ready for null.
	 */
	private static ContactRequestActivity instance;
	Button searchBtn;
	EditText searchText;
	
	private ProgressDialog progress = null;
	
	final static ContactRequestActivity instance()
	{
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		boolean requested = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.contactrequest_activity);
		if (requested)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.talrevan_titlebar);
		UtilHelper.setOrientation(this);
		instance = this;
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("Add Contact");
		Button back = (Button) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(keyEvent);
				keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(keyEvent);
			}
		});
		
		searchBtn = (Button)findViewById(R.id.search_button);
		searchText = (EditText)findViewById(R.id.search_text);
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				// The progress dialog can be cancelled. Cancelling only re-enables the input
				// controls; nothing here withdraws the search request.
				progress = ProgressDialog.show(ContactRequestActivity.instance(), "",  "Searching...", true, true, 
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						searchText.setEnabled(true);
						searchBtn.setEnabled(true);
					}
				} );
				// The controls stay disabled until a result arrives or the progress dialog is
				// cancelled, which blocks a second search while one is pending.
				searchText.setEnabled(false);
				searchBtn.setEnabled(false);
				String userID = searchText.getText().toString();
				TalrevanClient.instance().UserSearch(userID);
			}
		});
	}
	
	/**
	 * Each result entry must hold at least five strings, because indexes 0 to 4 are read
	 * unconditionally.
	 */
	public void OnUserSearchResult(ArrayList<String>[] results) {
		if (progress != null)
			progress.dismiss();
		progress = null;
		searchText.setEnabled(true);
		searchBtn.setEnabled(true);
		
		// An empty result array gets an alert only; the controls were already re-enabled above, so
		// the user can search again at once.
		if (results.length == 0) {
			new AlertDialog.Builder(this).setTitle("Search result")
			.setMessage("No matched Talrevan contact, please input new username or email and try again.")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNegativeButton("Close", null)
			.show();
			return;
		}
		
		// only the first result is offered; entry 0 is its jid and entry 2 its display name
		if (results.length > 0) {
			ArrayList<String> item = results[0];
			final String jid = item.get(0);
			String username = item.get(1);
			String displayname = item.get(2);
			String company = item.get(3);
			String email = item.get(4);

			LayoutInflater inflater = getLayoutInflater(); 
			View layout = inflater.inflate(R.layout.dialog_subscribe_contact, null);
			final EditText message = (EditText)layout.findViewById(R.id.message);
			((TextView)layout.findViewById(R.id.to)).setText("Message to " + displayname + ":");
			
			final CustomViewDialog dialog = new CustomViewDialog(this, layout);
            dialog.setTitle("Add Contact: " + displayname);
            layout.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			}) ;
            
            // Send subscribes to the result's jid, attaching the optional message as typed; the
            // text is not trimmed.
            layout.findViewById(R.id.send).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TalrevanClient.instance().SubscribeRosterItem(jid, message.getText().toString());
					dialog.dismiss();
				}
			}) ;
            
            dialog.show();
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cleared after super.onDestroy so instance() stops returning a destroyed activity.
		instance = null;
	}
}
