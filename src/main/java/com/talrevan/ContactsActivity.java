/*
 * Lists contacts from two lists held by TalrevanService, roster_items and contact_items. A
 * SeparatedListAdapter puts a header row before each section and maps flat list positions back to
 * that section's own adapter. Each section is a ContactItemDataListAdapter that draws one cell per
 * ContactItemData and picks the avatar and presence icon by whether the item is a phone contact.
 * onCreate registers a service listener whose callback calls notifyDataSetChanged, and onDestroy
 * unregisters it. A tap opens the details screen, the long-press menu offers edit or delete, and
 * the options menu adds a contact, signs out or shows the about screen.
 */
package com.talrevan;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the user's contacts as one list split into two headed sections, Talrevan contacts then saved
 * phone numbers, and redraws it whenever the service reports a change.
 */
public class ContactsActivity extends ListActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so instance() returns null before creation and
	 * after destruction.
	 */
	private static ContactsActivity instance = null;
	public static ContactsActivity instance() { return instance; }
	
	/**
	 * Used by ContactItemDataListAdapter.getView, so it must be set before the list adapter draws
	 * any cell.
	 */
	LayoutInflater mInflater;
	SeparatedListAdapter mListAdapter;
	/**
	 * Kept so that onDestroy can unregister the same listener object that onCreate registered.
	 */
	TalrevanService.ContactsListener mContactsListener = null;

	/**
	 * These titles are also the keys of SeparatedListAdapter.sections, so they must differ. With
	 * equal titles the second addSection would replace the first adapter but still add a second
	 * header.
	 */
	private final String kTalrevanContact = "Talrevan Contacts";
	private final String kPhoneNumberContact = "Saved Phone Numbers";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_activity);
      
        // TalrevanService.instance() must already be non-null here, or the section setup below
        // throws a NullPointerException.
        ContactsActivity.instance = this;
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // bind the context menu to this list
	    registerForContextMenu(getListView());
      
        mListAdapter = new SeparatedListAdapter(this);
        
	    // The order of the addSection calls fixes the display order, because sections is a
	    // LinkedHashMap iterated in insertion order. Each adapter holds a reference to the
	    // service's list, so later changes to that list show after notifyDataSetChanged.
	    mListAdapter.addSection(kTalrevanContact, new ContactItemDataListAdapter(TalrevanService.instance().roster_items));
	    mListAdapter.addSection(kPhoneNumberContact, new ContactItemDataListAdapter(TalrevanService.instance().contact_items));
	    setListAdapter(mListAdapter);
	    
	    this.mContactsListener = new TalrevanService.ContactsListener() {
	    	@Override
	    	public void OnContactItemListChanged() 
	    	{
	    		// Only the outer adapter is notified. Its getCount and getView read the section
	    		// adapters live, so the sections need no notify of their own.
	    		mListAdapter.notifyDataSetChanged();
	    	}
	    };
	    TalrevanService.instance().RegisterContactsListener(mContactsListener);	    
	    
	    // Called once directly so the current contents are drawn right after registration.
	    mContactsListener.OnContactItemListChanged();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_list_menu, menu);
  		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()){
		case R.id.menu_addcontact:
	    		
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setTitle("Cantact type");
	    		final String []type = {"Add Talrevan Contact", "Add Phone Number"};
	            builder.setItems(type, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int item) {
	                	 // item is the index into the type array: 0 opens ContactRequestActivity
	                	 // and 1 opens ContactEditActivity.
	                	 switch (item) 
	                	 {
		                     case 0:
		                             {
		                            	Intent intent = new Intent().setClass(getApplicationContext(),
		         		          							  ContactRequestActivity.class);
	 		         		    	startActivity(intent);
		                             }
		                             break;
		                     case 1:
		                             {
		                            	 Intent intent = new Intent().setClass(getApplicationContext(), 
		                            						ContactEditActivity.class);
		         				         startActivity(intent);
		                             }
		                             break;
		                 }
	                 }                	
	       	    });
	    		builder.show();
	    	
    		break;
    	case R.id.menu_signout:
            	TalrevanClient.instance().StopMessengerClient();
            	
    		break;
    	case R.id.menu_about:
    		Intent intent = new Intent()
	    		.setAction(Intent.ACTION_MAIN)
	    		.setClass(this, AboutActivity.class);
	    	startActivity(intent);
    		break;
		}
		

		return false;
	}
    
	@Override
	protected void onListItemClick(ListView l, final View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position is the flat position including header rows, and getItem maps it to the
		// section's item. Header rows are disabled through isEnabled, so a tap reaches this method
		// only for contact rows. A new ContactItemData built from the item is passed as the extra.
		ContactItemData contactItem = new ContactItemData((ContactItemData) mListAdapter.getItem(position));

		Intent intent = new Intent()
    		.setClass(this, ContactDetailsActivity.class)
			.putExtra("com.talrevan.ContactItemData", contactItem);
    	startActivity(intent);
	}
	
	
	@Override
	public void onCreateContextMenu(
            ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // This is the id from SeparatedListAdapter.getItemId, which equals the flat list position
        // including headers. With 2 Talrevan contacts, position 3 is the second header and 4 is the
        // first phone number.
        int position = (int) ( (AdapterView.AdapterContextMenuInfo) menuInfo).id;
        final ContactItemData contactItemData = new ContactItemData((ContactItemData) mListAdapter.getItem(position));
        
        super.onCreateContextMenu(menu, view, menuInfo);

        menu.setHeaderTitle(contactItemData.getDisplay_name());

        menu.add(Menu.NONE, R.id.menu_editcontact, Menu.NONE, "Edit Contact");
        menu.add(Menu.NONE, R.id.menu_deletecontact, Menu.NONE, "Delete Contact");
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    ContextMenu.ContextMenuInfo info = item.getMenuInfo();
 
	    //Get the position of item in list menu
	    int position = (int) ((AdapterView.AdapterContextMenuInfo) info).id;
	    
	    final ContactItemData contactItem = new ContactItemData((ContactItemData) mListAdapter.getItem(position));
	    if (item.getItemId() == R.id.menu_editcontact)
		{
		    Intent intent = new Intent().setClass(this, ContactDetailsActivity.class)
			    .putExtra("com.talrevan.ContactItemData", contactItem);
			startActivityForResult(intent, 0);
		}
		else if (item.getItemId() == R.id.menu_deletecontact)
		{
			new AlertDialog.Builder(this)
		    .setTitle("Delete Contact")
		    .setMessage("Do you really want to delete this contact?")
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    	
		        public void onClick(DialogInterface dialog, int which) {
		        	// Deletion removes both the saved contact info, looked up by contact_id, and
		        	// the roster entry, looked up by jabber_id. Each is removed only if the client
		        	// finds it, so an item with only one of the two loses just that record.
		        	TalrevanContactInfo contactInfo = TalrevanClient.instance().GetContactInfo(contactItem.contact_id);
		        	if (contactInfo != null)
		        		TalrevanClient.instance().DeleteContactInfo(contactInfo.GetContactInfoID());

		        	TalrevanRosterItem rosterItem = TalrevanClient.instance().GetRosterItem(contactItem.jabber_id);
		        	if (rosterItem != null)
		        		TalrevanClient.instance().RemoveRosterItem(rosterItem.GetJabberID());
		        }
		     })
		    .setNegativeButton(android.R.string.no, null).show();
		}
		else
		{
	 	    // Returning false lets other handlers process menu items that this method does not
	 	    // own.
	 	    return false;
		}
	    return true;
	}
	
	/**
	 * Adapts one List<ContactItemData> as a single section. A null list counts as empty in
	 * getCount, so getItem and getView are not reached for it.
	 */
	class ContactItemDataListAdapter extends BaseAdapter 
	{
	    List<ContactItemData> items_list;
	    
	    ContactItemDataListAdapter(List<ContactItemData> items_list)
	    {
	    	this.items_list = items_list;
	    }
	    
		@Override
		public int getCount() 
		{
			if (this.items_list == null)
				return 0;
			return items_list.size();
		}

		@Override
		public Object getItem(int index) 
		{
			return items_list.get(index);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view;
	        // Reusing convertView is safe here: SeparatedListAdapter gives each section its own
	        // view type, so a recycled view is always a contact cell and never a header.
	        if (convertView == null) 
	        {
	            view = mInflater.inflate(R.layout.contactlist_cell, parent, false);
	        } 
	        else 
	        {
	            view = convertView;
	        }
	        ContactItemData data = items_list.get(position);
	        
	        TextView displayname_textview = (TextView) view.findViewById(R.id.displayname);
	        TextView status_msg_textview = (TextView) view.findViewById(R.id.status_message);
	        ImageView avatar_imageview = (ImageView) view.findViewById(R.id.avatar_image);
	        View presence_image_frame = view.findViewById(R.id.presence_image_frame);
	        ImageView presence_imageview = (ImageView) view.findViewById(R.id.presence_image);
	        
	        
	        displayname_textview.setText(data.getDisplay_name());
	        // A null or empty status message hides the line with GONE, so the cell closes up
	        // instead of leaving a blank line.
	        if (data.status_msg == null || data.status_msg.length() == 0)
	        {
	        	status_msg_textview.setVisibility(View.GONE);	        	
	        }
	        else
	        {
	        	status_msg_textview.setVisibility(View.VISIBLE);
	        	status_msg_textview.setText(data.status_msg);
	        }
	        
	        // Every branch sets both visibility and image. This is needed because a recycled view
	        // keeps the previous row's state.
	        if (data.isPhoneContact() == true)
	        {
	        	presence_image_frame.setVisibility(View.GONE);
	        	avatar_imageview.setImageResource(R.drawable.phone_book);
	        }
	        else
	        {
	        	presence_image_frame.setVisibility(View.VISIBLE);
		        presence_imageview.setImageResource(ContactItemData.GetPresenceImage(data.status));
		        
		        TalrevanVCardData vcardData = TalrevanClient.instance().GetVCardData(data.jabber_id);
		        if (vcardData != null)
		        {
			        // decodeFile returns null when the file is missing or cannot be decoded. In
			        // that case, and when there is no vCard at all, the default avatar is shown.
			        Bitmap bitmap = BitmapFactory.decodeFile(vcardData.GetFileName());
			        if (bitmap == null)
			        	avatar_imageview.setImageResource(R.drawable.contact_avatar);
			        else	
			        	avatar_imageview.setImageBitmap(bitmap);
		        }
		        else
		        	avatar_imageview.setImageResource(R.drawable.contact_avatar);        	
	        }
	        
	        
	        return view;
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
    protected void onDestroy() 
	{
		// The service may already be gone by the time the activity is destroyed, so the call is
		// guarded by a null check.
		if (TalrevanService.instance() != null)
		{
			TalrevanService.instance().UnregisterContactsListener(this.mContactsListener);
		}
		super.onDestroy();
		
		ContactsActivity.instance = null;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		
		
	}


	/**
	 * Merges several adapters into one list, where each section takes one header row followed by
	 * its adapter's rows. getItem, getItemViewType and getView all walk the sections in order.
	 * They subtract each section's size, its count plus one, until the position falls inside a
	 * section.
	 */
	public class SeparatedListAdapter extends BaseAdapter {
		
		/**
		 * Insertion order is kept, and every position walk relies on it to stay in step with the
		 * order of headers.
		 */
		public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();  
		/**
		 * A header's index equals its section's index, which getView uses through sectionnum.
		 */
		public final ArrayAdapter<String> headers;  
		public final static int TYPE_SECTION_HEADER = 0; 
	
		public SeparatedListAdapter(Context context) 
		{  
			headers = new ArrayAdapter<String>(context, android.R.layout.preference_category);  
		}  
		public void addSection(String section, Adapter adapter) 
		{  
			headers.add(section);  
			sections.put(section, adapter);  
		}
		/**
		 * Returning false makes the ListView consult isEnabled for each row, which is how header
		 * rows are disabled.
		 */
		public boolean areAllItemsEnabled() { return false; }  
		public Object getItem(int position) 
		{  
			// Example with sections of 2 and 3 items, so sizes 3 and 4. Position 0 returns the
			// first title and 2 returns the first adapter's item 1. Position 3 becomes 0 in the
			// second section and returns its title, and 5 becomes 2 and returns that adapter's
			// item 1. Position 7 and above yield null.
			for(Object section : this.sections.keySet()) 
			{
				Adapter adapter = sections.get(section);  
				int size = adapter.getCount() + 1;  
				// check if position inside this section
				if (position == 0) 
					return section;
				if (position < size) 
					return adapter.getItem(position - 1);  
				// otherwise jump into next section
				position -= size;  
			}
			return null;  
		}
		public int getCount() 
		{
			// total together all sections, plus one for each section header
			int total = 0;
			for (Adapter adapter : this.sections.values()) 
				total += adapter.getCount() + 1;
			return total;
		}
		@Override
		public int getViewTypeCount() 
		{
			// assume that headers count as one, then total all sections
			int total = 1;
			for (Adapter adapter : this.sections.values()) 
				total += adapter.getViewTypeCount();
			return total;
		}
		@Override
		public int getItemViewType(int position) 
		{
			// type starts at 1 to skip the header type. With two single-type sections, rows of the
			// first get 1 and rows of the second get 2.
			int type = 1;
			for (Object section : this.sections.keySet()) 
			{
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				// check if position inside this section
				if (position == 0) 
					return TYPE_SECTION_HEADER;
				if (position < size) 
					return type + adapter.getItemViewType(position - 1);  
				// otherwise jump into next section
				position -= size;  
				type += adapter.getViewTypeCount();
			}
			// Positions past the end get no view type.
			return Adapter.IGNORE_ITEM_VIEW_TYPE;
		}
		@Override
		public boolean isEnabled(int position) 
		{
			// Header rows, which have type 0, cannot be clicked or selected.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{  
			int sectionnum = 0;
			for (Object section : this.sections.keySet()) 
			{
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				// check if position inside this section
				if (position == 0) 
					return headers.getView(sectionnum, convertView, parent);
				if (position < size) 
					return adapter.getView(position - 1, convertView, parent);
				// otherwise jump into next section
				position -= size;  
				sectionnum++;
			}
			return null;
		}
		
		@Override
		public long getItemId(int position) {  
			// Returns the flat position including header rows, which the context-menu handlers
			// read back as a position.
			return position;  
		}  
	}
}
