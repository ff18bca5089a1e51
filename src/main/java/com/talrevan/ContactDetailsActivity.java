/*
 * Shows one contact, received as a parcelled ContactItemData extra, with a header of name, status,
 * presence and avatar above a list of its home, work and mobile numbers. onCreate builds the
 * number list and header once, and onResume wraps that list in a fresh adapter. Tapping a number
 * dials it, the header buttons dial the contact or open a chat with it, and the options menu edits
 * or deletes the contact. Every dial, chat, delete or successful edit finishes the activity.
 */
package com.talrevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactDetailsActivity extends ListActivity implements View.OnClickListener {

    /**
     * Each entry maps "description", "phonenumber", "displayname" and "image" (a drawable id held
     * as a string) to values for one number row.
     */
    ArrayList<HashMap<String, String>> list;
    LayoutInflater mInflater;
    ContactItemData contactItemData;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this comes first.
        boolean isCustomTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(getListView());

		if (isCustomTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.talrevan_titlebar);
		}
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		UtilHelper.setOrientation(this);
		
		Button back = (Button) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Sends a down then an up event so the activity handles it exactly like the
				// hardware back key.
				KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(key);
				
				key = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(key);
			}
		});

		Button action = (Button) findViewById(R.id.action);
		action.setVisibility(View.VISIBLE);
		action.setText("");
		Drawable icon = getResources().getDrawable(R.drawable.title_btn_set_normal);
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		action.setCompoundDrawables(icon, null, null, null);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				openOptionsMenu();
			}
		});

        Intent intent = getIntent();
        // The extra must be present: getExtras() and the parcelable are used without a null check.
        ContactItemData item = intent.getExtras().getParcelable("com.talrevan.ContactItemData");
        contactItemData = item;

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(contactItemData.getDisplay_name());

        list = new ArrayList<HashMap<String, String>>();

		TalrevanContactInfo ci = null;
		// Without a running client no numbers are listed, leaving only the header.
		if (TalrevanClient.instance() != null)
			ci = TalrevanClient.instance().GetContactInfo(item.contact_id);

		if (ci != null) {
			// Only non-empty numbers get a row, so the list holds zero to three entries in home,
			// work, mobile order.
			if (ci.GetHomeNumber().length() != 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("description", "home:");
				map.put("phonenumber", ci.GetHomeNumber());
				map.put("displayname", ci.GetDisplayName(false));
				// The resource id is stored as text because the map holds only strings; getView
				// parses it back.
				map.put("image", String.format("%s", R.drawable.call_number));
				list.add(map);
			}
			
			if (ci.GetWorkNumber().length() != 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("description", "work:");
				map.put("phonenumber", ci.GetWorkNumber());
				map.put("displayname", ci.GetDisplayName(false));
				map.put("image", String.format("%s", R.drawable.call_number));
				list.add(map);
			}

			if (ci.GetMobileNumber().length() != 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("description", "mobile:");
				map.put("phonenumber", ci.GetMobileNumber());
				map.put("displayname", ci.GetDisplayName(false));
				map.put("image", String.format("%s", R.drawable.call_number));
				list.add(map);
			}
		}
		
		ListView listView = getListView();
		View headerView = mInflater.inflate(R.layout.contactdetails_header, listView, false);
		// Passing false makes the header unselectable, so taps on it never reach onListItemClick.
		listView.addHeaderView(headerView, null, false);
		
		TextView contact_name_text = (TextView) headerView.findViewById(R.id.contact_name);
		TextView status_text = (TextView) headerView.findViewById(R.id.status_message);
		ImageView avatar_image = (ImageView) headerView.findViewById(R.id.avatar_image);
		
		View presence_image_frame = headerView.findViewById(R.id.presence_frame);
		TextView presence_status_text = (TextView) headerView.findViewById(R.id.presence_name);
		ImageView presence_image = (ImageView) headerView.findViewById(R.id.presence_image);
		
		Button online_call = (Button) headerView.findViewById(R.id.online_call);
		Button online_chat = (Button) headerView.findViewById(R.id.online_chat);
		
		online_call.setOnClickListener(this);
		online_chat.setOnClickListener(this);
		
		contact_name_text.setText(item.getDisplay_name());
		
		// Phone-book contacts get a fixed icon and no status or presence, since they carry no
		// presence data.
		if (item.isPhoneContact()) {

			avatar_image.setImageResource(R.drawable.phone_book);
			status_text.setVisibility(View.GONE);
			presence_image_frame.setVisibility(View.GONE);

		} else {
			if (item.status_msg == null || item.status_msg.length() == 0) {
				status_text.setVisibility(View.GONE);
			} else {
				status_text.setVisibility(View.VISIBLE);
				status_text.setText(item.status_msg);
			}
			
			presence_image_frame.setVisibility(View.VISIBLE);
			presence_status_text.setText(ContactItemData.GetPresenceString(item.status));
			presence_image.setImageResource(ContactItemData.GetPresenceImage(item.status));

			TalrevanVCardData vcard = TalrevanClient.instance() == null ? null : TalrevanClient.instance().GetVCardData(item.jabber_id);
			if (vcard != null)
			{
				Bitmap bitmap = BitmapFactory.decodeFile(vcard.GetFileName());
				if (bitmap == null)
					avatar_image.setImageResource(R.drawable.avatar);
				else
					avatar_image.setImageBitmap(bitmap);
			}
			else
			{
				avatar_image.setImageResource(R.drawable.avatar);
			}
		}
    }
    
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.online_call:
			// Dials the contact's JID rather than a phone number.
			TalrevanClient.instance().DialNumber(contactItemData.jabber_id, contactItemData.getDisplay_name());
			finish();
			break;

		case R.id.online_chat:
			Intent intent = new Intent(this, TalrevanActivity.class);
			intent.putExtra("ChatTo", contactItemData.jabber_id);
			startActivity(intent);
			finish();
			break;
		}
	}
    
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
    	
    	super.onListItemClick(list, view, position, id);

    	// Uses id, not position: the header shifts position by one, while the id is the adapter's
    	// own index from getItemId. For example, the first number has position 1 and id 0.
    	HashMap<String, String> map = this.list.get((int) id);
    	
    	TalrevanClient.instance().DialNumber(map.get("phonenumber"), map.get("displayname"));
    	finish();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.contact_details_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
		case R.id.menu_editcontact:
			
			startActivityForResult(new Intent().setClass(this, ContactEditActivity.class).putExtra("com.talrevan.ContactItemData", contactItemData), 0);
			
			break;
			
		case R.id.menu_deletecontact:
			
			// Deletion runs only after the positive button, removing the contact info and the
			// roster item independently, each only if found.
			new AlertDialog.Builder(this)
		    .setTitle("Delete Contact")
		    .setMessage("Do you really want to delete this contact?")
		    .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int which) {
		        	// Remove the contact info from the database
		        	TalrevanContactInfo ci = TalrevanClient.instance().GetContactInfo(contactItemData.contact_id);
		        	if (ci != null)
		        		TalrevanClient.instance().DeleteContactInfo(ci.GetContactInfoID());
		        	
		        	// Delete Roster Item from Roster
		        	TalrevanRosterItem ri = TalrevanClient.instance().GetRosterItem(contactItemData.jabber_id);
		        	if (ri != null)
					{
						TalrevanClient.instance().RemoveRosterItem(ri.GetJabberID());
					}
		        	
		        	finish();
		        }
            })
		    .setNegativeButton(android.R.string.no, null).show();
			
			break;
		}
		
		return false;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful edit closes this screen so it never shows the contact's old details.
		if (resultCode == Activity.RESULT_OK) {
			finish();
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
        // A new adapter on each resume; it reads the list built once in onCreate.
        ListAdapter adapter = new MyInfoListAdapter(this);
        setListAdapter(adapter);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
	class MyInfoListAdapter extends BaseAdapter {
		ContactDetailsActivity contactDetails;

		MyInfoListAdapter(ContactDetailsActivity contactDetails) {
			this.contactDetails = contactDetails;
		}

		public int getCount() {
			return contactDetails.list.size();
		}

		public Object getItem(int position) {
			return contactDetails.list.get(position);
		}

		/**
		 * The position doubles as the id that onListItemClick uses to index the list.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Inflates only when there is no recycled view; every field is set again either way,
			// so reused rows show no stale text.
			if (v == null) {
				v = mInflater.inflate(R.layout.contactdetails_cell, parent, false);
			}

			HashMap<String, String> map = contactDetails.list.get(position);
			
			TextView description_text = (TextView) v.findViewById(R.id.description);
			TextView details_text = (TextView) v.findViewById(R.id.details);

			ImageView cell_icon_image = (ImageView) v.findViewById(R.id.cell_icon);
			
			description_text.setText(map.get("description"));
			details_text.setText(map.get("phonenumber"));
			
			cell_icon_image.setImageResource(Integer.parseInt(map.get("image")));
			
			return v;
		}
	}
}
