/*
 * Shows the signed-in user's call history as one list split into date buckets: today, yesterday,
 * earlier this week by weekday name, last week, and older. ConstructDataSet runs five queries on
 * the client's CallHistory table, each writing its own bucket label into column 0, then merges
 * them in that order and hands the result to a section adapter that draws each call row. The
 * static instance lets the background pause task and the dialog callbacks reach the current
 * adapter and requery it. onResume rebuilds the buckets once the local date has moved past the
 * last build, and onPause clears the new-call flag on a worker thread.
 */
package com.talrevan;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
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

/**
 * The <code>HistoryActivity</code> class represents the Activity for Call History
 * tab.
 */
public class HistoryActivity extends ListActivity {

	/**
	 * Shared projection for the list queries and the context-menu lookups. Slot 0 is overwritten
	 * before each bucket query, so later queries that reuse this array select whatever label was
	 * written last. The other seven columns keep the same names and positions in every cursor, so
	 * merged rows can all be read the same way.
	 */
	private static final String[] fields = {
			"Date(StartTime)",
			"StartTime",
			"IsNewEvent",
			"DisplayName",
			"CallNumber",
			"CallDuration",
			"CallDirection",
			"_id",
		};

	/**
	 * Position in fields of the per-bucket label; the same index is passed to the section adapter
	 * as the column that groups rows.
	 */
	private static final int CALL_DATA_COLUMN_INDEX = 0;
	
	
	/**
	 * Set in onCreate and not cleared in this class; read by the pause task and the dialog and
	 * menu callbacks.
	 */
	private static HistoryActivity instance = null;

	final static HistoryActivity instance() {
		return instance;
	}

	/**
	 * Merged cursor currently behind the list; it is closed before each rebuild and in onDestroy.
	 */
	private Cursor data;
	private CursorAdapter dataSource;

	/**
	 * Time of the last rebuild, compared with today's local midnight in onResume.
	 */
	private Date lastRefreshDate;
	
	final CursorAdapter dataSource() {
		return dataSource;
	}

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.history_activity);

		instance = this;
		
		ConstructDataSet();
		
		registerForContextMenu(getListView());
		
	}
	
	@Override
	protected void onDestroy() {
		if (data != null)
			data.close();
		super.onDestroy();
	}
	
	/**
	 * Returns with nothing changed when the client is not running, so the previous cursor and
	 * adapter stay in place. Each bucket is bounded by local-time midnights from SQLite's
	 * DateTime, which returns text in 'YYYY-MM-DD HH:MM:SS' form. StartTime is compared against
	 * that text, and each bucket is sorted newest first.
	 */
	public void ConstructDataSet()
	{
		
		if (TalrevanClient.instance() == null)
			return;

		lastRefreshDate = new Date();
		
		if (data != null)
			data.close();

		Cursor[] cursors = new Cursor[] { null, null, null, null, null };

		String[] usernameArgs = { String.valueOf(TalrevanClient.instance().GetUsername()) };

		// Today: everything from local midnight onward, with no upper bound.
		fields[CALL_DATA_COLUMN_INDEX] = "'Today'";
		cursors[0] = TalrevanClient.instance().database.query(false, "CallHistory", fields,
				"Username=?" 
					+ " AND StartTime >= DateTime('now', 'localtime', 'start of day', '+0 day')", usernameArgs, null, null, "StartTime DESC", null);

		// Yesterday: from midnight yesterday up to, but not including, midnight today.
		fields[CALL_DATA_COLUMN_INDEX] = "'Yesterday'";
		cursors[1] = TalrevanClient.instance().database.query(false, "CallHistory", fields,
				"Username=?"
					+ " AND StartTime >= DateTime('now','localtime', 'start of day', '-1 day')"
					+ " AND StartTime < DateTime('now','localtime','start of day', '+0 day')", usernameArgs, null, null, "StartTime DESC", null);

		// In this bucket the label is worked out per row. strftime('%w') gives 0 for Sunday
		// through 6 for Saturday, and the case maps that to a day name, so a call made on a Monday
		// is filed under "Monday".
		fields[CALL_DATA_COLUMN_INDEX] = 
			"case cast (strftime('%w', StartTime) as integer)"
			+ "when 0 then 'Sunday'"
			+ "when 1 then 'Monday'"
			+ "when 2 then 'Tuesday'"
			+ "when 3 then 'Wednesday'"
			+ "when 4 then 'Thursday'"
			+ "when 5 then 'Friday'"
			+ "else 'Saturday' end as servdayofweek";
			
		// 'weekday 0' moves forward to the next Sunday, or stays put on a Sunday, from midnight
		// today. Example: on Wednesday this bucket starts at the previous Sunday at midnight and
		// ends at midnight yesterday.
		cursors[2] = TalrevanClient.instance().database.query(false, "CallHistory", fields,
				"Username=?"
					+ " AND StartTime >= DateTime('now','localtime','start of day','weekday 0', '-7 day')"
					+ " AND StartTime < DateTime('now','localtime','start of day', '-1 day')", usernameArgs, null, null, "StartTime DESC", null);

		// Last week: the seven days just before the weekday bucket. Example on a Wednesday, with S
		// the coming Sunday: rows from S minus 14 days up to S minus 7 days, the
		// Sunday-to-Saturday run before the current week.
		fields[CALL_DATA_COLUMN_INDEX] ="'Last Week'";
		cursors[3] = TalrevanClient.instance().database.query(false, "CallHistory", fields,
				"Username=?"
					+ " AND StartTime >= DateTime('now','localtime','start of day','weekday 0', '-14 day')"
					+ " AND StartTime < DateTime('now','localtime','start of day','weekday 0', '-7 day')", usernameArgs, null, null, "StartTime DESC", null);

		// Everything older than last week; the limit argument keeps only the 200 newest of these
		// rows.
		fields[CALL_DATA_COLUMN_INDEX] ="'2 Weeks Ago'";
		cursors[4] = TalrevanClient.instance().database.query(false, "CallHistory", fields,
				"Username=?"
					+ " AND StartTime < DateTime('now','localtime','start of day','weekday 0', '-14 day')", usernameArgs, null, null, "StartTime DESC", "200");

		// MergeCursor returns rows in array order, so the list runs from today down to the oldest
		// calls.
		data = new MergeCursor(cursors);
		
		dataSource = new CallHistorySectionAdapter(this, R.layout.history_cell, data);

		setListAdapter(dataSource);
	}
		

	/**
	 * Tapping a row dials it again: the name and number are read from the cursor the adapter
	 * returns for that position and passed to DialNumber.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Cursor _cursor = (Cursor) dataSource.getItem(position);
		
		String displayName = _cursor.getString(_cursor.getColumnIndex("DisplayName"));
		String callNumber = _cursor.getString(_cursor.getColumnIndex("CallNumber"));
		
		TalrevanClient.instance().DialNumber(callNumber, displayName);

	}


	/**
	 * Draws each call row; rows are grouped by column 0, with the platform's preference_category
	 * layout passed to the superclass for the section headers.
	 */
	class CallHistorySectionAdapter extends SectionCursorAdapter {

		private int layout;
		
		public CallHistorySectionAdapter(Context context, int layout, Cursor c) {
			super(context, c, android.R.layout.preference_category, CALL_DATA_COLUMN_INDEX);
			this.layout = layout;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflator = LayoutInflater.from(context);

			// The cell is bound as soon as it is inflated, so a new view is filled before it is
			// returned.
			View v = inflator.inflate(layout, parent, false);

			bindView(v, context, cursor);

			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			String callDirection = cursor.getString(cursor.getColumnIndex("CallDirection"));
			String displayName= cursor.getString(cursor.getColumnIndex("DisplayName"));
			String callNumber = cursor.getString(cursor.getColumnIndex("CallNumber"));
			// Everything from '@' onward is dropped for display, so "1001@host" shows as "1001"; a
			// number without '@' is left as it is.
			int position = callNumber.indexOf('@');
			if (position != -1)
				callNumber = callNumber.substring(0, position);
			String startTime = cursor.getString(cursor.getColumnIndex("StartTime"));
			int duration = cursor.getInt(cursor.getColumnIndex("CallDuration"));
			
			// CallDuration is in seconds. Example: 3725 gives h=1 and remain=125, shown as
			// "1:02:05"; 125 gives "02:05".
			String durationString;
			int h = duration / 3600;
			if (h >= 1) {		
				int remain = duration % 3600;
				durationString = String.format("%d:%02d:%02d", h, remain / 60, remain % 60);
			}
			else			
				durationString = String.format("%02d:%02d", duration / 60, duration % 60);

			TextView displayNameView = (TextView) view.findViewById(R.id.history_cell_displayname);
			TextView durationView = (TextView) view.findViewById(R.id.history_cell_duration);
			TextView startTimeView = (TextView) view.findViewById(R.id.history_cell_starttime);
			ImageView historyIcon = (ImageView) view.findViewById(R.id.history_cell_icon);
			
			// "IN" gets the incoming icon and "OUT" the outgoing one; any other value gets the
			// missed-call icon.
			if (callDirection.equals("IN")) {
				historyIcon.setImageResource(R.drawable.history_incoming);
			}
			else if (callDirection.equals("OUT")) {
				historyIcon.setImageResource(R.drawable.history_outgoing);
			}
			else {	
				historyIcon.setImageResource(R.drawable.history_missedcall);
			}
			
			// Compares against the stripped number: a contact saved under its own number shows
			// once, and any other name shows as "name(number)".
			if (displayName.equals(callNumber)) {				
				displayNameView.setText(displayName);
			}
			else {
				displayNameView.setText(displayName + "(" + callNumber + ")");
			}
			
			startTimeView.setText(startTime);
			durationView.setText(durationString);
		}
		
	}	
	

	/**
	 * The database write runs off the UI thread and happens only while the client exists and is
	 * connected. The refresh is then posted to the service's handler, which requeries all five
	 * merged cursors with their original queries and updates the tab's new-event badge.
	 */
	@Override		
	protected void onPause () {
		super.onPause();
		
		// Mark the user's call history records as no longer new, in the background
		Thread t = new Thread() {
			public void run() {
				if ( TalrevanClient.instance() != null
						&& TalrevanClient.instance().GetConnectionState() == ConnectionState.STATE_CONNECTED) {
				
					ContentValues updateValues = new ContentValues();
					
					updateValues.put("IsNewEvent", false);
					
					String whereClause="Username=?";
					String[] whereArgs = {TalrevanClient.instance().GetUsername()};
					
					TalrevanClient.instance().database.update("CallHistory", updateValues, 
								whereClause, whereArgs);

					TalrevanService.instance().mHandler.post(new Runnable() {
						public void run() {
		
							HistoryActivity.instance().dataSource().getCursor().requery();
							HistoryActivity.instance().dataSource().notifyDataSetChanged();
							
							if (TalrevanActivity.instance() != null)
								TalrevanActivity.instance().UpdateTabNewMessage();
						}
					});
				}
			}
		};
		t.start();

	}
	
	protected void onResume() {
		super.onResume();


		// Formatting now as a date and parsing it back gives today at 00:00 local time. The list
		// is rebuilt when there was no earlier build, when parsing failed, or when the last build
		// was at or before that midnight. Example: built yesterday at 23:50 and resumed today at
		// 08:00 gives a rebuild; built today at 07:00 keeps the list as it is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
       
        Date dateRepresentation = null;
        
        try
        {
        	dateRepresentation = sdf.parse(sdf.format(new Date()));
        }
        catch (ParseException e)
        {
        	e.printStackTrace();
        }
        
        if (dateRepresentation == null || lastRefreshDate == null || !lastRefreshDate.after(dateRepresentation)) {
        	ConstructDataSet();
        }
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_activity_menu, menu);
		return true;
	}

	/**
	 * Asks for confirmation first. "Yes" deletes the rows and requeries the list in place; "No"
	 * only closes the dialog.
	 */
	public void ClearHistory() {
		new AlertDialog.Builder(this)
				.setTitle("Clear History")
				.setMessage("Do you really want to clear all history?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// Only the current account's rows are removed.
								TalrevanClient.instance().database.execSQL("DELETE FROM CallHistory WHERE Username=?",
										new Object[] { TalrevanClient.instance().GetUsername() });
								HistoryActivity.instance().dataSource().getCursor().requery();
								HistoryActivity.instance().dataSource().notifyDataSetChanged();
							}
						}).setNegativeButton(
						android.R.string.no, null).show();
	}

	/**
	 * Returns false for every item, including those it handles.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_signout:
			TalrevanClient.instance().StopMessengerClient();
			break;
		case R.id.menu_clear_history:
			ClearHistory();
			break;
		case R.id.menu_about:
			startActivity(new Intent(Intent.ACTION_MAIN).setClass(HistoryActivity.this, AboutActivity.class));
			break;
		default:
			Log.e("Talrevan Client", "Unknown menu item [" + item + "]");
		}

		return false;
	}

	
	/**
	 * info.id is the row id the adapter reports for the pressed row. The row is looked up again by
	 * that id and the current username, and the menu items are added only when it still exists.
	 * Item ids 1 to 3 are the ones matched in onContextItemSelected, and the title is copied from
	 * the name text already shown in the cell.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int databaseID;
		
		databaseID = (int) info.id;

		// Check if the history record exists in database
		Cursor _cursor = TalrevanClient.instance().database.query(false, "CallHistory", fields,
				"Username=? AND _id=" + databaseID,
				new String[] { String.valueOf(TalrevanClient.instance().GetUsername()) }, null, null, null, null);

		if (_cursor.getCount() > 0) {

			TextView tx = (TextView)info.targetView.findViewById(R.id.history_cell_displayname);
		
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.setHeaderTitle(tx.getText());
			menu.add(Menu.NONE, 1, Menu.NONE, "Call Again");
			menu.add(Menu.NONE, 2, Menu.NONE, "Edit Number to Call");
			menu.add(Menu.NONE, 3, Menu.NONE, "Delete History");
		}

		_cursor.close();
	}

	/**
	 * Runs the same existence check as the menu builder. It returns false only for an unknown item
	 * on a row that exists, and true when the row is gone.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		String displayName;
		String callNumber;
		int databaseID;
				
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		databaseID =  (int) info.id;

		// Check if the history record exists in database
		Cursor _cursor = TalrevanClient.instance().database.query(false, "CallHistory", fields,
				"Username=? AND _id=" + databaseID,
				new String[] { String.valueOf(TalrevanClient.instance().GetUsername()) }, null, null, null, null);

		if (_cursor.getCount() > 0) {
			_cursor.moveToFirst();
			displayName = _cursor.getString(_cursor.getColumnIndex("DisplayName"));
			// The column index comes from the list's merged cursor; both cursors select the fields
			// projection, so the index matches.
			callNumber  = _cursor.getString(data.getColumnIndex("CallNumber"));
			
			_cursor.close();
			
			if (item.getItemId() == 1) {
	    		TalrevanClient.instance().DialNumber(callNumber, displayName);
	    	}else if (item.getItemId() == 2) {	    		
	    		TalrevanActivity.instance().setCallNumberAndGoToDialer(callNumber, displayName);
	    	}else if (item.getItemId() == 3) {
	    		// Deletes by _id alone; the username check was already done by the lookup above.
	    		TalrevanClient.instance().database.delete("CallHistory", "_id=" + databaseID, null);
	    		instance().dataSource().getCursor().requery();
	    		instance().dataSource().notifyDataSetChanged();
	    	}else {
	    		return false;
	    	}
		}
		else {			
			_cursor.close();			
		}
		
		return true;
	}

}
