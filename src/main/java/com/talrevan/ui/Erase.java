package com.talrevan.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

/**
 * The dialer's backspace. It removes the char before the cursor while the number field has focus,
 * and the last char otherwise.
 */
public class Erase extends Button implements AddressAware
{
	private TextView mAddress;

	public Erase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAddressWidget(TextView w)
	{
		mAddress = w;
	}

	@Override
	public boolean performClick()
	{
		boolean handled = super.performClick();
		if (mAddress == null)
			return handled;
		CharSequence text = mAddress.getText();
		int length = text.length();
		if (length == 0)
			return handled;

		Editable editable = mAddress.getEditableText();
		int start = mAddress.getSelectionStart();
		int end = mAddress.getSelectionEnd();
		if (editable != null && mAddress.isFocused() && start >= 0 && end >= 0) {
			// A selected range is removed as a whole; a cursor at the start removes nothing.
			if (start != end)
				editable.delete(Math.min(start, end), Math.max(start, end));
			else if (start > 0)
				editable.delete(start - 1, start);
		}
		else if (editable != null)
			editable.delete(length - 1, length);
		else
			mAddress.setText(text.subSequence(0, length - 1));
		return handled;
	}
}
