package com.talrevan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;

import com.talrevan.ui.ResizeEventListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ChatActivity extends Activity
{
  private String peerJid;
	private static ChatActivity instance = null;
	static final ChatActivity instance() { return instance; }
	
	final CursorAdapter dataSource() { return this.dataSource; }
	
	private Button sendButton = null;
	private EditText contentEditText = null;
	private ResizeEventListView chatListView = null;
	private Cursor data;
	private CursorAdapter dataSource;
	TalrevanService.ContactsListener mContactsListener = null;
	
	public void ConstructDataSet()
	{
	  if(TalrevanClient.instance() == null) return;
	  
	  // Column positions matter. Column 0 is overwritten with a per-bucket group label, column 1
	  // with a per-bucket DisplayTime format, and column 2 is read as the message direction.
	  // groupColumnIndex and directionColumnIndex below must match these positions.
	  final String FIELDS[] = {"Date(SentTime)","SentTime as DisplayTime", "MsgDirection",
	                           "IsNewEvent","Msg", "PeerJID","SentTime","_id"};
	  
	  if(data != null) data.close();
    // One cursor per time bucket, filled oldest-first (index 0 = oldest, index 4 = today), because
    // MergeCursor shows them in array order and the list reads top to bottom.
    Cursor[] cursors = new Cursor[5];
    
    String group;
    int directionColumnIndex, groupColumnIndex;
    groupColumnIndex = 0; directionColumnIndex = 2;
    
    // Bound as arguments instead of being concatenated into the SQL
    String[] selectionArgs = {String.valueOf(TalrevanClient.instance().GetUsername()), String.valueOf(peerJid)};
    
    // FIELDS is shared by all five queries, so each query sets both the label and the DisplayTime
    // column before it runs.
    group = "'Today'"; 
    FIELDS[groupColumnIndex] = group;
    FIELDS[1] = "strftime('%H:%M', SentTime) as DisplayTime";
    cursors[4] = TalrevanClient.instance().database.query(false,"ChatHistory",FIELDS,
                 "Username=? AND PeerJID=? " +
                 "AND SentTime >= DateTime('now','localtime','start of day', '+0 day')",
                 selectionArgs, null, null, "SentTime ASC", null);
    
    group = "'Yesterday'";
    FIELDS[groupColumnIndex] = group;
    FIELDS[1] = "strftime('%H:%M', SentTime) as DisplayTime";
    cursors[3] = TalrevanClient.instance().database.query(false,"ChatHistory",FIELDS,
                 "Username=? AND PeerJID=? AND SentTime >= " +
                 "DateTime('now','localtime','start of day', '-1 day') AND SentTime" +
                 " < DateTime('now','localtime','start of day', '+0 day')",
                 selectionArgs, null, null, "SentTime ASC", null);
    
    // Rows from the most recent Sunday boundary up to the start of yesterday get a weekday name as
    // their group label. The dates are the same bucket edges used by the next two queries, so
    // buckets do not overlap.
    group = "case cast (strftime('%w', SentTime) as integer)when 0 then 'Sunday'" +
            "when 1 then 'Monday'when 2 then 'Tuesday'when 3 then 'Wednesday'" +
    		"when 4 then 'Thursday'when 5 then 'Friday'else 'Saturday' end as " +
    		"servdayofweek";
    FIELDS[groupColumnIndex] = group;
    FIELDS[1] = "strftime('%H:%M', SentTime) as DisplayTime";
    cursors[2] = TalrevanClient.instance().database.query(false,"ChatHistory",FIELDS,
                 "Username=? AND PeerJID=? AND SentTime >= " +
                 "DateTime('now','localtime','start of day','weekday 0', '-7 day') AND SentTime " +
                 "< DateTime('now','localtime','start of day', '-1 day')",
                 selectionArgs, null, null, "SentTime ASC", null);
    
    group = "'Last Week'";
    FIELDS[groupColumnIndex] = group;
    FIELDS[1] = "Date(SentTime) as DisplayTime";
    cursors[1] = TalrevanClient.instance().database.query(false,"ChatHistory",FIELDS,
            "Username=? AND PeerJID=? AND SentTime >= " +
            "DateTime('now','localtime','start of day','weekday 0', '-14 day') AND SentTime " +
            "< DateTime('now','localtime','start of day','weekday 0', '-7 day')",
            selectionArgs, null, null, "SentTime ASC", null);
    
    group = "'2 Weeks Ago'";
    FIELDS[groupColumnIndex] = group;
    FIELDS[1] = "Date(SentTime) as DisplayTime";
    // The oldest bucket is capped at its latest 200 rows, which are then shown in SentTime ASC
    // order.
    cursors[0] = TalrevanClient.instance().database.query(false,"(SELECT * FROM ChatHistory WHERE " +
                 "Username=? AND PeerJID=? AND SentTime < " +
                 "DateTime('now','localtime','start of day','weekday 0', '-14 day') ORDER BY SentTime DESC LIMIT 200)",FIELDS,
    		null, selectionArgs, null, null, "SentTime ASC", null);
    
    // Section headers are computed from this merged order. A header is inserted wherever column 0
    // changes between adjacent rows, so buckets with no rows get no header.
    data = new MergeCursor(cursors);
    dataSource = new ChatHistorySectionCursorAdapter(this, data, groupColumnIndex, directionColumnIndex);
        
    chatListView.setAdapter(dataSource);
    // Keeps the list pinned to the last row whenever the merged data reports a change.
    this.data.registerDataSetObserver(new DataSetObserver()
    {
			@Override
			public void onChanged()
			{
			  chatListView.setSelection(data.getCount()-1);
			}
    });
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, and setFeatureInt only after it.
		// Otherwise the custom title layout is not applied.
		boolean hasCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		
		setContentView(R.layout.chat_activity);

		if (hasCustomTitle) getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.talrevan_titlebar);
		
		if( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE )
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				
		final Button backButton = (Button) findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);    
		backButton.setOnClickListener(new View.OnClickListener() {
			// Both down and up events are sent because back handling completes on key up, which
			// reaches onBackPressed.
			public void onClick(View v) {
				// Simulate a press of the hardware back key
				KeyEvent ke	= new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(ke);
				KeyEvent ke2	= new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(ke2);
			}
		});
		instance = this;
    
    peerJid = this.getIntent().getExtras().getString("peerjid");
	    
		contentEditText = (EditText) this.findViewById(R.id.et_content);
		sendButton = (Button) this.findViewById(R.id.btn_send);
		chatListView = (ResizeEventListView) this.findViewById(R.id.listview);
    // Must run after chatListView is looked up, because it sets the adapter on that view.
    ConstructDataSet();
		chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    UtilHelper.setOrientation(this);
    
    chatListView.SetOnResizeListener(new ResizeEventListView.OnResizeListener()
    { 			
			@Override
			public void OnResize(int x, int y, int w, int h, int oldw)
			{
        chatListView.setSelection(data.getCount()-1);
			}
    });
		
		sendButton.setOnClickListener(new View.OnClickListener()
		{ 			
			@Override
			public void onClick(View arg0)
			{ 
				if(!contentEditText.getText().toString().equals("")) send();
				else Toast.makeText(ChatActivity.this, "Content is empty" , Toast.LENGTH_SHORT).show();
			} 
		});
		
   			
    mContactsListener = new TalrevanService.ContactsListener()
    {
			@Override
			public void OnContactItemListChanged()
			{
        ContactItemData contactItemData = new ContactItemData();    
			  
			  TalrevanRosterItem talrevanContact = TalrevanClient.instance().GetRosterItem(peerJid);
			  if(talrevanContact != null)	contactItemData.initWithRosterItem(talrevanContact);
			  TalrevanContactInfo contactInfo = TalrevanClient.instance().FindContactInfo(peerJid);
			  if(contactInfo != null) contactItemData.initWithContactInfo(contactInfo);
        
				TextView contactUsername = (TextView) ChatActivity.this.findViewById(R.id.title);
	      contactUsername.setText(contactItemData.getDisplay_name());
	      contactUsername.setCompoundDrawablesWithIntrinsicBounds(ContactItemData.GetPresenceImage(contactItemData.status), 0, 0, 0);

			}
    };
    if(TalrevanService.instance() != null) TalrevanService.instance().RegisterContactsListener(mContactsListener);
    // Called once directly so the title shows the contact before any roster change arrives. Roster
    // data is applied first, then contact info, each only when found.
    mContactsListener.OnContactItemListChanged();
	}

	/**
	 * Clears the unread state for this peer in both tables, then refreshes any open chat list and
	 * the tab badge before closing.
	 */
	@Override
	public void onBackPressed()
	{
	  ContentValues _contentValues = null;
    String[] args = null;
    
    _contentValues = new ContentValues(); // For Chat History
    args = new String[] {TalrevanClient.instance().GetUsername(), peerJid};
    _contentValues.put("IsNewEvent",false);
    TalrevanClient.instance().database.update("ChatHistory", _contentValues, "Username=? AND PeerJID=?", args);
    _contentValues.clear(); // For Chat List
    _contentValues.put("NewEventCount", 0);
    TalrevanClient.instance().database.update("ChatList", _contentValues, "Username=? AND PeerJID=?", args);
    
    if(ChatListActivity.instance() != null)
    {
      ChatListActivity.instance().dataSource().getCursor().requery();
      ChatListActivity.instance().dataSource().notifyDataSetChanged();
    }
    
    if(TalrevanActivity.instance() != null)
      TalrevanActivity.instance().UpdateTabNewMessage();
    
		finish();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		chatListView.setSelection(data.getCount()-1);
	}
		
	@Override
	protected void onDestroy() { 
		
		if (TalrevanService.instance() != null) TalrevanService.instance().UnregisterContactsListener(mContactsListener);
		
		if (data != null) data.close();
		super.onDestroy();
		// Cleared so instance() returns null once this screen is gone.
		instance = null;
	}


  public String peerJid() {
    return peerJid;
  }
  	
	private void send()
	{
		TalrevanClient.instance().SendChatMessage(peerJid,contentEditText.getText().toString());
		chatListView.setSelection(data.getCount()-1);
		contentEditText.setText("");
	}
	
	public class ChatHistorySectionCursorAdapter extends CursorAdapter	{
        private static final String TAG = "ChatHistorySectionCursorAdapter";
        private static final boolean LOGV = false;
        
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_MSG_OUT = 1;
        private static final int TYPE_MSG_IN = 2;
        private static final int TYPE_COUNT = 3;
        
        private final int mGroupColumn;
        
        private final int mDirectionColumn;

        private final LayoutInflater mLayoutInflater;
            
        private LinkedHashMap<Integer, String> sectionsIndexer;
        
        private List<Integer> viewType;

        private class ChatHolder
        {
          private TextView timeTextView;
          private TextView contentTextView;
          private ImageView userImageView;
        }
        
        private class HeaderHolder
        {
        	private TextView textView;
        }

        public ChatHistorySectionCursorAdapter(Context context, Cursor cursor, int groupColumn, int directionColumn) {
            super(context, cursor, 0);
            sectionsIndexer = new LinkedHashMap<Integer, String>();
            this.mGroupColumn = groupColumn;
            this.mDirectionColumn = directionColumn;
            this.mLayoutInflater = LayoutInflater.from(context);
            viewType = new ArrayList<Integer>();
            if (cursor != null) {
                calculateSectionHeaders();
                cursor.registerDataSetObserver(mDataSetObserver);
            }
        }

        /**
         * Recomputes headers and view types whenever the cursor's rows change, so getCount and
         * position mapping stay in step with the data.
         */
        private DataSetObserver mDataSetObserver = new DataSetObserver() {
        	
            @Override
            public void onChanged() {
            	calculateSectionHeaders();
            }
            
            @Override
            public void onInvalidated() {
                sectionsIndexer.clear();
                viewType.clear();
            }
        };
        
        /**
         * Keys are list positions of headers: cursor row plus the number of headers already
         * placed. Example: groups Today, Today, Yesterday give headers at 0 and 3, with rows shown
         * at 1, 2 and 4. viewType holds one entry per cursor row, with -1 when the direction is
         * neither IN nor OUT.
         */
        private void calculateSectionHeaders() {
            Cursor cursor = getCursor();
        	sectionsIndexer.clear();
        	viewType.clear();
            cursor.moveToPosition(-1);
            int sectionCounter = 0;
            int position = 0;
            String group = "";
            while (cursor.moveToNext()) {
                String value = cursor.getString(mGroupColumn); // Group Name
                if (!value.equals(group)) {
                    sectionsIndexer.put(position + sectionCounter, value);
                    sectionCounter++;
                    group = value;
                }
                value = cursor.getString(mDirectionColumn);
                if (value.compareToIgnoreCase("IN") == 0)
                	viewType.add(TYPE_MSG_IN);
                else if (value.compareToIgnoreCase("OUT") == 0)
                	viewType.add(TYPE_MSG_OUT);
                else viewType.add(-1);
                position++;
            }
        }
        
        
        @Override
        public void changeCursor(Cursor cursor) {
            Cursor old = swapCursor(cursor);
            if (old != null) {
                old.close();
            }
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            if (getCursor() != null) {
                getCursor().unregisterDataSetObserver(mDataSetObserver);
            }
            Cursor previous = super.swapCursor(cursor);
            if (cursor != null)
            {
                calculateSectionHeaders();
                cursor.registerDataSetObserver(mDataSetObserver);
            }
            return previous;
        }
        
        @Override
        public int getCount() { return super.getCount() + sectionsIndexer.size();  }
        
        public boolean isEnabled(int position) { 
        	return ( getItemViewType(position) == TYPE_MSG_IN || getItemViewType(position) == TYPE_MSG_OUT ) ? true : false;
        }
        
        public int getViewTypeCount() { return TYPE_COUNT; }

        /**
         * Returns section+1 when the position holds a header, otherwise the position itself.
         * getItemViewType relies on this to tell headers from rows.
         */
        public int getPositionForSection(int section) {
            if (sectionsIndexer.containsKey(section)) return section+1;
            return section;
        }
        
        /**
         * Converts a list position to its cursor row by subtracting the headers before it.
         * Example: with headers at 0 and 3, position 4 has two headers before it and maps to row
         * 2.
         */
        public int getSectionForPosition(int position) {
            int section = 0;
            for (int key : sectionsIndexer.keySet()) {
                if (position > key) section++; else break;
            }
            return position - section;
        }

        @Override
        public Object getItem(int position) {
        	// Message rows are looked up by their cursor row. Header positions fall through to the
        	// raw position.
        	if( getItemViewType(position) == TYPE_MSG_IN ||
        		getItemViewType(position) == TYPE_MSG_OUT )
        		return super.getItem(getSectionForPosition(position));
        	else 
        		return super.getItem(position);
        }

        @Override
        public long getItemId(int position) {
        	if( getItemViewType(position) == TYPE_MSG_IN ||
            getItemViewType(position) == TYPE_MSG_OUT )
            return super.getItemId(getSectionForPosition(position));
        	else 
        		return super.getItemId(position);
        }
        
        @Override
        public int getItemViewType(int position) {
        	// A position equals its getPositionForSection value only when no header is stored
        	// there, so it is a message row.
        	if(position == getPositionForSection(position)) {
        		return viewType.get(getSectionForPosition(position));
        	}
        	else {
        		return TYPE_HEADER;
        	}
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	int type = getItemViewType(position);
        	
        	if(type == TYPE_MSG_IN || type == TYPE_MSG_OUT) {
        		
        		Cursor cursor = (Cursor) getItem(position);
        		if(cursor == null) return mLayoutInflater.inflate(R.layout.chat_section_header, null);
        		int groupPosition = getSectionForPosition(position); // Cursor position without section headers
        		// getItem already moved the cursor, but it is positioned again here to be sure the
        		// fields below come from this row.
        		cursor.moveToPosition(groupPosition);
        		
        		ChatHolder holder;
        		// Reusing convertView is only safe because getViewTypeCount separates IN, OUT and
        		// header layouts, so a recycled view always has the holder type expected here.
        		if(convertView == null) {
        			holder = new ChatHolder();
        			if(type == TYPE_MSG_IN)
                convertView = mLayoutInflater.inflate(R.layout.chat_from_item, null);
        			else 
                convertView = mLayoutInflater.inflate(R.layout.chat_to_item, null);
        			      
        			holder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
        			holder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
        			holder.userImageView = (ImageView) convertView.findViewById(R.id.iv_user_image);
        			convertView.setTag(holder);
        		}
        		else holder = (ChatHolder) convertView.getTag();
 
      			int contentColumn   = cursor.getColumnIndex("Msg");
      							
      			// Column 1 is DisplayTime. It shows HH:MM for today, yesterday and weekday rows,
      			// and a date for older rows.
      			holder.timeTextView.setText(cursor.getString(1));
      			holder.contentTextView.setText(cursor.getString(contentColumn));
      			
      			// Incoming rows show the peer's avatar and outgoing rows show the user's own. The
      			// default avatar is used when there is no vCard or its file does not decode.
      			TalrevanVCardData vcard = TalrevanClient.instance().GetVCardData((type == TYPE_MSG_IN) ? peerJid : TalrevanClient.instance().GetJID());
      			if(vcard != null)
      			{       			  
      			  Bitmap bitmap = BitmapFactory.decodeFile(vcard.GetFileName());
              if(bitmap == null) holder.userImageView.setImageResource(R.drawable.contact_avatar);
      			  else holder.userImageView.setImageBitmap(bitmap);
      			}
      			else holder.userImageView.setImageResource(R.drawable.contact_avatar);
      				        				
        	}
        	else 	{
        		
        		HeaderHolder holder;
        		if (convertView == null) {
        			holder = new HeaderHolder();
        				        			
        			convertView = mLayoutInflater.inflate(R.layout.chat_section_header, null);
        			holder.textView = (TextView) convertView.findViewById(R.id.list_header_title);
        			convertView.setTag(holder);
        		} else {
            holder = (HeaderHolder) convertView.getTag();
          }
        		TextView headerText = holder.textView;
            String header = sectionsIndexer.get(position);
        		header=getGroupCustomFormat(header);
            // Falls back to the raw group label when getGroupCustomFormat gives no custom text.
            if(header == null) headerText.setText(sectionsIndexer.get(position));
            else headerText.setText(header);
          return headerText;       	
        	}
            
                  
         return convertView;
        }

        public String getGroupCustomFormat(Object header)
        {
          return null;
        }

        /**
         * Rows are built in getView, so the CursorAdapter hooks do nothing.
         */
        public void bindView(View view, Context context, Cursor cursor) { }
        public View newView(Context context, Cursor cursor, ViewGroup parent) { return null; }

	}

}
