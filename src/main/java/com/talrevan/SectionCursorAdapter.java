package com.talrevan;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a header row before each run of rows with the same value in the group column. Rows are
 * made by the subclass's newView and bindView. Positions are list positions: with groups Today,
 * Today, Yesterday the headers are at 0 and 3 and the rows at 1, 2 and 4. getItem and getItemId
 * give a row's cursor (moved to it) and _id; for a header they give null and -1.
 */
public abstract class SectionCursorAdapter extends CursorAdapter
{
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ROW = 1;

	private final int mHeaderLayout;
	private final int mGroupColumn;
	private final LayoutInflater mLayoutInflater;

	/**
	 * Cursor row of each list position, -1 for a header.
	 */
	private final List<Integer> mRows = new ArrayList<Integer>();
	/**
	 * Group value shown by each header, keyed by list position.
	 */
	private final Map<Integer, String> mHeaders = new HashMap<Integer, String>();

	/**
	 * With flags 0 CursorAdapter does not watch the cursor; callers requery it and then call
	 * notifyDataSetChanged. This observer recomputes the positions on the requery, before that.
	 */
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged()
		{
			calculateSectionHeaders(getCursor());
		}

		@Override
		public void onInvalidated()
		{
			calculateSectionHeaders(null);
		}
	};

	public SectionCursorAdapter(Context context, Cursor c, int headerLayout, int groupColumn)
	{
		super(context, c, 0);
		mHeaderLayout = headerLayout;
		mGroupColumn = groupColumn;
		mLayoutInflater = LayoutInflater.from(context);
		if (c != null) {
			calculateSectionHeaders(c);
			c.registerDataSetObserver(mDataSetObserver);
		}
	}

	private void calculateSectionHeaders(Cursor cursor)
	{
		mRows.clear();
		mHeaders.clear();
		if (cursor == null || cursor.isClosed())
			return;
		String group = null;
		int row = 0;
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			String value = cursor.getString(mGroupColumn);
			if (value == null)
				value = "";
			if (row == 0 || !value.equals(group)) {
				mHeaders.put(mRows.size(), value);
				mRows.add(-1);
				group = value;
			}
			mRows.add(row);
			row++;
		}
	}

	/**
	 * Changing the cursor (changeCursor comes here too) moves the observer to the new cursor. The
	 * positions are computed before the list is told of the change.
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor)
	{
		Cursor old = getCursor();
		if (newCursor == old)
			return null;
		if (old != null)
			old.unregisterDataSetObserver(mDataSetObserver);
		calculateSectionHeaders(newCursor);
		Cursor previous = super.swapCursor(newCursor);
		if (newCursor != null)
			newCursor.registerDataSetObserver(mDataSetObserver);
		return previous;
	}

	@Override
	public int getCount()
	{
		return mRows.size();
	}

	@Override
	public Object getItem(int position)
	{
		if (getItemViewType(position) == TYPE_HEADER)
			return null;
		return super.getItem(mRows.get(position));
	}

	@Override
	public long getItemId(int position)
	{
		if (getItemViewType(position) == TYPE_HEADER)
			return -1;
		return super.getItemId(mRows.get(position));
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return mRows.get(position) < 0 ? TYPE_HEADER : TYPE_ROW;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (getItemViewType(position) == TYPE_ROW)
			return super.getView(mRows.get(position), convertView, parent);

		View header = convertView;
		if (header == null)
			header = mLayoutInflater.inflate(mHeaderLayout, parent, false);
		// findViewById also matches the root itself, as in preference_category.
		View title = header.findViewById(android.R.id.title);
		if (title == null)
			title = header;
		if (title instanceof TextView)
			((TextView) title).setText(mHeaders.get(position));
		return header;
	}
}
