/*
 * Reads the current user's rows from ContactRequests into a cursor opened in onCreate, held in
 * data for the activity's life and closed in onDestroy. ContactRequestAdapter binds each row to a
 * cell whose accept and decline buttons call answerRequest with that row's _id and peer jid.
 * answerRequest answers through the client, deletes the row, requeries the same cursor, refreshes
 * the list and the main screen's badge, and finishes when no row is left.
 */
package com.talrevan;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Lists the contact requests the signed-in user has received. Accept subscribes to the sender,
 * decline refuses the request; either removes the request, and the screen closes when none is
 * left.
 */
public class RecvdContactRequestActivity extends ListActivity
{
	/**
	 * _id is queried because CursorAdapter reads that column for item ids; bindView looks up each
	 * column by name, so the order here does not matter.
	 */
	private static final String[] fields = { "PeerJID", "Msg", "ReceivedTime", "_id" };

	private Cursor data;
	private CursorAdapter dataSource;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; its result is kept so the custom
		// title layout is set only when the feature was granted.
		boolean requested = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.recvdcontactrequest_activity);
		if (requested)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.talrevan_titlebar);
		UtilHelper.setOrientation(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("Contact Requests");
		Button back = (Button) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A down then up pair of KEYCODE_BACK makes the on-screen back button go through
				// the same handling as the hardware back key.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(keyEvent);
				keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(keyEvent);
			}
		});

		// ReceivedTime DESC puts the newest request first.
		data = TalrevanClient.instance().database.query(false, "ContactRequests", fields,
				"Username=?", new String[] { String.valueOf(TalrevanClient.instance().GetUsername()) },
				null, null, "ReceivedTime DESC", null);
		dataSource = new ContactRequestAdapter(this, data);
		setListAdapter(dataSource);
	}

	/**
	 * Answers one request and removes its row, so the list and the tab badge drop it.
	 */
	private void answerRequest(long id, String peerJid, boolean accept)
	{
		if (accept)
			TalrevanClient.instance().SubscribeRosterItem(peerJid, "");
		else
			TalrevanClient.instance().RemoveRosterItem(peerJid);

		// The row is deleted by _id; requery makes the same cursor see the deletion before the
		// adapter redraws.
		TalrevanClient.instance().database.delete("ContactRequests", "_id=?", new String[] { String.valueOf(id) });
		data.requery();
		dataSource.notifyDataSetChanged();

		if (TalrevanActivity.instance() != null)
			TalrevanActivity.instance().UpdateTabNewMessage();

		// With one request left, answering it leaves a count of 0 and the screen closes.
		if (data.getCount() == 0)
			finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (data != null)
			data.close();
	}

	class ContactRequestAdapter extends CursorAdapter
	{
		public ContactRequestAdapter(Context context, Cursor c)
		{
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return LayoutInflater.from(context).inflate(R.layout.recvdcontactrequest_cell, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// id and peerJid are copied into finals because the cursor moves on to other rows
			// after binding, while the listeners must keep this row's values.
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			final String peerJid = cursor.getString(cursor.getColumnIndex("PeerJID"));

			((TextView) view.findViewById(R.id.displayname)).setText(peerJid);
			((TextView) view.findViewById(R.id.message)).setText(cursor.getString(cursor.getColumnIndex("Msg")));

			// Listeners are set on every bind because a recycled cell still holds the listeners of
			// the row it showed before.
			view.findViewById(R.id.accept).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					answerRequest(id, peerJid, true);
				}
			});
			view.findViewById(R.id.decline).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					answerRequest(id, peerJid, false);
				}
			});
		}
	}
}
