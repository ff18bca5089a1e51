package com.talrevan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that reports size changes, for example when the soft keyboard shrinks it.
 */
public class ResizeEventListView extends ListView
{
	public interface OnResizeListener
	{
		/**
		 * x and y are the view's left and top in its parent; w, h and oldw are as in onSizeChanged.
		 */
		void OnResize(int x, int y, int w, int h, int oldw);
	}

	private OnResizeListener mListener;

	public ResizeEventListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void SetOnResizeListener(OnResizeListener l)
	{
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null)
			mListener.OnResize(getLeft(), getTop(), w, h, oldw);
	}
}
