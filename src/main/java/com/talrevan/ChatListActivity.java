/*
 * Shows the signed-in user's chats as a list grouped into day sections (Today, Yesterday, weekday
 * names, Last Week, 2 Weeks Ago) and opens a chat when a row is tapped. ConstructDataSet runs one
 * query per section against the client's ChatList table, concatenates the results into one merged
 * cursor and hands it to a section adapter, which fills each row from the cursor plus roster,
 * contact and vCard lookups on the client. onResume rebuilds the list only when the day has
 * changed, and the service's contacts listener just redraws the rows. A long press offers "Close
 * Chat", which deletes the row, clears the chat's new-event flags and requeries the list.
 */
package com.talrevan;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatListActivity extends ListActivity{

	/**
	 * Set in onCreate and cleared at the end of onDestroy; onContextItemSelected reaches the
	 * adapter through it.
	 */
	private static ChatListActivity				instance;
	static final ChatListActivity instance()	{ return instance; }

	private CursorAdapter	dataSource;
	final CursorAdapter dataSource()	{ return dataSource; }
	private static final int	DATA_COLUMN_INDEX	= 0;
	/**
	 * Static and shared: columns 0 and 1 are rewritten before each section query, so the
	 * context-menu queries run with whatever the last section left there. Those queries only read
	 * PeerJID and _id, which never change.
	 */
	private static final String fields[] = { "Date(LastUpdatedTime)", "LastUpdatedTime as DisplayTime", "NewEventCount", "LastMsg", "LastUpdatedTime", "MsgDirection", "PeerJID", "_id" };
	
	/**
	 * The merged cursor behind the adapter; it is closed before each rebuild and in onDestroy.
	 */
	private Cursor	data;
	private Date lastRefreshDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chatlist_activity);

		instance = this;
		
		ConstructDataSet();
		
		registerForContextMenu(getListView());
		
		// Only redraws the rows without requerying, so bindView picks up fresh roster and presence
		// data but no new or removed chats.
		mContactsListener = new TalrevanService.ContactsListener() {
			@Override
			public void OnContactItemListChanged() {
				dataSource.notifyDataSetChanged();
			}
		};
		TalrevanService.instance().RegisterContactsListener(mContactsListener);
	}
	
	private TalrevanService.ContactsListener mContactsListener = null;
	
	public void ConstructDataSet()
	{
		// Returning here leaves lastRefreshDate unset, so the next onResume tries the build again.
		if (TalrevanClient.instance() == null)
			return;
		
		lastRefreshDate = new Date();
		
		if (data != null)
		{
			data.close();
		}
		
		// One cursor per section; their order here is the order the sections appear in the merged
		// list.
		Cursor[] cursors = { null, null, null, null, null };
		// A quoted literal, so every row in this section carries the same label in column 0.
		fields[DATA_COLUMN_INDEX] = "'Today'";
		fields[1] = "strftime('%H:%M', LastUpdatedTime) as DisplayTime";
		
		cursors[0] = TalrevanClient.instance().database.query(false, "ChatList",
				fields, 
				"Username=? AND LastUpdatedTime >= DateTime('now','localtime','start of day', '+0 day')",
				new String[] { TalrevanClient.instance().GetUsername() }, null, null, "LastUpdatedTime DESC", null);
		
		fields[DATA_COLUMN_INDEX] = "'Yesterday'";
		fields[1] = "strftime('%H:%M', LastUpdatedTime) as DisplayTime";
		
		// Rows from midnight yesterday up to, but not including, midnight today.
		cursors[1] = TalrevanClient.instance().database.query(false, "ChatList",
				fields, 
				"Username=? AND " +
				"LastUpdatedTime >= DateTime('now','localtime','start of day', '-1 day') AND LastUpdatedTime < DateTime('now','localtime','start of day', '+0 day')",
				new String[] { TalrevanClient.instance().GetUsername() }, null, null, "LastUpdatedTime DESC", null);
		
		// strftime('%w') yields 0 for Sunday through 6 for Saturday, so each row is labelled with
		// the name of its own day.
		fields[DATA_COLUMN_INDEX] = "case cast (strftime('%w', LastUpdatedTime) as integer)" +
	        "when 0 then 'Sunday'" +
	        "when 1 then 'Monday'" +
	        "when 2 then 'Tuesday'" +
	        "when 3 then 'Wednesday'" +
	        "when 4 then 'Thursday'" +
	        "when 5 then 'Friday'" +
	        "else 'Saturday' end as servdayofweek";
		// Worked case for the next query: on a Wednesday the lower bound is last Sunday at
		// midnight and the upper bound is Tuesday at midnight, so Sunday and Monday rows land
		// here. On a Monday both bounds are Sunday at midnight and this section is empty.
		fields[1] = "strftime('%H:%M', LastUpdatedTime) as DisplayTime";
		
		// 'weekday 0' moves forward to the next Sunday, or stays put on a Sunday, and minus 7 days
		// gives the start of this week, at midnight.
		cursors[2] = TalrevanClient.instance().database.query(false, "ChatList",
				fields, 
				"Username=? AND " +
				"LastUpdatedTime >= DateTime('now','localtime','start of day','weekday 0', '-7 day') AND LastUpdatedTime < DateTime('now','localtime','start of day', '-1 day')",
				new String[] { TalrevanClient.instance().GetUsername() }, null, null, "LastUpdatedTime DESC", null);
		
		// Covers the seven days before the start of this week, with the full date shown instead of
		// a time.
		fields[DATA_COLUMN_INDEX] = "'Last Week'";
		fields[1] = "Date(LastUpdatedTime) as DisplayTime";
		
		cursors[3] = TalrevanClient.instance().database.query(false, "ChatList",
				fields, 
				"Username=? AND " +
				"LastUpdatedTime >= DateTime('now','localtime','start of day','weekday 0', '-14 day') AND LastUpdatedTime < DateTime('now','localtime','start of day','weekday 0', '-7 day')",
				new String[] { TalrevanClient.instance().GetUsername() }, null, null, "LastUpdatedTime DESC", null);
		
		fields[DATA_COLUMN_INDEX] = "'2 Weeks Ago'";
		fields[1] = "Date(LastUpdatedTime) as DisplayTime";
		
		// Everything older than two weeks falls here, capped at 200 rows by the last argument.
		cursors[4] = TalrevanClient.instance().database.query(false, "ChatList",
				fields, 
				"Username=? AND " +
				"LastUpdatedTime < DateTime('now','localtime','start of day','weekday 0', '-14 day')",
				new String[] { TalrevanClient.instance().GetUsername() }, null, null, "LastUpdatedTime DESC", "200");
		
		// MergeCursor presents the five cursors end to end as one list.
		data = new MergeCursor(cursors);
		
		// The adapter replaces any earlier one, so a rebuild also resets the list's adapter.
		dataSource = new ChatListSectionAdapter(this, R.layout.chatlist_cell, data);
		this.setListAdapter(dataSource);
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) 
	{
		super.onListItemClick(list, view, position, id);
		// The column index comes from the adapter's item cursor for this position, while the value
		// is read from data, the merged cursor the adapter was built on.
		int peer_jid_column = ((Cursor)dataSource.getItem(position)).getColumnIndex("PeerJID");
		final String peer_id = data.getString(peer_jid_column);
		StartChat(peer_id);
	}
	
	public void StartChat(String peer_jid)
	{
		// ChatActivity receives the peer's JID under the "peerjid" extra.
		Intent i = new Intent().setClass(this, ChatActivity.class).putExtra("peerjid", peer_jid);
		this.startActivity(i);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Formatting today as yyyy-MM-dd and parsing it back gives midnight today.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String strDate = simpleDateFormat.format(new Date());
		
		Date formattedDate = null;
		try {
			formattedDate = simpleDateFormat.parse(strDate);
		} catch (ParseException ex) {
			ex.printStackTrace();
			formattedDate = null;
		}
		
		// Skip the rebuild if the list was already built today
		if (formattedDate != null && lastRefreshDate != null)
		{
			// For example, a list built at 09:00 today is after midnight today and is kept; one
			// built at 23:00 yesterday is not, so the sections are recomputed.
			if (lastRefreshDate.after(formattedDate)) {
				return;
			}
		}
		
		ConstructDataSet();
	}

	@Override
	protected void onDestroy() {
		
		// Unregistering before the cursor is closed stops the listener from redrawing rows over a
		// closed cursor.
		if (TalrevanService.instance() != null)
			TalrevanService.instance().UnregisterContactsListener(mContactsListener);
		
		if (data != null)
			data.close();
		super.onDestroy();
		
		instance = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.chatlist_activity_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		
		case R.id.menu_about:

			Intent i = new Intent(Intent.ACTION_MAIN).setClass(this, AboutActivity.class);
			startActivity(i);
			
			break;

		case R.id.menu_signout:

			TalrevanClient.instance().StopMessengerClient();
			
			break;

		default:
			Log.e("Talrevan Client", "Unknown menu item [" + item + "]");
		}
		return false;
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int _id = (int) info.id;
		
		Cursor cursor = null;
		// Checks that the long-pressed row still belongs to the current user before offering any
		// menu.
		cursor = TalrevanClient.instance().database.query(false, "ChatList", fields, "Username=? AND _id=" + _id, new String[] { TalrevanClient.instance().GetUsername() }, null, null, null, null);
		
		if (cursor.getCount() > 0)
		{
		    TextView view = (TextView)info.targetView.findViewById(R.id.displayname);
		
		    super.onCreateContextMenu(menu, v, menuInfo);
	
		    menu.setHeaderTitle(view.getText());
	
		    // Item id 0 is the "Close Chat" case handled in onContextItemSelected.
		    menu.add(Menu.NONE, 0, Menu.NONE, "Close Chat");
	    }
		
		cursor.close();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int _id = (int) info.id;
		
		Cursor cursor = null;
		// Looks the row up again by _id to get its PeerJID, since the chat is cleared by peer as
		// well as by row.
		cursor = TalrevanClient.instance().database.query(false, "ChatList", fields, "Username=? AND _id=" + _id, new String[] { TalrevanClient.instance().GetUsername() }, null, null, null, null);
		
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			int column_index = cursor.getColumnIndex("PeerJID");
        
			final String peerjid = cursor.getString(column_index);

			cursor.close();
			
	        switch (item.getItemId()) {
	        case 0:
	        	// Removes only this chat-list row; the chat's messages in ChatHistory stay.
	        	TalrevanClient.instance().database.delete("ChatList", "_id=" + _id, null);
	        	
	    		ContentValues values = new ContentValues();
	    		values.put("IsNewEvent", false);
	    		String where[] = {TalrevanClient.instance().GetUsername(), peerjid};
	    		// Clears the new-event flag on every message with this peer so the unread badges
	    		// no longer count it.
	    		TalrevanClient.instance().database.update("ChatHistory", values, "Username=? AND PeerJID=?", where);
	        	
	        	// A requery is needed here because the row was deleted; notifyDataSetChanged alone
	        	// would keep showing it.
	        	ChatListActivity.instance().dataSource().getCursor().requery();
	        	ChatListActivity.instance().dataSource().notifyDataSetChanged();
	        	
	        	if (TalrevanActivity.instance() != null)
	        		TalrevanActivity.instance().UpdateTabNewMessage();
	            return true;
	        default:
	            return false;
	        }
		}
		cursor.close();
		return true;
    }

	class ChatListSectionAdapter extends SectionCursorAdapter {
        private int layout;
        
		public ChatListSectionAdapter(Context context, int layout, Cursor c) {
			
			// Hands the base adapter the section label column and a header layout; the row layout
			// is kept separately for newView.
			super(context, c, android.R.layout.preference_category, DATA_COLUMN_INDEX);
			
			this.layout = layout;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(layout, parent, false);
            // Binds immediately, so a new row is filled the same way a reused one is.
            bindView(view, context, cursor);
            return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
            int index = cursor.getColumnIndex("PeerJID");
            String jabberID = cursor.getString(index);

            // Roster data is applied first and contact info second, and either may be missing for
            // a JID.
            ContactItemData item = new ContactItemData();
    		TalrevanRosterItem roster_item = TalrevanClient.instance().GetRosterItem(jabberID);
    		if (roster_item != null)
    		{
        		item.initWithRosterItem(roster_item);
    		}

    		TalrevanContactInfo contact_info = TalrevanClient.instance().FindContactInfo(jabberID);
    		if (contact_info != null)
    		{
        		item.initWithContactInfo(contact_info);
    		}
    		
            index = cursor.getColumnIndex("LastMsg");
            String last_msg = cursor.getString(index);
            index = cursor.getColumnIndex("DisplayTime");
            String last_update_time = cursor.getString(index);
            index = cursor.getColumnIndex("NewEventCount");
            int new_event_count = cursor.getInt(index);
            
            TextView display_name_text = (TextView) view.findViewById(R.id.displayname);
            TextView last_msg_text = (TextView) view.findViewById(R.id.last_message);

            ImageView avatar_image = (ImageView) view.findViewById(R.id.avatar_image);

            View presence_image_frame = view.findViewById(R.id.presence_image_frame);
            ImageView presence_image = (ImageView) view.findViewById(R.id.presence_image);
            
            TextView last_update_time_text = (TextView) view.findViewById(R.id.last_update_time);

            last_update_time_text.setText(last_update_time);
            
            TextView new_event_count_text = (TextView) view.findViewById(R.id.new_event_count);
            // A zero count hides the badge with GONE so it takes no space in the row.
            if (new_event_count > 0) {
            	new_event_count_text.setVisibility(View.VISIBLE);
            	new_event_count_text.setText(String.format("%d", new_event_count));
            } else {
            	new_event_count_text.setVisibility(View.GONE);
            }
            
            display_name_text.setText(item.getDisplay_name());
            
            // An empty last message is hidden as well as a null one, so the row collapses to the
            // name line.
            if (last_msg == null || last_msg.length() == 0) {
            	last_msg_text.setVisibility(View.GONE);
            } else {
            	last_msg_text.setVisibility(View.VISIBLE);
            	last_msg_text.setText(last_msg);
            }

            presence_image_frame.setVisibility(View.VISIBLE);
            presence_image.setImageResource(ContactItemData.GetPresenceImage(item.status));

    		// Falls back to the default avatar both when there is no vCard and when its image file
    		// cannot be decoded.
    		TalrevanVCardData vcard = TalrevanClient.instance().GetVCardData(item.jabber_id);
    		if (vcard != null)
    		{
        		Bitmap bitmap = BitmapFactory.decodeFile(vcard.GetFileName());
        		if (bitmap == null)
        			avatar_image.setImageResource(R.drawable.contact_avatar);
        		else
        			avatar_image.setImageBitmap(bitmap);
    		}
        	else
        	{
        		avatar_image.setImageResource(R.drawable.contact_avatar);
        	}
		}
	}
}
