package com.talrevan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button with a checked state. The state is merged into the drawable state, so a
 * selector src with state_checked shows it. A tap toggles it and calls onCheckedChanged;
 * setChecked only changes the state.
 */
public class ToggleImageButton extends ImageButton
{
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;

	public ToggleImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean isChecked()
	{
		return mChecked;
	}

	public void setChecked(boolean checked)
	{
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean performClick()
	{
		setChecked(!mChecked);
		onCheckedChanged(mChecked);
		return super.performClick();
	}

	/**
	 * Called after a tap has toggled the state.
	 */
	protected void onCheckedChanged(boolean checked)
	{
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked)
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		return drawableState;
	}
}
