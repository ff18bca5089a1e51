/*
 * Shows the account tab: a fixed header with the user's avatar, nickname, status message and
 * presence, above three rows for buying credit, inviting a friend and opening the about screen.
 * UpdateMySelfInfo fills the header from the client on create, on resume and in Refresh. Nickname
 * and status edits are sent back to the client when the keyboard's Done action fires, and presence
 * and avatar changes go through context menus that open on a plain tap. The list adapter keeps one
 * string map per row; the credit row's balance is updated in place and redrawn with
 * notifyDataSetChanged.
 */
package com.talrevan;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The <code>MyInfoActivity</code> class represents the Activity for MyInfo
 * tab.
 */
public class MyInfoActivity extends ListActivity {

	/**
	 * Set in onCreate and cleared in onDestroy. Read by other parts of the app through instance().
	 */
	private static MyInfoActivity instance = null;
	
	static final MyInfoActivity instance() {
		return instance;
	}
	
	/**
	 * Used to inflate the header here and each row cell in the adapter.
	 */
	private LayoutInflater mInflater;
	
	/**
	 * Inflated once in onCreate; every profile field lookup, including those in UpdateMySelfInfo,
	 * goes through this view.
	 */
	private View headerView = null;
	
	private MyInfoListAdapter mAdapter;
	
	public void onCreate(Bundle icicle) {		
		
		super.onCreate(icicle);
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		instance = this;
		
		setContentView(R.layout.myinfo_activity);
		
		ListView lv = getListView();
		

		// Added with selectable set to false so taps on the header never reach onListItemClick,
		// and added before setListAdapter, which older platform versions require.
		headerView = mInflater.inflate(R.layout.myinfo_header, lv, false);
		
		lv.addHeaderView(headerView, null, false);
		
		mAdapter = new MyInfoListAdapter(this);
		
		setListAdapter(mAdapter);
		// Called only after headerView exists, since every field it fills is found inside the
		// header.
		UpdateMySelfInfo();
		
		// Both the presence frame and the avatar open their context menu on a single tap as well
		// as on a long press.
		final View presenceView = headerView.findViewById(R.id.presence_frame);
		
		registerForContextMenu(presenceView);
		
		presenceView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {				
				v.showContextMenu();
			}
		});
		
		final ImageView avatarImage = (ImageView) headerView.findViewById(R.id.avatar_image);
		
		registerForContextMenu(avatarImage);
		
		avatarImage.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				v.showContextMenu();				
			}
		});		

		EditText editNickname = (EditText) headerView.findViewById(R.id.contact_name);
		EditText editStatusText = (EditText) headerView.findViewById(R.id.status_message);
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The nickname goes to the client only on the Done action. Returning false leaves the
		// event unconsumed, so the default editor handling still runs.
		editNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				if (actionId==EditorInfo.IME_ACTION_DONE){
					TalrevanClient.instance().SetNickname(v.getText().toString());
				}
				
				return false;
			}
		});	
		
		editStatusText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				if (actionId==EditorInfo.IME_ACTION_DONE){
					TalrevanClient.instance().SetStatusMessage(v.getText().toString());
					
					// The key is prefixed with the username, so each account keeps its own saved
					// status message; commit writes it synchronously.
					pref.edit().putString(
							TalrevanClient.instance().GetUsername()
								+ MyInfoActivity.this.getString(R.string.pref_status_msg_key),
							v.getText().toString())
					.commit();
				}
				
				return false;
			}
		});			
		
	}
	
	/**
	 * Picks the menu by the view that opened it. The take-picture item is removed on devices that
	 * report no camera feature.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getMenuInflater();

		if (v.getId() == R.id.presence_frame) {
			inflater.inflate(R.menu.presence_actions, menu);
			
			menu.setHeaderTitle("Change my status to:");
		} 
		else if (v.getId() == R.id.avatar_image) {			
			
			inflater.inflate(R.menu.avatar_select, menu);
			
			menu.setHeaderTitle("Change my picture to:");

			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA)) {
				
				menu.removeItem(R.id.menu_takepicture);
			}

		}
	}

	/**
	 * Each presence item sets the presence on the client and replaces the service's ongoing
	 * notification with a matching icon and text. The avatar items pass 1 for the gallery and 2
	 * for the camera to ChangeAvatar, and the clear item sends a null image. Unhandled items
	 * return false so other handlers can take them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.menu_presence_available) {
			
			TalrevanClient.instance().SetPresence(ContactItemData.PRESENCE_AVAILABLE);
			
			TalrevanService.instance().setOngingEventNotification(this, 
								R.drawable.status_online, 
								0, 
								getString(R.string.notification_online));
		} 
		else if (item.getItemId() == R.id.menu_presence_away) {
			
			TalrevanClient.instance().SetPresence(ContactItemData.PRESENCE_AWAY);
			
			TalrevanService.instance().setOngingEventNotification(this, 
										R.drawable.status_away, 
										2, 
										getString(R.string.notification_away));
		} 
		else if (item.getItemId() == R.id.menu_presence_busy) {
			
			TalrevanClient.instance().SetPresence(ContactItemData.PRESENCE_DND);
			
			TalrevanService.instance().setOngingEventNotification(this, 
										R.drawable.status_busy, 
										1,
										getString(R.string.notification_busy));
		} 
		else if (item.getItemId() == R.id.menu_presence_invisible) {
			
			TalrevanClient.instance().SetPresence(ContactItemData.PRESENCE_INVISIBLE);
			
			TalrevanService.instance().setOngingEventNotification(this, 
										R.drawable.status_offline, 
										3, 
										getString(R.string.notification_invisible));
		}
		else if (item.getItemId() == R.id.menu_choosefromgallery) {
			// avatar change
			TalrevanActivity.instance().ChangeAvatar(1);
		} 
		else if (item.getItemId() == R.id.menu_takepicture) {
			// avatar change
			TalrevanActivity.instance().ChangeAvatar(2);
		}
		else if (item.getItemId() == R.id.menu_clearpicture) {
			// clear avatar picture
			TalrevanClient.instance().SetAvatarImage(null);
		}
		else {
			return false;
		}
		
		return true;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
        
        
	}
	
	
	/**
	 * The avatar comes from the vCard for the user's own JID. BitmapFactory.decodeFile returns
	 * null when the file is missing or cannot be decoded, so that case and a missing vCard both
	 * show the default drawable. An empty nickname falls back to the username.
	 */
	public void UpdateMySelfInfo()
	{
		EditText editNickname = (EditText) headerView.findViewById(R.id.contact_name);
		EditText editStatusText = (EditText) headerView.findViewById(R.id.status_message);
		ImageView avartarView = (ImageView) headerView.findViewById(R.id.avatar_image);
		TextView presenceName = (TextView) headerView.findViewById(R.id.presence_name);
		ImageView presenceImage = (ImageView) headerView.findViewById(R.id.presence_image);
		
		TalrevanVCardData vCardData =  TalrevanClient.instance().GetVCardData(
				TalrevanClient.instance().GetJID());
		
		if (vCardData != null) {
			
			Bitmap bp = BitmapFactory.decodeFile(vCardData.GetFileName());
			
			if (bp == null) {
				
				avartarView.setImageResource(R.drawable.avatar);
			} else {
				
				avartarView.setImageBitmap(bp);
			}
		}
		else {
			
			avartarView.setImageResource(R.drawable.avatar);
		}				
		
		if (TalrevanClient.instance().GetNickname().length() != 0)
			editNickname.setText(TalrevanClient.instance().GetNickname());
		else
			editNickname.setText(TalrevanClient.instance().GetUsername());
		
		editStatusText.setText(TalrevanClient.instance().GetStatusMessage());
		
		presenceName.setText(ContactItemData.GetPresenceString(TalrevanClient.instance().GetPresence()));
		presenceImage.setImageResource(ContactItemData.GetPresenceImage(TalrevanClient.instance().GetPresence()));
	}
	
	
	/**
	 * Opens the account page inside WebViewActivity through the "url" extra. The format arguments
	 * fill the placeholders in order: billing server host, username, then the MD5 password as the
	 * checksum parameter.
	 */
	void OpenMyAccountPage()
	{
		final String myAccountURL = "https://%s/account/im_login.aspx?user_id=%s&checksum=%s";
		
		startActivity(new Intent()
		.setClass(MyInfoActivity.this, WebViewActivity.class)
		.putExtra("url", String.format(
				myAccountURL, 
				TalrevanClient.instance().GetBillingServer(),
				TalrevanClient.instance().GetUsername(),
				TalrevanClient.instance().GetMD5Password() 
				)));
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		
		// id is the adapter's getItemId, which is the row index: 0 is credit, 1 is tell a friend,
		// 2 is about. Taps on the header do not arrive here.
		if (id==0) {
			OpenMyAccountPage();
		} 
		else if (id==1) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);              
			 emailIntent.setType("text/plain");
			 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Please Check Talrevan");
			 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi, check out Talrevan for iPhone and Android. Get it now from AppStore or Android Market and we can chat and call for free!");
			 
			 // The chooser lists every app that accepts text/plain; if none exists, a toast is
			 // shown instead.
			 try {				 
				 startActivity(Intent.createChooser(emailIntent, "Share Talrevan..."));
				 
			 } catch (ActivityNotFoundException ex) {
			     Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			 }	  
		}
		else if (id ==2) {			
			startActivity(new Intent(Intent.ACTION_MAIN).setClass(MyInfoActivity.this, AboutActivity.class));
		}
	}
	
	/**
	 * Updates the balance in the row data before notifying, so the redraw picks up the new values;
	 * then refreshes the header.
	 */
	public void Refresh()
	{
		
		mAdapter.UpdateBalance();
		mAdapter.notifyDataSetChanged();
		
		UpdateMySelfInfo();
	}	

	@Override
	protected void onResume() {
		
		super.onResume();
		// Asks the client for a fresh balance; the header is redrawn right away from the client's
		// current values.
		TalrevanClient.instance().UpdateAccountBalance();
		
		UpdateMySelfInfo();
	}

	@Override
	protected void onDestroy() {
		
		// Cleared so instance() returns null once the activity is gone.
		super.onDestroy();
		instance = null;
	}	
	

	/**
	 * Fixed three-row list. Each row is a map with description, details and image keys, and the
	 * credit row can also carry accountbalance and lowcredit.
	 */
	class MyInfoListAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		MyInfoListAdapter(Context context) {

			HashMap<String, String> temp1 = new HashMap<String, String>();
			HashMap<String, String> temp2 = new HashMap<String, String>();
			HashMap<String, String> temp3 = new HashMap<String, String>();

			temp1.put("description", "Talrevan Credit");
			temp1.put("details", "Buy more credit");
			// The drawable id is stored as a decimal string and parsed back to an int in getView.
			temp1.put("image", String.format("%s", R.drawable.dollar_currency_sign));
			

			String accountBalance = TalrevanService.instance().GetAccountBalance();
			
			// The balance is added only when non-empty. lowcredit acts as a flag: only whether the
			// key is present matters, never its value.
			if (accountBalance != null && accountBalance.length() != 0) {
				temp1.put("accountbalance", String.format("$ %s", accountBalance));
				
				if (TalrevanService.instance().IsLowCredit()) {
					temp1.put("lowcredit", "");
				} else {
					temp1.remove("lowcredit");
				} 
			}

			temp2.put("description", "Tell a Friend");
			temp2.put("details", "Invite your friend into Talrevan");
			temp2.put("image", String.format("%s", R.drawable.tell_friend));		

			temp3.put("description", "About Talrevan");
			temp3.put("details", "About Talrevan for Android");
			temp3.put("image", String.format("%s", R.drawable.logo_talrevan));

			list.add(temp1);
			list.add(temp2);
			list.add(temp3);
		}

		/**
		 * Edits row 0 in place. Example: a balance of "12.34" becomes "$ 12.34". A null or empty
		 * balance leaves the previous balance and flag unchanged.
		 */
		public void UpdateBalance() {			
			HashMap<String, String> temp ;
			
			String accountBalance = TalrevanService.instance().GetAccountBalance();
			if (accountBalance != null && accountBalance.length() != 0) {
				
				temp = list.get(0);
				temp.put("accountbalance", String.format("$ %s", accountBalance));
				
				if (TalrevanService.instance().IsLowCredit()) {
					temp.put("lowcredit", "");
				} else {
					temp.remove("lowcredit");
				}					
			}		
		}
		
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * The row index serves as the id, which onListItemClick relies on.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses convertView when possible. Every field is set on each call, including
			// clearing the balance and hiding the badge, so a recycled view never shows another
			// row's values.
			if (v == null) {
				v = mInflater.inflate(R.layout.myinfo_cell, parent, false);
			}

			HashMap<String, String> data = list.get(position);

			TextView description = (TextView) v.findViewById(R.id.myinfo_cell_description);
			TextView details = (TextView) v.findViewById(R.id.myinfo_cell_details);
			TextView accountbalance = (TextView) v.findViewById(R.id.myinfo_cell_balance);
			TextView lowcredit = (TextView) v.findViewById(R.id.new_event_count);
			ImageView image = (ImageView) v.findViewById(R.id.myinfo_cell_icon);

			description.setText(data.get("description"));
			details.setText(data.get("details"));
			image.setImageResource(Integer.parseInt(data.get("image")));
			
			if (data.containsKey("accountbalance")) {
				accountbalance.setText(data.get("accountbalance"));
			
				if (data.containsKey("lowcredit")) {
					lowcredit.setVisibility(View.VISIBLE);
				}
				else {
					lowcredit.setVisibility(View.GONE);
				}
			}
			else {
				accountbalance.setText("");
				lowcredit.setVisibility(View.GONE);
			}
			
			return v;
		}
	}		

}
